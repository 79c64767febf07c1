/*
 * Reads lattices from XLDL, splits the example triangle mesh into per-partition cell files and
 * reads them back, and checks point-in-triangle tests, partition mapping, gap iteration and the
 * TriangleCell self-check. In the split test every triangle is offered to each partition's
 * FileSplitterCellGroup. The one group that owns it writes it at once, and the OwnerInfo then gets
 * the owner's CellID before finish(). doneRegistering must come before writeCells or
 * findEnclosingCell. Output goes to a JUnit temp directory, and the printed output of readers and
 * mains is caught by swapping System.err or System.out and restoring it in finally.
 */
package edu.lormedex.sdb.lattice;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;
import edu.lormedex.sdb.datasource.IndexSpaceID;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lattices read from XLDL, the splitting of a triangle mesh into per-partition cell files,
 * point-in-triangle, partition mapping and the self-check mains. The example mesh
 * (examples/lattice/mesh.*) is a 4 x 4 grid of points on [0,3] x [0,3], point 4y+x holding
 * (x, y, 10x+y), with two triangles (a, a+1, a+5) and (a, a+5, a+4) per grid square.
 */
class LatticeTest {

    /**
     * Record field choices: V_RS takes fields 0 to 2 of a triangle record as vertex indices, C_RS
     * takes fields 0 and 1 of a point record as x and y, and D_RS takes field 2 as the point's
     * data.
     */
    static final RecordSpec V_RS = new RecordSpec(new int[] {0, 1, 2});
    static final RecordSpec C_RS = new RecordSpec(new int[] {0, 1});
    static final RecordSpec D_RS = new RecordSpec(new int[] {2});

    @Test
    void xldlReaderBuildsLatticesAndDropsDuplicate() {
        // The duplicate definition is reported on stderr, so stderr is caught for the length of
        // the parse.
        PrintStream err = System.err;
        ByteArrayOutputStream errText = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errText));
        XLDLReader reader;
        try {
            reader = new XLDLReader("lattice/lattices.xldl", false);
        } finally {
            System.setErr(err);
        }
        assertTrue(errText.toString().contains("tri2d is a duplicate definition"));
        LatticeCollection lattices = reader.getLattices();
        assertEquals(2, lattices.size());
        // tri2d comes first and grid second, so grid is at index 1.
        assertEquals(1, lattices.indexOf("grid"));
        assertEquals(2, reader.getLatticeBuilders().size(), "builders kept after the parse");
        assertNotNull(reader.getLatticeBuilder("grid"));

        Lattice tri = lattices.get("tri2d");
        SplitUnstructuredTopology split = (SplitUnstructuredTopology) tri.getTopology();
        assertEquals(2, split.dim());
        assertEquals("lattice/mesh.data.xfdl", split.getPointInfoFDLFileName());
        assertEquals("lattice/mesh.tri.xfdl", split.getVIndicesFDLFileName());
        // The topology has no geometry of its own, so it takes the lattice's.
        assertTrue(split.getGeometry() instanceof UnstructuredGeometry);
        assertEquals(3f, split.getGeometry().getGBounds().getUpper().getCoord(1));
        assertEquals(1, tri.getGeometry().getPartitioningBounds().getUpper(0), "2 partitions: 0..1");
        assertTrue(tri.getApproximator() instanceof AreaTriangleCellApproximator);
        // The data file name for partition 0 is built as "part.00.attr.xfdl".
        assertEquals("part.00.attr.xfdl", reader.getLatticeBuilder("tri2d").getDataFileName(0));

        Lattice grid = lattices.get("grid");
        RectilinearTopology rect = (RectilinearTopology) grid.getTopology();
        assertEquals("vol", rect.getDataSource().getName());
        assertEquals("vol", reader.getDSName());
        assertEquals(3, rect.dim());
        assertTrue(rect.getGeometry() instanceof RegularPointGeometry);
        assertTrue(grid.getApproximator() instanceof ArrayApproximator);
    }

    @Test
    void xldlReaderMissingFileThrows() {
        assertThrows(RuntimeException.class, () -> new XLDLReader("lattice/missing.xldl", false));
    }

    /** Splits the mesh over 2 x 2 partitions, writes them and reads every written file back. */
    @Test
    void splitMeshWritesOwnedAndBorrowedCells(@TempDir Path tmp) {
        DataSource tri = DataSource.create("tri", "lattice/mesh.tri.xfdl");
        DataSource pts = DataSource.create("pts", "lattice/mesh.data.xfdl");
        tri.activate();
        pts.activate();
        // Two by two partitions over [0,3]², so each partition is 1.5 wide and the lines between
        // them fall at 1.5.
        RegularPartitioning parts = new RegularPartitioning(
            new ISBounds(new IntegerIndexSpaceID(2, 2)),
            new GBounds(new float[] {0, 0}, new float[] {3, 3}));
        List<IndexSpaceID> ids = new ArrayList<>();
        List<FileSplitterCellGroup> groups = new ArrayList<>();
        ISIterator it = new ISIterator(parts.getPartitioningBounds());
        // ids and groups are filled in the same iterator order, so index g in one list matches
        // index g in the other.
        for (it.init(); it.valid(); it.next()) {
            ids.add(it.copyID());
            groups.add(new FileSplitterCellGroup(parts.getGBounds(it), pts.getRecordDescriptor(),
                tmp + "/mesh.tri.xfdl", V_RS, "lattice/mesh.data.xfdl", C_RS, D_RS, it));
        }
        // 9 grid squares times 2 triangles gives 18 cells, numbered 0 to 17 in the triangle file.
        for (int i = 0; i < 18; i++) {
            TriangleCell cell = new TriangleCell(tri, pts, V_RS, C_RS, D_RS, 2,
                new IntegerIndexSpaceID(i));
            OwnerInfo info = new OwnerInfo();
            int owner = -1;
            // A cell may register with several groups, but only one of them may be its owner. That
            // owner writes the cell right away, so numOwnedCells - 1 is the cell's index in the
            // owner's file.
            for (int g = 0; g < groups.size(); g++) {
                if (groups.get(g).register(cell, info) && groups.get(g).isOwner) {
                    assertEquals(-1, owner, "one owner per cell");
                    owner = g;
                    groups.get(g).writePendingCell();
                }
            }
            // If no group owned the cell, owner is still -1 and groups.get throws an
            // IndexOutOfBoundsException.
            FileSplitterCellGroup o = groups.get(owner);
            info.setOwnerID(new CellID(ids.get(owner), o.numOwnedCells - 1));
            // finish() comes after setOwnerID, because the owner's index is known only once the
            // cell has been written.
            info.finish();
        }
        int total = 0;
        int[] owned = new int[4];
        Set<String> seen = new HashSet<>();
        for (int g = 0; g < 4; g++) {
            FileSplitterCellGroup group = groups.get(g);
            group.doneRegistering();
            String base = tmp + "/part" + g;
            owned[g] = group.numOwnedCells;
            // writeCells returns the number of owned plus borrowed cells it wrote.
            assertEquals(group.numOwnedCells + group.numBorrowedCells, group.writeCells(base));
            DataSource ownedDS = DataSource.create("owned", base + ".owned.tri.xfdl");
            DataSource pointDS = DataSource.create("points", base + ".data.xfdl");
            DataSource attrDS = DataSource.create("attr", base + ".attr.xfdl");
            DataSource borrowedDS = DataSource.create("borrowed", base + ".borrowed.tri.xfdl");
            assertEquals(group.numOwnedCells, ownedDS.volume());
            // The point file and the attribute file have one row per point, so their lengths
            // match.
            assertEquals(pointDS.volume(), attrDS.volume());
            ownedDS.activate();
            pointDS.activate();
            attrDS.activate();
            for (int c = 0; c < group.numOwnedCells; c++) {
                // The key is built from the integer vertex coordinates in stored order. The same
                // key showing up in two partitions means the same triangle has two owners.
                String key = "";
                for (int k = 0; k < 3; k++) {
                    IndexSpaceID v = new IntegerIndexSpaceID(
                        ownedDS.datum(new IntegerIndexSpaceID(c)).getInt(k));
                    float x = pointDS.datum(v).getFloat(0), y = pointDS.datum(v).getFloat(1);
                    assertEquals(10 * x + y, attrDS.datum(v).getFloat(0), "point data follows its point");
                    key += (int) x + "," + (int) y + " ";
                }
                assertTrue(seen.add(key), "each triangle owned once: " + key);
            }
            total += group.numOwnedCells;
            // The borrowed file is only opened when there is something in it.
            if (group.numBorrowedCells > 0) {
                borrowedDS.activate();
                assertEquals(group.numBorrowedCells, borrowedDS.volume());
            }
            // The sub-grid lists each owned cell in at least one of its 8 x 8 tiles.
            DataSource gridDS = DataSource.create("grid", base + ".owned.grid.xfdl");
            // The lower bound allows one entry per tile plus at least one per owned cell.
            assertTrue(gridDS.volume() >= 64 + group.numOwnedCells);
        }
        assertEquals(18, total);
        // The middle row and column of squares straddle the partition lines at 1.5.
        assertArrayEquals(new int[] {8, 4, 4, 2}, owned);

        // Borrowed cells read back with the CellID of their owner.
        FileSplitterCellGroup last = groups.get(3);
        // readCells returns 2 owned cells plus 6 borrowed ones for partition (1,1).
        assertEquals(2 + 6, last.readCells());
        assertEquals(6, last.borrowedCells.size(), "squares (1,1), (2,1), (1,2) reach partition (1,1)");
        for (TriangleCell b : last.borrowedCells) {
            CellID ownerID = ((Borrowed2DTriangleCell) b).getOwner();
            // The owner's partition ID is found in ids, and its index is the position of the cell
            // in that owner's ownedCells.
            FileSplitterCellGroup owner = groups.get(ids.indexOf(ownerID.getPartitionID()));
            assertNotEquals(last, owner);
            // The owner's cells are loaded before ownedCells is indexed.
            owner.readCells();
            Point[] mine = b.getVertexCoords();
            Point[] theirs = owner.ownedCells.get(ownerID.getIndex()).getVertexCoords();
            for (int k = 0; k < 3; k++) {
                assertTrue(mine[k].equal(theirs[k]), "owner's cell " + ownerID + " is the same triangle");
            }
        }

        // findEnclosingCell reads the cells back and finds the triangle holding a point.
        FileSplitterCellGroup first = groups.get(0);
        // empty() drops the loaded cells, so the lookup below must read them from the files again.
        first.empty();
        TriangleCell found = (TriangleCell) first.findEnclosingCell(new Point(0.8, 0.2));
        // The second vertex is grid point a+1, which is (1,0) for square (0,0).
        assertEquals(1f, found.getVertexCoords()[1].getCoord(0));
        assertEquals(0f, found.getVertexCoords()[1].getCoord(1), "lower triangle (0,0),(1,0),(1,1)");
        assertNull(first.findEnclosingCell(new Point(2.5, 2.5)), "outside partition (0,0)");
        assertFalse(new File(tmp + "/mesh.tri.xfdl").exists(), "temp names differ from the FDL");
    }

    /** Cells registered in order go straight to the owned file; a group without cells still writes. */
    @Test
    void inOrderRegistrationAndEmptyGroup(@TempDir Path tmp) {
        DataSource tri = DataSource.create("tri", "lattice/mesh.tri.xfdl");
        DataSource pts = DataSource.create("pts", "lattice/mesh.data.xfdl");
        tri.activate();
        pts.activate();
        // all covers the whole mesh. none lies at 5..6, outside every triangle, so register
        // returns false for every cell.
        FileSplitterCellGroup all = new FileSplitterCellGroup(
            new GBounds(new float[] {0, 0}, new float[] {3, 3}), pts.getRecordDescriptor(),
            tmp + "/all.tri.xfdl", V_RS, "lattice/mesh.data.xfdl", C_RS, D_RS, new IntegerIndexSpaceID(0, 0));
        FileSplitterCellGroup none = new FileSplitterCellGroup(
            new GBounds(new float[] {5, 5}, new float[] {6, 6}), pts.getRecordDescriptor(),
            tmp + "/none.tri.xfdl", V_RS, "lattice/mesh.data.xfdl", C_RS, D_RS, new IntegerIndexSpaceID(1, 1));
        for (int i = 0; i < 18; i++) {
            TriangleCell cell = new TriangleCell(tri, pts, V_RS, C_RS, D_RS, 2, new IntegerIndexSpaceID(i));
            assertTrue(all.register(cell));
            assertFalse(none.register(cell));
        }
        all.doneRegistering();
        none.doneRegistering();
        assertEquals(18, all.getNumCells());
        // (2.9, 0.1) lies in square (2,0), in the triangle (2,0),(3,0),(3,1). Vertex 0 is point 2
        // at (2,0), whose data is 10·2+0 = 20.
        TriangleCell found = (TriangleCell) all.findEnclosingCell(new Point(2.9, 0.1));
        assertNotNull(found, "in-order cells are read back");
        assertEquals(20f, found.getData()[0].getFloat(0), "vertex (2,0) holds 10x+y");
        assertEquals(3, found.getNumVertices());
        // An empty group writes no cells but still creates its owned file.
        assertEquals(0, none.writeCells(tmp + "/none"));
        assertTrue(new File(tmp + "/none.owned.tri.xfdl").exists());
    }

    @Test
    void insideOnEdgesAndVertices() {
        // One vertical, one horizontal and one slanted edge.
        TriangleCell c = new TriangleCell(new Point(4.0, 4.0), new Point(4.0, 14.0), new Point(14.0, 4.0));
        float[] coords = {4, 4, 4, 14, 14, 4};
        int[] vIndices = {0, 1, 2};
        // The points that count as inside are the three vertices, the midpoints of the two
        // straight edges, (9,9) on x+y = 18, and points near corners. The outside points lie just
        // past each edge or beyond a vertex.
        double[][] in = {{4, 4}, {4, 14}, {14, 4}, {4, 9}, {9, 4}, {9, 9}, {5, 5}, {4, 13.5}, {13, 5}};
        double[][] out = {{3.9, 9}, {9, 3.9}, {9.1, 9}, {4, 14.1}, {14.1, 4}, {3, 3}, {15, 3}, {4, 3}};
        for (double[][] set : new double[][][] {in, out}) {
            for (double[] xy : set) {
                Point p = new Point(xy[0], xy[1]);
                boolean expected = set == in;
                assertEquals(expected, c.inside(p), "inside " + p);
                // The same point is checked three ways: on the cell object, on a flat coordinate
                // array from offset 0, and through an index array.
                assertEquals(expected, TriangleCell.inside(p, coords, 0), "array inside " + p);
                assertEquals(expected, TriangleCell.inside(p, vIndices, coords, 0), "indexed inside " + p);
            }
        }
        // Built from flat arrays by triangle index: triangle 1 has vertex slots 3 to 5.
        TriangleCell second = new TriangleCell(new float[] {0, 0, 0, 0, 0, 0, 4, 4, 4, 14, 14, 4},
            new float[] {0, 0, 0, 7, 8, 9}, 1, 2, 1);
        // Vertex 1 of triangle 1 is flat coordinates 8 and 9, which is (4,14), and its data is
        // slot 4, which holds 8.
        assertTrue(second.getVertexCoords()[1].equal(new Point(4.0, 14.0)));
        assertEquals(8f, second.getData()[1].getFloat(0));
        // The vertex order does not matter.
        TriangleCell r = new TriangleCell(new Point(14.0, 4.0), new Point(4.0, 14.0), new Point(4.0, 4.0));
        assertTrue(r.inside(new Point(9, 9)) && r.inside(new Point(4, 4)) && !r.inside(new Point(9.1, 9)));

        TriangleCell big = new TriangleCell(new Point(0.0, 0.0), new Point(10.0, 0.0), new Point(0.0, 10.0));
        assertTrue(big.intersects(box(1, 1, 2, 2)), "box inside the triangle, no vertex or edge in it");
        assertTrue(big.intersects(box(4, 4, 7, 7)), "hypotenuse crosses the box");
        assertTrue(big.intersects(box(10, -1, 12, 1)), "vertex on the box side");
        assertTrue(big.intersects(box(-5, -5, 20, 20)), "box holds the triangle");
        assertFalse(big.intersects(box(6, 6, 7, 7)), "beyond the hypotenuse");
        assertFalse(big.intersects(box(-3, 2, -1, 4)), "left of the triangle");
        // Vertices lying on the faces of the box still count as contained, while an upper y of 9.9
        // leaves (0,10) outside.
        assertTrue(big.containedBy(box(0, 0, 10, 10)), "vertices on the faces are contained");
        assertFalse(big.containedBy(box(0, 0, 10, 9.9f)));
    }

    /**
     * The first two values are the lower corner, the last two the upper.
     */
    static GBounds box(float x0, float y0, float x1, float y1) {
        return new GBounds(new float[] {x0, y0}, new float[] {x1, y1});
    }

    @Test
    void regularPartitioningMapsPointsAndBounds() {
        GBounds space = box(0, 0, 1, 4);
        // Three by two partitions over [0,1] x [0,4], so each tile is 1/3 wide and 2 tall.
        RegularPartitioning p = new RegularPartitioning(new ISBounds(new IntegerIndexSpaceID(3, 2)), space);
        // Its tiles are those of GBoundsIterator, and every point of a tile maps back to it;
        // a point on a shared face maps to the upper tile.
        GBoundsIterator tiles = new GBoundsIterator(space, new int[] {3, 2});
        int n = 0;
        for (tiles.init(); tiles.valid(); tiles.next(), n++) {
            float[] lo = tiles.getLowerArray(new float[2]), hi = tiles.getUpperArray(new float[2]);
            // The tile's centre maps back to its own ID, and getGBounds of that ID must equal the
            // iterator's tile.
            IndexSpaceID id = p.map(new Point((lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2));
            assertTrue(p.getGBounds(id).equals(tiles), "tile " + id);
            assertEquals(id, p.map(new Point(lo)), "lower corner of " + id);
        }
        assertEquals(6, n);
        // The space's upper corner is clamped into the last tile instead of falling outside.
        assertEquals(new IntegerIndexSpaceID(2, 1), p.map(new Point(1.0, 4.0)), "space corner: last tile");
        // x: 0.5·3 = 1.5 truncates to 1; y: 1.999/2 truncates to 0.
        assertEquals(new IntegerIndexSpaceID(1, 0), p.map(new Point(0.5, 1.999)));
        assertNull(p.map(new Point(1.01, 0.0)));
        // x from 0.2 to 0.5 gives 0.6 to 1.5, which is indices 0..1; y from 1 to 3 gives 0.5 to
        // 1.5, which is 0..1. The ISBounds are compared through toString.
        assertEquals(new ISBounds(new int[] {0, 0}, new int[] {1, 1}).toString(),
            p.map(box(0.2f, 1, 0.5f, 3)).toString());
        // x from 0.9 to 5 gives index 2 and clamps to 2; y from -1 to 5 clamps to 0..1.
        assertEquals(new ISBounds(new int[] {2, 0}, new int[] {2, 1}).toString(),
            p.map(box(0.9f, -1, 5, 5)).toString(), "bounds reaching outside are clamped");
        assertNull(p.map(box(2, 2, 3, 3)));
    }

    @Test
    void triangleCellSelfCheck() {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text));
        try {
            TriangleCell.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String expected = null;
        int results = 0;
        for (String line : text.toString().split("\n")) {
            // A "Test" header sets the expected value for every c1.inside line after it, up to the
            // next header.
            if (line.startsWith("Test ")) {
                expected = line.contains("all true") ? "true" : "false";
            } else if (line.startsWith("c1.inside")) {
                assertEquals(expected, line.substring(line.indexOf('=') + 1), line);
                results++;
            }
        }
        // The count makes sure the parsing found all 48 printed results.
        assertEquals(48, results);
    }

    @Test
    void gapIteratorLeavesGapsBetweenBlocks() {
        // Blocks of 4 every 6 (gap 2) over 20 x 10: four blocks along x, the last one partial, two
        // along y, the second ending on the space's face.
        GBoundsGapIterator it = new GBoundsGapIterator(box(0, 0, 20, 10), new float[] {4, 4},
            new float[] {2, 2});
        // Blocks start every block + gap = 6: x at 0, 6, 12 and 18, the last clipped to 18-20; y
        // at 0 and 6, with 6-10 clipped. y runs fastest.
        it.init();
        assertEquals("0-4,0-4 0-4,6-10 6-10,0-4 6-10,6-10 12-16,0-4 12-16,6-10 18-20,0-4 18-20,6-10 ",
            intBlocks(it));
        // A start point aligns the blocks to it; blocks are clipped to the space.
        it = new GBoundsGapIterator(box(0, 0, 20, 10), new Point(4.0, 5.0), new float[] {4, 10},
            new float[] {2, 0});
        // x blocks sit on 4 ± 6k, so -2..2 is clipped to 0-2, then come 4-8, 10-14 and 16-20. y
        // blocks of 10 with no gap sit on 5, so they are clipped to 0-5 and 5-10.
        assertEquals("0-2,0-5 0-2,5-10 4-8,0-5 4-8,5-10 10-14,0-5 10-14,5-10 16-20,0-5 16-20,5-10 ",
            intBlocks(it));
        // A start on a block edge inside the space, with no gap on y: no empty or inverted blocks.
        it = new GBoundsGapIterator(box(0, 0, 20, 10), new Point(6.0, 0.0), new float[] {4, 10},
            new float[] {2, 0});
        // Starting at 6 puts an x block edge there, so blocks run 0-4, 6-10 and so on, and y stays
        // one block 0-10.
        assertEquals("0-4,0-10 6-10,0-10 12-16,0-10 18-20,0-10 ", intBlocks(it));
    }

    /** The blocks left to it, as "x0-x1,y0-y1 " each, in whole numbers. */
    static String intBlocks(GBoundsGapIterator it) {
        // Iteration goes on from wherever the iterator stands, so the caller must have called
        // init() or use a newly built iterator. The int casts truncate.
        StringBuilder blocks = new StringBuilder();
        for (; it.valid(); it.next()) {
            blocks.append((int) it.getLower().getCoord(0)).append('-').append((int) it.getUpper().getCoord(0))
                .append(',').append((int) it.getLower().getCoord(1)).append('-')
                .append((int) it.getUpper().getCoord(1)).append(' ');
        }
        return blocks.toString();
    }
}
