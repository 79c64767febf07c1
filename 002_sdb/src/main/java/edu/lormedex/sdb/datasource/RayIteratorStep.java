package edu.lormedex.sdb.datasource;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Samples the segment every step units instead of voxel by voxel. Each sample loads a block of
 * blockSize voxels around the point.
 */
public class RayIteratorStep extends RayIterator
{
    public RayIteratorStep(DataSource dataSource, Point3d begin, Point3d end, IndexSpaceID blockSize,
            double step)
    {
        super(dataSource);

        // begin and end are kept by reference. init copies begin into current, so stepping does
        // not move begin.
        this.begin = begin;
        this.end = end;
        this.blockSize = blockSize;
        normal = calculateNormal(begin.x, begin.y, begin.z, end.x, end.y, end.z);

        this.step = step;

        stepVector = new Vector3d(end.x - begin.x, end.y - begin.y, end.z - begin.z);
        stepVector.normalize();
        stepVector.scale(step);

        // One slot per sample, counting the start. A distance of 10 with step 3 gives 4 samples,
        // at 0, 3, 6 and 9.
        int blocks = (int) Math.floor(begin.distance(end) / step) + 1;
        this.blocks = new TransferFunction.Block[blocks];
    }

    /**
     * Should be called before iteration begins.
     */
    public void init()
    {
        // read advances index from -1 to 0, so init must run before getCurrentElement.
        current = new Point3d(begin);
        read();
    }

    /**
     * Advances to the next position in this iterator and reads new element
     * if valid. Returns whether valid element was obtained.
     */
    public boolean next()
    {
        // current moves before the check, so after a false return it lies beyond the last sample.
        current.add(stepVector);
        boolean valid = valid();
        if (valid)
        {
            read();
        }
        return valid;
    }

    /**
     * If there are more elements to read in the ray.
     */
    public boolean valid()
    {
        // index is the last slot filled. This returns false once the final slot, blocks.length −
        // 1, has been read.
        return index < blocks.length - 1;
    }

    public void end()
    {
    }

    public Point3d getBeginPoint()
    {
        return begin;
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
        return begin;
    }

    public Point3d getCurrentPoint()
    {
        return current;
    }

    public Point3d getEndPoint()
    {
        return end;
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
        return end;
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

    public int getCurrentElementIndex()
    {
        return index;
    }

    /**
     * This iterator has no texture data; its elements are blocks returned by
     * getCurrentElement.
     *
     * @return always null
     */
    public byte[] getElementsData()
    {
        return null;
    }

    public Object getCurrentElement()
    {
        return blocks[index];
    }

    /**
     * Returns dimension of this ray elements.
     *
     * @return dimension of this ray elements
     */
    public int getElementsDimension()
    {
        return blocks.length;
    }

    public double getStep()
    {
        return step;
    }

    private void read()
    {
        // Each sample gets a new block. The bounds are placed around current only after the data
        // block has been created from them.
        index++;
        blocks[index] = new TransferFunction.Block();
        ISBounds bounds = new ISBounds(blockSize);
        blocks[index].setData(dataSource.createDataBlock(bounds));
        int[] lower = new int[]{
                getStart(current.x, blockSize.getCoord(0)),
                getStart(current.y, blockSize.getCoord(1)),
                getStart(current.z, blockSize.getCoord(2))
        };
        int[] upper = new int[]{
                lower[0] + blockSize.getCoord(0) - 1,
                lower[1] + blockSize.getCoord(1) - 1,
                lower[2] + blockSize.getCoord(2) - 1
        };
        bounds.assign(lower, upper);
        dataSource.subblock(blocks[index].getData(), bounds);
        // These are the fractional positions of current within its voxel: x = 4.25 gives 0.25.
        blocks[index].setRatios(current.x - Math.floor(current.x),
                current.y - Math.floor(current.y),
                current.z - Math.floor(current.z));
    }

    /**
     * Odd sizes centre on the nearest voxel: size 3 at 4.6 covers 4..6. Even sizes put floor(val)
     * and the next voxel in the middle: size 4 at 4.6 covers 3..6.
     */
    private int getStart(double val, int size)
    {
        if ((size & 1) == 1)
        {
            return (int) Math.round(val) - (size >> 1);
        }
        return (int) Math.floor(val) - (size >> 1) + 1;
    }

    private Point3d begin;
    private Point3d end;
    private Point3d current;
    private int index = -1;
    private Vector3d normal;
    private Vector3d stepVector;
    private double step;

    private IndexSpaceID blockSize;
    private TransferFunction.Block[] blocks;
}
