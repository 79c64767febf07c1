package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.FieldIDMapper;

/**
 * A BlockManager whose components may share points, e.g. neighbouring blocks
 * with a common boundary such as (0,0)-(4,4) and (4,0)-(8,4). A shared point is
 * written by every component that holds it, so the filled volume can exceed the
 * destination volume; subblock therefore visits every intersecting component
 * rather than stopping once the destination volume is reached.
 */
public class OverlapBlockManager extends BlockManager
{
    public OverlapBlockManager(ComponentInfo[] cinfo)
    {
        super(cinfo);
    }

    @Override
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp)
    {
        ISIDMapper SrcToDst = new ISIDMapper(srcBounds, dstBounds);
        for (int i = 0; i < components.length; i++)
        {
            ISBounds isb1 = hasIntersection(srcBounds, components[i].getISIDMap().getCompositeExtent());
            if (isb1 == null)
                continue;
            FieldIDMapper fmap = mp;
            if (fmpFlags[i])
                fmap = (mp != null) ? FieldIDMapper.createCrossMap(mp, components[i].getFieldIDMap())
                                    : components[i].getFieldIDMap();
            if (fmap != null)
                components[i].getComponent().subblock(theBlock, SrcToDst.toComposite(isb1),
                        components[i].getISIDMap().toComponent(isb1), fmap);
            else
                components[i].getComponent().subblock(theBlock, SrcToDst.toComposite(isb1),
                        components[i].getISIDMap().toComponent(isb1));
        }
    }
}
