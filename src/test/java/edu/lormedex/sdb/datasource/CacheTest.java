package edu.lormedex.sdb.datasource;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Caches, cache sizing and dynamic chunking over the 8x8x8 example volume (v = 100x+10y+z). */
@Timeout(60)
class CacheTest {

    static final String VOLUME = "simple.8x8x8.1.xfdl";

    static PhysicalDataSource volume() {
        PhysicalDataSource ds = (PhysicalDataSource) DataSource.create("vol", VOLUME);
        ds.activate();
        return ds;
    }

    static ISBounds box(int... c) {
        int d = c.length / 2;
        int[] l = new int[d], u = new int[d];
        System.arraycopy(c, 0, l, 0, d);
        System.arraycopy(c, d, u, 0, d);
        return new ISBounds(l, u);
    }

    static IntegerIndexSpaceID id(int... c) {
        return new IntegerIndexSpaceID(c);
    }

    /**
     * Every point of space, then every subblock of a grid of odd shapes that cross cache block
     * borders, read through cache, must equal the values of src there.
     */
    static void assertSameValues(DataSource cache, ISBounds space, int[] shape) {
        DataSource src = DataSource.create("reference", cache.getRecordDescriptor().byteSize() == 2 ? "viewer/ct.xfdl" : VOLUME);
        src.activate();
        ISIterator it = new ISIterator(space);
        for (it.init(); it.valid(); it.next())
            assertEquals(src.datum(it).getFloat(0), cache.datum(it).getFloat(0), cache.getName() + " point " + it);
        ISBoundsIterator blocks = new ISBoundsIterator(space, shape);
        for (blocks.init(); blocks.valid(); blocks.next()) {
            ISBounds b = blocks.copyBounds();
            assertArrayEquals(src.subblock(b).getValues().getFloats(),
                    cache.subblock(b).getValues().getFloats(), cache.getName() + " subblock " + b);
        }
    }

    static long ioThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().contains("IO Thread")).count();
    }

    /**
     * Each cache returns the source's values, at the edge and off-origin; threads stop.
     * The threaded block cache lays its blocks out in another axis ordering than the source's.
     */
    @Test
    void cachesReturnTheSourceValues() {
        PhysicalDataSource src = volume();
        ISBounds whole = src.copyBounds();
        ISBounds offOrigin = box(1, 2, 1, 7, 7, 6);
        IndexSpaceID blockDims = id(4, 4, 4);     // the last blocks hold 3, 2 and 2 slices
        DataSource[] caches = {
            new UniBlockCacheDataSource("u", src, offOrigin, blockDims),
            new ThreadedBlockCacheDataSource("tb", src, offOrigin, blockDims, new AxisOrdering(new int[] {2, 0, 1})),
            new ThreadedSliceCacheDataSource("ts", src, offOrigin, 1, id(7, 4, 6)),
            new MultiBlockCacheDataSource("mb", src, offOrigin, blockDims, id(2, 1, 2)),
            new ThreadedStencilCacheDataSource("st", src,
                    new DSBlockStencil(new RegularISPartitioning(id(3, 3, 3), whole), src.getRecordDescriptor())),
        };
        for (DataSource c : caches) {
            c.activate();
            ISBounds space = (c instanceof ThreadedStencilCacheDataSource) ? whole : offOrigin;
            assertSameValues(c, space, new int[] {2, 4, 5});
            assertSameValues(c, space, new int[] {1, 1, 7});
            assertSameValues(c, space, new int[] {2, 2, 2});     // each within one block
            c.deactivate();
            assertEquals(0, ioThreads(), c.getName() + " left an IO thread running");
            src.activate();
        }
        // through a field mapper, into a block at the origin
        DataSource mapped = new UniBlockCacheDataSource("m", src, whole, blockDims);
        mapped.activate();
        assertArrayEquals(new float[] {111, 112, 121, 122, 211, 212, 221, 222},
                mapped.subblock(box(1, 1, 1, 2, 2, 2), new FieldIDMapper(1)).getFloats());
    }

    /** BlockListCacheDataSource fills its pages from the window of a RandomBlockIterator. */
    @Test
    void blockListCacheServesItsIteratorsBlocks() {
        PhysicalDataSource src = volume();
        // 4^3 blocks divide the volume; 3x3x2 blocks leave clipped blocks at the upper edges
        for (ISBounds shape : new ISBounds[] {box(0, 0, 0, 3, 3, 3), box(0, 0, 0, 2, 2, 1)}) {
            RandomBlockIterator iter = new RandomBlockIterator(shape, src.getBounds(), src);
            iter.setWindowSize(3);
            BlockListCacheDataSource cache = new BlockListCacheDataSource("bl", src, src.getBounds(), shape, 2);
            cache.activate();
            cache.setIterator(iter);
            Set<String> seen = new HashSet<>();
            int count = 0;
            for (iter.init(); iter.valid(); iter.next(), count++) {
                ISBounds b = iter.copyBounds();
                assertTrue(seen.add(b.toString()), "block enumerated twice: " + b);
                assertArrayEquals(src.subblock(b).getValues().getFloats(), cache.subblock(b).getValues().getFloats(), "" + b);
                assertEquals(src.datum(b.getUpper()).getFloat(0), cache.datum(b.getUpper()).getFloat(0));
                ISBounds corner = new ISBounds(b.getLower(), b.getLower());   // smaller than a page
                assertArrayEquals(src.subblock(corner).getValues().getFloats(), cache.subblock(corner).getValues().getFloats());
            }
            assertEquals(shape.volume() == 64 ? 8 : 36, count);
        }
    }

    /** The window shows the coming blocks: windows of 3 over 8 blocks are 3, 3 and 2 long. */
    @Test
    void randomBlockIteratorWindowFollowsTheEnumeration() {
        PhysicalDataSource src = volume();
        RandomBlockIterator iter = new RandomBlockIterator(box(0, 0, 0, 3, 3, 3), src.getBounds(), src);
        assertFalse(iter.isWindowOpen());
        iter.setWindowSize(3);
        int position = 0;
        for (iter.init(); iter.valid(); iter.next(), position++) {
            assertTrue(iter.isWindowOpen());
            assertEquals(position % 3, iter.getEnumWindowIndex());
            assertEquals(position < 6 ? 3 : 2, iter.getEnumWindow().length);
            assertEquals(iter.copyBounds().toString(), iter.getWindowElement(iter.getEnumWindowIndex()).toString());
        }
        assertNull(iter.getWindowElement(2));
        assertEquals("{ISBounds: l=<0, 0, 0>, u=<3, 3, 3>}", iter.getIteratorBounds().toString());
    }

    /**
     * Block index and tag: with an iteration space starting at (1,2,1) and blocks of 3, point
     * (3,4,3) lies in block (0,0,0), and (4,5,4) in block (1,1,1).
     */
    @Test
    void blockTagsCountFromTheIterationSpaceCorner() {
        PhysicalDataSource src = volume();
        ThreadedBlockCache c = new ThreadedBlockCache(src, box(1, 2, 1, 7, 7, 6), id(3, 3, 3), new AxisOrdering(3));
        Datum d = src.createDatum();
        c.lookup(d, id(3, 4, 3));
        assertEquals(343f, d.getFloat(0));
        assertEquals(0, c.theBlocks[0].getTag());
        c.lookup(d, id(4, 5, 4));
        assertEquals(454f, d.getFloat(0));
        long tag = 1 + c.tagAxisWeights[1] + c.tagAxisWeights[0];
        assertEquals(tag, c.theBlocks[(int) (tag % 2)].getTag());
        assertEquals("{ISBounds: l=<4, 5, 4>, u=<6, 7, 6>}", c.tagToBounds(tag, new ISBounds(3)).toString());
        c.waitOnIOThread();
    }

    /**
     * Edge clipping: the last block of an 8-long axis cut in blocks of 5 holds 3 slices; it is
     * read into the block's lower corner, unscaled.
     */
    @Test
    void edgeBlocksAreClippedNotStretched() {
        PhysicalDataSource src = volume();
        UniBlockCache c = new UniBlockCache(src, src.getBounds(), id(5, 5, 5), new AxisOrdering(3));
        Datum d = src.createDatum();
        c.lookup(d, id(7, 7, 7));
        assertEquals(777f, d.getFloat(0));
        assertEquals(667f, c.getCacheDataBlockReference().datum(id(1, 1, 2)).getFloat(0));
        UniBlockCache r = new UniBlockCache(src, src.getBounds(), id(5, 5, 5), new AxisOrdering(3));
        BasicBlock q = new BasicBlock(box(0, 0, 0, 1, 1, 1), src.getRecordDescriptor());
        r.lookup(q, q.getBounds(), box(6, 6, 6, 7, 7, 7));
        assertEquals(667f, q.datum(id(0, 0, 1)).getFloat(0));
    }

    /**
     * MultiBlockCache: partitions go to slot (p mod array dims); addToStencil skips partitions
     * outside the partitioning, resident ones and pending ones, and prefetch fills them.
     */
    @Test
    void multiBlockCacheStencilAndSlots() {
        PhysicalDataSource src = volume();
        MultiBlockCacheDataSource mb = new MultiBlockCacheDataSource("mb", src, id(3, 3, 3), id(2, 2, 2));
        mb.activate();
        MultiBlockCache c = (MultiBlockCache) mb.theCache;
        assertEquals(c.slot(new int[] {0, 0, 0}), c.slot(new int[] {2, 2, 0}));
        assertNotEquals(c.slot(new int[] {0, 0, 0}), c.slot(new int[] {1, 0, 0}));
        DSBlockStencil stencil = new DSBlockStencil((RegularISPartitioning) mb.getCachePartitioning(),
                src.getRecordDescriptor());
        assertFalse(mb.addToStencil(stencil, id(-1, 0, 0)));
        assertFalse(mb.addToStencil(stencil, id(0, 3, 0)));
        assertTrue(mb.addToStencil(stencil, id(1, 1, 1)));
        assertTrue(mb.addToStencil(stencil, id(2, 2, 2)));          // edge partition, 2x2x2
        assertFalse(mb.addToStencil(stencil, id(1, 1, 1)));         // pending
        mb.prefetch(stencil);
        assertFalse(mb.addToStencil(stencil, id(1, 1, 1)));         // resident
        CacheDataBlock inner = c.theBlocks[c.slot(new int[] {1, 1, 1})];
        CacheDataBlock edge = c.theBlocks[c.slot(new int[] {2, 2, 2})];
        assertEquals(c.tag(new int[] {1, 1, 1}), inner.getTag());
        assertEquals(345f, inner.datum(id(0, 1, 2)).getFloat(0));
        assertEquals(777f, edge.datum(id(1, 1, 1)).getFloat(0));
        assertFalse(inner.pending || edge.pending);
        mb.deactivate();
    }

    /** The cache size: block and array shapes for a memory limit, and the greedy block shape. */
    @Test
    void cacheSizeComputation() {
        // 4-byte elements, 1000 bytes: the fastest axis (1) whole, then 2 slices of axis 0.
        assertEquals("<IndexSpaceID (2,100)>", CacheMaker.computeBestBlockShape(new AxisOrdering(new int[] {0, 1}),
                new int[] {50, 100}, 4, 1000).toString());
        assertEquals(768000L, CacheMaker.computeRequiredMemory(new int[] {10, 20, 40}, new int[] {3, 4, 2}, 4));
        assertEquals(4L * 1000 * 1000 * 1000, CacheMaker.computeRequiredMemory(
                new int[] {1000, 1000, 1000}, new int[] {1, 1, 1}, 4));
        UniBlockCache big = new UniBlockCache(volume(), box(0, 0, 0, 7, 7, 7), id(1, 1, 1), new AxisOrdering(3));
        big.numCacheBlocks = 1 << 30;
        assertEquals(4L << 30, big.getCacheMemoryUsage());
    }

    /** CacheMaker main sizes the cache of the example and prints its block dimensions. */
    @Test
    void cacheMakerMainPrintsBlockDimensions() throws Exception {
        DataSource ds = DataSource.create("foo", "simple.24.1.bin.fdl");
        ISIterator iter = new ISIterator(box(0, 0, 127, 4095), new AxisOrdering(new int[] {0, 1}));
        DataSource cds = CacheMaker.createCacheDS(ds, iter, 2 * 1024 * 1024);
        cds.activate();
        assertEquals("<IndexSpaceID (128,4096)>", ((UniBlockCacheDataSource) cds).getCacheBlockBounds().getDimensions().toString());
        assertEquals(3 * 4000 % 251, cds.datum(id(0, 4000)).getByte(0) & 0xFF);
        cds.deactivate();
    }

    /**
     * The oblique-plane walk through the caches CacheMaker makes (3^3 blocks in an array
     * smaller than the volume, with and without threaded prefetch, or one block sized from the
     * memory limit) reads what a one-block cache of the whole volume reads, and the plane's
     * corners hold the source's values there.
     */
    @Test
    void cacheMakerObliqueWalkReadsTheSourceValues() {
        PhysicalDataSource src = volume();
        for (int run = 0; run < 3; run++) {
            boolean threaded = run > 0;
            float[] normal = {0.3f, 0.2f, 1f};
            // the one-block cache is handed to the constructor, with no setDataSource
            MultiBlockCacheDataSource one = new MultiBlockCacheDataSource("whole", volume(), id(8, 8, 8), id(1, 1, 1));
            one.activate();
            ObliquePlaneIterator whole = new ObliquePlaneIterator(id(5, 5), id(4, 4, 1), normal, 6, false, one);
            ObliquePlaneIterator cached = new ObliquePlaneIterator(id(5, 5), id(4, 4, 1), normal, 6, threaded, volume());
            DataSource cds = (run < 2) ? CacheMaker.createCacheDS(cached, new int[] {3, 3, 3}, 0, threaded)
                    : CacheMaker.createCacheDS(cached, 1500, threaded);
            assertSame(cds, cached.getDataSource());
            cds.activate();
            MultiBlockCacheDataSource mb = (MultiBlockCacheDataSource) cds;
            assertEquals(run < 2 ? "<IndexSpaceID (3,3,3)>" : "<IndexSpaceID (6,6,8)>", mb.getCacheBlockDimensions().toString());
            assertEquals(run == 0 ? "<IndexSpaceID (3,3,2)>" : run == 1 ? "<IndexSpaceID (4,4,5)>" : "<IndexSpaceID (1,1,1)>",
                    mb.cacheArrayDimensions.toString());
            assertTrue(run < 2 || mb.getCacheMemoryUsage() <= 1500);
            int planes = 0;
            List<float[]> first = new ArrayList<>();
            for (whole.init(), cached.init(); whole.valid(); whole.next(), cached.next(), planes++) {
                assertTrue(cached.valid());
                assertArrayEquals(whole.getValues().getFloats(), cached.getValues().getFloats(), "plane " + planes);
                first.add(cached.getValues().getFloats().clone());
                IndexSpaceID[] corners = cached.getPlane3DVertices(null);
                for (int v = 0; v < 4; v++)
                    assertEquals(src.datum(corners[v]).getFloat(0),
                            cached.datum(id((v & 1) * 4, (v >> 1) * 4)).getFloat(0), "corner " + v);
            }
            assertEquals(6, planes);
            // init() after a whole pass starts the same walk again
            planes = 0;
            for (cached.init(); cached.valid(); cached.next())
                assertArrayEquals(first.get(planes++), cached.getValues().getFloats(), "again " + planes);
            cached.deactivate();
            whole.deactivate();
        }
    }

    static PhysicalDataSource ct() {
        PhysicalDataSource ds = (PhysicalDataSource) DataSource.create("ct", "viewer/ct.xfdl");
        ds.activate();
        return ds;
    }

    static DynamicChunking chunking(DataSource src, IndexSpaceID blockDims, long memory) {
        DynamicChunking dc = new DynamicChunking(src);
        dc.setBlockDimensions(blockDims);
        if (memory > 0) dc.setMemory(memory);
        return dc;
    }

    /**
     * DynamicChunking over the 16^3 CT volume returns the source's values, with blocks
     * clipped at the edge and with an LRU set too small for the volume; the slice optimisation
     * takes one 16^3 block when memory allows and keeps the given blocks when it does not; the
     * adaptive optimisation starts at the given edge and doubles it after a run without thrashing.
     */
    @Test
    void dynamicChunkingReturnsTheSourceValuesAndOptimises() {
        PhysicalDataSource src = ct();
        ISBounds all = src.copyBounds();
        DynamicChunking dc = chunking(src, id(5, 5, 5), 0);
        dc.activate();
        assertSameValues(dc, all, new int[] {3, 7, 4});
        dc.deactivate();

        for (long memory : new long[] {100000, 8000}) {
            dc = chunking(src, id(4, 4, 4), memory);
            dc.setBlockSizeSliceOptimization(new edu.lormedex.sdb.common.EulerAnglesYXZ(30, 10, 0), all);
            dc.activate();
            assertEquals(memory == 100000 ? 16 : 4, dc.getBlockDimensions().getCoord(0));
            assertEquals(memory == 100000 ? 11 : 15, dc.getMaxMemoryBlockCount());
            assertSameValues(dc, all, new int[] {5, 6, 7});
            dc.deactivate();
        }

        java.io.File f = new java.io.File("blockSizeOptimizationAdaptive.bin");
        f.delete();
        try {
            for (int edge : new int[] {4, 8}) {
                dc = chunking(src, id(4, 4, 4), 0);
                dc.setBlockSizeAdaptiveOptimization(all, "CacheTest");
                dc.activate();
                assertEquals(edge, dc.getBlockDimensions().getCoord(2));
                assertSameValues(dc, all, new int[] {16, 16, 16});
                dc.deactivate();
            }
        } finally {
            f.delete();
        }
    }

    /** LRU eviction: room for two 8^3 blocks; after A, B, A, C the blocks held are A and C. */
    @Test
    void dynamicChunkingEvictsTheLeastRecentlyUsedBlock() {
        PhysicalDataSource src = ct();
        DynamicChunking dc = chunking(src, id(8, 8, 8), 48 + 2 * (2 * 512 + 360));
        dc.activate();
        assertEquals(2, dc.getMaxMemoryBlockCount());
        for (IndexSpaceID p : new IndexSpaceID[] {id(1, 1, 1), id(9, 1, 1), id(2, 2, 2), id(1, 9, 1)})
            assertEquals(src.datum(p).getShort(0), dc.datum(p).getShort(0));
        Set<String> held = new HashSet<>();
        dc.getBlockBoundsIterator().forEachRemaining(b -> held.add(b.toString()));
        assertEquals(Set.of("{ISBounds: l=<0, 0, 0>, u=<7, 7, 7>}", "{ISBounds: l=<0, 8, 0>, u=<7, 15, 7>}"), held);
        dc.deactivate();
    }

    /** The maxBlocksCached table is regenerated by the main: row i has 2^(i+1) blocks. */
    @Test
    void blockSizeSliceOptimizationRegeneratesItsTable() {
        String out = DataSourceReadTest.run(() -> BlockSizeSliceOptimization.main(new String[] {"3", "15", "java"}));
        Matcher m = Pattern.compile("\\{(\\d+(, \\d+)*)\\}").matcher(out);
        int row = 0;
        while (m.find()) {
            String[] v = m.group(1).split(", ");
            for (int p = 0; p < v.length; p++)
                assertEquals(BlockSizeSliceOptimization.maxBlocksCached[row / 4][3 * (row % 4)][3 * p],
                        Integer.parseInt(v[p]), "row " + row + " column " + p);
            row++;
        }
        assertEquals(12, row);
    }

    /** The self-check mains print what they say they should. */
    @Test
    void selfCheckMainsPrintTheirExpectations() {
        String out = DataSourceReadTest.run(() -> UniBlockCacheDataSource.main(new String[0]));
        Matcher m = Pattern.compile("should be \\{([^}]*)\\}-->\\{([^}]*)\\}").matcher(out);
        int n = 0;
        for (; m.find(); n++)
            assertEquals(m.group(1).replace(" ", ""), m.group(2).replace(" ", ""));
        assertEquals(36, n);

        assertTrue(DataSourceReadTest.run(() -> BlockListCache.main(new String[0])).contains(" find in cache "));

        out = DataSourceReadTest.run(() -> {
            try {
                RegularGridBlockManager.main(new String[0]);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        m = Pattern.compile("\\((\\d+),(\\d+)\\)>\\s+Mapped to Block: \\{ISBounds: l=<(\\d+), (\\d+)>, u=<(\\d+), (\\d+)>\\}"
                + "\\s+New ISID: <IndexSpaceID \\((\\d+),(\\d+)\\)>").matcher(out);
        for (n = 0; m.find(); n++) {
            int[] v = new int[8];
            for (int i = 0; i < 8; i++) v[i] = Integer.parseInt(m.group(i + 1));
            for (int a = 0; a < 2; a++) {
                assertTrue(v[2 + a] <= v[a] && v[a] <= v[4 + a], "block holds the id: " + m.group());
                assertEquals(v[a] - v[2 + a], v[6 + a], "id inside the block: " + m.group());
            }
        }
        assertEquals(6, n);

        // a grid of 2x1 blocks over rows 0..1 of a 4x3 source, listed in reverse grid order
        DataSource a = DataSource.create("a", "ds/ascii.xfdl");
        a.activate();
        ComponentInfo[] grid = new ComponentInfo[4];
        for (int i = 0; i < 4; i++) {
            ISBounds b = box(2 * (i / 2), i % 2, 2 * (i / 2) + 1, i % 2);
            grid[3 - i] = new ComponentInfo(a, null, new ISIDMapper(b, b));
        }
        RegularGridBlockManager mgr = new RegularGridBlockManager(grid);
        ISIterator it = new ISIterator(mgr.getBounds());
        for (it.init(); it.valid(); it.next()) {
            assertTrue(grid[mgr.searchBlock(it)].getISIDMap().getCompositeExtent().contains(it), "block of " + it);
            assertArrayEquals(a.datum(it).getFloats(), mgr.datum(it).getFloats());
        }
    }
}
