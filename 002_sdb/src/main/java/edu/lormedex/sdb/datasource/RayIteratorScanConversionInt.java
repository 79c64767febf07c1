package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;

import java.util.Arrays;
import java.util.logging.Level;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

/**
 * This class implements ray iterator which uses Scan conversion algorithm to
 * obtain coordinates, for which the ray covers voxels. This implementation uses
 * simple integer arithmetic.
 */
class RayIteratorScanConversionInt extends RayIterator
{
    /**
     * The axis is chosen as in the floating-point version: the largest extent wins, and ties go to
     * the later axis.
     */
    public RayIteratorScanConversionInt(DataSource dataSource, Point3i begin, Point3i end)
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
        // Iteration starts exactly on beginPoint with midpoint error terms. Dx is non-negative
        // because setPoints ordered the ends along the scan axis.
        currentPoint[AXIS_ORDER[axis][0]] = beginPoint[AXIS_ORDER[axis][0]];
        Dx = endPoint[AXIS_ORDER[axis][0]] - beginPoint[AXIS_ORDER[axis][0]];

        currentPoint[AXIS_ORDER[axis][1]] = beginPoint[AXIS_ORDER[axis][1]];
        int temp = endPoint[AXIS_ORDER[axis][1]] - beginPoint[AXIS_ORDER[axis][1]];
        Dy = Math.abs(temp);
        ysign = (int) Math.signum(temp);
        dy = 2 * Dy - Dx;
        yinc1 = 2 * Dy;
        yinc2 = 2 * (Dy - Dx);

        currentPoint[AXIS_ORDER[axis][2]] = beginPoint[AXIS_ORDER[axis][2]];
        temp = endPoint[AXIS_ORDER[axis][2]] - beginPoint[AXIS_ORDER[axis][2]];
        Dz = Math.abs(temp);
        zsign = (int) Math.signum(temp);
        dz = 2 * Dz - Dx;
        zinc1 = 2 * Dz;
        zinc2 = 2 * (Dz - Dx);

        readPoint();
    }

    /**
     * Advances to the next position in this iterator and reads new element
     * if valid. Returns whether valid element was obtained.
     */
    public boolean next()
    {
        // Validity is tested before stepping, so the step that lands on endPoint is still taken
        // and read. The call after that returns false without moving. From x = 3 to 7 this reads
        // five voxels.
        if (!valid())
        {
            return false;
        }

        currentPoint[AXIS_ORDER[axis][0]]++;
        if (dy < 0)
        {
            dy += yinc1;
        }
        else
        {
            dy += yinc2;
            currentPoint[AXIS_ORDER[axis][1]] += ysign;
        }
        if (dz < 0)
        {
            dz += zinc1;
        }
        else
        {
            dz += zinc2;
            currentPoint[AXIS_ORDER[axis][2]] += zsign;
        }

        readPoint();

        return true;
    }

    /**
     * If the current position is still within the ray.
     */
    public boolean valid()
    {
        // The comparison is strict, because reaching the end coordinate means the last voxel has
        // already been read.
        return currentPoint[AXIS_ORDER[axis][0]] < endPoint[AXIS_ORDER[axis][0]];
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
        // Returns a new point on each call.
        return new Point3d(beginPoint[0], beginPoint[1], beginPoint[2]);
    }

    public Point3d getEndPoint()
    {
        return new Point3d(endPoint[0], endPoint[1], endPoint[2]);
    }

    public Point3d getCurrentPoint()
    {
        return new Point3d(currentPoint[0], currentPoint[1], currentPoint[2]);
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
     * Returns dimension of this ray elements.
     *
     * @return dimension of this ray elements
     */
    public int getElementsDimension()
    {
        return textureDimension;
    }

    public int getCurrentElementIndex()
    {
        // Ranges from 0 to the scan-axis extent, and readPoint writes at four times this index.
        return currentPoint[axis] - beginPoint[axis];
    }

    public Object getCurrentElement()
    {
        return null;
    }

    /**
     * Returns direction around which this ray is rotated.
     *
     * @return direction around which this ray is rotated
     */
    public Vector3d getLineNormal()
    {
        return normal;
    }

    /**
     * Reads voxel for the current position using suitable method from datasource
     * and converts datum to texel via transfer function.
     */
    private void readPoint()
    {
        IndexSpaceID position = new IntegerIndexSpaceID(0, 0, 0);
        position.setCoord(AXIS_ORDER[axis][0], currentPoint[AXIS_ORDER[axis][0]]);
        position.setCoord(AXIS_ORDER[axis][1], currentPoint[AXIS_ORDER[axis][1]]);
        position.setCoord(AXIS_ORDER[axis][2], currentPoint[AXIS_ORDER[axis][2]]);
        Datum datum = dataSource.datum(position);

        transferFunction.convert(datum, textureData,
                                 (currentPoint[axis] - beginPoint[axis]) * 4);
    }

    private void setPoints(int axis, Point3i begin, Point3i end)
    {
        begin.get(beginPoint);
        end.get(endPoint);

        this.axis = axis;
        // The normal is computed before the ends may be swapped, so it follows the order given to
        // the constructor.
        normal = new Vector3d(calculateNormal(beginPoint[0], beginPoint[1], beginPoint[2],
                                              endPoint[0], endPoint[1], endPoint[2])
        );

        // Extent along the scan axis, made non-negative by the swap. Ends 3 and 7 give 4, and
        // counting the inclusive end makes 5 elements.
        int length = endPoint[axis] - beginPoint[axis];
        if (length < 0)
        {
            int[] temp = beginPoint;
            beginPoint = endPoint;
            endPoint = temp;
            length = -length;
            switched = true;
        }
        length++; // to preserve last point
        textureDimension = SliceUtil.power2Ceil(length);
        textureData = new byte[textureDimension * 4];

        // Logged at INFO, once for every ray constructed.
        if (SliceUtil.logger.isLoggable(Level.INFO))
        {
            SliceUtil.logger.info("begin=" + Arrays.toString(beginPoint)
                                  + " end=" + Arrays.toString(endPoint)
                                  + " scanConversionAxis=" + axis
                                  + " textureDim=" + textureDimension);
        }
    }


    private int[] beginPoint = new int[3];
    private int[] endPoint = new int[3];

    private int[] currentPoint = new int[3];

    private int yinc1, yinc2;
    private int zinc1, zinc2;
    private int dx, dy, dz;
    private int Dx, Dy, Dz;
    private int ysign, zsign;

    private Vector3d normal;
    private int axis;
    private boolean switched;

    private static int[][] AXIS_ORDER = { {0, 1, 2}, {1, 2, 0}, {2, 0, 1} };

    private byte[] textureData;
    private int textureDimension;
}
