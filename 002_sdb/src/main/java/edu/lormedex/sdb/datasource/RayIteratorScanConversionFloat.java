package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;

import java.util.Arrays;
import java.util.logging.Level;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * This class implements ray iterator which uses Scan conversion algorithm to
 * obtain coordinates, for which the ray covers voxels. This implementation
 * accepts floating point end points.
 */
class RayIteratorScanConversionFloat extends RayIterator
{
    /**
     * The scan axis is the one with the largest extent, and ties go to the later axis. Equal x and
     * y extents choose y, and any tie with z chooses z. init recomputes Dx, Dy and Dz afterwards.
     */
    public RayIteratorScanConversionFloat(DataSource dataSource, Point3d begin, Point3d end)
    {
        super(dataSource);

        Dx = Math.abs(end.x - begin.x);
        Dy = Math.abs(end.y - begin.y);
        Dz = Math.abs(end.z - begin.z);

        if (Dx > Dy)
        {
            if (Dy > Dz)
            {
                setPoints(0, begin, end);
            }
            else if (Dx > Dz)
            {
                setPoints(0, begin, end);
            }
            else
            {
                setPoints(2, begin, end);
            }
        }
        else
        {
            if (Dx > Dz)
            {
                setPoints(1, begin, end);
            }
            else
            {
                if (Dy > Dz)
                {
                    setPoints(1, begin, end);
                }
                else
                {
                    setPoints(2, begin, end);
                }
            }
        }
    }

    /**
     * Should be called before iteration begins.
     */
    public void init()
    {
        // check if begin point coincides integer point
        boolean startsAtIntegerPoint = false;
        // The test allows a tolerance on the fractional part only, so a coordinate just below an
        // integer, such as 2.9999, does not count as on the grid.
        if (begin[0] - Math.floor(begin[0]) < SliceUtil.ZERO
                && begin[1] - Math.floor(begin[1]) < SliceUtil.ZERO
                && begin[2] - Math.floor(begin[2]) < SliceUtil.ZERO)
        {
            startsAtIntegerPoint = true;
        }

        // AXIS_ORDER[axis][0] equals axis, so Dx is the extent along the scan axis. It is never
        // negative because setPoints orders the ends along that axis.
        Dx = end[AXIS_ORDER[axis][0]] - begin[AXIS_ORDER[axis][0]];

        double temp = end[AXIS_ORDER[axis][1]] - begin[AXIS_ORDER[axis][1]];
        Dy = Math.abs(temp);
        ysign = (int) Math.signum(temp);
        // Midpoint error increments: yinc1 applies when the minor coordinate stays, and yinc2 when
        // it moves by ysign.
        yinc1 = 2 * Dy;
        yinc2 = 2 * (Dy - Dx);

        temp = end[AXIS_ORDER[axis][2]] - begin[AXIS_ORDER[axis][2]];
        Dz = Math.abs(temp);
        zsign = (int) Math.signum(temp);
        zinc1 = 2 * Dz;
        zinc2 = 2 * (Dz - Dx);

        current[0] = (int) Math.floor(begin[0]);
        current[1] = (int) Math.floor(begin[1]);
        current[2] = (int) Math.floor(begin[2]);

        endInt[0] = (int) Math.floor(end[0]);
        endInt[1] = (int) Math.floor(end[1]);
        endInt[2] = (int) Math.floor(end[2]);

        if (startsAtIntegerPoint)
        {
            beginInt[0] = current[0];
            beginInt[1] = current[1];
            beginInt[2] = current[2];

            // A start on the grid is sampled itself, with the usual initial error 2·Dy − Dx.
            dy = 2 * Dy - Dx;
            dz = 2 * Dz - Dx;
            readPoint();
        }
        else
        {
            // A start off the grid is not sampled. The first sample lies one step further along
            // the scan axis (for begin[axis] = 1.3 it is at 2), and the error terms take the minor
            // axes' offsets there, in their direction of travel, as 2·Dy − Dx does on the grid.
            double s0 = Math.floor(begin[AXIS_ORDER[axis][0]]) + 1 - begin[AXIS_ORDER[axis][0]];
            double fy = begin[AXIS_ORDER[axis][1]] - Math.floor(begin[AXIS_ORDER[axis][1]]);
            double fz = begin[AXIS_ORDER[axis][2]] - Math.floor(begin[AXIS_ORDER[axis][2]]);
            dy = (2 * (Dy / Dx * s0 + (ysign < 0 ? -fy : fy)) - 1) * Dx;
            dz = (2 * (Dz / Dx * s0 + (zsign < 0 ? -fz : fz)) - 1) * Dx;
            calculateNextPosition();

            // beginInt is taken after the first step, so the first sampled voxel has element index
            // 0.
            beginInt[0] = current[0];
            beginInt[1] = current[1];
            beginInt[2] = current[2];
            readPoint();
        }
    }

    /**
     * Should be implemented to move to the next position in the ray. When
     * position is moved, current point is read.
     */
    public boolean next()
    {
        // At the end of the ray, false is returned without reading, although current has already
        // moved past endInt.
        if (calculateNextPosition())
        {
            readPoint();
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean calculateNextPosition()
    {
        current[AXIS_ORDER[axis][0]]++;
        if (dy < 0)
        {
            dy += yinc1;
        }
        else
        {
            dy += yinc2;
            current[AXIS_ORDER[axis][1]] += ysign;
        }
        if (dz < 0)
        {
            dz += zinc1;
        }
        else
        {
            dz += zinc2;
            current[AXIS_ORDER[axis][2]] += zsign;
        }
        return valid();
    }

    /**
     * If the current position is still within the ray.
     */
    public boolean valid()
    {
        // The comparison is inclusive, so the voxel at the floor of the end coordinate is still
        // sampled.
        return current[axis] <= endInt[axis];
    }

    public void end()
    {
    }

    /**
     * Returns beginning point of same ray that can be passed to the constructor,
     * what is swapped can be either start or end.
     *
     * @return beginning point of same ray that can be passed to the constructor,
     * what is swapped can be either start or end
     */
    public Point3d getOriginalBeginPoint()
    {
        // setPoints may swap the ends so they run along increasing scan-axis coordinate, and
        // switched undoes that for callers.
        return switched ? getEndPoint() : getBeginPoint();
    }

    /**
     * Returns ending point of same ray that can be passed to the constructor,
     * what is swapped can be either start or end.
     *
     * @return ending point of same ray that can be passed to the constructor,
     * what is swapped can be either start or end
     */
    public Point3d getOriginalEndPoint()
    {
        return switched ? getBeginPoint() : getEndPoint();
    }

    public Point3d getBeginPoint()
    {
        return new Point3d(begin);
    }

    public Point3d getEndPoint()
    {
        return new Point3d(end);
    }

    public Point3d getCurrentPoint()
    {
        return new Point3d(current[0], current[1], current[2]);
    }

    public int getCurrentElementIndex()
    {
        return current[axis] - beginInt[axis];
    }

    /**
     * Returns texture data bundled with this iterator as a byte array with r, g, b, a
     * components for each voxel.
     *
     * @return texture data bundled with this iterator as a byte array with r, g, b, a
     * components for each voxel
     */
    public byte[] getElementsData()
    {
        return textureData;
    }

    /**
     * Elements of this iterator are read through getElementsData; there is no per-element object.
     */
    public Object getCurrentElement()
    {
        return null;
    }

    /**
     * Returns dimension of this ray elements.
     *
     * @return dimension of this ray elements
     */
    public int getElementsDimension()
    {
        return textureDimension;
    }

    /**
     * Returns direction around which this ray is rotated.
     *
     * @return direction around which this ray is rotated
     */
    public Vector3d getLineNormal()
    {
        // Returns the stored vector, not a copy.
        return normal;
    }

    /**
     * Reads voxel for the current position using suitable method from datasource
     * and converts datum to texel via transfer function.
     */
    private void readPoint()
    {
        // Each AXIS_ORDER row is a permutation of 0..2, so these three calls copy current into
        // position unchanged.
        IndexSpaceID position = new IntegerIndexSpaceID(0, 0, 0);
        position.setCoord(AXIS_ORDER[axis][0], current[AXIS_ORDER[axis][0]]);
        position.setCoord(AXIS_ORDER[axis][1], current[AXIS_ORDER[axis][1]]);
        position.setCoord(AXIS_ORDER[axis][2], current[AXIS_ORDER[axis][2]]);
        Datum datum = dataSource.datum(position);

        // Each element takes four bytes at offset index·4, so the index must stay below
        // textureDimension.
        transferFunction.convert(datum, textureData,
                                 (current[axis] - beginInt[axis]) * 4);
    }

    private void setPoints(int axis, Point3d from, Point3d to)
    {
        from.get(begin);
        to.get(end);

        this.axis = axis;

        normal = new Vector3d(
                calculateNormal(begin[0], begin[1], begin[2], end[0], end[1], end[2])
        );

        // The arrays themselves are swapped, not their contents. normal was already computed from
        // the ends in their given order.
        if (end[axis] - begin[axis] < 0)
        {
            double[] temp = begin;
            begin = end;
            end = temp;
            switched = true;
        }

        // This counts the whole positions along the scan axis inside [begin, end]: for 1.3 to 5.7
        // it is 5 − 2 + 1 = 4.
        int length = (int) (Math.floor(end[axis]) - Math.ceil(begin[axis] - SliceUtil.ZERO) + 1);
        textureDimension = SliceUtil.power2Ceil(length);
        textureData = new byte[textureDimension * 4];

        if (SliceUtil.logger.isLoggable(Level.FINEST))
        {
            SliceUtil.logger.finest("begin=" + Arrays.toString(begin)
                                    + " end=" + Arrays.toString(end)
                                    + " scanConversionAxis=" + axis
                                    + " textureDim=" + textureDimension);
        }
    }


    private double[] begin = new double[3];
    private double[] end = new double[3];

    private int[] beginInt = new int[3];
    private int[] endInt = new int[3];

    private int[] current = new int[3];

    private double yinc1, yinc2;
    private double zinc1, zinc2;
    private double dx, dy, dz;
    private double Dx, Dy, Dz;
    private int ysign, zsign;

    private Vector3d normal;
    private int axis;
    private boolean switched;

    /**
     * Each row starts with the scan axis, followed by the other two in cyclic order.
     */
    private static int[][] AXIS_ORDER = { {0, 1, 2}, {1, 2, 0}, {2, 0, 1} };

    private byte[] textureData;
    private int textureDimension;
}
