/*
 * Chooses a block edge length for a named iteration from the outcome of earlier runs, which are
 * kept as a serialized Hashtable keyed by iteration id in a file in the working directory.
 * readBlockEdge loads the table, remembers the previous outcome and derives the next edge by
 * halving, doubling or keeping the stored one. writeIterationInfo merges the current outcome with
 * that remembered previous one and rewrites the whole file. readBlockEdge must run before
 * writeIterationInfo, since only it fills the table and previousTypeOfIteration. Thrashing during
 * a run is detected by the reload tracker, which initDiscoverThrashing must size before
 * isThrashingIfReadBlock is asked.
 */
package edu.lormedex.sdb.datasource;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Hashtable;

class BlockSizeAdaptiveOptimization {

    /**
     * Whole persisted table; readBlockEdge loads it or replaces it with an empty one, and each
     * writeIterationInfo rewrites it in full.
     */
    private Hashtable<String, IterationInfo> mapIterationIdToInfo;
    private String iterationId;
    private IterationInfo defaultIterationInfo;
    /**
     * Outcome read for this iteration id, NON_EXISTENT when nothing was stored; writeIterationInfo
     * uses it to decide how to record the current run.
     */
    private TypeOfIteration previousTypeOfIteration;
    private static final String fileName = "blockSizeOptimizationAdaptive.bin";

    DiscoverThrashingReloadBlock discoverThrashing;

    public BlockSizeAdaptiveOptimization(String iterationId, int defaultBlockEdge) {
        this.iterationId = iterationId;
        // Fallback when the file or the entry is missing: NON_EXISTENT makes readBlockEdge return
        // defaultBlockEdge unchanged.
        this.defaultIterationInfo = new IterationInfo(defaultBlockEdge, TypeOfIteration.NON_EXISTENT);
        this.discoverThrashing = new DiscoverThrashingReloadBlock();
    }

    public int readBlockEdge() {
        IterationInfo ii;
        try (FileInputStream fis = new FileInputStream(fileName);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            mapIterationIdToInfo = (Hashtable<String, IterationInfo>) ois.readObject();

            IterationInfo iterationInfo = mapIterationIdToInfo.get(iterationId);
            ii = iterationInfo == null ? defaultIterationInfo : iterationInfo;
        } catch (Exception e) {
            DynamicChunking.logger.warning("Error reading block size adaptive optimization data: " + e.toString());
            ii = defaultIterationInfo;
            mapIterationIdToInfo = new Hashtable<String, IterationInfo>();
        }

        DynamicChunking.logger.info("READ: " + iterationId + " " + ii);

        previousTypeOfIteration = ii.typeOfIteration;
        return blockEdgeFromPreviousIterationInfo(ii);
    }

    public void writeIterationInfo(int blockEdge, TypeOfIteration typeOfIteration) {
        try {
            IterationInfo iterationInfo = new IterationInfo(blockEdge, typeOfIteration);

            // Adjusts edge and type in place before storing; an IllegalStateException thrown here
            // is not an IOException, so it reaches the caller and nothing is written.
            currentFromPreviousIterationInfo(iterationInfo, previousTypeOfIteration);

            // Store the iteration info
            mapIterationIdToInfo.put(iterationId, iterationInfo);

            //Write updated table containing the data to the file
            try (FileOutputStream fos = new FileOutputStream(fileName);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(mapIterationIdToInfo);
            }

            DynamicChunking.logger.info("WRITE: " + iterationId + " " + iterationInfo);
        } catch (IOException e) {
            DynamicChunking.logger.warning("Error writing block size adaptive optimization data: " + e.toString());
        }
    }

    /**
     * Only numberOfBlocks is used; it sizes a fresh set of already-read block indices, so calling
     * it again clears that set.
     */
    public void initDiscoverThrashing(IndexSpaceID subvolumeDims, int blockEdge, int numberOfBlocks) {
        discoverThrashing.init(numberOfBlocks);
    }

    public boolean isThrashingIfReadBlock(IndexSpaceID block, int blockIndex) {
        return discoverThrashing.isThrashingIfReadBlock(blockIndex);
    }

    // Rules for calculating the new block edge length, given the IterationType of
    // the previous iteration
    private static int blockEdgeFromPreviousIterationInfo(IterationInfo info) {
        // Example: a stored 64 with THRASHING gives 32 and with NO_THRASHING gives 128, while
        // OPTIMAL and NON_EXISTENT keep 64; INVALID throws.
        switch (info.typeOfIteration) {
            case THRASHING:
                return info.blockEdge / 2;
            case NO_THRASHING:
                return info.blockEdge * 2;
            case OPTIMAL:
            case NON_EXISTENT:
                return info.blockEdge;
            default:
                throw new IllegalStateException("Invalid IterationType: " + info.typeOfIteration);
        }

    }

    /**
     * Traced outcomes: current THRASHING after NO_THRASHING halves the edge and marks it OPTIMAL,
     * so a stored 32 doubled to 64 by readBlockEdge that then thrashes is stored as 32 OPTIMAL and
     * later reads keep it. THRASHING after THRASHING becomes OPTIMAL at the edge just run.
     * THRASHING after NON_EXISTENT stays THRASHING, so the next read halves. NO_THRASHING after
     * THRASHING or OPTIMAL becomes OPTIMAL; otherwise it stays NO_THRASHING, so the next read
     * doubles. Current OPTIMAL, NON_EXISTENT or INVALID throw.
     */
    private static void currentFromPreviousIterationInfo(IterationInfo current, TypeOfIteration previous) {
        switch (current.typeOfIteration) {
            case THRASHING:
                switch (previous) {
                    case THRASHING:
                    case NON_EXISTENT:
                        // do nothing
                        break;
                    case NO_THRASHING:
                        current.blockEdge = current.blockEdge / 2;
                        current.typeOfIteration = TypeOfIteration.OPTIMAL;
                        break;
                    case OPTIMAL:
                        // Reached when a run at an OPTIMAL edge still thrashes; the exception
                        // propagates out of writeIterationInfo.
                        throw new IllegalStateException("OPTIMAL previous iteration with THRASHING current iteration");
                    default:
                        throw new IllegalStateException("Invalid IterationType: " + previous);
                }
                break;
            case NO_THRASHING:
                // do nothing
                break;
            default:
                throw new IllegalStateException("Invalid IterationType: " + current.typeOfIteration);
        }

        switch (previous) {
            case THRASHING:
                current.typeOfIteration = TypeOfIteration.OPTIMAL;
                break;
            case NO_THRASHING:
                // do nothing
                break;
            case OPTIMAL:
                current.typeOfIteration = TypeOfIteration.OPTIMAL;
                break;
            case NON_EXISTENT:
                // do nothing
                break;
            default:
                throw new IllegalStateException("Invalid IterationType: " + previous);
        }
    }

    public enum TypeOfIteration {
        THRASHING, NO_THRASHING, OPTIMAL, NON_EXISTENT, INVALID;
    }

    /**
     * Stored as the map value through Java serialization with no explicit serialVersionUID, so
     * changing its fields makes older files unreadable, which readBlockEdge treats like a missing
     * file.
     */
    private static class IterationInfo implements Serializable {
        int blockEdge;
        TypeOfIteration typeOfIteration;

        IterationInfo(int blockEdge, TypeOfIteration typeOfIteration) {
            this.blockEdge = blockEdge;
            this.typeOfIteration = typeOfIteration;
        }

        @Override
        public String toString() {
            return "" + blockEdge + " " + typeOfIteration;
        }
    }

    private static class DiscoverThrashingSubvolumeSize {
        // subvolumeSize is the size in voxels, rounded up to multiple
        // of number of blocks on each axis.
        private long subvolumeSize;
        private long dataRead;

        /**
         * Example: dims 100×100×100 and blockEdge 32 give ceil(3.125) = 4 blocks per axis, 64
         * blocks, times 32^3 = 2,097,152 voxels. The compound assignments truncate the double
         * products back to long, and the cube power is fixed at 3 whatever dim() returns.
         */
        void init(IndexSpaceID subvolumeDims, int blockEdge) {
            // Calculate number of blocks in subvolume
            subvolumeSize = 1;
            for (int i = 0; i < subvolumeDims.dim(); ++i) {
                subvolumeSize *= Math.ceil((double) subvolumeDims.getCoord(i) / blockEdge);
            }
            // Convert block count to voxel count
            subvolumeSize *= Math.pow(blockEdge, 3);
        }

        public boolean isThrashingIfReadBlock(IndexSpaceID block) {
            // Accumulates the volumes of every block read and reports thrashing once the running
            // total passes the rounded subvolume size.
            dataRead += block.volume();
            return dataRead > subvolumeSize;
        }
    }

    private static class DiscoverThrashingReloadBlock {
        private BitSet blockLoaded;

        void init(int numberOfBlocks) {
            blockLoaded = new BitSet(numberOfBlocks);
        }

        /**
         * A block index requested a second time since init counts as thrashing; the first request
         * only marks it. Calling this before init fails because blockLoaded is still null.
         */
        public boolean isThrashingIfReadBlock(int blockIndex) {
            if (blockLoaded.get(blockIndex))
                return true;
            else
                blockLoaded.set(blockIndex);
            return false;
        }
    }

}
