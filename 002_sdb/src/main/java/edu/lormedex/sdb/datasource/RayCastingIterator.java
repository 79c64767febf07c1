package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBIterator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Casts rays along one axis (considered as vertical) that is orthogonal to other
 * two, that define the base of rays. The iterator firstly encompasses iteration along
 * first axis then goes on to the other.
 *
 * What is ray? Ray is nothing more than a line, some kind of a vector with end points.
 * In order to make ray visual, we need to sample it and read data in the points
 * that line hits. For each such point there can be texture that covers its surroundings,
 * which in some manner has assigned palette and its color. Those are taken into account
 * to get final color and opacity for that specific point.
 *
 * When all points of particular ray are read, suitable color for textured slice
 * should be interpolated depending on ray consistency and slice type.
 *
 * Then beginning z can be obtained, to which final transform needs to be applied. Those are
 * the steps that need to be taken for all rays projected onto one orthogonal
 * axis and finished in the end point of vertical axis.
 */
public class RayCastingIterator implements SDBIterator
{

    private double baseX;
    private double baseY;
    private double height;
    private Point3d start;
    private Matrix4d rotation;
    private Vector3d viewingDirection;
    private DataSource dataSource;

    /**
     * Constructs ray table with the given baseX and baseY with given position
     * in 3D and given normal of base plane.
     *
     * @param dataSource
     *            SDB data source
     * @param initialOrientation
     *            start direction
     * @param rot
     *            rotation matrix applied before base plane orientation and
     *            position is applied
     * @param start
     *            start point vector
     * @param baseX
     *            extent in first base direction
     * @param baseY
     *            extent in second base direction
     * @param height
     *            extent in viewing direction (amount of sampled points in one
     *            ray)
     */
    public RayCastingIterator(DataSource dataSource, Vector3d initialOrientation, Matrix4d rot, Point3d start,
                              double baseX, double baseY, double height)
    {
        // rotation.mul(rot, rotation) below stores rot × rotation. The matrix from
        // calculateRotation therefore acts on a point first, and rot acts second.
        rotation = new Matrix4d();
        SliceUtil.calculateRotation(new Vector3d(0, 0, 1), initialOrientation, rotation);
        rotation.mul(rot, rotation);

        // Copied before transforming, so the caller's initialOrientation vector is left unchanged.
        viewingDirection = new Vector3d(initialOrientation);
        rotation.transform(viewingDirection);

        // Kept by reference, not copied. getStart returns this same object, and transform adds it
        // to every ray end point.
        this.start = start;
        this.baseX = baseX;
        this.baseY = baseY;
        this.height = height;
        this.dataSource = dataSource;

        // step is always 1 here because the field initializer runs before the constructor body, so
        // a later setStep does not change these bounds. With baseX = 8: beginX = -4 and endX = -4
        // + 8 - 1 = 3, giving eight columns.
        beginX = -baseX / 2;
        endX = beginX + Math.floor(baseX / step) - 1;
        beginY = -baseY / 2;
        endY = beginY + Math.floor(baseY / step) - 1;
    }

    /**
     * Initializes iterator, must be called before iteration starts.
     */
    public void init()
    {
        // The first ray is built here rather than in the constructor. setBlockSize, setStep and
        // setBacktoFront must be called before init to affect it.
        currentX = beginX;
        currentY = beginY;
        setCurrentPoints();

        currentRay = RayIterator.create(dataSource, begin, end, blockSize, step);

        DynamicChunking.logger.info("RayIterator runtime class: " + currentRay.getClass().toString()
                + "\nblock size: "
                + blockSize
                + "\nstep: "
                + step
                + "\nbackToFront: "
                + backtoFront);
    }

    /**
     * Advances to the next ray through its entry point into texture if it
     * exists.
     */
    public boolean next()
    {
        // X varies fastest. After the last column, X wraps to beginX and Y advances. Past the last
        // row, false is returned: currentY stays beyond endY so valid() is false, and currentRay
        // keeps the last ray.
        currentX += step;
        if (currentX > endX)
        {
            currentX = beginX;
            currentY += step;
            if (currentY > endY)
            {
                return false;
            }
        }
        setCurrentPoints();
        // A new RayIterator is made for each position, and its own init must be called before it
        // is read.
        currentRay = RayIterator.create(dataSource, begin, end, blockSize, step);
        return true;
    }

    /**
     * If there are more rays to iterate.
     */
    public boolean valid()
    {
        return currentX <= endX && currentY <= endY;
    }

    public boolean lastX()
    {
        return currentX == endX;
    }

    public boolean lastY()
    {
        return currentY == endY;
    }

    public void end()
    {
    }

    public RayIterator getCurrentRay()
    {
        return currentRay;
    }

    public double getBaseX()
    {
        return baseX;
    }

    public double getBeginX()
    {
        return beginX;
    }

    public double getEndX()
    {
        return endX;
    }

    public double getCurrentX()
    {
        return currentX;
    }

    public double getBeginY()
    {
        return beginY;
    }

    public double getEndY()
    {
        return endY;
    }

    public double getCurrentY()
    {
        return currentY;
    }

    public double getBaseY()
    {
        return baseY;
    }

    public double getHeight()
    {
        return height;
    }

    public Point3d getStart()
    {
        return start;
    }

    /**
     * Returns normal that either represents viewing direction for referent data
     * or slice normal for slice data.
     *
     * @return slice normal that either represents viewing direction for
     *         referent data or slice normal for slice data
     */
    public Vector3d getBaseNormal()
    {
        // Returns a fresh vector on each call, unlike getViewingDirection and getRotation, which
        // return the stored objects.
        Vector3d v = new Vector3d(0, 0, 1);
        rotation.transform(v);
        return v;
    }

    public Matrix4d getRotation()
    {
        return rotation;
    }

    public void setBlockSize(IndexSpaceID blockSize)
    {
        this.blockSize = blockSize;
    }

    public void setStep(double step)
    {
        this.step = step;
    }

    public double getStep()
    {
        return step;
    }

    public boolean isBacktoFront()
    {
        return backtoFront;
    }

    public void setBacktoFront(boolean backtoFront)
    {
        this.backtoFront = backtoFront;
    }

    public Vector3d getViewingDirection()
    {
        return viewingDirection;
    }

    /**
     * The rotation acts about the local origin, and the point is then moved by start.
     */
    private void transform(Point3d point)
    {
        rotation.transform(point);
        point.add(start);
    }

    /**
     * Resets current end points after new line starts.
     */
    private void setCurrentPoints()
    {
        // With height = 10 and step = 1 the ray runs from z = -5 to z = 5. With step = 2 it runs
        // from -5 to 0.
        double beginZ = -height / 2;
        double endZ = beginZ + height / step;
        // Back-to-front swaps the ends, so each ray starts at the larger local z.
        if (backtoFront)
        {
            double temp = beginZ;
            beginZ = endZ;
            endZ = temp;
        }
        // begin and end are reused for every ray. RayIteratorStep keeps these very objects, so its
        // end points change when the next ray is set up. The scan-conversion iterators copy the
        // values instead.
        begin.set(currentX, currentY, beginZ);
        transform(begin);
        end.set(currentX, currentY, endZ);
        transform(end);
    }

    /** Current begin point */
    private Point3d begin = new Point3d();

    /** Current end point */
    private Point3d end = new Point3d();
    private double beginX;
    private double beginY;
    private double endX;
    private double endY;
    private double currentX;
    private double currentY;
    private RayIterator currentRay;

    private IndexSpaceID blockSize;

    private double step = 1;

    private boolean backtoFront = false;
}
