package edu.lormedex.sdb.datasource;

import javax.vecmath.Point3d;

/**
 * An edge of the polygon where a plane cuts a volume, as used by the scan conversion of a
 * Slice. p1 and p2 are its end points; Slice swaps them so that p1 is the lower one along the
 * scan axis. x is the edge's crossing with the current scan line, dx its change per scan line,
 * and dxz the matching change of depth.
 */
class Edge {
    Point3d p1, p2;
    double x, dx, dxz;

    Edge(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * Folds the first scan line this edge reaches along axis into cur. Example: end points at
     * 2.3 and 5.8 give min(cur, 3).
     */
    int minValue(int cur, int axis) {
        int v = (int)Math.ceil(Math.min(SliceUtil.get(p1, axis), SliceUtil.get(p2, axis)));
        return (v < cur) ? v : cur;
    }

    /**
     * Folds the last scan line this edge reaches along axis into cur. Example: end points at
     * 2.3 and 5.8 give max(cur, 5).
     */
    int maxValue(int cur, int axis) {
        int v = (int)Math.floor(Math.max(SliceUtil.get(p1, axis), SliceUtil.get(p2, axis)));
        return (v > cur) ? v : cur;
    }
}
