package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

import java.util.ArrayList;

/**
 This is a misnomer. A "BlockManager" is really a manager of components that
 is capable of performing several DataSource-like operations on those components.
 A BlockManager supports (in order of increasing scope)
 <ul>
 <li>datum(Datum,IndexSpaceID) operation. (assumes canSupplyDatum() == true for each component)</li>
 <li>subblock(Block,ISBounds,ISBounds) operation. (assumes canIOSubregion() == true for each component)</li>
 <li>ARRep(ISBounds) operation. (assumes canProvideISBounds()==true for each component)</li>
 </ul>
 However, KPartitioner only requires ARRep(ISBounds) operation. Are we really sure that
 ARRep is a method of BlockManagerm and not ARBlock? And that the KPartitioner doesn't really require
 more that just ARRep()? Suppose a component doesn't support ARReps, but supports all the rest
 of these. Suppose some maps isn't partittioneable but is subblockable and datum-accessible. Suppose
 a map is only datum-accessible, not subblockable.
 <p>
 In any case a BlockManager is constrcted from an array of
 ComponentInfo, which consists of a Component, a FieldIDMapper
 (which must be able to map the recordDescriptor/requestRecordDescriptor
 of the Component), and an ISIDMapper (which must be have
 the same dimensionality as the recordDescriptor of the mapped
 field set of the Component).</p>
 <p>
 <code>BlockManager</code> must assume that every supported operation can be supported by
 all of the components. This may mean that BlockManagerm is really just the most primitive
 base class for a family of components, each of which supports at most a different
 subset of all the operations.
 <p>
 This default implementation assumes that the BlockManager
 determines a minimal enclosing ISBounds and record
 descriptor, and requires
 all of the component's record descriptor to match exactly
 with the exception of field mappings.  Some other reasonable
 approaches to building a BlockManager are
 <ul>
 <li>Done now, but not certain it's universal principle: find the valid
 <i>space</i> of all the components. If the space is regular, then find the
 minimal enclosing ISBounds space, otherwise require the same bounds
 for all components. Then operate on the geometricly intersecting subsets of
 component bounds using subblockability.</li>
 <li>Partition the maps specially to be intersecting/contained in each
 other. (ISBounds everywhere hopefully?). Naturally this means each map must be a subblockable map, must allow subblockings
 within the space partitioned by the repartitioning.</li>
 <li>Find the minimal record descriptor, and disallow fieldMappings. This
 contrasts sharply with our beleife that not all maps can provide all types of data. Note that record-maps are source
 to composite (or target to query) maps. And we have a correctable
 restriction in our exisiting systems.
 Also maps (compoents) with the same fields but different
 orderings and/or physical definitions must have their cooresponding
 source to composite (or target to query) map defined.
 </ul>
 */
public class BlockManager
{
    //
    // the problem with the exsiting code is that
    // component should not have the fmp but it is forced to have, since the component may also have the interal record-record mapping.
    // List the new requirument:
    //    --- the soultion here is to rebuild the record descriptor that equals to the intersection of compoents
    //            Record descriptor (might be used for other methods )rd0, and the fieldIDMapper is reidentity
    //    ---  when calling subblock there maybe needs be more maps passed
    //


    /**
     * The components of this block.
     * Must not be null
     */
    protected ComponentInfo[] components;
    /**
     * The recordDescriptor of the component. This is true for a BlockManager instance
     * if the recordDescriptor
     * of any component consequent in the application of the field mapping then matches
     * the supplied recordDescriptor.
     * Again, we could always default this to being the recordDescriptor of component[0],
     * or we could require each component to have the same record descriptor, or we could
     * even be more general and do requested-record-dependent record descriptors for components.
     */
    protected RecordDescriptor recordDesc;
    /**
     * The bounds describing this block's region of support in its parent datasource
     */
    protected ISBounds bounds;
    /**
     * the dimensionality of this block, and the bounds for each of the components.
     * Dim must be the same as bounds.dim();
     */
    protected int dim;
    /**
     * the number of components
     */
    protected int size;
    /**
     * The lengths of the bounds of each dimension.
     */
    protected ISBounds[] blockBounds;

    /**
     * flags for fieldmapper.
     * true --- has fmp (fmp not equi.);
     * otherwise no fmp or fmp is equivlent to record
     */
    protected boolean[] fmpFlags;

    /**
     * These hold component indices, most recently hit first. datum() checks them before scanning
     * every component.
     */
    protected int[] accessHistory;
    protected int[] sortArray;

    /**
     * supposed to be true only when all the component
     * are in the same format
     */
    public static boolean isRegular(ComponentInfo[] cinfo)
    {
        // This always returns false.
        return false;
    }

    /*
     * get the largest isbounds that cover all components.
     */
    public static ISBounds buildISBounds(ComponentInfo[] cinfo)
    {

        // The lower bound starts at MAX_VALUE and the upper at MIN_VALUE so the first component
        // sets both. Both are reset after each axis.
        int LowerBound=Integer.MAX_VALUE,UpperBound=Integer.MIN_VALUE,ndim;

        // cinfo must have at least one entry. The axis count comes from component 0 and is applied
        // to every composite extent.
        ndim = cinfo[0].getComponent().dim();
        // This is copied from an upper corner only to get an ID of the right rank. Its first ndim
        // coordinates are overwritten below. For example, extents (0,0)-(4,4) and (4,0)-(8,4) give
        // (0,0)-(8,4).
        IntegerIndexSpaceID lower=(IntegerIndexSpaceID)cinfo[0].getISIDMap().compositeExtent.copyUpper().copyID();
        IntegerIndexSpaceID upper=(IntegerIndexSpaceID)lower.copyID();

        for(int i=0;i<ndim;i++)
        {
            for(int j=0;j<cinfo.length;j++)
            {
                int ubound = cinfo[j].getISIDMap().compositeExtent.copyUpper().getCoord(i);
                int lbound = cinfo[j].getISIDMap().compositeExtent.copyLower().getCoord(i);
                if (ubound>UpperBound)
                    UpperBound = ubound;
                if (lbound<LowerBound)
                    LowerBound = lbound;
            }
            upper.setCoord(i,UpperBound);
            lower.setCoord(i,LowerBound);
            UpperBound = Integer.MIN_VALUE;
            LowerBound = Integer.MAX_VALUE;
        }
        return new ISBounds(lower,upper);
    }

    /**
     * creates a BlockManager
     * Note that this constructor builds a data structure for the above fields
     * from the given list of components (for example, the size field=component.length).
     *
     * @param cinfo A non-null array of at least one ComponentInfo referencing a non-null Component.
     */
    public BlockManager(ComponentInfo[] cinfo)
    {
        // The array is kept, not copied. initialize() and every later operation read it directly.
        components = cinfo;
        initialize();
    }

    private void initialize()
    {
        int ndim=0,numAttrib=0,i,j;
        // check the components
        if(components==null||components.length==0)
        {
            new SDBError(1,"Probable system error: 0-length components arraay.");
        }
        ndim = components[0].getComponent().dim();
        //
        // set up the ISBounds member (the global ISBounds that covers
        // all the components
        //
        this.setBounds(this.buildISBounds(components));

        size = components.length;
        //
        // defines the record descriptor for the block, it is calucated
        // by applying the fieldmapper to the record descriptor of cinfo[0].
        //

        if((components[0].getFieldIDMap()!=null)&&(!components[0].getFieldIDMap().isIdentityMapper()))
        {
            // Composite field i takes the attribute of whichever component field is mapped to it.
            // The resulting descriptor follows composite field order.
            numAttrib = components[0].getFieldIDMap().size();
            AttributeDescriptor[] attribs = new AttributeDescriptor[numAttrib];
            if((components[0].getFieldIDMap()!=null)&&(!components[0].getFieldIDMap().isIdentityMapper()))
            {
                int[] compositeFields = components[0].getFieldIDMap().getCompositeFields();
                int[] componentFileds =  components[0].getFieldIDMap().getComponentFields();
                for(i=0;i<numAttrib;i++)
                {
                    // find the component field mapped to composite field i
                    for(j=0;compositeFields[j]!=i;j++);
                    // The search needs every composite index 0..numAttrib-1 to appear in
                    // compositeFields. If one is missing, j runs past the end and an
                    // ArrayIndexOutOfBoundsException results.
                    attribs[i]=components[0].getRecordDescriptor().getAttribute(componentFileds[j]);
                }
                recordDesc=new RecordDescriptor(attribs);
            }
            else
                recordDesc=components[0].getRecordDescriptor();
        }
        else
        {
            // With no mapper, or an identity mapper, component 0's descriptor is used as is.
            recordDesc=components[0].getRecordDescriptor();
        }

        //
        // defines the dim member, dim of the covering ISBounds
        //
        dim = bounds.dim();
        //
        // define fmpFlags
        //
        fmpFlags = new boolean[size];
        for(i=0;i<size;i++)
        {
            // A component is flagged unless its mapper is null, or is an identity over all of its
            // fields. An identity over a subset of fields stays flagged.
            fmpFlags[i]=true;
            if(components[i].getFieldIDMap()==null)
                fmpFlags[i] = false;
            else if(components[i].getFieldIDMap().isIdentityMapper() &&
                    (components[i].getFieldIDMap().size()==components[i].getRecordDescriptor().size()))
                fmpFlags[i] = false;
        }
        //
        // define the access history array
        //
        int historySize = (int)Math.exp(Math.log(size)/ndim);
            historySize = 0;
        this.accessHistory = new int[historySize];
        for(i=0;i<accessHistory.length;i++)
        {
           accessHistory[i]=i;
        }

    }

    /**
     * checks the given array of ComponentInfo against previously
     * determined data structures. Checking means:
     * 1) each component has the same dimensionality; that dimensionality
     * can be more than 1 smaller than bounds.dim(), however.
     * 2) each ISIDMapper is defined (maps component to some ISBounds)
     * of something
     * 3) each component+fieldIDMapper recordDescriptor is the same size
     * and is the same as the current recordDescriptor.
     *
     * @return false if the data structure would not be valid, including when the
     * dimensionality of the components does not match or a mapper is missing.
     */
    public boolean check(ComponentInfo[] cinfo)
    {
        int ndim;
        // check if there is any component
        if((cinfo==null)||(cinfo.length==0))
        {
            return false;
        }
        else
        {
            // Each given component's mapper is judged the same way initialize() sets fmpFlags.
            ndim = cinfo[0].getComponent().dim();
            //
            // the recordDescriptor that should be match by all
            // components
            //
            RecordDescriptor rDesc0 = (components[0].getRecordDescriptor())
                    .create(components[0].getFieldIDMap());

            for(int i=0;i<cinfo.length;i++)
            {
                if(cinfo[i].getComponent().dim()!=ndim)
                {
                    new DimensionalityError(1,"Component dimesionalities do not match.");
                    return false;
                }
                if(cinfo[i].getISIDMap()==null)
                {
                    new IllegalArgumentError(0,"Component["+i+"].ISIDMapper is null.");
                    return false;
                }
                //
                // check recordDescriptor
                //
                RecordDescriptor rDesc;
                if(cinfo[i].getFieldIDMap()!=null &&
                        !(cinfo[i].getFieldIDMap().isIdentityMapper() &&
                        (cinfo[i].getFieldIDMap().size()==cinfo[i].getRecordDescriptor().size())))
                {
                    rDesc = (cinfo[i].getRecordDescriptor())
                    .create(cinfo[i].getFieldIDMap());
                }
                else
                {
                    rDesc = cinfo[i].getRecordDescriptor();
                }
                if(!rDesc.equals(rDesc0))
                    return false;
            }
            //
            // check attributes number
            //
            int numAttribute = 0;
            if(cinfo[0].getFieldIDMap() == null)
            {
                numAttribute = cinfo[0].getRecordDescriptor().size();
            }

            for(int i=0;i<cinfo.length;i++)
            {
                if(numAttribute<0)
                {
                    numAttribute = 0;
                }
            }
        }
        return true;
    }

    /**
     * initializes the bounds attribute from the given ISBounds object.
     * The object is stored as given, without copying.
     */
    private void setBounds(ISBounds isb)
    {
        bounds = isb;
    }

    /**
     * Returns the BlockBounds of this BlockManager. The dimensionality is
     * the same as bounds.dim().
     */
    public ISBounds getBounds()
    {
        // This returns a clone, so callers cannot alter the bounds. setBounds() keeps its argument
        // uncopied, so bounds is owned here.
        return (ISBounds) bounds.clone();
    }

    //change the index space id, if fieldIDMap does not exist
    // in either components. should we allow select part of the fileds of component?
    // suppose not


    /**
     * Iff each component provides shared access to datum(ID,Bounds) or datum(ID), then
     * the datum(Datum,ID) operation can be provided.
     * <p>If the componentInfo and the currently requested recordDescriptor are identical,
     * we would prefer to set the component's field-ID mapping to null. Currently
     * we keep the field ID mapping (and are currently correct), but we will still
     * compute the destination record descriptor as the source component's record
     * descriptor, but this time corrected by the given field mapping.</p>
     * <p>This operation cannot be implemented in a straight forward manner unless an
     * operator+= ( Datum d1, Datum , Bounds d2) does the an implicit cast. Otherwise
     * we have to call this+= with the identity fmap. That requires working with maps,
     * and them becomes Datum::inherit*(). Note, the invocation sequences are reversed.
     *
     * @param d The datum to be filled. The RecordDescriptor (if not identity) must equal
     * each component's record
     * @param id The id to be accessed
     * @param fmap The field ID mapping. If this is not null, the filed ID mapping must be mapped to
     * mapped to through both the firsst section of the source filed ID mapping and the destination (mp parameter)
     * filed ID mapping
     *
     */
    public void datum(Datum d, IndexSpaceID id, FieldIDMapper fmap)
    {
        // This works on a copy, so the caller's id is not touched.
        IntegerIndexSpaceID isid = (IntegerIndexSpaceID)id.copyID();
        int i=0,j=0,k=0;
        boolean found = false;

        // On a hit in the history, that index moves to the front and earlier entries shift back
        // one slot. For example, a hit on entry 2 of [2,0,1] gives [1,2,0]. The !found test stops
        // the loop after the first hit.
        for(j=0;j<accessHistory.length&&(!found);j++)
        {
            if(components[accessHistory[j]].getISIDMap().contains(isid))
            {
                found=true;
                i = accessHistory[j];
                //
                // move the history
                //
                for(k=j;k>0;k--)
                {
                    accessHistory[k]=accessHistory[k-1];
                }
                accessHistory[0]=i;
            }
        }
        if(!found)
        {
            // This is the fallback linear scan in array order. It uses ComponentInfo.contains
            // rather than the ISIDMapper test used above.
            i=searchBlock(isid);
            if(i>=0)
            {
                found = true;
                //
                // reset accessHistory
                //
                if(accessHistory.length>0)
                {
                    for(k=accessHistory.length-1;k>0;k--)
                    {
                        accessHistory[k]=accessHistory[k-1];
                    }
                }
            }
        }
        if(!found)
        {
            d=this.getRecordDescriptor().createDatum();
            return;
        }
        // The id is translated into the chosen component's own coordinates before the component is
        // read.
        isid=(IntegerIndexSpaceID)components[i].getISIDMap().toComponent(isid);
        if(fmap!=null)
        {
            if((components[i].getFieldIDMap()!=null))
            {
                // Here any non-null component mapper, identity or not, is combined with the
                // request mapping into one direct mapping. subblock() decides this by fmpFlags
                // instead.
                FieldIDMapper directMapper = FieldIDMapper.createCrossMap(fmap,components[i].getFieldIDMap());
                components[i].getComponent().datum(d,isid,directMapper);
            }
            else
            {
                components[i].getComponent().datum(d,isid,fmap);
            }
        }
        else
        {
            if((components[i].getFieldIDMap()!=null))
            {
                components[i].getComponent().datum(d,isid,components[i].getFieldIDMap());
            }
            else
            {
                components[i].getComponent().datum(d,isid);
            }
        }
    }

    /**
     * Iff each component provides shared access to datum(ID), then
     * the datum(Datum,ID) operation can be provided.
     *
     * @param d The datum to be filled. The RecordDescriptor must equal
     * each component's record

     * @param id The id to be accessed
     */
    public void datum(Datum d, IndexSpaceID id)
    {
        // The cast selects the FieldIDMapper overload. A bare null would be ambiguous with the
        // RecordSpec overload.
        datum(d,id,(FieldIDMapper)null);
    }

    /**
     * Iff each component provides shared access to datum(ID,Bounds) or datum(ID), then
     * the datum(Datum,ID) operation can be provided.
     *
     * @param d The datum to be filled. The RecordDescriptor (if not identity) must equal
     * each component's record
     * @param id The id to be accessed
     * @param spec A non-null RecordSpec
     *
     */
    public void datum(Datum d, IndexSpaceID id, RecordSpec spec)
    {
        // spec must be non-null, or a NullPointerException results here.
        FieldIDMapper specMapper = spec.getFieldIDMapper();
        datum(d,id,specMapper);
    }

    /**
     * Iff each component provides shared access to datum(ID), then
     * the datum(ID) operation can be provided.
     *
     * @param id The id to be accessed
     * @return The record with the record descriptir supplied by this MemoryManager as default
     */
    public Datum datum(IndexSpaceID id)
    {
        Datum d = this.getRecordDescriptor().createDatum();
        datum(d,id);
        return d;
    }
    /**
     * Iff each component provides shared access to datum(ID,RecordSPec), then
     * the datum(Spec) operation can be provided. Note that this means that the
     * source-to-request field ID mapping can be computed, and that the sparser
     * of the component's field-ID or the request's field-ID has one field per
     * request field.
     *
     * @param id The id to be accessed
     * @return The record with the record descriptir supplied by the spec
     * @param spec A non-null RecordSpec, whose field list allows for every field
     * in the requested layout to be mapped from the local layout.
     */

    public Datum datum(IndexSpaceID id, RecordSpec spec)
    {
        // The datum is shaped by spec over this manager's descriptor and then filled through the
        // spec's field mapper.
        Datum d = this.getRecordDescriptor().createDatum(spec);
        datum(d,id,spec);
        return d;
    }

    /**
     * Iff each component provides shared access to subblock(Block,InternalBounds,ISbounds,optional FieldIDMap ),
     * the datum(Datum) operation can be provided. Note that this means that the copy operation
     * can be safely performed as each ID is copied.  A field mapping from
     * query to internal record layouts is defined if canIOFields == true for this
     * iff each internal record-to-requested record field map can be defined.
     *
     *
     * @param theBlock The block to hold the data. The record descriptor must specify the data layout.
     * @param dstBounds The bounds on the block. Must be a subregion of the bounds member field.
     * @param srcBounds The bounds of the memory space over which the memory is to be filled
     * @param mp A field Id mapper to query mapper. If this is not the identity mapper,
     * then the RecordSpec structure must be allocatable.
     */
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds,FieldIDMapper mp)
    {
        // This places each intersecting piece of srcBounds at its matching position inside
        // dstBounds.
        ISIDMapper SrcToDst = new ISIDMapper(srcBounds,dstBounds);
        int totalSize=dstBounds.volume();
        int currentSize=0;
        int length = this.components.length;
        ISBounds isb1, isb2;
        for(int i=0;i<length;i++)
        {
            // Each component contributes only the part of its composite extent that overlaps
            // srcBounds. Components with no overlap are skipped.
            isb2 = components[i].getISIDMap().getCompositeExtent();
            isb1 = this.hasIntersection(srcBounds,isb2);
            if(isb1!=null)
            {
                if(fmpFlags[i])
                {
                    if(mp!=null)
                    {
                        FieldIDMapper directMapper = FieldIDMapper.createCrossMap(mp,components[i].getFieldIDMap());
                        components[i].getComponent().subblock(
                                theBlock,
                                SrcToDst.toComposite(isb1),
                                components[i].getISIDMap().toComponent(isb1),
                                directMapper);
                    }
                    else
                    {
                        components[i].getComponent().subblock(
                                theBlock,
                                SrcToDst.toComposite(isb1),
                                components[i].getISIDMap().toComponent(isb1),
                                components[i].getFieldIDMap());
                    }
                }
                else
                {
                    if(mp!=null)
                    {
                    components[i].getComponent().subblock(
                            theBlock,SrcToDst.toComposite(isb1),
                            components[i].getISIDMap().toComponent(isb1),
                            mp);
                    }
                    else
                    {
                    components[i].getComponent().subblock(
                            theBlock,SrcToDst.toComposite(isb1),
                            components[i].getISIDMap().toComponent(isb1));
                    }
                }
                // The filled volume is summed in destination points, and copying stops as soon as
                // it reaches dstBounds' volume. For example, a 64-point destination covered by two
                // 32-point components returns after the second. This relies on component extents
                // not overlapping.
                currentSize+=SrcToDst.toComposite(isb1).volume();
                if(currentSize>=totalSize)
                {
                    if(currentSize>totalSize)
                        new InternalFaultError(0,"BlockManager implementation error. -- currentSize("+currentSize+") > totalSize ("+totalSize+").");
                    return;
                }
            }
        }
    }

     /**
     * Iff each component provides shared access to subblock(Block,InternalBounds,ISbounds,optional FieldIDMap ),
     * the datum(Datum) operation can be provided. Note that this means that the copy operation
     * can be safely performed as each ID is copied.  A field mapping from
      * query to internal record layouts is defined if canIOFields == true for this
      * iff each internal record-to-requested record field map can be defined.
     *
     *
     * @param theBlock The block to hold the data. The record descriptor must specify the data layout.
     * @param dstBounds The bounds on the block. Must be a subregion of the bounds member field.
     * @param srcBounds The bounds of the memory space over which the memory is to be filled
     */
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds)
    {
        // The cast selects the FieldIDMapper overload rather than the RecordSpec one.
        subblock(theBlock,dstBounds,srcBounds,(FieldIDMapper)null);
    }

    /**
     * Iff each component provides shared access to subblock(Block,InternalBounds,ISbounds,optional FieldIDMap ),
     * the datum(Datum) operation can be provided. Note that this means that the copy operation
     * can be safely performed as each ID is copied.  A field mapping from
      * query to internal record layouts is defined if canIOFields == true for this
      * iff each internal record-to-requested record field map can be defined.
     *
     *
     * @param theBlock The block to hold the data. The record descriptor must specify the data layout.
     * @param dstBounds The bounds on the block. Must be a subregion of the bounds member field.
     * @param srcBounds The bounds of the memory space over which the memory is to be filled

     * @param spec The RecordSpec specifying the population reqement for the record.
     */
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec spec)
    {
        // spec must be non-null.
        subblock(theBlock,dstBounds,srcBounds,spec.getFieldIDMapper());
    }

    /**
     * Returns the array of ComponentInfo (not a copy).
     */
    public ComponentInfo[] getComponentInfo()
    {
        return components;
    }
     /**
     * Get the component info of the ith element.
     */

    public ComponentInfo getComponentInfo(int index)
    {
        return components[index];
    }


    /**
     * Returns the recordDescriptor member
     */
    public RecordDescriptor getRecordDescriptor()
    {
        return recordDesc;
    }

    /**
     * Returns size of the components array.
     */
    public int size()
    {
        return size;
    }

    /**
     * Returns the dimensionality of the component bounds.
     * Note, may need to make this a Dim object, which is
     * like an IndexSpaceID without coordinates
     */
    public int dim()
    {
        return dim;
    }

    /**
     * Uses the intersection of each component's ISBounds map and the requested ISBounds map
     * to create an ARBlock encompassing every component and extending only to the requested ISBounds
     * for its memory domain actually containing actual component memories.
     * <p>This operation can only require that the Component has blocking information (via getOTSSubblockCoordinates())
     * and access to a subblock(Block,InternalBounds,ISbounds) method. </p>
     */
    public ARBlock ARRep(ISBounds bounds)
    {
        ArrayList<ComponentInfo> list=new ArrayList<ComponentInfo>();
        // This is the negated lower corner, so moved pieces become relative to the requested
        // bounds. With lower (4,4), an intersection (4,4)-(8,6) becomes (0,0)-(4,2).
        IndexSpaceID offset = bounds.copyLower();
        offset.negate();
        int length = this.components.length;
        ISBounds isb1, isb2;

        for(int i=0;i<length;i++)
        {
            isb2 = components[i].getISIDMap().getCompositeExtent();
            isb1 = this.hasIntersection(bounds,isb2);
            if(isb1!=null)
            {
                isb2 = (ISBounds)isb1.copy();
                isb2.move(offset);
                // Only the mapping is rebuilt: the component side keeps component coordinates, and
                // the composite side uses the new block-local ones. The component and its field
                // mapper are shared, not copied.
                ISIDMapper newMapper=new ISIDMapper(components[i].getISIDMap().toComponent(isb1),isb2);
                ComponentInfo comp=new ComponentInfo(components[i].getComponent(),components[i].getFieldIDMap(),newMapper);
                list.add(comp);
            }
        }
        // Components that do not touch bounds are left out, so the ARBlock can end up with no
        // components.
        ComponentInfo[] cinfo=new ComponentInfo[list.size()];
        for(int i=0;i<cinfo.length;i++)
        {
            cinfo[i]=(ComponentInfo)list.get(i);
        }
        ARBlock rep = new ARBlock(cinfo);
        return rep;
    }



    /**
     * A protected method for finding if two bounds intersect.
     * Should be overriden relative to regular or nonregular data
     * @param isb1 The first ISBounds Object
     * @param isb2 The second ISBounds Object
     * @return an ISBounds Object describing the interection, or
     * null if no intersection exists.
     */
    protected ISBounds hasIntersection(ISBounds isb1, ISBounds isb2)
    {
        // This is the override point for non-regular data. A null result means the bounds do not
        // intersect.
        return isb1.intersection(isb2);
    }

    /**
     * help method search all the components to see if one
     * contains the given indexSpaceID, -1 if not.
     */
    public int searchBlock(IndexSpaceID isid)
    {
        for(int i=0;i<components.length;i++)
        {
            // When extents overlap, the first matching component in array order wins.
            if(components[i].contains(isid)) return i;
        }
        return -1;
    }
}
