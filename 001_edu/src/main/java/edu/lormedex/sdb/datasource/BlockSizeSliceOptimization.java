/*
 * Picks the largest cubic block edge for slicing a subvolume whose estimated memory fits a budget.
 * The constructor folds the Euler angles into 0..45 degrees and rounds the subvolume edges up to
 * powers of two. After setVoxelSize and setAvailableMemory, optimizeBlockSize halves the edge,
 * starting from the smallest subvolume edge, until the blocks one slice can cross plus the block
 * table fit. That crossing count comes from maxBlocks, which uses the precomputed maxBlocksCached
 * table for cubic subvolumes at multiples of 5 degrees and otherwise runs the interval sweep in
 * maxBlocksCalculated. The main entry prints that table in Java or Matlab syntax.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.EulerAngles;
import edu.lormedex.sdb.common.EulerAnglesYXZ;

import java.util.Date;
import java.util.TreeSet;

import javax.vecmath.Vector3d;

class BlockSizeSliceOptimization {
    private EulerAngles eulerAngle;
    private IndexSpaceID subvolumeEdges;
    /**
     * Size of one voxel, in the units of availableMemory; if left at 0, optimizeBlockSize returns
     * 0 at once because every blockSize is 0.
     */
    private int voxelSize;
    /**
     * Memory budget; an estimate must be strictly below it to be accepted.
     */
    private long availableMemory;

    /**
     * The angles are mapped into the range 0..45 and each subvolume edge is
     * rounded up to the next power of two.
     */
    BlockSizeSliceOptimization(EulerAngles eulerAngles, IndexSpaceID subvolumeEdges) {
        // Heading, pitch and bank are all folded, though only heading and pitch reach the slice
        // normal in maxBlocks.
        this.eulerAngle = eulerAngles.create(transformAngle(eulerAngles.getHeading()),
                transformAngle(eulerAngles.getPitch()),
                transformAngle(eulerAngles.getBank()));
        // Rewrites the caller's IndexSpaceID in place and keeps that same object; for example,
        // edges 100, 60 and 33 become 128, 64 and 64.
        for (int i = 0; i < subvolumeEdges.dim(); ++i) {
            subvolumeEdges.setCoord(i, SliceUtil.power2Ceil(subvolumeEdges.getCoord(i)));
        }
        this.subvolumeEdges = subvolumeEdges;
    }

    public void setVoxelSize(int voxelSize) {
        this.voxelSize = voxelSize;
    }

    public void setAvailableMemory(long availableMemory) {
        this.availableMemory = availableMemory;
    }

    public int optimizeBlockSize() {
        long MIN_BLOCK_SIZE = 1024 * 4;

        // Starts from the smallest edge so a block never exceeds any axis; since all edges are
        // powers of two, each later halving stays exact.
        int blockEdge = Math.min(subvolumeEdges.getCoord(0),
                Math.min(subvolumeEdges.getCoord(1), subvolumeEdges.getCoord(2)));
        long blockSize;

        // This is an approximation, will not take into account cached blocks
        blockSize = blockSize = (long) Math.pow(blockEdge, 3) * voxelSize;

        // Number of blocks covering the subvolume; for example, 256×256×128 starts at edge 128
        // with 2 entries, and each halving multiplies the count by 8.
        int tableEntries = (int) (subvolumeEdges.volume() / (long) Math.pow(blockEdge, 3));

        // With voxelSize 1, the 4096 minimum means edge 16 (4096) is still tried and edge 8 (512)
        // ends the loop.
        while (blockSize >= MIN_BLOCK_SIZE) {
            int maxBlocks = maxBlocks(blockEdge, eulerAngle);
            // Worked case for a 256^3 cube with voxelSize 1 and angles 0 and 0: edge 256 needs
            // (16,777,216 + 360) × 1 + (4 × 1 + 16) = 16,777,596. If that is not below the budget,
            // edge 128 needs (2,097,152 + 360) × 4 + (4 × 8 + 16) = 8,390,096, where 4 comes from
            // maxBlocksCached[0][0][0].
            long estimatedMemory =
                    estimateBlockMemory(blockSize) * maxBlocks + estimateBlockTableMemory(tableEntries);
            DynamicChunking.logger.fine("Available memory = " + availableMemory
                    + ", estimated memory for block " + blockEdge + "^3 = " + estimatedMemory);
            if (estimatedMemory < availableMemory) {
                break;
            }

            tableEntries = 8 * tableEntries;
            blockEdge = blockEdge / 2;
            blockSize = (long) Math.pow(blockEdge, 3) * voxelSize;
        }

        // Returning 0 tells the caller no block edge fits; otherwise the returned edge is a power
        // of two no larger than the smallest subvolume edge.
        if (blockSize < MIN_BLOCK_SIZE) {
            DynamicChunking.logger.info("No optimization: last block " + blockEdge + "^3");
            return 0;
        } else {
            DynamicChunking.logger.info("Using blocks of size " + blockEdge + "^3");
            return blockEdge;
        }
    }

    /**
     * 4 per reference plus a fixed 16; for example, 8 entries give 48.
     */
    public static long estimateBlockTableMemory(long count) {
        int REFERENCE_SIZE = 4;
        int VECTOR_PAYLOAD = 16;

        return REFERENCE_SIZE * count + VECTOR_PAYLOAD;
    }

    /**
     * Adds a fixed 360 per block to its voxel data.
     */
    public static long estimateBlockMemory(long blockSize) {
        int BLOCK_PAYLOAD = 360;
        return blockSize + BLOCK_PAYLOAD;
    }

    /**
     * Maps the angle into the range 0 <= angle <= 45.
     */
    private static double transformAngle(double angle) {
        // Examples: -100 becomes 100, then 10; 60 becomes 30; exactly 90 is left alone by the
        // modulo and then folds to 0; 180 becomes 0.
        if (angle < 0) {
            angle = -angle;
        }
        if (angle > 90) {
            angle %= 90;
        }
        if (angle > 45) {
            angle = 90 - angle;
        }
        return angle;
    }

    /**
     * Expects normal.x >= 0, normal.y <= 0 and normal.z >= 0.
     */
    private static int maxBlocksCalculated(IndexSpaceID subvolumeEdges, int blockEdge, Vector3d normal) {
        assert normal.x >= 0 && normal.y <= 0 && normal.z >= 0;

        // TreeSet orders by compareTo alone, and since that never returns 0, endpoints with equal
        // values are all kept rather than merged.
        TreeSet<BlockProjectionIntervalValue> intervals = new TreeSet<BlockProjectionIntervalValue>();

        int simultaneousIntervals = 0;
        int max = 0;

        // Intervals on the projection to the normal vector
        // [f(x,y,z) = x * normal.x + y * normal.y + z * normal.z]
        // for each block origin (x,y,z).

        int nx = subvolumeEdges.getCoord(0) / blockEdge;
        // Blocks per axis by integer division; the edges passed from optimizeBlockSize and from
        // the generator are powers of two with blockEdge no larger, so they divide exactly.
        int ny = subvolumeEdges.getCoord(1) / blockEdge;
        int nz = subvolumeEdges.getCoord(2) / blockEdge;

        // Each block (i, j, k), in block units, projects onto the normal as an interval. With the
        // x and z components non-negative and y non-positive, its smallest value is at corner (i,
        // j+1, k) and its largest at (i+1, j, k+1), which is why the assertion below holds.
        for (int i = 0; i < nx; ++i) {
            for (int j = 0; j < ny; ++j) {
                for (int k = 0; k < nz; ++k) {

                    BlockProjectionIntervalValue begin =
                            new BlockProjectionIntervalValue(i * normal.x + (j + 1) * normal.y + k * normal.z,
                                    IntervalMargin.BEGIN);
                    intervals.add(begin);
                    BlockProjectionIntervalValue end =
                            new BlockProjectionIntervalValue((i + 1) * normal.x + j * normal.y + (k + 1) * normal.z,
                                    IntervalMargin.END);
                    intervals.add(end);

                    assert begin.value <= end.value;
                }
            }
        }

        // Sweeping the endpoints in order, the running count of open intervals is how many blocks
        // a plane with this normal crosses at that height, and its peak is the result. Example: a
        // 2×2×2 grid with normal (1, 0, 0) has four BEGIN at 0, four END at 1, four BEGIN at 1 and
        // four END at 2, so the count peaks at 4.
        for (BlockProjectionIntervalValue value : intervals) {
            switch (value.margin) {
                case BEGIN:
                    if (++simultaneousIntervals > max) {
                        max = simultaneousIntervals;
                    }
                    break;
                case END:
                    --simultaneousIntervals;
                    break;
            }
        }

        return max;
    }

    /**
     * Values 0 <= angles.getHeading(), angles.getPitch(), angles.getBank() <= 45
     */
    private int maxBlocks(int blockEdge, EulerAngles angles) {
        // Blocks per axis as a power of two, taken from axis 0 only; for example, edge 256 with
        // blockEdge 32 gives 8 and power 3. The cached path also requires a cube, so axis 0 stands
        // for all axes.
        int power = (int) (Math.log(subvolumeEdges.getCoord(0) / blockEdge) / Math.log(2));

        // The table holds 5 partitions, for 2 to 32 blocks per axis, so power 1..5 maps to indices
        // 0..4; bank is checked for a multiple of 5 but not used in the lookup.
        if ((angles.getHeading() % 5) == 0
                && (angles.getPitch() % 5) == 0
                && (angles.getBank() % 5) == 0
                && subvolumeEdges.getCoord(0) == subvolumeEdges.getCoord(1)
                && subvolumeEdges.getCoord(1) == subvolumeEdges.getCoord(2)
                && power <= maxBlocksCached.length) {
            if (power == 0) {
                return 1;   // Special case: one single block
            } else {
                return maxBlocksCached(power - 1, (int) angles.getHeading(), (int) angles.getPitch());
            }
        } else {
            // Any other case, such as a non-cubic subvolume or a heading of 12.5, builds the
            // normal and sweeps every block, with work growing with the block count times its
            // logarithm.
            return maxBlocksCalculated(subvolumeEdges, blockEdge, angles.vectorFromHeadingPitch());
        }
    }

    /**
     * Looks up the cached maximum number of blocks; heading and pitch are
     * rounded down to the nearest multiple of 5.
     */
    private static int maxBlocksCached(int partitionIndex, int heading, int pitch) {
        int headingIndex = indexValue(heading);
        int pitchIndex = indexValue(pitch);
        int max = maxBlocksCached[partitionIndex][headingIndex][pitchIndex];
        return max;
    }

    /**
     * Prints the table of the maximum number of blocks intersected by a slice
     * for each partition and pair of angles, in Java or Matlab format.
     *
     * @param argv twosPower, step and output format (java|matlab).
     */
    private static void generateMaxBlocksCached(String[] argv) {
        // A wrong argument count prints the usage and exits with status 13.
        if (argv.length != 3) {
            System.err.println("BlockSizeOptimization twosPower step (java|matlab)");
            System.exit(13);
        }

        int twosPower = Integer.parseInt(argv[0]);
        int step = Integer.parseInt(argv[1]);

        final String COLUMNS_FIRST;
        final String COLUMNS_SEP;
        final String COLUMNS_LAST;
        final String ROWS_FIRST;
        final String ROWS_SEP;
        final String ROWS_LAST;
        final String PARTITION_FIRST;
        final String PARTITION_SEP;
        final String PARTITION_LAST;

        // Set parameters depending of output format
        if (argv[2].equals("java")) {
            COLUMNS_FIRST = "{";
            COLUMNS_SEP = ", ";
            COLUMNS_LAST = "}";
            ROWS_FIRST = "{\n";
            ROWS_SEP = ",";
            ROWS_LAST = "\n}";
            PARTITION_FIRST = "{";
            PARTITION_SEP = ",\n";
            PARTITION_LAST = "}";
        } else { // Matlab matrix format
            COLUMNS_FIRST = "";
            COLUMNS_SEP = ", ";
            COLUMNS_LAST = "";
            ROWS_SEP = ";";
            ROWS_FIRST = "[";
            ROWS_LAST = "]";
            PARTITION_FIRST = "{";
            PARTITION_SEP = ",";
            PARTITION_LAST = "}";
        }

        EulerAngles eulerAngles = new EulerAnglesYXZ(0, 0, 0);
        long maxTime = 0;

        System.out.println(PARTITION_FIRST);
        IntegerIndexSpaceID subvolumeEdges =
                new IntegerIndexSpaceID(1 << twosPower, 1 << twosPower, 1 << twosPower);

        // Row i has 2^(i+1) blocks per axis, matching maxBlocksCached index i.
        for (int i = 0; i < twosPower; ++i) {
            System.out.print(ROWS_FIRST);

            // The last separator is skipped only when the angle reaches exactly 45, so the step
            // must divide 45 for well-formed output; step 5 yields the 10×10 grid that indexValue
            // addresses.
            for (int heading = 0; heading <= 45; heading += step) {
                System.out.print(COLUMNS_FIRST);

                for (int pitch = 0; pitch <= 45; pitch += step) {
                    eulerAngles.setHeading(heading);
                    eulerAngles.setPitch(pitch);
                    long beginTime = new Date().getTime();
                    // The subvolume edge is 2^twosPower and the block edge 2^(twosPower-i-1); for
                    // example, twosPower 5 and i 0 give 32 / 16 = 2 blocks per axis.
                    int calculated = maxBlocksCalculated(subvolumeEdges, 1 << (twosPower - i - 1),
                            eulerAngles.vectorFromHeadingPitch());
                    long endTime = new Date().getTime();

                    System.out.print("" + calculated);
                    if (pitch != 45)
                        System.out.print(COLUMNS_SEP);
                    // Longest single sweep in milliseconds, reported on standard error so it stays
                    // out of the printed table.
                    if (maxTime < endTime - beginTime) {
                        maxTime = endTime - beginTime;
                    }
                }

                System.out.print(COLUMNS_LAST);
                if (heading != 45)
                    System.out.println(ROWS_SEP);
            }

            System.out.print(ROWS_LAST);
            if (i != twosPower - 1)
                System.out.println(PARTITION_SEP);
        }
        System.out.println(PARTITION_LAST);

        System.err.println("\nMax time for maxBlocks is: " + maxTime + " ms");
    }

    /**
     * Compute the maximum number of blocks intersected by a cut plane.
     *
     * @param argv twosPower, heading and pitch.
     */
    private static void maxBlocksCalculated(String[] argv) {
        // Same usage check and exit status as the generator.
        if (argv.length != 3) {
            System.out.println("BlockSizeOptimization twosPower heading pitch");
            System.exit(13);
        }

        long beginTime = new Date().getTime();

        int twosPower = Integer.parseInt(argv[0]);
        int heading = Integer.parseInt(argv[1]);
        int pitch = Integer.parseInt(argv[2]);
        EulerAngles eulerAngles = new EulerAnglesYXZ(heading, pitch, 0);

        // Builds a cube of edge twosPower * 2 with a block edge of 2^twosPower, then reports the
        // count, elapsed time and normal on standard error.
        IntegerIndexSpaceID subvolumeEdges = new IntegerIndexSpaceID(twosPower * 2, twosPower * 2, twosPower * 2);
        int calculated = maxBlocksCalculated(subvolumeEdges, (int) Math.pow(2, twosPower),
                eulerAngles.vectorFromHeadingPitch());

        long endTime = new Date().getTime();

        System.err.println(new StringBuilder().append("Maximum blocks intersected by a slice for partition 2^")
                .append(twosPower).append(" and angles (")
                .append(heading).append(", ")
                .append(pitch).append(")")
                .append("\n\tcalculated=")
                .append(Integer.toString(calculated))
                .append(" in ")
                .append(endTime - beginTime)
                .append(" ms")
                .append("vector=")
                .append(eulerAngles.vectorFromHeadingPitch())
                .toString());
    }

    public static void main(String[] argv) {
        generateMaxBlocksCached(argv); // 3 arguments
    }

    /*
     * 0 <= angle <= 45
     */
    private static int indexValue(int angle) {
        // Integer division floors, so angles 0..4 give index 0, 44 gives 8 and 45 gives 9.
        return angle / 5;
    }

    /*
     * Maximum number of blocks intersected by a slice, indexed by
     * [partitionIndex][heading / 5][pitch / 5].
     */
    static int maxBlocksCached[][][] = new int[][][]{
        {   // 2^1 = 2 
            {4, 6, 6, 6, 6, 6, 6, 6, 6, 6}, // 0
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 5
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 10
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 15
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 20
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 25
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 30
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 35
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}, // 40
            {6, 7, 7, 7, 7, 7, 7, 7, 7, 7}
        },// 45
        { // 2^2 = 4 
            {16, 20, 20, 24, 24, 24, 28, 28, 28, 28},
            {20, 23, 22, 23, 26, 26, 29, 30, 31, 31},
            {20, 23, 23, 24, 26, 28, 29, 31, 31, 31},
            {24, 23, 24, 26, 27, 29, 31, 31, 32, 33},
            {24, 26, 26, 27, 29, 30, 31, 32, 33, 33},
            {24, 26, 28, 29, 31, 31, 33, 34, 33, 33},
            {28, 29, 29, 31, 31, 33, 33, 35, 35, 34},
            {28, 30, 31, 32, 33, 33, 35, 35, 35, 35},
            {28, 31, 31, 33, 34, 35, 35, 35, 35, 34},
            {28, 31, 31, 33, 35, 35, 35, 35, 35, 35}
        },
        { // 2^3 = 8 
            {64, 72, 80, 88, 88, 96, 104, 112, 120, 120},
            {72, 79, 84, 88, 94, 101, 109, 117, 125, 127},
            {80, 84, 89, 94, 100, 107, 114, 122, 129, 133},
            {88, 88, 94, 100, 107, 115, 121, 127, 133, 137},
            {88, 95, 101, 107, 114, 120, 127, 133, 136, 137},
            {96, 102, 108, 115, 123, 127, 133, 137, 140, 138},
            {104, 109, 116, 122, 127, 134, 138, 140, 142, 140},
            {112, 117, 124, 129, 134, 138, 142, 143, 143, 139},
            {120, 126, 130, 135, 138, 141, 143, 143, 143, 141},
            {120, 127, 133, 140, 143, 143, 145, 145, 145, 142}
        },
        { // 2^4 = 16 
            {256, 288, 304, 336, 352, 384, 416, 448, 480, 496},
            {288, 307, 326, 352, 374, 401, 430, 460, 497, 525},
            {304, 326, 349, 373, 397, 424, 452, 485, 517, 533},
            {336, 352, 373, 397, 423, 452, 480, 511, 535, 544},
            {352, 376, 399, 424, 451, 480, 508, 535, 548, 548},
            {384, 403, 427, 453, 481, 508, 534, 550, 559, 553},
            {416, 432, 459, 484, 511, 536, 553, 563, 569, 560},
            {448, 465, 492, 519, 540, 554, 565, 569, 570, 562},
            {480, 501, 525, 542, 555, 565, 572, 576, 573, 563},
            {496, 525, 540, 561, 569, 575, 579, 581, 575, 567}
        },
        {   // 2^5 = 32
            {1024, 1120, 1216, 1312, 1408, 1504, 1632, 1760, 1888, 2016},
            {1120, 1207, 1298, 1391, 1490, 1594, 1710, 1836, 1978, 2091},
            {1216, 1299, 1391, 1486, 1586, 1693, 1807, 1934, 2073, 2136},
            {1312, 1395, 1488, 1585, 1687, 1795, 1913, 2042, 2143, 2163},
            {1408, 1493, 1592, 1693, 1797, 1917, 2030, 2139, 2196, 2194},
            {1504, 1603, 1703, 1806, 1916, 2030, 2135, 2202, 2232, 2216},
            {1632, 1722, 1827, 1934, 2046, 2145, 2213, 2249, 2263, 2241},
            {1760, 1854, 1963, 2076, 2161, 2219, 2262, 2281, 2282, 2250},
            {1888, 2002, 2105, 2173, 2224, 2260, 2289, 2299, 2293, 2258},
            {2016, 2108, 2164, 2227, 2261, 2287, 2311, 2317, 2295, 2267}
        }
    };

    /**
     * Endpoint of one block's projection interval, sorted by its value along the normal.
     */
    private static class BlockProjectionIntervalValue implements Comparable {
        double value;
        IntervalMargin margin;

        public BlockProjectionIntervalValue(double value, IntervalMargin margin) {
            this.value = value;
            this.margin = margin;
        }

        @Override
        public int compareTo(Object o) {
            // The cast comes first, so a value of another class fails there; a null argument
            // passes the cast and is then rejected by the check.
            BlockProjectionIntervalValue other = (BlockProjectionIntervalValue) o;

            if (other == null) {
                throw new ClassCastException("Object parameter is of wrong class");
            }

            // At equal values an END sorts before a BEGIN, so blocks that only touch at a boundary
            // are not counted as crossed together. Every other tie returns -1, so compareTo never
            // reports two endpoints as equal.
            int compareValue = Double.compare(this.value, other.value);
            if (compareValue == 0) {
                if (this.margin == IntervalMargin.BEGIN && other.margin == IntervalMargin.END) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                return compareValue;
            }
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }

        @Override
        public int hashCode() {
            throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    private static enum IntervalMargin {

        BEGIN, END
    }
}
