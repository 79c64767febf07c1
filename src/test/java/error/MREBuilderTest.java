/*
 * Tests MREBuilder end to end on the example volume mrvol, and the helpers it uses on their own.
 * The uniform test runs main on a temp copy, then reopens every decimated level and error volume
 * through its written .fdl and checks the values against v and against the raw little-endian
 * floats. The wavelet test checks that each level-1 value is the mean of a 2x2x2 cube. Other tests
 * capture stderr from the self-check mains of UniformDecimation, WaveletReducer and
 * BasicReconstructor, and call the four error functions and TrilinearInterpolator directly on
 * small hand-built blocks.
 */
package error;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MREBuilder tool on examples/mrvol (9x9x9, v = i*i + j*k), and the parts it rests on. */
class MREBuilderTest {
    /**
     * JUnit makes a fresh directory for each test, so outputs from one test never reach another.
     */
    @TempDir Path dir;

    /**
     * The value the example volume holds at (i,j,k), used as the expected value for decimated
     * samples.
     */
    static float v(int i, int j, int k) { return i * i + j * k; }

    /** A copy of the example volume whose data file is not in the working directory, so the
     *  outputs, written beside the data, land in the temp dir. */
    static String copyVolume(Path dir) throws Exception {
        Files.copy(Path.of("mrvol.raw"), dir.resolve("v.raw"));
        // The copied description is rewritten to name the copied data file; everything else in it
        // stays the same.
        Files.writeString(dir.resolve("v.fdl"),
                Files.readString(Path.of("mrvol.fdl")).replace("mrvol.raw", "v.raw"));
        return dir.resolve("v.fdl").toString();
    }

    static DataSource open(String fdl) {
        // The description path doubles as the data source name.
        DataSource ds = DataSource.create(fdl, fdl);
        ds.activate();
        return ds;
    }

    static float[] values(String fdl) {
        DataSource ds = open(fdl);
        assertEquals(1, ds.getRecordDescriptor().getNumAttributes(), fdl);
        // The whole bounds are read as floats; the attribute check above ensures the volume has
        // only one value per record.
        return ds.subblock(ds.getBounds()).getFloats();
    }

    static float[] rawFloats(Path p) throws Exception {
        // Integer division by 4 drops any trailing bytes that do not form a whole float.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(p)).order(ByteOrder.LITTLE_ENDIAN);
        float[] f = new float[b.remaining() / 4];
        b.asFloatBuffer().get(f);
        return f;
    }

    @Test
    void uniformLevelsAndErrorFilesReopen() throws Exception {
        String fdl = copyVolume(dir);
        // The checks below expect levels d1 and d2 and, for each level r, error files e(r+1) and
        // e(r+2) for each of the four metrics, each file with its own .fdl.
        MREBuilder.main(new String[]{"-n", "2", "-e", "2", "-o", "1",
                "--maxabs", "--avgabs", "--stddev", "--snr", fdl});
        String u = dir.resolve("v.raw").toString();
        for (int r = 1; r <= 2; r++) {
            // Level r keeps every s = 2^r th sample, with n = ceil(9/s) per axis: 5 for r=1 and 3
            // for r=2.
            int s = 1 << r, n = (9 + s - 1) / s;
            float[] d = values(u + ".d" + r + ".fdl");
            assertEquals(n * n * n, d.length);
            int x = 0;
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    for (int k = 0; k < n; k++)
                        assertEquals(v(i * s, j * s, k * s), d[x++], "d" + r);
            for (int e = r + 1; e <= r + 2; e++)
                for (String f : new String[]{"maxabs", "avgabs", "stddev", "snr"}) {
                    String name = u + "." + f + ".d" + r + ".e" + e;
                    // Error grids have g = 8/2^e + 1 points per axis: 3 for e=2, 2 for e=3 and 1
                    // for e=4.
                    int g = 8 / (1 << e) + 1;
                    float[] ev = values(name + ".fdl");
                    assertEquals(g * g * g, ev.length, name);
                    // Reading through the .fdl must give the same floats as the raw file, so the
                    // description matches the file's layout.
                    assertArrayEquals(rawFloats(Path.of(name)), ev, name);
                }
        }
        // Decimating i*i by 2 misses it by exactly 1 at odd i; j*k is bilinear, so exact.
        float[] max = values(u + ".maxabs.d1.e2.fdl");
        for (int c = 0; c < max.length; c++)
            assertEquals(c < 18 ? 1f : 0f, max[c], "cell " + c);   // cells of the plane i=8: 0
    }

    @Test
    void waveletLevelsAverageFromBinaryInput() throws Exception {
        Path raw = dir.resolve("w.raw");
        Files.copy(Path.of("mrvol.raw"), raw);
        // --binary reads the raw file directly, with the 9 9 9 arguments giving its shape.
        MREBuilder.main(new String[]{"--wavelet", "--binary", "9", "9", "9", raw.toString()});
        // The run must leave no tmp.fdl in the working directory.
        assertFalse(new File("tmp.fdl").exists());
        float[] d = values(raw + ".d1.fdl");
        // 4 per axis, since 9 holds four whole 2x2x2 cubes (9/2 rounded down).
        assertEquals(64, d.length);
        int x = 0;
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++) {
                    float sum = 0;
                    for (int c = 0; c < 8; c++)
                        sum += v(2 * i + (c >> 2), 2 * j + (c >> 1 & 1), 2 * k + (c & 1));
                    assertEquals(sum / 8, d[x++], 1e-4);
                }
        assertEquals(125, values(raw + ".maxabs.d1.e1.fdl").length);   // 8/2+1 per axis
    }

    static String[] stderrLines(Runnable r) {
        java.io.PrintStream old = System.err;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(b, true));
        try { r.run(); } finally { System.setErr(old); }
        // Splitting on "\n" gives one entry per printed line.
        return b.toString().split("\n");
    }

    @Test
    void selfCheckMains() {
        String[] u = stderrLines(() -> UniformDecimation.main(new String[0]));
        // The expected values show axis 2 varying fastest: u[1] is the second sample along axis 2
        // and u[5] the first of the next axis-1 row.
        assertEquals(125, u.length);
        assertEquals("2.0", u[1]);      // every 2nd of 0..999, axis 2 fastest
        assertEquals("20.0", u[5]);
        assertEquals("888.0", u[124]);
        String[] w = stderrLines(() -> WaveletReducer.main(new String[0]));
        assertEquals(4914, w.length);
        assertEquals(2302.5f, Float.parseFloat(w[4913]), 1e-3);   // mean of the 16^3 corner cube
        String[] b = stderrLines(() -> BasicReconstructor.main(new String[0]));
        assertEquals(77, b.length);
        assertEquals("-----------------------------", b[12]);
        assertEquals("[0.125, 0.375, 0.5, 0.25, 0.375, 0.625, 0.75, 0.75]",
                java.util.Arrays.toString(java.util.Arrays.copyOfRange(b, 30, 38)));
        assertEquals("8.0", b[76]);
    }

    static DataBlock block(float... vals) {
        DataBlock b = new BasicBlock(new ISBounds(new int[]{1, 1, vals.length}),
                new RecordDescriptor('f', 1));
        ISIterator it = new ISIterator(b.getBounds());
        // The block is 1x1xn, so the iterator walks along axis 2 and the values land in order.
        for (float f : vals) { b.setFloat(it, 0, f); it.next(); }
        return b;
    }

    @Test
    void errorFunctions() {
        // Max is 3, mean is 6/4 = 1.5, and the population variance of 0..3 is
        // (2.25+0.25+0.25+2.25)/4 = 1.25.
        DataBlock act = block(1, 2, 3, 4), rec = block(1, 1, 1, 1);
        // differences 0 1 2 3
        assertEquals(3f, new MaxAbsErrorFunction().calculate(act, rec).getFloat(0));
        assertEquals(1.5f, new AvgAbsErrorFunction().calculate(act, rec).getFloat(0));
        assertEquals((float) Math.sqrt(1.25), new StdDevErrorFunction().calculate(act, rec).getFloat(0), 1e-6);
        // The signal RMS uses 1+4+9+16 = 30 and the noise RMS uses 0+1+4+9 = 14, each over 4
        // samples.
        assertEquals(20 * Math.log10(Math.sqrt(30 / 4.0) / Math.sqrt(14 / 4.0)),
                new SignalToNoiseErrorFunction().calculate(act, rec).getFloat(0), 1e-5);
        // identical data: noise floor 0.001
        assertEquals(20 * Math.log10(Math.sqrt(30 / 4.0) / 0.001),
                new SignalToNoiseErrorFunction().calculate(act, act).getFloat(0), 1e-3);
    }

    @Test
    void trilinearInterpolationFollowsTheAxes() {
        // corners 0..7 in storage order: f = 4*a0 + 2*a1 + a2, a linear function
        DataBlock b = new BasicBlock(new ISBounds(new int[]{2, 2, 2}), new RecordDescriptor('f', 1));
        ISIterator it = new ISIterator(b.getBounds());
        for (int v = 0; it.valid(); v++, it.next()) b.setFloat(it, 0, v);
        ISBounds base = new ISBounds(new int[]{10, 20, 30});
        // The expected value treats each coordinate as a fraction of the base extent minus one:
        // 3/9, 17/19 and 19/29. Each fraction is weighted by that axis's slope of 4, 2 or 1.
        Datum d = new TrilinearInterpolator().interpolate(b, base, new int[]{3, 17, 19}, new FloatDatum(1));
        assertEquals(4 * 3 / 9f + 2 * 17 / 19f + 19 / 29f, d.getFloat(0), 1e-5);
        // a flat axis 0 (1x2x2 block of 2*a1 + a2)
        DataBlock flat = new BasicBlock(new ISBounds(new int[]{1, 2, 2}), new RecordDescriptor('f', 1));
        it = new ISIterator(flat.getBounds());
        for (int v = 0; it.valid(); v++, it.next()) flat.setFloat(it, 0, v);
        // Axis 0 has a single sample, so it adds nothing and only the axis-1 and axis-2 terms
        // remain.
        d = new TrilinearInterpolator().interpolate(flat, base, new int[]{3, 17, 19}, new FloatDatum(1));
        assertEquals(2 * 17 / 19f + 19 / 29f, d.getFloat(0), 1e-5);
    }
}
