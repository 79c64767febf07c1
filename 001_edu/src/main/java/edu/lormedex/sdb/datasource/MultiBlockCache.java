package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.InternalFaultError;

import java.util.ArrayList;

/**
 * A BlockCache holding an array of cache blocks, cacheArrayDimensions of them along each axis.
 * The iteration space is cut into partitions of the block dimensions; partition p is kept in the
 * slot given by p modulo the array dimensions, and the slot's tag is the partition offset. Blocks
 * are loaded on a miss or in advance through a DSBlockStencil (see ObliquePlaneIterator), which
 * may run on another thread: a slot being prefetched is marked pending and no lookup reads it until
 * the data is in.
 */
class MultiBlockCache extends BlockCache {

    CacheDataBlock[] theBlocks;       // one block per slot
    long[] pendingTags;               // tag being prefetched into each pending slot
    int[] cacheArrayDimensions;
    long[] slotAxisWeights;           // canonical weights of the slot array

    // Work storage of the main thread's lookups
    int[] partitionCoords, datumCoords1, sQBLowerInts, sQBUpperInts;
    ISBounds sourceQueryBounds, subblockQueryBounds, subDstBounds;
    int[] distance;

    // Edge partitions of the stencil, read one by one with clipped bounds in prefetch
    ArrayList<CacheDataBlock> edgeBlocks = new ArrayList<CacheDataBlock>();
    ArrayList<ISBounds> edgeBounds = new ArrayList<ISBounds>();
    // Slots put into the stencil by addToStencil, waiting for prefetch
    ArrayList<Integer> stencilSlots = new ArrayList<Integer>();

    /** The source is only read by one thread at a time. */
    final Object sourceLock = new Object();

    MultiBlockCache(Indexable ds, ISBounds iterationSpace, IndexSpaceID blockDimensions,
                    IndexSpaceID cacheArrayDimensions) {
        super(ds, iterationSpace, blockDimensions, cacheArrayDimensions);
        int d = dimensionality;
        this.cacheArrayDimensions = cacheArrayDimensions.getCoords(new int[d]);
        slotAxisWeights = new AxisOrdering(d).makeAxisWeights(this.cacheArrayDimensions);
        theBlocks = new CacheDataBlock[numCacheBlocks];
        pendingTags = new long[numCacheBlocks];
        for (int i = 0; i < numCacheBlocks; i++) {
            theBlocks[i] = new CacheDataBlock(cacheBlockBounds, ds.getRecordDescriptor());
            pendingTags[i] = -1;
        }
        partitionCoords = new int[d];
        datumCoords1 = new int[d];
        sQBLowerInts = new int[d];
        sQBUpperInts = new int[d];
        sourceQueryBounds = new ISBounds(d);
        subblockQueryBounds = new ISBounds(d);
        subDstBounds = new ISBounds(d);
        distance = new int[d];
    }

    /** The slot of the partition with coordinates pcoords. */
    final int slot(int[] pcoords) {
        long s = 0;
        for (int i = 0; i < dimensionality; i++)
            s += (pcoords[i] % cacheArrayDimensions[i]) * slotAxisWeights[i];
        return (int) s;
    }

    /** The tag (partition offset) of the partition with coordinates pcoords. */
    final long tag(int[] pcoords) {
        return AxisOrdering.computeOffset(pcoords, tagAxisWeights);
    }

    /** Bounds of the partition with coordinates pcoords, clipped to the iteration space. */
    final ISBounds partitionBounds(int[] pcoords, int[] lower, int[] upper, ISBounds bounds) {
        for (int i = 0; i < dimensionality; i++) {
            lower[i] = lowerIterationSpaceCoords[i] + pcoords[i] * cacheBlockDimensions[i];
            upper[i] = lower[i] + cacheBlockDimensions[i] - 1;
            if (upper[i] > upperIterationSpaceCoords[i]) upper[i] = upperIterationSpaceCoords[i];
        }
        return bounds.assign(lower, upper);
    }

    /**
     * Returns the block of slot s holding the partition pcoords, waiting for a prefetch into the
     * slot and loading the partition on a miss. The caller holds the lock of this cache.
     */
    private CacheDataBlock residentBlock(int s, long tag, int[] pcoords) {
        while (pendingTags[s] != -1) {
            try {
                wait();
            } catch (InterruptedException e) {
                new InternalFaultError(1, "MultiBlockCache: interrupted while waiting for a prefetch");
            }
        }
        CacheDataBlock block = theBlocks[s];
        if (block.getTag() != tag) {
            partitionBounds(pcoords, sQBLowerInts, sQBUpperInts, sourceQueryBounds);
            synchronized (sourceLock) {
                theSource.subBasicBlock(block, sourceQueryBounds.copyToOrigin(), sourceQueryBounds);
            }
            block.setTag(tag);
        }
        return block;
    }

    /** Single datum lookup, loading the partition on a miss. */
    synchronized void lookup(Datum theDatum, IndexSpaceID id) {
        if (!iterationSpaceBounds.contains(id)) {
            theSource.datum(theDatum, id);
            return;
        }
        int[] coords = id.refCoords();
        for (int i = 0; i < dimensionality; i++) {
            partitionCoords[i] = (coords[i] - lowerIterationSpaceCoords[i]) / cacheBlockDimensions[i];
            datumCoords1[i] = coords[i] - lowerIterationSpaceCoords[i] - partitionCoords[i] * cacheBlockDimensions[i];
        }
        residentBlock(slot(partitionCoords), tag(partitionCoords), partitionCoords).datum(theDatum, datumCoords1);
    }

    /**
     * Lookup with the outer loop context of an iterator: the tag and slot are only recomputed when
     * the point moved to another partition since the last call on this context.
     */
    synchronized void lookup(Datum theDatum, IndexSpaceID id, CacheContext context) {
        if (!iterationSpaceBounds.contains(id)) {
            theSource.datum(theDatum, id);
            return;
        }
        int[] coords = id.refCoords();
        boolean coherent = true;
        for (int i = 0; i < dimensionality; i++) {
            int coordBlockIndex = (coords[i] - lowerIterationSpaceCoords[i]) / cacheBlockDimensions[i];
            context.datumCoords1[i] = coords[i] - lowerIterationSpaceCoords[i] - coordBlockIndex * cacheBlockDimensions[i];
            if (coordBlockIndex != context.coordBlockIndex[i])
                coherent = false;
            context.coordBlockIndex[i] = coordBlockIndex;
        }
        if (!coherent) {
            context.tag = (int) tag(context.coordBlockIndex);
            context.arrayIndex = slot(context.coordBlockIndex);
        }
        residentBlock(context.arrayIndex, context.tag, context.coordBlockIndex).datum(theDatum, context.datumCoords1);
    }

    /**
     * Region lookup: the query is split at partition borders and each piece is copied from its
     * cache block. Parts outside the iteration space are read from the source.
     */
    synchronized void lookup(BasicBlock queryBlock, ISBounds dstBounds, ISBounds userQueryBounds) {
        if (!iterationSpaceBounds.contains(userQueryBounds)) {
            synchronized (sourceLock) {
                theSource.subblock(queryBlock, dstBounds, userQueryBounds);
            }
            return;
        }
        int d = dimensionality;
        int[] usbLower = userQueryBounds.getLowerArray();
        int[] dstLower = dstBounds.getLowerArray();
        for (int i = 0; i < d; i++)
            distance[i] = dstLower[i] - usbLower[i];
        ISBoundsIterator partitionIter = new ISBoundsIterator(userQueryBounds,
                new IntegerIndexSpaceID(lowerIterationSpaceCoords), cacheBlockDimensions);
        int[] lower = new int[d];
        int[] upper = new int[d];
        for (partitionIter.init(); partitionIter.valid(); partitionIter.next()) {
            int[] pieceLower = partitionIter.getLowerArray();
            int[] pieceUpper = partitionIter.getUpperArray();
            for (int i = 0; i < d; i++) {
                partitionCoords[i] = (pieceLower[i] - lowerIterationSpaceCoords[i]) / cacheBlockDimensions[i];
                int origin = lowerIterationSpaceCoords[i] + partitionCoords[i] * cacheBlockDimensions[i];
                lower[i] = pieceLower[i] - origin;
                upper[i] = pieceUpper[i] - origin;
            }
            subblockQueryBounds.assign(lower, upper);
            subDstBounds.setAndMove(partitionIter, distance);
            residentBlock(slot(partitionCoords), tag(partitionCoords), partitionCoords)
                .subblock(queryBlock, subDstBounds, subblockQueryBounds);
        }
    }

    /**
     * Adds the partition with coordinates pcoords to the stencil, unless it lies outside the
     * partitioning or its slot already holds it or is being filled. The slot is marked pending
     * until prefetch has read it.
     * @return true if the partition was added.
     */
    synchronized boolean addToStencil(DSBlockStencil stencil, IndexSpaceID pcoords) {
        int[] p = pcoords.refCoords();
        for (int i = 0; i < dimensionality; i++)
            if (p[i] < 0 || p[i] >= partitioningDimensions[i]) return false;
        int s = slot(p);
        long t = tag(p);
        if (pendingTags[s] != -1 || theBlocks[s].getTag() == t) return false;
        int[] lower = new int[dimensionality];
        int[] upper = new int[dimensionality];
        ISBounds bounds = partitionBounds(p, lower, upper, new ISBounds(dimensionality));
        if (bounds.equalShape(cacheBlockBounds)) {
            stencil.set(bounds.getLower(), theBlocks[s]);
        } else {
            edgeBlocks.add(theBlocks[s]);
            edgeBounds.add(bounds);
        }
        theBlocks[s].pending = true;
        pendingTags[s] = t;
        stencilSlots.add(s);
        return true;
    }

    /**
     * Reads the partitions added to the stencil (edge partitions clipped to the iteration space)
     * and tags their slots. It may run on a prefetching thread.
     */
    void prefetch(DSBlockStencil stencil) {
        ArrayList<CacheDataBlock> blocks;
        ArrayList<ISBounds> bounds;
        ArrayList<Integer> slots;
        synchronized (this) {
            blocks = edgeBlocks;
            bounds = edgeBounds;
            slots = stencilSlots;
            edgeBlocks = new ArrayList<CacheDataBlock>();
            edgeBounds = new ArrayList<ISBounds>();
            stencilSlots = new ArrayList<Integer>();
        }
        boolean done = false;
        try {
            synchronized (sourceLock) {
                if (stencil.size() > 0)
                    theSource.subblock(stencil);
                for (int i = 0; i < blocks.size(); i++) {
                    ISBounds b = bounds.get(i);
                    theSource.subBasicBlock(blocks.get(i), b.copyToOrigin(), b);
                }
            }
            done = true;
        } finally {
            synchronized (this) {
                for (int s : slots) {
                    theBlocks[s].setTag(done ? pendingTags[s] : -1);
                    theBlocks[s].pending = false;
                    pendingTags[s] = -1;
                }
                notifyAll();
            }
        }
    }
}
