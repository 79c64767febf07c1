package edu.lormedex.sdb.datasource;

/**
 * The representation of a region of a blocked data source (see
 * BlockManager.ARRep): the components that meet the region, each mapped so
 * that the region's lower corner is the origin. It supports the datum and
 * subblock operations of a BlockManager over that region.
 */
public class ARBlock extends BlockManager
{
    public ARBlock(ComponentInfo[] cinfo)
    {
        super(cinfo);
    }
}
