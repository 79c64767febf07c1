/*
 * Runs the GBounds self-check main and compares what it prints, then checks how GIterator and
 * GBoundsIterator walk a space, how corners are ordered, and how intersection and dimension
 * mismatch behave. runMain puts a buffer in place of System.out for one call and gives back the
 * captured text. numbers pulls the values out of each printed expectation, so formatting
 * differences do not count.
 */
package edu.lormedex.sdb.lattice;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.DimensionalityException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class GBoundsTest {

    /**
     * System.out is restored in finally, so a main that throws does not leave later tests printing
     * into the buffer.
     */
    private static String runMain(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    private static List<Double> numbers(String s) {
        List<Double> l = new ArrayList<>();
        // Matches signed integers and decimals in order, so "(1, -2.5)" gives [1.0, -2.5]; a lone
        // "-" before ">" is not followed by a digit and is skipped.
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(s);
        while (m.find()) l.add(Double.valueOf(m.group()));
        return l;
    }

    /**
     * The GBounds self-check runs to its end and agrees with its expectations, except
     * the stale ones: volume and getDimensions (written for index bounds, one cell wider) and
     * the first intersection block (intersection returns a new GBounds, it does not clip this).
     */
    @Test
    void gboundsMainMatchesItsExpectations() {
        String out = runMain(() -> GBounds.main(new String[0]));
        assertTrue(out.contains("DimensionalityException correctly thrown"));
        assertTrue(out.contains("Time for one Million assigns"));
        boolean stale = false;
        int checked = 0;
        // Each "Using" header turns stale on or off for the lines that follow it, up to the next
        // header.
        for (String line : out.split("\n")) {
            if (line.startsWith("Using")) stale = line.contains("boolean intersection");
            if (stale || !line.contains("Should be") || line.contains("volume()")
                    || line.contains("getDimensions()")) continue;
            // 9 is the length of "Should be"; the text before "-->" is the expectation and the
            // text after it is the result, e.g. "(1,2)-->(1.0, 2.0)" gives [1.0, 2.0] on both
            // sides.
            String[] parts = line.substring(line.indexOf("Should be") + 9).split("-->");
            assertEquals(numbers(parts[0]), numbers(parts[1]), line);
            checked++;
        }
        // Counting the checked lines makes the test fail if the loop skipped everything.
        assertEquals(40, checked);
    }

    @Test
    void iteratorsVisitTheSpaceInOrder() {
        // Both upper bounds are visited: 5 x-values times 4 y-values is 20 points, y runs fastest,
        // so n = 6 is (1, 2).
        GIterator it = new GIterator(new GBounds(new Point(0.0, 0.0), new Point(4.0, 3.0)), new float[] {1, 1});
        int n = 0;
        for (it.init(); it.valid(); it.next(), n++) {
            assertEquals(n / 4, it.getCoord(0));
            assertEquals(n % 4, it.getCoord(1));
        }
        assertEquals(20, n);
        // 7 x 7 tiles of an 8 x 8 square cover it without overlap
        GBounds space = new GBounds(new Point(0.0, 0.0), new Point(8.0, 8.0));
        // Each of the 49 tiles has area 64/49, and the sum is compared within float rounding.
        GBoundsIterator tiles = new GBoundsIterator(space, new int[] {7, 7});
        double area = 0;
        n = 0;
        for (tiles.init(); tiles.valid(); tiles.next(), n++) {
            GBounds t = tiles.copy();
            assertNotNull(t.intersection(space));
            area += t.volume();
        }
        assertEquals(49, n);
        assertEquals(64.0, area, 1e-3);
        // tiles of 3 aligned to x = 3 over 0..8: the remainder gets its own tile, none is empty
        tiles = new GBoundsIterator(new GBounds(new Point(0.0, 0.0), new Point(8.0, 3.0)), new Point(3.0, 0.0),
                new float[] {3, 3});
        StringBuilder xs = new StringBuilder();
        // No init() here, so the iterator must be valid straight after construction.
        for (; tiles.valid(); tiles.next()) {
            GBounds t = tiles.copy();
            xs.append(t.getLower().getCoord(0)).append('-').append(t.getUpper().getCoord(0)).append(' ');
        }
        assertEquals("0.0-3.0 3.0-6.0 6.0-8.0 ", xs.toString());
    }

    @Test
    void cornersIntersectionAndMismatch() {
        // Corners are given mixed, and each axis is sorted, so lower is (4, 9) and upper is (6,
        // 13).
        GBounds a = new GBounds(new Point(6.0, 13.0), new Point(4.0, 9.0));
        assertEquals(4f, a.getLower().getCoord(0));
        assertEquals(13f, a.getUpper().getCoord(1));
        // The two boxes share only x = 6, so the intersection shrinks to (6, 9): lower y is max(9,
        // 0) and upper y is min(13, 9).
        GBounds touch = new GBounds(new Point(6.0, 0.0), new Point(8.0, 9.0));
        assertTrue(a.intersects(touch));
        GBounds edge = a.intersection(touch);
        assertEquals(0f, edge.volume());
        assertEquals(9f, edge.getLower().getCoord(1));
        assertNull(a.intersection(new GBounds(new Point(6.5, 0.0), new Point(8.0, 9.0))));
        // A 1-d corner and a 2-d corner cannot form bounds.
        assertThrows(DimensionalityException.class,
                () -> new GBounds(new Point(0.0), new Point(1.0, 1.0)));
    }
}
