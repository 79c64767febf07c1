package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;

/**
 * Linear approximation inside a triangle cell: each vertex is weighted by the
 * area of the sub-triangle that p forms with the other two vertices, divided
 * by the area of the whole triangle. Only x and y are used.
 **/
public class AreaTriangleCellApproximator extends Approximator
{
    public AreaTriangleCellApproximator()
    {
    }

    public Datum approximate(Cell cell, Point p)
    {
        Point[] v = cell.getVertexCoords();
        Datum[] data = cell.getData();
        float total = area(v[0], v[1], v[2]);
        int n = data[0].size();
        float[] sum = new float[n];
        for (int i = 0; i < 3; i++)
        {
            float w = area(p, v[(i + 1) % 3], v[(i + 2) % 3]) / total;
            for (int k = 0; k < n; k++)
                sum[k] += w * data[i].getFloat(k);
        }
        return new FloatDatum(sum);
    }

    /**
     * @return The unsigned area of the triangle abc in the x-y plane.
     **/
    private static float area(Point a, Point b, Point c)
    {
        return Math.abs((b.getCoord(0) - a.getCoord(0)) * (c.getCoord(1) - a.getCoord(1)) -
                        (c.getCoord(0) - a.getCoord(0)) * (b.getCoord(1) - a.getCoord(1))) / 2;
    }
}
