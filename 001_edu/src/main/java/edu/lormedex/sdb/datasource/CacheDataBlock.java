package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.RecordDescriptor;

/** CacheDataBlock is a version of BasicBlock that carries a tag and a
    pending flag for use by the cache code that manages it.
 
    @see CacheDataSource
*/

public class CacheDataBlock extends BasicBlock {
    protected long tag;
    boolean pending = false;

    CacheDataBlock(ISBounds isb, RecordDescriptor recordDesc) {
        super(isb, recordDesc);
        // -999 is a sentinel tag for a block that holds no cached data yet.
        tag = -999;
    }
    CacheDataBlock(ISBounds isb, RecordDescriptor recordDesc, AxisOrdering cacheBlockOrdering) {
        super(isb, recordDesc, cacheBlockOrdering);
        tag = -999;
    }

    final long getTag() { return tag; }
    final void setTag(long tag) { this.tag = tag; }



   
}
