/*
 * Checks the cell layer over the vol volume. RegCellDataSource turns the point lattice into one
 * cell per unit box, each with its 8 corners. URCellIterator walks a block of those cells. A
 * hand-built ARRSTree groups cell blocks into leaves, and ARRSCellIterator walks them leaf by
 * leaf. Each test loads and activates a new volume and checks every value it reads against
 * value(), the closed form of a point. buildTree is shared by the last two tests, whose assertions
 * rely on node ids being given out in the order nodes are added.
 */
package edu.lormedex.sdb.datasource;

import static org.junit.jupiter.api.Assertions.*;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.lattice.Point;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The cell view of examples/lattice/vol.xfdl, a 4 x 4 x 4 float volume whose point (x,y,z)
 * holds 100x+10y+z, and the ARRS tree of cell blocks over its 3 x 3 x 3 cells.
 */
class CellViewTest {

    /**
     * Returns a new source on each call, and activates it before any read goes through it.
     */
    static DataSource volume() {
        DataSource vol = DataSource.create("vol", "lattice/vol.xfdl");
        vol.activate();
        return vol;
    }

    static float value(int[] p) {
        return 100 * p[0] + 10 * p[1] + p[2];
    }

    @Test
    void regCellDataSourceGivesCellsWithVerticesAndValues() {
        RegCellDataSource cells = new RegCellDataSource(volume());
        // An axis of 4 points has 3 cells, so the cell bounds are 0..2 on each axis; the two
        // bounds are compared by their string form.
        assertEquals(new ISBounds(new int[] {0, 0, 0}, new int[] {2, 2, 2}).toString(),
            cells.getBounds().toString(), "one cell fewer than points per axis");
        ARRSCell cell = (ARRSCell) cells.getCell(new IntegerIndexSpaceID(1, 2, 0));
        Datum[] data = cell.getCellData();
        Point[] vertices = cell.getCellVertices();
        // There is one datum per corner, in the same order as the vertices.
        assertEquals(8, data.length);
        assertEquals(8, vertices.length, "all 2^3 corners are vertices");
        // Corners in ISIterator order over the point box (1,2,0)..(2,3,1), last axis fastest.
        ISIterator corner = new ISIterator(cell.getBaseBounds());
        int i = 0;
        for (corner.init(); corner.valid(); corner.next(), i++) {
            float v = value(corner.getCoords(new int[3]));
            assertEquals(v, data[i].getFloat(0));
            // Coordinate 0 of each vertex is expected to equal that corner's point value, just as
            // its datum does.
            assertEquals(v, vertices[i].getCoord(0));
        }
        assertThrows(RuntimeException.class, () -> cells.getCell(new IntegerIndexSpaceID(3, 0, 0)),
            "cell 3 would need point 4");
    }

    @Test
    void urCellIteratorVisitsCellsOfASubblockInOrder() {
        RegCellDataSource cells = new RegCellDataSource(volume());
        // Cells (1..2, 0..1, 1..2) make 2 x 2 x 2 = 8 cells, the count checked after the loop.
        ISBounds sub = new ISBounds(new int[] {1, 0, 1}, new int[] {2, 1, 2});
        URCellBlock block = (URCellBlock) cells.subblock(sub);
        URCellIterator it = new URCellIterator(block);
        ISIterator expected = new ISIterator(sub);
        expected.init();
        int n = 0;
        for (it.init(); it.valid(); it.next(), n++) {
            ARRSCell cell = (ARRSCell) it.getCell();
            // Cells come out in ISIterator order over sub, last axis fastest, so expected is
            // stepped once per cell to stay in line with it.
            assertEquals(expected.copyID(), cell.getCellID().getPosition());
            assertEquals(value(expected.getCoords(new int[3])), cell.getCellData()[0].getFloat(0),
                "the first vertex of a cell is the point at its position");
            // Corner 7 is the far corner, one step further on every axis, so its value is 100 + 10
            // + 1 = 111 above corner 0: for cell (1,0,1) the values are 101 and 212.
            assertEquals(value(expected.getCoords(new int[3])) + 111, cell.getCellData()[7].getFloat(0));
            expected.next();
        }
        assertEquals(8, n);
    }

    /**
     * Root KD node over the 3 x 3 x 3 cells, split on x into a leaf (x = 0) and an N-tree node
     * whose 8 leaves split x, y and z.
     */
    static ARRSTree buildTree(RegCellDataSource cells) {
        ARRSTree tree = new ARRSTree();
        ISBounds all = cells.copyBounds();
        // The root is added with parent -1 and gets id 0. Later nodes take the next id as they are
        // added, so left is 1, the N-tree node is 2 and the eight leaves are 3 to 10.
        assertTrue(tree.addNode(new KDNode(all), -1));
        ISBounds left = new ISBounds(new int[] {0, 0, 0}, new int[] {0, 2, 2});
        ISBounds right = new ISBounds(new int[] {1, 0, 0}, new int[] {2, 2, 2});
        assertTrue(tree.addNode(new ARRSCopyLeafNode(left, (CellIndexable) cells.subblock(left)), 0));
        assertTrue(tree.addNode(new NTreeNode(right), 0));
        assertFalse(tree.addNode(new ARRSCopyLeafNode(left), 0), "a KD node has two children");
        // Each axis of the right half (x 1..2, y 0..2, z 0..2) is split into two ranges. The 2 x 2
        // x 2 combinations tile that half, for example x 1..1, y 1..2, z 0..1.
        int[][] xs = {{1, 1}, {2, 2}}, ys = {{0, 0}, {1, 2}}, zs = {{0, 1}, {2, 2}};
        for (int[] x : xs)
            for (int[] y : ys)
                for (int[] z : zs) {
                    ISBounds b = new ISBounds(new int[] {x[0], y[0], z[0]}, new int[] {x[1], y[1], z[1]});
                    // Leaves go under node 2 in loop order, z fastest, which is why child 3 of
                    // node 2 has id 6.
                    assertTrue(tree.addNode(new ARRSCopyLeafNode(b, (CellIndexable) cells.subblock(b)), 2));
                }
        assertFalse(tree.addNode(new ARRSCopyLeafNode(right), 2), "an N-tree node has 2^3 children");
        return tree;
    }

    @Test
    void arrsTreePathsAndLeafList() {
        ARRSTree tree = buildTree(new RegCellDataSource(volume()));
        assertEquals(10, tree.getNumOfNodes(), "highest id of 11 nodes: root, 2 children, 8 leaves");
        // There are nine leaves: the x = 0 leaf and the eight under the N-tree node. Adds that
        // were refused are not listed.
        assertEquals(9, tree.getLeafList().size());
        tree.buildTreePath();
        // After buildTreePath the root's path is {-1}. Every other node lists its child index at
        // each level down from the root, so node 10, which is child 1 of the root and child 7 of
        // node 2, has {1, 7}.
        assertArrayEquals(new int[] {-1}, tree.getNode(0).getPath());
        assertArrayEquals(new int[] {0}, tree.getNode(1).getPath());
        assertArrayEquals(new int[] {1}, tree.getNode(2).getPath());
        assertArrayEquals(new int[] {1, 7}, tree.getNode(10).getPath());
        ARRSNode[] children = tree.getChildren(tree.getNode(2));
        assertEquals(8, children.length);
        assertEquals(6, children[3].getID(), "children follow the sibling chain from id 3");
        Object[] inserted = tree.getLeafList().toArray();
        tree.buildLeafList();
        assertArrayEquals(inserted, tree.getLeafList().toArray(), "depth-first order is insertion order here");
        assertTrue(tree.toString().contains("Leaf node"));
    }

    @Test
    void arrsCellIteratorVisitsEveryCellOnce() {
        RegCellDataSource cells = new RegCellDataSource(volume());
        ARRSTree tree = buildTree(cells);
        // Only subblock gets a body, and it hands out blocks of the regular cell source. The two
        // copy methods are left empty.
        ARRSCellDataSource arrs = new ARRSCellDataSource(tree, cells.getPointDS()) {
            public DataBlock subblock(ISBounds b) { return cells.subblock(b); }
            public void subblock(DataBlock theBlock, ISBounds dstBounds) { }
            public void urCellBlock(DataBlock theBlock, ISBounds dst, ISBounds src) { }
        };
        assertEquals(cells.getBounds().toString(), arrs.getBaseBounds().toString());
        ARRSCellIterator it = new ARRSCellIterator(arrs);
        Set<String> seen = new HashSet<>();
        int n = 0;
        for (it.init(); it.valid(); it.next(), n++) {
            ARRSCell cell = (ARRSCell) it.getCell();
            ARRSCellID id = (ARRSCellID) cell.getCellID();
            int[] p = id.getPosition().getCoords(new int[3]);
            assertTrue(seen.add(id.getPosition().toString()), "cell visited once: " + id.getPosition());
            // The x = 0 leaf covers 1 x 3 x 3 = 9 cells, so the first 9 visits have x = 0 and
            // every later visit has x of 1 or more.
            assertEquals(n < 9 ? 0 : 1, Math.min(p[0], 1), "leaf by leaf: the x = 0 leaf first");
            // Cells of node 1 carry a one-entry path; cells in the leaves under node 2 carry two
            // entries.
            assertEquals(p[0] == 0 ? 1 : 2, id.getPath().length, "leaf path of the cell's block");
            assertEquals(value(p), cell.getCellData()[0].getFloat(0));
            assertEquals(8, cell.getCellVertices().length);
        }
        assertEquals(27, n);
    }
}
