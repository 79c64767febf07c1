package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;

/**
 * Multilinear approximation over an axis-aligned box cell of an array
 * (rectilinear) lattice, whose 2^d vertices are the corners of the box, in any
 * order.
 **/
public class ArrayApproximator extends Approximator
{
    public ArrayApproximator()
    {
    }

    /**
     * Each vertex is weighted by the product, over the axes, of (1-t) where the
     * vertex lies on the lower face and t where it lies on the upper face, t
     * being p's fraction of the way across the box on that axis.
     **/
    public Datum approximate(Cell cell, Point p)
    {
        Point[] v = cell.getVertexCoords();
        Datum[] data = cell.getData();
        int d = p.dim();
        float[] lower = new float[d];
        float[] upper = new float[d];
        for (int a = 0; a < d; a++)
        {
            lower[a] = upper[a] = v[0].getCoord(a);
            for (int i = 1; i < v.length; i++)
            {
                lower[a] = Math.min(lower[a], v[i].getCoord(a));
                upper[a] = Math.max(upper[a], v[i].getCoord(a));
            }
        }
        int n = data[0].size();
        float[] sum = new float[n];
        for (int i = 0; i < v.length; i++)
        {
            float w = 1;
            for (int a = 0; a < d; a++)
            {
                // A flat axis adds no weight factor.
                if (upper[a] == lower[a])
                    continue;
                float t = (p.getCoord(a) - lower[a]) / (upper[a] - lower[a]);
                w *= (v[i].getCoord(a) == lower[a]) ? 1 - t : t;
            }
            for (int k = 0; k < n; k++)
                sum[k] += w * data[i].getFloat(k);
        }
        return new FloatDatum(sum);
    }
}
