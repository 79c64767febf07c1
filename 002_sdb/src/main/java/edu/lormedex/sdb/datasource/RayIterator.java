/*
 * Abstract ray over a data source's voxels, with static factories choosing the walker: integer end
 * points get integer scan conversion, double end points get floating scan conversion, and a
 * non-null block size switches to fixed-step sampling of blocks. The constructor activates the
 * data source and builds its default transfer function, which subclasses use to convert each datum
 * they read. Callers invoke init before next and valid.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBIterator;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

/**
 * This abstract class represents a ray iterator, which iterates through
 * voxels of the texture that line that ray covers.
 */
public abstract class RayIterator implements SDBIterator
{
    public static RayIterator create(DataSource dataSource, Point3i begin, Point3i end)
    {
        return new RayIteratorScanConversionInt(dataSource, begin, end);
    }

    public static RayIterator create(DataSource dataSource, Point3d begin, Point3d end)
    {
        return new RayIteratorScanConversionFloat(dataSource, begin, end);
    }

    /**
     * A null blockSize ignores step and falls back to scan conversion, so the ray visits whole
     * voxels instead of step-spaced blocks.
     */
    public static RayIterator create(DataSource dataSource, Point3d begin, Point3d end,
                                     IndexSpaceID blockSize, double step)
    {
        if (blockSize == null)
        {
            return new RayIteratorScanConversionFloat(dataSource, begin, end);
        }
        else
        {
            return new RayIteratorStep(dataSource, begin, end, blockSize, step);
        }
    }

    protected DataSource dataSource;
    protected TransferFunction transferFunction;

    public RayIterator(DataSource dataSource)
    {
        this.dataSource = dataSource;

        // This runs in the superclass constructor, before any subclass code reads data, and
        // activates the source only when it is not already active.
        if (!dataSource.isActivated())
        {
            dataSource.activate();
        }

        transferFunction = TransferFunction.createDefault(dataSource);
    }

    /**
     * Should be called before iteration begins.
     */
    public abstract void init();

    /**
     * Advances to the next position in the ray.
     */
    public abstract boolean next();

    /**
     * If the current position is still within the ray.
     */
    public abstract boolean valid();

    public abstract void end();

    public abstract Point3d getBeginPoint();

    public abstract Point3d getOriginalBeginPoint();

    public abstract Point3d getCurrentPoint();

    public abstract Point3d getEndPoint();

    public abstract Point3d getOriginalEndPoint();

    public abstract Vector3d getLineNormal();

    public abstract int getCurrentElementIndex();
    public abstract Object getCurrentElement();

    public abstract byte[] getElementsData();

    public abstract int getElementsDimension();

    public final TransferFunction getTransferFunction()
    {
        return transferFunction;
    }

    /**
     * Returns a vector perpendicular to the ray, not normalized. For begin (0,0,0) and end (2,0,4)
     * it gives (1,0,-0.5), whose dot product with (2,0,4) is zero; a ray with no z change gets the
     * z axis, which is also perpendicular.
     */
    protected static Vector3d calculateNormal(double beginX, double beginY, double beginZ,
                                              double endX, double endY, double endZ)
    {
        if (beginZ != endZ)
        {
            return new Vector3d(1, 0, -(endX - beginX) / (endZ - beginZ));
        }
        else
        {
            return new Vector3d(0, 0, 1);
        }
    }
}
