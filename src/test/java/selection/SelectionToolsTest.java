/*
 * Runs the selection and wavelet tools on the 9x9x9 volume from mrvol.raw and mrvol.fdl in the
 * working directory, and checks what they write. Each tool test first copies the volume into a
 * fresh temp directory as v.raw and v.fdl, so outputs named after v land there. The tests then
 * read those outputs back as raw floats and compare them with values worked out from v = i*i +
 * j*k. The last two tests call the error writers and the interpolators directly on small
 * hand-built cubes and blocks.
 */
package selection;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Decimator, WaveletDecomposer and SamSelection on examples/mrvol (9x9x9, v = i*i + j*k). */
class SelectionToolsTest {
    @TempDir Path dir;

    static final String[] ERRORS = {"maxabs", "snr", "avgabs", "stddev"};

    /**
     * Rewrites only the literal "mrvol.raw" in the descriptor, so v.fdl points at the copied
     * v.raw; returns the path of v.fdl.
     */
    static String copyVolume(Path dir) throws Exception {
        Files.copy(Path.of("mrvol.raw"), dir.resolve("v.raw"));
        Files.writeString(dir.resolve("v.fdl"),
                Files.readString(Path.of("mrvol.fdl")).replace("mrvol.raw", "v.raw"));
        return dir.resolve("v.fdl").toString();
    }

    static float[] floats(Path p) throws Exception {
        // Decimator's main writes little-endian floats; the division drops any trailing bytes past
        // a multiple of 4.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(p)).order(ByteOrder.LITTLE_ENDIAN);
        float[] f = new float[b.remaining() / 4];
        b.asFloatBuffer().get(f);
        return f;
    }

    @Test
    void decimatorWritesLevelsAndErrors() throws Exception {
        Decimator.main(new String[]{"-n", "2", copyVolume(dir)});
        for (int r = 1; r <= 2; r++) {
            // s = 2^r and n = ceil(9/s): r = 1 gives s = 2, n = 5; r = 2 gives s = 4, n = 3.
            int s = 1 << r, n = (9 + s - 1) / s;
            float[] d = floats(dir.resolve("v_" + r + ".dtd"));
            assertEquals(n * n * n, d.length);
            int x = 0;
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    for (int k = 0; k < n; k++)
                        assertEquals(i * s * i * s + j * s * k * s, d[x++]);
            // Level r has error files for each level e from r up to 2, named v_r_measure_e, each
            // with ceil(9/2^e)^3 entries: 125 for e = 1 and 27 for e = 2.
            for (int e = r; e <= 2; e++)
                for (String f : ERRORS) {
                    int g = (9 + (1 << e) - 1) >> e;
                    assertEquals(g * g * g, floats(dir.resolve("v_" + r + "_" + f + "_" + e + ".dtd")).length);
                }
        }
        // i*i sampled every 2 misses by 1 at odd i, so each full cell at level 1 has max error 1
        assertEquals(1f, floats(dir.resolve("v_1_maxabs_1.dtd"))[0]);
        // a source handed in names the outputs after itself; its descriptor is big-endian
        new Decimator(DataSource.create(dir + "/s.fdl", dir + "/v.fdl"), 1).decimate();
        // ByteBuffer.wrap defaults to big-endian, so no order is set here.
        ByteBuffer s1 = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("s_1.dtd")));
        assertEquals(125 * 4, s1.capacity());
        assertEquals(4f, s1.getFloat(4 * 6));   // (0,1,1) of level 1 is v(0,2,2)
    }

    @Test
    void waveletDecomposerMatchesDecimatorOnBinaryInput() throws Exception {
        Path raw = dir.resolve("w.raw");
        Files.copy(Path.of("mrvol.raw"), raw);
        Decimator.main(new String[]{"-n", "2", copyVolume(dir)});
        try {
            // Runs on the raw file with its size 9 9 9 given on the command line; its outputs take
            // the prefix tmp in the working directory.
            wavelet.WaveletDecomposer.main(new String[]{"-n", "2", "--binary", "9", "9", "9", raw.toString()});
            assertFalse(new File("tmp.fdl").exists());
            // Compares two levels and two error files, which must be byte-identical to
            // Decimator's.
            for (String s : new String[]{"_1", "_2", "_1_stddev_2", "_2_snr_2"})
                assertArrayEquals(Files.readAllBytes(dir.resolve("v" + s + ".dtd")),
                        Files.readAllBytes(Path.of("tmp" + s + ".dtd")), s);
        } finally {
            // Runs even when an assertion fails, so no tmp_ file is left in the working directory.
            for (File f : new File(".").listFiles((d, n) -> n.startsWith("tmp_") && n.endsWith(".dtd")))
                f.delete();
        }
    }

    @Test
    void samSelectionWritesLevelsAndDescriptors() throws Exception {
        String fdl = copyVolume(dir);
        // The arguments are the descriptor and the number of levels; each level r gets v-r.dtd
        // plus a v-r.fdl that names it.
        SamSelection.main(new String[]{fdl, "2"});
        for (int r = 1; r <= 2; r++) {
            assertTrue(Files.size(dir.resolve("v-" + r + ".dtd")) > 0);
            assertTrue(Files.readString(dir.resolve("v-" + r + ".fdl")).contains("v-" + r + ".dtd"));
        }
        // As its comments say: slices k % 2^j == 0 along axis 2, each sampled every j points on
        // axes 0 and 1, written as Datum bytes (big-endian), axis 1 fastest.
        assertEquals(5 * 81 * 4, Files.size(dir.resolve("v-1.dtd")));
        ByteBuffer l2 = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("v-2.dtd")));
        assertEquals(3 * 25 * 4, l2.remaining());
        // Float 31 is float 6 of the second slice; at 5 per row that is index (1,1), which is
        // point (2,2).
        assertEquals(12f, l2.getFloat(31 * 4));          // slice k=4, point (2,2): 2*2 + 2*4
    }

    static float[][][] cube(int n, float value) {
        float[][][] c = new float[n][n][n];
        for (float[][] p : c) for (float[] l : p) java.util.Arrays.fill(l, value);
        return c;
    }

    @Test
    void errorWritersUseTheCellWithoutItsFarFaces() throws Exception {
        float[][][] act = cube(3, 2), rec = cube(3, 1);
        rec[2][2][2] = 100;          // far corner: belongs to the next cell
        act[0][0][1] = 4;            // differences over the 2x2x2 cube: 1 (7 times) and 3
        ISBounds b = new ISBounds(new int[]{3, 3, 3});
        edu.lormedex.sdb.datasource.FDLDescriptor fd = edu.lormedex.sdb.datasource.FDLDescriptor.create("mrvol.fdl");
        String n = dir.resolve("c").toString();
        ErrorWriter[] w = {new MaxAbsErrorWriter(n, 1, 1, 1, b, fd), new AvgAbsErrorWriter(n, 1, 1, 1, b, fd),
                new StdDevErrorWriter(n, 1, 1, 1, b, fd), new SignalToNoiseErrorWriter(n, 1, 1, 1, b, fd)};
        // Differences are 1 seven times and 3 once: max 3, mean 10/8 = 1.25.
        assertEquals(3f, w[0].calculate(act, rec));
        assertEquals(10 / 8f, w[1].calculate(act, rec));
        // Deviations from 1.25 are -0.25 seven times and 1.75 once, averaged over 8 with no n-1.
        assertEquals((float) Math.sqrt((7 * 0.0625 + 3.0625) / 8), w[2].calculate(act, rec), 1e-6);
        // Signal RMS over the cell is sqrt((7*4 + 16)/8); noise RMS is sqrt((7*1 + 9)/8).
        assertEquals(20 * Math.log10(Math.sqrt((7 * 4 + 16) / 8.0) / Math.sqrt(16 / 8.0)), w[3].calculate(act, rec), 1e-5);
        for (ErrorWriter e : w) e.close();
    }

    @Test
    void errorRegionReconstructionIsTrilinear() {
        // f = 4*a0 + 2*a1 + a2 is linear, so interpolation reproduces it anywhere in the cell
        DataBlock b = new BasicBlock(new ISBounds(new int[]{2, 2, 2}), new RecordDescriptor('f', 1));
        ISIterator it = new ISIterator(b.getBounds());
        // Fills the values 0..7 in iterator order, which puts 4*a0 + 2*a1 + a2 at corner
        // (a0,a1,a2).
        for (int v = 0; it.valid(); v++, it.next()) b.setFloat(it, 0, v);
        ISBounds base = new ISBounds(new int[]{10, 20, 30});
        // Each coordinate is scaled by its extent minus one: 3/9, 17/19 and 19/29 of the way
        // across.
        assertEquals(4 * 3 / 9f + 2 * 17 / 19f + 19 / 29f,
                new ErrorRegionInterpolator().interpolate(b, base, new int[]{3, 17, 19}), 1e-5);
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true));
        try { ErrorRegionInterpolator.main(new String[0]); } finally { System.setOut(old); }
        assertEquals("3.7779794", out.toString().trim());      // the same point, from its main
        // a 5x5x5 cell rebuilt from its corners at level 2: exact for a linear cell
        float[][][] cell = new float[5][5][5];
        for (int z = 0; z < 5; z++) for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++)
            cell[z][y][x] = 3 * z - y + 2 * x;
        // At level 2 the cell's corners are at 0 and 4 on each axis.
        float[][][] rec = new ErrorRegionReconstructor(2).reconstruct(cell);
        for (int z = 0; z < 5; z++) for (int y = 0; y < 5; y++)
            assertArrayEquals(cell[z][y], rec[z][y], 1e-5f, "z=" + z + " y=" + y);
        // a region off the origin is rebuilt from the cells of its own points: x*x sampled every
        // 2 gives 10 at x = 3 and 16 at x = 4
        DataBlock low = new BasicBlock(new ISBounds(new int[]{5, 5, 5}), new RecordDescriptor('f', 1));
        for (it = new ISIterator(low.getBounds()); it.valid(); it.next())
            low.setFloat(it, 0, 4 * it.getCoord(0) * it.getCoord(0));
        // Eight points; x = 3 lies midway between 4 and 16, giving 10, and x = 4 is the sample 16
        // itself. Axis 0 varies slowest in the result.
        ISBounds region = new ISBounds(new IntegerIndexSpaceID(3, 2, 2), new IntegerIndexSpaceID(4, 3, 3));
        assertArrayEquals(new float[]{10, 10, 10, 10, 16, 16, 16, 16}, new ErrorRegionReconstructor(1)
                .reconstruct(low, new ISBounds(new int[]{9, 9, 9}), 1, region, 0).getFloats());
    }
}
