/*
 * Tests for the index-space layer: IDs, bounds, iterators, axis orderings, regular partitionings,
 * partition stencils, bounds iterators and data blocks. Most tests build small bounds by hand,
 * drive one type, and compare the results with coordinates and offsets worked out from the inputs.
 * The first test instead takes the text that the IndexSpaceID and ISBounds main methods produce
 * and checks both sides of every "Should be" line. The tests share no state.
 */
package edu.lormedex.sdb.datasource;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.Values;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class IndexSpaceTest {

    /**
     * Collects signed integers and the words true and false, in order. "(-3, 5) true" gives [-3,
     * 5, true], and "1.5" gives [1, 5], so both sides of a check are split the same way.
     */
    private static List<String> numbers(String s) {
        List<String> l = new ArrayList<>();
        Matcher m = Pattern.compile("-?\\d+|true|false").matcher(s);
        while (m.find()) l.add(m.group());
        return l;
    }

    /** The IndexSpaceID and ISBounds self-checks; every "Should be X-->Y" line must agree. */
    @Test
    void indexSpaceIDMainMatchesItsExpectations() {
        // The two outputs are joined and scanned as one text, so the count below covers both
        // mains.
        String out = DataSourceReadTest.run(() -> IndexSpaceID.main(new String[0])) + DataSourceReadTest.run(() -> ISBounds.main(new String[0]));
        int checked = 0;
        for (String line : out.split("\n")) {
            // The search ignores case, and substring(i + 9) skips the nine characters of "should
            // be".
            int i = line.toLowerCase().indexOf("should be");
            if (i < 0 || !line.contains("-->")) continue;
            // Only the tokens are compared, so the wording and punctuation around the expected and
            // actual values may differ.
            String[] parts = line.substring(i + 9).split("-->");
            assertEquals(numbers(parts[0]), numbers(parts[1]), line);
            checked++;
        }
        // Pinning the count makes the test fail if a self-check stops printing, instead of passing
        // with fewer checks.
        assertEquals(129, checked, "checks printed");
    }

    @Test
    void iterationOrderAndOffsets() {
        // the default ordering runs the last axis fastest, and storage offsets follow it
        ISBounds b = new ISBounds(new int[] {5, 4});
        ISIterator it = new ISIterator(b);
        // For 5x4 bounds the weights are {4, 1}, so offset = 4*c0 + c1. Cell (1, 2) is visit 6 and
        // has offset 6.
        long[] w = new AxisOrdering(2).makeAxisWeights(b);
        int n = 0;
        for (it.init(); it.valid(); it.next(), n++) {
            assertEquals(n / 4, it.getCoord(0));
            assertEquals(n % 4, it.getCoord(1));
            assertEquals(n, AxisOrdering.computeOffset(it, w));
        }
        assertEquals(20, n);
        // a reversed ordering runs axis 0 fastest
        it = new ISIterator(b, new AxisOrdering(new int[] {1, 0}));
        // Starts at (0, 0); because axis 0 now runs fastest, the first next moves only coordinate
        // 0.
        it.init();
        it.next();
        assertEquals(new IntegerIndexSpaceID(1, 0), it.copyID());
        // Axis 0 now has weight 1 and axis 1 has weight 5, the length of axis 0.
        assertArrayEquals(new long[] {1, 5}, new AxisOrdering(new int[] {1, 0}).makeAxisWeights(b));
    }

    @Test
    void idArithmeticAcrossSubtypes() {
        IndexSpaceID p = new PackedIndexSpaceID(-3, 511, -54);
        IndexSpaceID i = new IntegerIndexSpaceID(new int[] {-3, 511, -54});
        // Equality compares coordinates across both subtypes, in both directions.
        assertEquals(p, i);
        assertEquals(i, p);
        IndexSpaceID s = p.copyID();
        // Adds in place on the copy, axis by axis: (-3+1, 511-600, -54+4) = (-2, -89, -50).
        s.add(new IntegerIndexSpaceID(1, -600, 4));
        assertEquals(new IntegerIndexSpaceID(-2, -89, -50), s);
        // Projecting drops axis 1, so (-3, 511, -54) becomes (-3, -54).
        assertEquals(new IntegerIndexSpaceID(-3, -54), i.project(1));
        assertNotEquals(new IntegerIndexSpaceID(-3, 511), i);
    }

    @Test
    void boundsIntersectionAndContainment() {
        // a covers [4..6]x[9..13]. b's corners are given high first, yet b covers [5..7]x[11..15],
        // so the overlap is [5..6]x[11..13].
        ISBounds a = new ISBounds(new IntegerIndexSpaceID(4, 9), new IntegerIndexSpaceID(6, 13));
        ISBounds b = new ISBounds(new IntegerIndexSpaceID(7, 15), new IntegerIndexSpaceID(5, 11));
        ISBounds c = a.intersection(b);
        assertArrayEquals(new int[] {5, 11}, c.getLowerArray());
        assertArrayEquals(new int[] {6, 13}, c.getUpperArray());
        // Axis 0 range 7..9 misses 4..6, so there is no intersection and the result is null.
        assertNull(a.intersection(new ISBounds(new IntegerIndexSpaceID(7, 0), new IntegerIndexSpaceID(9, 20))));
        assertTrue(new IntegerIndexSpaceID(6, 9).containedBy(a));
        assertFalse(new IntegerIndexSpaceID(6, 14).containedBy(a));
        // Bounds are inclusive: 3 cells by 5 cells is 15.
        assertEquals(15, a.volume());
        ISBounds flat = new ISBounds(new int[] {0, 0, 0}, new int[] {3, 0, 4}), plane = new ISBounds(new int[] {0, 0}, new int[] {3, 4});
        // The 3-D bounds with a middle axis one cell long match the 2-D 4x5 plane.
        assertTrue(flat.equalShape(plane) && plane.equalShape(flat), "a unit axis does not count");
        // Corners of different dimension are rejected.
        assertThrows(RuntimeException.class,
                () -> new ISBounds(new IntegerIndexSpaceID(1), new IntegerIndexSpaceID(1, 2)));
    }

    @Test
    void partitionMappingCoversTheSpace() {
        // 10 cells in 3 parts per axis: sizes round up, every cell maps into parts 0..2 and
        // the offsets of distinct partitions differ
        ISBounds space = new ISBounds(new IntegerIndexSpaceID(0, 0), new IntegerIndexSpaceID(9, 9));
        // Ten cells in three parts gives a part size of ceil(10/3) = 4. Cells 0-3 map to part 0,
        // 4-7 to part 1 and 8-9 to part 2, so (9, 5) maps to part (2, 1).
        RegularISPartitioning p = new RegularISPartitioning(new ISBounds(new int[] {3, 3}), space);
        boolean[] seen = new boolean[9];
        ISIterator it = new ISIterator(space);
        for (it.init(); it.valid(); it.next()) {
            IndexSpaceID part = p.map(it);
            assertTrue(p.inBounds(part), "cell " + it + " maps to " + part);
            int off = (int) p.containingOffset(it);
            assertEquals(p.partitionOffset(part), off);
            seen[off] = true;
            assertTrue(it.containedBy(p.getContainingPartitionBounds(it)));
        }
        // All nine partitions are reached by some cell.
        for (boolean s : seen) assertTrue(s);
        // more parts than cells does not divide by zero
        assertEquals(new IntegerIndexSpaceID(1), new RegularISPartitioning(
                new ISBounds(new int[] {4}), new ISBounds(new int[] {2})).map(new IntegerIndexSpaceID(1)));
        // a space that does not start at 0
        ISBounds shifted = new ISBounds(new IntegerIndexSpaceID(10, 20), new IntegerIndexSpaceID(19, 29));
        // The 5x5 parts are measured from the space's lower corner (10, 20). Cell (17, 21) lies 7
        // and 1 cells in, so its part is (1, 0), with bounds [15..19]x[20..24].
        RegularISPartitioning q = new RegularISPartitioning(new IntegerIndexSpaceID(5, 5), shifted);
        ISBounds cb = q.getContainingPartitionBounds(new IntegerIndexSpaceID(17, 21));
        assertArrayEquals(new int[] {15, 20}, cb.getLowerArray());
        assertArrayEquals(new int[] {19, 24}, cb.getUpperArray());
        assertTrue(cb.equals(q.getIndexedBounds(new ISBounds(2), q.map(new IntegerIndexSpaceID(17, 21)))));
        // projection keeps the partition size and the space
        RegularISPartitioning pr = q.project(0);
        // Dropping axis 0 leaves the space's axis-1 range 20..29.
        assertArrayEquals(new int[] {20}, pr.getSpaceBounds().getLowerArray());
        assertArrayEquals(new int[] {29}, pr.getSpaceBounds().getUpperArray());
    }

    @Test
    void stencilPartitionListDrivesTheIterator() {
        ISBounds space = new ISBounds(new IntegerIndexSpaceID(10, 10), new IntegerIndexSpaceID(19, 19));
        // 5x5 parts over [10..19]^2 give a 2x2 grid of partitions.
        DSArrayStencil st = new DSArrayStencil(new RegularISPartitioning(new IntegerIndexSpaceID(5, 5), space));
        st.set(new IntegerIndexSpaceID(18, 18));
        // (12, 12) and (13, 11) both fall in part (0, 0), so it is listed only once.
        st.set(new IntegerIndexSpaceID(12, 12));
        st.set(new IntegerIndexSpaceID(13, 11));
        // get answers per partition: (19, 15) lies in the set part (1, 1). (12, 18) lies in part
        // (0, 1), which was never set.
        assertTrue(st.get(new IntegerIndexSpaceID(19, 15)));
        assertFalse(st.get(new IntegerIndexSpaceID(12, 18)));
        Object[] list = st.getPartitionListArray();
        assertArrayEquals(new Object[] {new IntegerIndexSpaceID(0, 0), new IntegerIndexSpaceID(1, 1)}, list);
        assertArrayEquals(new int[] {15, 15}, st.getIndexedBounds(1).getLowerArray());
        PartitionedStencilIterator it = new PartitionedStencilIterator(st);
        it.init();
        assertEquals(10, it.getAxisLength(0));
        int n = 0;
        // The iterator visits only the listed partitions, in list order.
        for (; it.valid(); it.next(), n++)
            assertTrue(st.getIndexedBounds(n).equals(it.copyBounds()), it.toString());
        assertEquals(2, n);
        // the partition list bytes keep a count above 65535: 300 x 300 partitions of one cell
        ISBounds big = new ISBounds(new int[] {300, 300});
        // One-cell partitions give 90000 entries, too many for a 16-bit count, so the byte round
        // trip must keep a wider count.
        DSArrayStencil all = new DSArrayStencil(new RegularISPartitioning(new IntegerIndexSpaceID(1, 1), big));
        ISIterator cells = new ISIterator(big);
        for (cells.init(); cells.valid(); cells.next()) all.set(cells);
        DSArrayStencil back = new DSArrayStencil(new RegularISPartitioning(new IntegerIndexSpaceID(1, 1), big));
        back.setPartitionListFromBytes(all.getPartitionListBytes(null));
        assertEquals(90000, back.size());
    }

    @Test
    void boundsIteratorKeepsAnchorAndDirectionOnSetBounds() {
        // rods of 4 anchored at 1 lie at -3, 1, 5, 9; new bounds from 2 keep that grid
        BDISBoundsIterator fw = new BDISBoundsIterator(new ISBounds(new int[] {10}),
                new IntegerIndexSpaceID(new int[] {1}), new int[] {4});
        // The grid stays at ..., 1-4, 5-8, ... The new lower bound 2 clips the first rod to 2..4,
        // and the next rod starts at 5.
        fw.setBounds(new ISBounds(new int[] {2}, new int[] {9}));
        assertArrayEquals(new int[] {2}, fw.getLowerArray());
        assertArrayEquals(new int[] {4}, fw.getUpperArray());
        fw.next();
        assertArrayEquals(new int[] {5}, fw.getLowerArray());
        // a backward axis starts with the rod ending on the upper bound
        BDISBoundsIterator it = new BDISBoundsIterator(new ISBounds(new int[] {8}), new int[] {4}, new int[] {-8});
        // Over 0..7 the first backward rod ends on the upper bound 7, so it starts at 4.
        assertArrayEquals(new int[] {4}, it.getLowerArray());
        it.setBounds(new ISBounds(new int[] {12}));
        // Over 0..11 the first rod is 8..11, and next steps back to 4..7.
        assertArrayEquals(new int[] {8}, it.getLowerArray());
        assertArrayEquals(new int[] {11}, it.getUpperArray());
        it.next();
        assertArrayEquals(new int[] {4}, it.getLowerArray());
        // over 0..3 one backward rod of 4 (step -4) is the whole axis, and the walk ends after it
        BDISBoundsIterator one = new BDISBoundsIterator(new ISBounds(new int[] {4}), new int[] {4}, new int[] {-8});
        assertArrayEquals(new int[] {3}, one.getUpperArray());
        one.next();
        assertFalse(one.valid());
    }

    @Test
    void dataBlockSetFloatAndValues() {
        ISBounds b = new ISBounds(new int[] {3, 2});
        // A 3x2 block holding two floats per point.
        BasicBlock bb = new BasicBlock(b, new RecordDescriptor('f', 2));
        bb.setFloat(new IntegerIndexSpaceID(2, 1), 1, 7.5f);
        bb.setFloat(new IntegerIndexSpaceID(0, 1), 0, -1f);
        assertEquals(7.5f, bb.getFloat(new IntegerIndexSpaceID(2, 1), 1));
        float[] f = bb.getValues().getFloats();
        // Float index = (point * 2 + attribute), where point = x * 2 + y. So (2, 1), attribute 1
        // is float 11, and (0, 1), attribute 0 is float 2.
        assertEquals(7.5f, f[(2 * 2 + 1) * 2 + 1]);
        assertEquals(-1f, f[1 * 2]);
        // a block with no Values of its own builds them point by point
        CompositeBlock cb = new CompositeBlock(b, new RecordDescriptor("fi"));
        cb.setFloat(new IntegerIndexSpaceID(1, 1), 1, 3f);
        cb.setFloat(new IntegerIndexSpaceID(2, 0), 0, 2.5f);
        Values v = cb.getValues();  // mixed records: 8 bytes each
        // Six points of 8 bytes each. Point (1, 1) is index 3, so its int sits at byte 28; point
        // (2, 0) is index 4, so its float sits at byte 32.
        assertEquals(48, v.size());
        assertEquals(3, v.getInt(3 * 8 + 4));
        assertEquals(2.5f, v.getFloat(4 * 8));
        // Values built for a different record layout (one float per point) are refused.
        assertFalse(cb.setValues(new RecordDescriptor('f', 1).createValues(6)));
        BasicBlock copy = new BasicBlock(b, new RecordDescriptor('f', 2));
        // The spawned Values have the same layout as copy's records and are accepted.
        assertTrue(copy.setValues(bb.getValues().spawn()));
        assertEquals(7.5f, copy.getFloat(new IntegerIndexSpaceID(2, 1), 1));
        // per-attribute writes go to point i in storage order
        cb.setInts(1, new int[] {1, 2, 3, 4, 5, 6});
        // Point (1, 1) is storage index 3, so setInts gives it the fourth value. Attribute 0 of
        // each point keeps its float.
        assertEquals(4, cb.getInt(new IntegerIndexSpaceID(1, 1), 1));
        assertEquals(2.5f, cb.getFloat(new IntegerIndexSpaceID(2, 0), 0));
    }
}
