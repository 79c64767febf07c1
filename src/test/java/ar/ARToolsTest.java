/*
 * Tests the multiresolution tools end to end on a small volume built afresh for each test.
 * buildLevels copies the example data into a temporary directory, runs MREBuilder there and leaves
 * the path of a descriptor naming those files in mrdl, which every test then reads. The tests read
 * that descriptor into an MRHeirarchy, build the octree from it, write and read ARDL text, and
 * write leaf blocks. Tool mains also run in child JVMs through run, whose "exit:output" string
 * lets one assertion check both the exit code and the printed text.
 */
package ar;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MRDL reading, ARDL writing and reading, and the octree, over MREBuilder output of
 *  examples/mrvol (9x9x9, v = i*i + j*k). */
class ARToolsTest {
    @TempDir Path dir;
    String mrdl;

    /**
     * Runs before each test, so each test gets its own fresh copy of the levels and the
     * descriptor, and no test sees another's output.
     */
    @BeforeEach
    void buildLevels() throws Exception {
        Files.copy(Path.of("mrvol.raw"), dir.resolve("v.raw"));
        // The fdl is rewritten to name the copied v.raw, so MREBuilder reads the copy and writes
        // its levels beside it in the temporary directory.
        Files.writeString(dir.resolve("v.fdl"),
                Files.readString(Path.of("mrvol.fdl")).replace("mrvol.raw", "v.raw"));
        error.MREBuilder.main(new String[]{"-n", "2", "-o", "1", dir.resolve("v.fdl").toString()});
        mrdl = dir.resolve("v.mrdl").toString();
        // This runs after MREBuilder, so the shipped descriptor with its desc prefix pointed at
        // dir/v replaces whatever was there, and it is the one the tests read.
        Files.writeString(Path.of(mrdl), Files.readString(Path.of("mrvol.mrdl"))
                .replace("desc=\"mrvol", "desc=\"" + dir + File.separator + "v"));
    }

    /**
     * Starts a new JVM from java.home with this run's class path in the directory cwd, and merges
     * stderr into stdout. It asserts the child ends within 60 seconds, then returns the exit code,
     * a colon and the whole output. For example, "0:" means exit 0 and nothing printed.
     */
    static String run(Path cwd, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", classPath()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue() + ":" + new String(p.getInputStream().readAllBytes());
    }

    /** The class path of this test run, also where a launcher loads it through its own loader. */
    static String classPath() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // When the test classes come from a URLClassLoader, its URLs are added as file paths, so
        // the child JVM can also find classes that java.class.path alone does not list.
        if (ARToolsTest.class.getClassLoader() instanceof URLClassLoader l)
            for (URL u : l.getURLs()) cp.append(File.pathSeparator).append(Path.of(u.toURI()));
        return cp.toString();
    }

    /**
     * Swaps System.err for a buffer while r runs. The finally block puts the old stream back even
     * if r throws.
     */
    static String stderrOf(Runnable r) {
        PrintStream old = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setErr(new PrintStream(b, true));
        try { r.run(); } finally { System.setErr(old); }
        return b.toString();
    }

    @Test
    void mrdlFillsTheHeirarchy() throws Exception {
        MRHeirarchy mr = new MRHeirarchy();
        MRDLReader.readMRDLfile(mr, mrdl);
        assertEquals(3, mr.getLevels());
        assertEquals(1, mr.getErrorOffset());
        assertEquals(5, mr.getData()[1].getBounds().getDimension(0));
        assertEquals(3, mr.getData()[2].getBounds().getDimension(2));
        assertNull(mr.getError()[0]);
        assertEquals(2, mr.getError()[2].getBounds().getDimension(1));   // d2.e3: 8/8+1
        assertTrue(mr.getErrorFDLNames()[1].endsWith("v.raw.maxabs.d1.e2.fdl"));
        // A successful MRDLReader main prints nothing and exits 0.
        assertEquals("0:", run(Path.of("."), "ar.MRDLReader", mrdl));
    }

    @Test
    void octreeErrorsAndPruning() throws Exception {
        MRHeirarchy mr = new MRHeirarchy();
        MRDLReader.readMRDLfile(mr, mrdl);
        ARNode root = new ARDataSource(mr).getRoot();
        assertEquals("0,0,0 16,16,16", str(root.getBounds()));
        // the root holds level 2; its error is the max over d2.e3: 4 (i*i between 0, 16 at i=2)
        assertEquals(2, root.getBlock().getResolution());
        assertEquals(4f, ((ARFloatError) root.getBlock().getError()).getValue());
        assertEquals("0,0,0 2,2,2", str(root.getBlock().getBounds()));
        // Only the non-null child slots are counted. Each level-1 child must have a level-0 node
        // in slot 0.
        int kids = 0;
        for (OctreeNode n : root.getChildren())
            if (n != null) {
                ARNode c = (ARNode) n;
                kids++;
                assertEquals(1, c.getBlock().getResolution());
                assertEquals(1f, ((ARFloatError) c.getBlock().getError()).getValue());   // d1.e2
                assertEquals(0, ((ARNode) c.getChild(0)).getBlock().getResolution());
            }
        assertEquals(8, kids);
        // Tolerance 0.5 and tolerance 1 both give eight leaf blocks. Tolerance 4 equals the root's
        // error, and only the root remains.
        assertEquals(8, leaves(root.pruneCopy(new ARFloatError(0.5f))));
        assertEquals(8, leaves(root.pruneCopy(new ARFloatError(1f))));
        assertEquals(1, leaves(root.pruneCopy(new ARFloatError(4f))));
        // The unpruned tree still gives eight leaves after the three pruneCopy calls, so pruning
        // worked on copies and left root as it was.
        assertEquals(8, leaves(root));
        // the main, on the shipped data_*.fdl and error_*.fdl (data_0 is 8^3), in a fresh JVM
        // because the error offset is static and the tree above set it to 1
        String main = run(Path.of("."), "ar.ARNode");
        assertTrue(main.startsWith("0:AR Node\nBounds: {ISBounds: l=<0, 0, 0>, u=<14, 14, 14>}\nAST Node Block\n"
                + "Data at 2 with error 66.0 (float)\n"), main);
        // Splitting on "AR Node" and subtracting one counts how often it occurs. This relies on
        // the output not ending with that text, since split drops trailing empty strings.
        assertEquals(137, main.split("AR Node").length - 1);
    }

    /**
     * Counts the blocks that getLeafBlocks adds to a new list.
     */
    static int leaves(ARNode n) {
        List<ARNodeBlock> l = new ArrayList<>();
        n.getLeafBlocks(l);
        return l.size();
    }

    /**
     * Formats the lower and upper corners of 3-D bounds as "x,y,z x,y,z". It reads exactly three
     * coordinates of each.
     */
    static String str(edu.lormedex.sdb.datasource.ISBounds b) {
        int[] l = b.getLowerArray(), u = b.getUpperArray();
        return l[0] + "," + l[1] + "," + l[2] + " " + u[0] + "," + u[1] + "," + u[2];
    }

    @Test
    void ardlRoundTrip() throws Exception {
        Path ardl = dir.resolve("v.ardl"), again = dir.resolve("again.ardl");
        ARBuilder.main(new String[]{"-f", mrdl, "-o", ardl.toString()});
        String text = Files.readString(ardl);
        assertTrue(text.contains("<ar_descriptor resolutions=\"3\">"));
        // The full tree writes 17 node elements. The -e 1 run below writes 9, so that tolerance
        // leaves out 8 of them.
        assertEquals(17, text.split("<node>").length - 1);
        // -e 1 keeps the root and its eight level-1 children
        assertEquals("0:", run(dir, "ar.ARBuilder", "-f", mrdl, "-o", "e1.ardl", "-e", "1"));
        assertEquals(9, Files.readString(dir.resolve("e1.ardl")).split("<node>").length - 1);
        ARDataSource back = new ARDataSource();
        ARDLReader.buildARDataSource(back, ardl.toString());
        ARWriter w = new ARWriter();
        w.setOutputFile(again.toString());
        w.writeAR(back);
        w.close();
        // Reading the ARDL back and writing it again must reproduce the first text character for
        // character.
        assertEquals(text, Files.readString(again));
        // dump prints to standard error, so its output is captured through stderrOf.
        String dump = stderrOf(back::dump);
        assertTrue(dump.startsWith("AR Node\nBounds: {ISBounds: l=<0, 0, 0>, u=<16, 16, 16>}\nAST Node Block\n"
                + "Data at 2 with error 4.0 (float)\n"), dump);
    }

    @Test
    void ardlReaderReadsAHandWrittenTree() throws Exception {
        Path f = dir.resolve("t.ardl");
        Files.writeString(f, "<!DOCTYPE ar_descriptor PUBLIC \"-//SDB//DTD//EN\"  \"ardl.dtd\">\n"
                + "<ar_descriptor resolutions=\"2\"><tree><bounds lower=\"0,0,0\" upper=\"6,6,6\"/>"
                + "<node><bounds lower=\"0,0,0\" upper=\"6,6,6\"/><block resolution=\"1\"><bounds lower=\"0,0,0\" upper=\"1,1,1\"/><error value=\"0.5\"/></block>"
                + "<node><bounds lower=\"0,0,0\" upper=\"6,6,6\"/><block resolution=\"0\"><bounds lower=\"0,0,0\" upper=\"3,3,3\"/><error value=\"0.0\"/></block></node>"
                + "</node></tree></ar_descriptor>");
        // The reader's main prints each node with its block, bounds and children, indented two
        // spaces per depth. A node with no children prints "(none)".
        assertEquals("0:AR Node\nBounds: {ISBounds: l=<0, 0, 0>, u=<6, 6, 6>}\nAST Node Block\n"
                + "Data at 1 with error 0.5 (float)\n{ISBounds: l=<0, 0, 0>, u=<1, 1, 1>}\nChildren:\n"
                + "  AR Node\n  Bounds: {ISBounds: l=<0, 0, 0>, u=<6, 6, 6>}\n  AST Node Block\n"
                + "  Data at 0 with error 0.0 (float)\n  {ISBounds: l=<0, 0, 0>, u=<3, 3, 3>}\n  Children:\n"
                + "    (none)\n", run(Path.of("."), "ar.ARDLReader", f.toString()));
    }

    @Test
    void blocksWriterWritesLeafBlocks() throws Exception {
        // The child runs in dir, so the ARBlocks directory is created there, one subdirectory per
        // written block.
        assertEquals("0:", run(dir, "ar.ARBlocksWriter", "-f", mrdl, "-e", "1"));
        // tolerance 1 keeps the eight level-1 children; condense merges them into one block
        File[] blocks = dir.resolve("ARBlocks").toFile().listFiles();
        assertEquals(1, blocks.length);
        Path b = blocks[0].toPath();
        // 125 floats of 4 bytes make one 5x5x5 block. Its grid coordinates step by 4 from 0 to 16.
        assertEquals(125 * 4, Files.size(b.resolve("data.bin")));
        assertTrue(Files.readString(b.resolve("points.grid")).startsWith(
                "DATASET RECTILINEAR_GRID\nDIMENSIONS 5 5 5\nX_COORDINATES 5 int\n0 4 8 12 16\n"));
        // without -e the full tree: its level-0 leaves merge into one block, the whole volume
        Path full = Files.createDirectory(dir.resolve("full"));
        assertEquals("0:", run(full, "ar.ARBlocksWriter", "-f", mrdl));
        // The single merged block of the full tree holds exactly the bytes of the original raw
        // volume.
        assertArrayEquals(Files.readAllBytes(dir.resolve("v.raw")), Files.readAllBytes(full.resolve("ARBlocks/b1/data.bin")));
    }

    @Test
    void toolsEndWithTheirMessages() throws Exception {
        Path here = Path.of(".");
        // Missing arguments make each tool print its message and exit 1. A missing MRDL file
        // instead prints "IO error!" with exit code 0.
        assertEquals("1:missing filename arg.\n", run(here, "ar.ARDLReader"));
        assertEquals("1:missing filename arg.\n", run(here, "ar.MRDLReader"));
        assertTrue(run(here, "ar.ARBuilder", "-o", "x").startsWith("1:Missing file input argument.\nUSAGE"));
        assertTrue(run(here, "error.MREBuilder").startsWith("1:Missing Arguments!\nUSAGE"));
        assertTrue(run(here, "selection.Decimator").startsWith("1:Missing Arguments!\nUSAGE"));
        assertTrue(run(here, "selection.SamSelection", "mrvol.fdl").startsWith("1:Missing Arguments!\n"));
        assertEquals("0:IO error!\n", run(here, "ar.MRDLReader", "no-such.mrdl"));
        assertTrue(run(here, "error.MREBuilder", "no-such.fdl").contains("Couldn't find fdl file = no-such.fdl"));
    }
}
