/*
 * Reads each kind of data source and compares what comes back with closed-form values built by
 * expected. Many tests go through checkReads, which requires three access paths to agree with
 * those values: getFloats over the whole source, datum at every point, and one subblock. Sources
 * come from description files under ds and testdata, or from small binary and descriptor files
 * written into a temporary directory when a case needs a layout the examples lack. Later tests
 * also watch side effects, such as the read counter of the child under the LRU cache and the level
 * of a multi-resolution source. The last test captures System.out to check what each self-check
 * main prints.
 */
package edu.lormedex.sdb.datasource;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.DoubleDatum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.RangedType;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.SDBException;
import edu.lormedex.sdb.common.UserType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The description readers and DataSource.create on the example data sets of examples/ds (each
 * layout, the composites and the LRU cache), the multi-resolution and time-series drivers, and
 * the self-check mains on examples/testdata. Working directory: examples/.
 */
class DataSourceReadTest {

    static IntegerIndexSpaceID id(int... c) { return new IntegerIndexSpaceID(c); }

    static ISBounds box(int[] lo, int[] hi) { return new ISBounds(id(lo), id(hi)); }

    /** Expected values of the records in lo..hi, last axis fastest, fields f in order. */
    @SafeVarargs
    static float[] expected(int[] lo, int[] hi, ToDoubleFunction<int[]>... f) {
        // Walks lo..hi like an odometer: each pass adds one value per field for point p, then
        // steps p to the next point.
        List<Float> out = new ArrayList<>();
        int[] p = lo.clone();
        while (true) {
            for (ToDoubleFunction<int[]> g : f) out.add((float) g.applyAsDouble(p));
            int i = p.length - 1;
            while (i >= 0 && ++p[i] > hi[i]) p[i--] = lo[i + 1];
            if (i < 0) break;
        }
        float[] r = new float[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /** datum at every point, subblock of [lo,hi] and getFloats of the whole source. */
    @SafeVarargs
    static void checkReads(DataSource ds, int[] lo, int[] hi, ToDoubleFunction<int[]>... f) {
        // Activation comes before any read. The bounds taken next belong to the whole source, not
        // to [lo,hi].
        ds.activate();
        int[] all0 = ds.getBounds().getLowerArray(), all1 = ds.getBounds().getUpperArray();
        float[] whole = expected(all0, all1, f);
        assertArrayEquals(whole, ds.getFloats(), ds.getName() + " getFloats");
        int[] p = all0.clone();
        // whole holds f.length values per point, in the same order in which p walks, so the slice
        // starting at k is the record expected at p.
        for (int k = 0; k < whole.length; k += f.length) {
            assertArrayEquals(Arrays.copyOfRange(whole, k, k + f.length),
                              ds.datum(id(p)).getFloats(), "datum " + Arrays.toString(p));
            int i = p.length - 1;
            while (i >= 0 && ++p[i] > all1[i]) p[i--] = all0[i + 1];
        }
        // The expected values use the source coordinates lo..hi, in the block's own point order,
        // last axis fastest.
        assertArrayEquals(expected(lo, hi, f), ds.subblock(box(lo, hi)).getFloats(), "subblock");
    }

    /**
     * Closed forms of the two ASCII fields and the two attribute-order fields. The 0.5 and 0.25
     * offsets, the sign of ASCII_B and the 1000 base of ATTR_P keep the fields of one point apart.
     */
    static final ToDoubleFunction<int[]> ASCII_A = p -> 10 * p[0] + p[1] + 0.5, ASCII_B = p -> -(10 * p[0] + p[1]),
        ATTR_T = p -> 10 * p[0] + p[1] + 0.25, ATTR_P = p -> 1000 + 10 * p[0] + p[1];

    // ---------------------------------------------------------------- description readers

    @Test
    void xfdlReaderDescribesEachLayout() {
        FDLDescriptor point = new XFDLReader("ds/point.xfdl").getFDLDescriptor();
        assertEquals(ByteOrder.LITTLE_ENDIAN, point.getByteOrder());
        // Layout 0 is the point order of point.xfdl; layout 1 below is the attribute order of
        // attr.xfdl.
        assertEquals(0, point.getFieldLayout());
        assertEquals("{ISBounds: l=<0, 0, 0>, u=<3, 2, 1>}", point.getBounds().toString());
        assertEquals(2, point.getNumberOfFields());

        FDLDescriptor attr = new XFDLReader("ds/attr.xfdl").getFDLDescriptor();
        // attr.xfdl puts 16 bytes of header before the data, and its axis ordering lists axis 1
        // first.
        assertEquals(16, attr.getFileOffset());
        assertEquals(1, attr.getFieldLayout());
        assertEquals(ByteOrder.BIG_ENDIAN, attr.getByteOrder());
        assertEquals(1, attr.getAxisOrdering().getAxis(0));
        assertEquals("kelvin", attr.getMetadata().getMetadata("source").getProperty("units"));

        FDLDescriptor chunked = FDLDescriptor.create("ds/chunked");   // extension is found
        assertTrue(chunked.isChunkedFileFormat(), "Chunk elements imply the chunked format");
        assertEquals(3, chunked.getChunkDimensions().getCoord(1));
        assertFalse(point.isChunkedFileFormat());
    }

    @Test
    void readersHandleOddDescriptors(@TempDir Path dir) throws Exception {
        // A missing file and XML cut off before its closing tag both raise SDBException from the
        // constructor.
        assertThrows(SDBException.class, () -> new XFDLReader("no-such.xfdl"));
        Path broken = Files.writeString(dir.resolve("broken.xfdl"), "<FileDescriptor fileName=\"x\">");
        assertThrows(SDBException.class, () -> new XFDLReader(broken.toString()));
        // The root element is named F, and fieldLayout and byteOrder hold unknown words; the
        // asserts below show these are not errors and fall back to layout 0 and big-endian.
        Path odd = Files.writeString(dir.resolve("odd.xfdl"),
            "<F fileName='x' fieldLayout='diagonal' byteOrder='middle'><Bounds lower='0' upper='1'/></F>");
        FDLDescriptor d = new XFDLReader(odd.toString()).getFDLDescriptor();
        assertEquals(0, d.getFieldLayout());
        assertEquals(ByteOrder.BIG_ENDIAN, d.getByteOrder());
        assertEquals(0, d.getAxisOrdering().getAxis(0), "no axisOrdering gives the identity order");
        // W has type woven, which the reader does not build, so the PublicDS naming W is dropped
        // and only A stays public. K1 and K2 carry different Bounds to show that bounds are not
        // shared between composites.
        Path ddl = Files.writeString(dir.resolve("odd.xddl"),
            "<L><DataSource dsName='A' fileName='ds/ascii.xfdl'/>"
            + "<DataSource dsName='W' type='woven'><Component dsName='A'/></DataSource>"
            + "<DataSource dsName='K1' type='blocked'><Bounds lower='0' upper='1'/><Bounds lower='0' upper='1'/>"
            + "<Component dsName='A'/></DataSource>"
            + "<DataSource dsName='K2' type='blocked'><Bounds lower='0' upper='2'/><Bounds lower='0' upper='2'/>"
            + "<Component dsName='A'/></DataSource>"
            + "<PublicDS dsName='W'/><PublicDS dsName='A'/></L>");
        XDDLReader r = new XDDLReader(ddl.toString());
        assertFalse(r.nameExists("W"), "an unknown composite type is not built");
        assertEquals(1, r.getAllPublicDS().length);
        assertEquals("{ISBounds: l=<0, 0>, u=<2, 2>}", r.getDataSources().getDataSource("K2").getBounds().toString(),
                     "each composite gets only its own Bounds");
    }

    @Test
    void xddlReaderListsSources() {
        XDDLReader r = new XDDLReader("ds/composite.xddl");
        for (String n : new String[] {"A", "T", "C", "J", "K", "V", "L"}) assertTrue(r.nameExists(n), n);
        String[] pub = Arrays.stream(r.getAllPublicDS()).map(DataSource::getName).toArray(String[]::new);
        // Public sources keep the order of the PublicDS elements in the file.
        assertArrayEquals(new String[] {"J", "K", "V", "L"}, pub);
        assertTrue(DataSource.create("x", "ds/composite.xddl") instanceof AttributeJoinDataSource,
                   "create() on a DDL gives its first PublicDS");
    }

    @Test
    void xtdlReaderBuildsTypes() {
        XTDLReader r = new XTDLReader("ds/types.xtdl");
        assertEquals(8, ((UserType) r.getTypes().get("kelvin")).getStorageType());
        RangedType pct = (RangedType) r.getTypes().get("percent");
        assertEquals(0.0, pct.getLowValue());
        assertEquals(100.0, pct.getHighValue());
        assertEquals(2, ((RecordDescriptor) r.getTypes().get("vec2")).size());
    }

    // ---------------------------------------------------------------- each layout

    @Test
    void pointOrderLittleEndian() {
        // point.xfdl holds two fields per point, the second half a unit above the first. The query
        // box reaches the upper corner (3,2,1) of the bounds.
        checkReads(DataSource.create("p", "ds/point.xfdl"), new int[] {1, 1, 0}, new int[] {3, 2, 1},
                   p -> 100 * p[0] + 10 * p[1] + p[2], p -> 100 * p[0] + 10 * p[1] + p[2] + 0.5);
    }

    @Test
    void pointOrderAxisOrdering(@TempDir Path dir) throws Exception {
        ByteBuffer data = ByteBuffer.allocate(48);   // axis 0 fastest
        // Twelve floats are written in ByteBuffer's default big-endian order with x in the inner
        // loop. The reads pass only if axisOrdering '1 0' makes axis 0 the fastest and the absent
        // byteOrder falls back to big-endian, as the odd descriptor above does.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 4; x++) data.putFloat(10 * x + y);
        Files.write(dir.resolve("v.bin"), data.array());
        Path fdl = Files.writeString(dir.resolve("v.xfdl"), "<F fileName='v.bin' fileType='binary' axisOrdering='1 0'>"
            + "<Bounds lower='0' upper='3'/><Bounds lower='0' upper='2'/><Field fieldName='v' fieldType='float'/></F>");
        checkReads(DataSource.create("v", fdl.toString()), new int[] {1, 1}, new int[] {3, 2}, p -> 10 * p[0] + p[1]);
        // a rod of 8 floats read through a 12-byte buffer, into a block of the mapped field
        PhysicalDataSource s = (PhysicalDataSource) DataSource.create("s", "simple.8x8x8.1.xfdl");
        s.activate();
        // 12 bytes hold three floats, so each 8-float rod along the last axis needs more than one
        // read. The box (1,2,0)..(2,3,7) gives 2 x 2 x 8 = 32 values.
        s.setMaxBufferSize(12);
        assertArrayEquals(expected(new int[] {1, 2, 0}, new int[] {2, 3, 7}, p -> 100 * p[0] + 10 * p[1] + p[2]),
            s.subblock(box(new int[] {1, 2, 0}, new int[] {2, 3, 7}), new FieldIDMapper(1)).getFloats(), "12-byte buffer");
        // unsigned shorts, 2 x 2, go through the same rod copy
        Files.write(dir.resolve("u.bin"), new byte[] {0, 1, 0, 2, 0, 3, 0, 4});
        // The big-endian byte pairs give 1, 2, 3, 4 at points (0,0), (0,1), (1,0), (1,1). The
        // subblock of row 1 is rebased to start at (0,0), so its datum (0,0) is source point
        // (1,0), whose value is 3.
        Path ufdl = Files.writeString(dir.resolve("u.xfdl"), "<F fileName='u.bin' fileType='binary'>"
            + "<Bounds lower='0' upper='1'/><Bounds lower='0' upper='1'/><Field fieldName='u' fieldType='unsigned short'/></F>");
        DataSource u = DataSource.create("u", ufdl.toString());
        u.activate();
        assertEquals(3, u.subblock(box(new int[] {1, 0}, new int[] {1, 1})).datum(id(0, 0)).getInt(0));
        // the buffered sink writes the records this layout reads, doubles at full precision
        BufferedOneDDataSink sink = new BufferedOneDDataSink(dir.resolve("d.bin").toString(), new RecordDescriptor('d', 1), 64);
        sink.activate();
        sink.write(new DoubleDatum(0.1));
        sink.deactivate();
        // ByteBuffer.wrap reads big-endian, so the sink must have written a big-endian double; an
        // exact 0.1 shows the value was not narrowed to float.
        assertEquals(0.1, ByteBuffer.wrap(Files.readAllBytes(dir.resolve("d.bin"))).getDouble());
    }

    @Test
    void attributeOrderWithHeaderAndAxisOrdering() {
        DataSource ds = DataSource.create("t", "ds/attr.xfdl");
        assertTrue(ds instanceof AttributeOrderBFDS);
        checkReads(ds, new int[] {1, 1}, new int[] {3, 2}, ATTR_T, ATTR_P);
        FloatDatum p = new FloatDatum(1);
        // A RecordSpec of {1} reads field 1 alone into the one-slot datum: ATTR_P at (3,2) is 1000
        // + 30 + 2 = 1032.
        ds.datum(p, id(3, 2), new RecordSpec(new int[] {1}));
        assertEquals(1032f, p.getFloat(0), "field 1 alone");
        PhysicalDataSource small = (PhysicalDataSource) DataSource.create("t", "ds/attr.xfdl");
        small.activate();
        small.setMaxBufferSize(8);                          // several reads per attribute
        // 8 bytes are two floats, while each attribute covers 4 x 3 = 12 points, so each field
        // needs several reads.
        assertArrayEquals(expected(new int[] {0, 0}, new int[] {3, 2}, ATTR_T, ATTR_P),
                          small.subblock(box(new int[] {0, 0}, new int[] {3, 2})).getFloats(), "8-byte buffer");
    }

    @Test
    void asciiTokenizer() {
        DataSource ds = DataSource.create("a", "ds/ascii.xfdl");
        checkReads(ds, new int[] {1, 0}, new int[] {2, 2}, ASCII_A, ASCII_B);
        FloatDatum[] row = new FloatDatum[3];
        ((TextFileDataSource) ds).subblock(row, box(new int[] {2, 0}, new int[] {2, 2}));
        assertEquals("{22.5, -22.0}", String.valueOf(row[2]), "each point fills the next slot");
        // The box (1,1)..(3,2) comes back with bounds starting at the origin, so block point (2,1)
        // is source point (3,2), and ASCII_A there is 30 + 2 + 0.5 = 32.5.
        DataBlock corner = ds.subblock(box(new int[] {1, 1}, new int[] {3, 2}));
        assertEquals("{ISBounds: l=<0, 0>, u=<2, 1>}", corner.getBounds().toString());
        assertEquals(32.5f, corner.datum(id(2, 1)).getFloat(0), "the block's upper corner");
    }

    @Test
    void chunkAddressing(@TempDir Path dir) throws Exception {
        DataSource ds = DataSource.create("c", "ds/chunked.xfdl");
        assertTrue(ds instanceof ChunkedDataSource);
        // a query on chunk boundaries: the lower right chunk
        checkReads(ds, new int[] {2, 3}, new int[] {3, 5}, p -> 10 * p[0] + p[1]);
        // 3-D, as in the main: the 8x8x8 file (value 100x+10y+z) read as 2x2x2 chunks, whose rods
        // are not neighbouring rows of the block; both copy paths
        PhysicalDataSource file = (PhysicalDataSource) DataSource.create("f", "testdata/simplefile.bin.xml");
        // Describes the 8x8x8 file again as a chunked source, keeping its bounds, axis ordering
        // and record descriptor.
        ChunkedDataSource c3 = new ChunkedDataSource("c3", new ISBounds(new int[] {4, 4, 4}), file.getBounds(),
            "testdata/simplefile.bin", file.getAxisOrdering(), file.getRecordDescriptor());
        c3.activate();
        // Maps a point to the value stored at its place in the file. The chunk index is p/2 on
        // each axis in a 4x4x4 grid of chunks, with 8 records per chunk, plus the offset inside
        // the chunk, last axis fastest. That position i is read back as the 100x+10y+z value the
        // plain file holds there. For (1,0,3): chunk (0,0,1) starts at 8, the offset 4 + 0 + 1
        // makes 13, and 13 reads as 0*100 + 1*10 + 5 = 15.
        ToDoubleFunction<int[]> inChunks = p -> {
            int i = (((p[0] / 2) * 4 + p[1] / 2) * 4 + p[2] / 2) * 8 + (p[0] % 2) * 4 + (p[1] % 2) * 2 + p[2] % 2;
            return 100 * (i / 64) + 10 * (i / 8 % 8) + i % 8;
        };
        // Gap 0 and gap 20 must yield the same block, whichever copy path each one takes.
        for (long gap : new long[] {0, 20}) {
            c3.setMaxGapSize(gap);
            float[] got = c3.subblock(box(new int[] {0, 0, 0}, new int[] {5, 5, 5})).getFloats();
            float[] want = expected(new int[] {0, 0, 0}, new int[] {5, 5, 5}, inChunks);
            assertArrayEquals(want, got, "gap " + gap);
        }
        c3.setMaxGapSize(0);
        c3.setMaxBufferSize(64);   // half a chunk per read
        assertArrayEquals(expected(new int[] {0, 0, 0}, new int[] {7, 7, 7}, inChunks),
                          c3.subblock(box(new int[] {0, 0, 0}, new int[] {7, 7, 7})).getFloats(), "64-byte buffer");
        // little-endian, axis 0 fastest for the chunks and inside each chunk
        ByteBuffer data = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN);
        // 96 bytes are 24 floats, a 4 x 6 grid in 2 x 3 chunks. cy then cx walk the chunks, and y
        // then x walk inside one, so x is fastest at both levels. Point (2cx + x, 3cy + y) gets 10
        // times its x plus its y, plus 0.625.
        for (int cy = 0; cy < 2; cy++)
            for (int cx = 0; cx < 2; cx++)
                for (int y = 0; y < 3; y++)
                    for (int x = 0; x < 2; x++) data.putFloat(10 * (2 * cx + x) + 3 * cy + y + 0.625f);
        Files.write(dir.resolve("c.bin"), data.array());
        Path fdl = Files.writeString(dir.resolve("c.xfdl"), "<F fileName='c.bin' fileType='binary' byteOrder='little'"
            + " axisOrdering='1 0'><Bounds lower='0' upper='3'/><Bounds lower='0' upper='5'/><Chunk dimension='2'/>"
            + "<Chunk dimension='3'/><Field fieldName='v' fieldType='float'/></F>");
        ChunkedDataSource c2 = (ChunkedDataSource) DataSource.create("c2", fdl.toString());
        checkReads(c2, new int[] {0, 0}, new int[] {3, 5}, p -> 10 * p[0] + p[1] + 0.625);
        c2.setMaxGapSize(20);
        // The box (2,3)..(3,5) is exactly the last chunk; here it is read with a gap size of 20.
        assertArrayEquals(expected(new int[] {2, 3}, new int[] {3, 5}, p -> 10 * p[0] + p[1] + 0.625),
                          c2.subblock(box(new int[] {2, 3}, new int[] {3, 5})).getFloats(), "gapped");
    }

    // ---------------------------------------------------------------- composites and cache

    @Test
    void compositeFieldMappingAndBounds() {
        XDDLReader r = new XDDLReader("ds/composite.xddl");
        DataSource j = r.getPublicDS("J");
        // J joins three fields, whose values follow ASCII_A, ASCII_B and ATTR_P in that order.
        assertArrayEquals(new String[] {"a", "b", "p"}, j.getRecordDescriptor().getFieldNames());
        checkReads(j, new int[] {1, 1}, new int[] {3, 2}, ASCII_A, ASCII_B, ATTR_P);
        DataSource k = r.getPublicDS("K");
        // K is a 2 x 2 block whose point (0,0) reads the ASCII source at (1,1), which is why the
        // closed forms below are shifted by one.
        assertEquals("{ISBounds: l=<0, 0>, u=<1, 1>}", k.getBounds().toString());
        checkReads(k, new int[] {0, 1}, new int[] {1, 1},
                   p -> ASCII_A.applyAsDouble(new int[] {p[0] + 1, p[1] + 1}),
                   p -> ASCII_B.applyAsDouble(new int[] {p[0] + 1, p[1] + 1}));
        checkReads(r.getPublicDS("V"), new int[] {0, 0}, new int[] {3, 1}, ATTR_T, ATTR_P);
        VRDataSource v = (VRDataSource) r.getPublicDS("V");
        assertTrue(v.decr());   // a 2x1 view of T's 4x3 points
        // After decr, datum (1,0) of V matches T at (2,0): ATTR_T gives 20.25 and ATTR_P gives
        // 1020.
        assertArrayEquals(new float[] {20.25f, 1020}, v.datum(id(1, 0)).getFloats());
        assertArrayEquals(new float[] {0.25f, 1000, 20.25f, 1020},
                          v.subblock(box(new int[] {0, 0}, new int[] {1, 0})).getFloats(), "subblock reads as datum");
    }

    @Test
    void lruCacheHitsAndEvicts() {
        XDDLReader r = new XDDLReader("ds/composite.xddl");
        DataSource l = r.getPublicDS("L");
        // C is the physical source under the cache. Its read counter goes up by one for each miss
        // and stays put on a hit.
        PhysicalDataSource child = (PhysicalDataSource) r.getDataSources().getDataSource("C");
        l.activate();
        // chunks are 2x3: A=(0,0) B=(0,3) C=(2,0); 2 chunks are kept
        int[][] pts = {{0, 0}, {1, 2}, {0, 3}, {1, 1}, {2, 0}, {0, 0}, {0, 4}};
        long[] reads = {1, 1, 2, 2, 3, 3, 4};   // A miss, A hit, B miss, A hit, C evicts B, A hit, B miss
        // The A hit at step 3 makes A the more recently used chunk, so loading C at step 4 evicts
        // B. Step 6 then misses on B and reads it again.
        for (int i = 0; i < pts.length; i++) {
            // A delta of 0 requires the exact value 10x + y for each point.
            assertEquals(10 * pts[i][0] + pts[i][1], l.datum(id(pts[i])).getFloat(0), 0f);
            assertEquals(reads[i], child.getReadCounter(), "chunk reads after step " + i);
        }
        // The checkReads box crosses chunk borders on the cached source.
        checkReads(l, new int[] {1, 2}, new int[] {2, 4}, p -> 10 * p[0] + p[1]);
    }

    // ---------------------------------------------------------------- drivers

    @Test
    void multiResolutionStepsCoarser() {
        MRDataSource mr = (MRDataSource) DataSource.create("m", "ds/mr.xfdl");
        mr.activate();
        // Level 0 has 64 values. Each coarser call returns true while a coarser level exists, and
        // volume and getFloats follow the current level: 16 values, then 4.
        assertEquals(64, mr.getFloats().length);
        assertTrue(mr.coarser());
        assertEquals(16, mr.volume());
        assertEquals(1003f, mr.getFloats()[3]);
        assertTrue(mr.coarser());
        assertArrayEquals(new float[] {2000, 2001, 2010, 2011}, mr.getFloats());
        assertFalse(mr.coarser(), "there is no level 3");
        assertEquals(2, mr.getLevel());
    }

    @Test
    void timeSeriesListsSteps() {
        // Each step is a DataSource of its own and is activated before it is read.
        TimeSeries ts = new TimeSeries("s", "ds/series.xfdl");
        assertEquals(3, ts.getNumSteps());
        float[] times = new float[3];
        for (int i = 0; i < 3; i++) {
            times[i] = ts.getTime(i);
            DataSource step = (DataSource) ts.getStep(i);
            step.activate();
            // The fourth value of each step must equal its time * 100 + 11, within 1e-3.
            assertEquals(times[i] * 100 + 11, step.getFloats()[3], 1e-3, step.getName());
        }
        assertArrayEquals(new float[] {1f, 2.5f, 10f}, times, "steps in time order");
    }

    // ---------------------------------------------------------------- self-check mains

    static String run(Runnable main) {
        // Swaps System.out for a buffer while main runs. The finally block restores it and sets
        // error reporting back to ThrowFatalOnly even if main throws, so a main that changes
        // either setting does not affect later tests.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
            SDBError.setErrorReportingLevel(SDBError.ThrowFatalOnly);
        }
        return buf.toString();
    }

    static float[] numbers(String s) {
        // Picks out each number, NaN or null in s. null becomes NaN, and JUnit's float array
        // compare counts NaN as equal to NaN, so a printed null matches a NaN on the other side.
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?|NaN|null").matcher(s);
        List<Float> l = new ArrayList<>();
        while (m.find()) l.add(m.group().equals("null") ? Float.NaN : Float.parseFloat(m.group()));
        float[] r = new float[l.size()];
        for (int i = 0; i < r.length; i++) r[i] = l.get(i);
        return r;
    }

    @Test
    void selfCheckMainsPrintRightResults() {
        String tfds = run(() -> TextFileDataSource.main(new String[0]));
        // Each 'should be {...}-->{...}' match pairs an expected record with the one read. Their
        // numbers must agree within 1e-5, and there must be 36 such pairs.
        Matcher m = Pattern.compile("should be (\\{[^}]*\\})-->(\\{[^}]*\\})").matcher(tfds);
        int n = 0;
        for (; m.find(); n++) assertArrayEquals(numbers(m.group(1)), numbers(m.group(2)), 1e-5f, m.group());
        assertEquals(36, n);
        assertTrue(tfds.contains("{null, null, null, null}\t{44.2, 44.4, 44.3, 44.1}\t{45.2, 45.4, 45.3, 45.1}"));

        String bds = run(() -> BlockedDataSource.main(new String[0]));
        // Result and Correct values are compared as printed strings, one pair per check, 11 in
        // all. The braces match within one line, while the whitespace between the two parts may
        // cross lines.
        m = Pattern.compile("Result Values:\\s*(\\{.*\\})\\s*Correct Values:\\s*(\\{.*\\})").matcher(bds);
        for (n = 0; m.find(); n++) assertEquals(m.group(2), m.group(1));
        assertEquals(11, n);

        String ajds = run(() -> AttributeJoinDataSource.main(new String[0]));
        assertTrue(ajds.contains("{1123.1, 1123.2, 1123.3, 2123.1, 2123.2, 2123.3, 2123.4}"));

        String vr = run(() -> VRIndexable.main(new String[0]));
        assertTrue(vr.contains("<3,0>{21.1, 21.2, 21.3}") && vr.contains("<3,3>{33.1, 33.2, 33.3}"));

        String st = run(() -> DSArrayStencil.main(new String[0]));
        assertTrue(st.contains("2,2 yields true") && st.contains("2,8 yields false"));

        String ch = run(() -> ChunkedDataSource.main(new String[0]));
        assertTrue(ch.contains("number of reads") && !ch.contains("number of reads :0"), "every read is counted");
    }
}
