/*
 * Rectangular cell block whose constructors all defer to CellBlock and whose size comes straight
 * from its bounds.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordDescriptor;

/**
 * An abstract base class for rectangular cell blocks.
 */
public abstract class RectCellBlock extends CellBlock
{
    public RectCellBlock()
    {
        super();
    }

    public RectCellBlock( ISBounds bounds, AxisOrdering ordering,
                          RecordDescriptor recordDesc )
    {
        super( bounds, ordering, recordDesc );
    }

    public RectCellBlock( ISBounds bounds, RecordDescriptor recordDesc )
    {
        super( bounds, recordDesc );
    }

    public RectCellBlock( DataBlock block )
    {
        super( block );
    }

    /**
     * The bounds are read on each call rather than cached, so the size follows any later change to
     * them.
     */
    @Override
    public int size()
    {
        return bounds.volume();
    }
}
