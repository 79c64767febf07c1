package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.Values;

/** DataBlock implementation which is backed by a one-dimensional array of
 * {@link Datum}.
 */
public class DatumBlock extends DataBlock {

    private Datum[] data;
    private Datum nullDatum;

    /** Constructor used when you have an existing array of {@link Datum}
     * objects.
     * <p> The {@link ISBounds} object describing this DataBlock is used to
     * determine the number of dimensions the block has.
     * @param data A one-dimensional {@link Datum} array.  Its length should
     * match the volume of the bounds.
     * @param isb The {@link ISBounds} of this block.
     * @param ordering The {@link AxisOrdering} of this block.
     * @param recordDesc The {@link RecordDescriptor} for all data in this block.
     */
    public DatumBlock (Datum[] data, ISBounds isb, AxisOrdering ordering,
                       RecordDescriptor recordDesc) {
        super (isb, recordDesc, ordering);
        if (bounds.volume() != data.length)
            new IllegalArgumentError(
                0, "Volume of ISBounds does not match array length.");
        this.data = data;
        nullDatum = this.recordDesc.createDatum();
    }     

    public DatumBlock (Datum[] data, ISBounds isb, RecordDescriptor recordDesc) {
        super(isb, recordDesc);
        if (bounds.volume() != data.length)
             new IllegalArgumentError(0,
                               "Volume of ISBounds does not match array length.");
        this.data = data;
        nullDatum = this.recordDesc.createDatum();
    }
   
    /** Constructor used to allocate a block before its contents are known.
     */
    public DatumBlock (ISBounds isb, RecordDescriptor recordDesc) {

        super(isb, recordDesc);

        int size = isb.volume();

        data = new Datum[size];

        for(int i = 0; i < size; i++) {
            data[i] = this.recordDesc.createDatum();
        }
        nullDatum = this.recordDesc.createDatum();

    }
    
    /** Copy constructor used to convert a {@link DataBlock} to a
     * DatumBlock.
     *
     * <p> The specified block must be a {@link DatumBlock}; references to the
     * underlying data are used, rather than copying the contents of the
     * array.
     * 
     * @param b The {@link DataBlock} to copy.
     */
    DatumBlock (DataBlock b) {
        super(b);
        data = (Datum[])(((DatumBlock)b).data());
        nullDatum = b.recordDesc.createDatum();

    }

    DatumBlock (DatumBlock b) {
        super(b);
        data = b.data;
        nullDatum = b.nullDatum;
    }
     
    public DataBlock subblock(ISBounds db) {
        Datum[] data = new Datum[db.volume()];
        ISIterator iter = new ISIterator(db);
        int i = 0;
        
        iter.init();
        while (iter.valid()) {
            data[i++] = datum(iter);
            iter.next();
        }
        return new DatumBlock(data, db, recordDesc); 
    }


    public void subblock(DataBlock theBlock, 
                         ISBounds dstBounds, ISBounds srcBounds) {

        ISIterator iter1 = new ISIterator(srcBounds);
        ISIterator iter2 = new ISIterator(dstBounds);

        iter1.init();
        iter2.init();
        while (iter1.valid()) {
            Datum d = data[computeOffset(iter1)];

            theBlock.setDatum(iter2, d);
            iter1.next();
            iter2.next();
        }
    }
    
    public void subblock(DataBlock theBlock, ISBounds dstBounds,
                         ISBounds srcBounds, FieldIDMapper mp) {

        new InternalFaultError (1, "Unimplemented Method");
    }

    public void subblock(DataBlock theBlock, ISBounds dstBounds,
                         ISBounds srcBounds, RecordSpec spec) {

        new InternalFaultError (1, "Unimplemented Method");
    }
    
    public Datum datum(IndexSpaceID did) {
        Datum d = data[computeOffset(did)];

        if (d == null)
             return nullDatum;
        Datum newDatum = recordDesc.createDatum();

        d.copyTo(newDatum);
        return newDatum;
    }

    public void datum(Datum datum, IndexSpaceID id) {
        Datum d = data[computeOffset(id)];

        if (d == null)
            nullDatum.copyTo(datum);
        else
            d.copyTo(datum);

    }

    public void datum(Datum datum, int[] coords) {
       
        Datum d = data[computeOffset(coords)];
        if (d == null)
            nullDatum.copyTo(datum);
        else
            d.copyTo(datum);
    }

    public Datum datum(IndexSpaceID did, RecordSpec spec) {

        Datum d = data[computeOffset(did)];

        if (d == null)
            return recordDesc.createDatum(spec);

        Datum retDatum = recordDesc.createDatum (spec);

        d.copyTo(retDatum);
        return retDatum;
    }

    public void datum(Datum dtm, IndexSpaceID did, 
                      FieldIDMapper mp) {

        new InternalFaultError (1, "Unimplemented method.");
    }


    public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {

        new InternalFaultError (1, "Unimplemented method.");
    }

    public void setDatum(IndexSpaceID isid, Datum d) {
        Datum dst = data[computeOffset(isid)];

        if (dst != null)
            d.copyTo(dst);
    }
    
    // Subclass specific methods	
    public Datum[] data() { return data; }
    public Values getValues () { return null; }
}
