/*
 * Combines several data sources into one composite index space in which each component occupies
 * its own region, and answers point and block queries over that space. Component descriptions come
 * either ready-made or from createComponentInfos, which places each source at given bounds or at
 * its own bounds. initializeComponents picks a block manager, which then supplies the composite
 * record descriptor and bounds and serves every datum, subblock and ARRep call. The two-bounds
 * subblock resamples a region onto a grid of a different volume, and main exercises lookups across
 * two text-file components.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;

public class BlockedDataSource extends CompositeDataSource {
    /**
     * Set by initializeComponents; activate, toString and every delegating datum and subblock call
     * dereference it, so it must be set before any of them runs.
     */
    private BlockManager manager;

    public BlockedDataSource(String dsname, ComponentInfo[] compinfo) {
  super(dsname, compinfo);
    }

    public BlockedDataSource(String aname, DataSource[] sources) {
  // With no locations and no composite bounds, each component sits at its own data source bounds.
  super(aname, createComponentInfos(sources, null, null));
    }
    public BlockedDataSource(String aname, DataSource[] sources, ISBounds[] componentLocations) {
  super(aname, createComponentInfos(sources, componentLocations, null));
    }
    public BlockedDataSource(String aname, DataSource[] sources, ISBounds compositeBounds) {
  super(aname, createComponentInfos(sources, null, compositeBounds));
    }
    public BlockedDataSource(String aname, DataSource[] sources, ISIDMapper[] ISIDmap) {
  super(aname, sources, null, ISIDmap);
    }
    public BlockedDataSource(String aname, DataSource[] sources, FieldIDMapper[] FIDmap, ISIDMapper[] ISIDmap) {
  super(aname, sources, FIDmap, ISIDmap);

    }

    /**Utility method.  Creates an array of ComponentInfos describing initializedDS.
     *@param sources Components of resulting BlockedDS
     *@param componentLocations ISBounds for each component in corresponding components[] entry.
     *Setting this to <code>null</code> will cause each component to be listed at the
     *bounds of its own data source.
     *@param compositeBounds Compostie space bounds for the BlockedDS
     *@return array of ComponentInfo */

    static ComponentInfo[] createComponentInfos(DataSource[] sources, ISBounds[] componentLocations, ISBounds compositeBounds) {
  // When compositeBounds is null, componentLocations[0] is read, so at least one source is
  // required.
  int size = sources.length, i;
  ComponentInfo[] componentInfos = new ComponentInfo[size];
  ISIDMapper[] ISIDmap = new ISIDMapper[size];

  if (componentLocations == null) {
      componentLocations = new ISBounds[size];
      for(i=0; i<size; i++)
    componentLocations[i] = sources[i].copyBounds();
  }

  /*If no boundaries were specified for the blocked data source then
    make them large enough to enclose all its components.  */
  if (compositeBounds == null) {
      // Copying keeps setToBoundingVolume from growing the first component's location; locations
      // (0,0)-(1,3) and (3,0)-(4,3) give (0,0)-(4,3).
      compositeBounds = componentLocations[0].copy();
      for (i=1; i<sources.length; i++)
    compositeBounds.setToBoundingVolume(componentLocations[i]);
  }

  /*Create the ISID Mappers that define the mappings between the composite and
    component index spaces.  */
  for (i=0; i < size; i++)
      ISIDmap[i] = new ISIDMapper(componentLocations[i]);

  /*Create a set of ComponentInfo objects to give to the superclass constructor*/
  for (i=0; i < size; i++)
      componentInfos[i] = new ComponentInfo(sources[i], null, ISIDmap[i]);

  return componentInfos;
    }



    /**Checks with a BlockManager that the components make up a well defined space */
    protected boolean check(ComponentInfo[] cinfo) {
  // A temporary manager is used only for checking; the manager field is not touched here.
  BlockManager manager = new BlockManager(cinfo);
  return manager.check(cinfo);
    }
    protected void initializeComponents(ComponentInfo[] compinfo) {
  if (BlockManager.isRegular(compinfo)) {
      manager = new RegularGridBlockManager(compinfo);
  }
  else manager = new BlockManager(compinfo);

  // The composite's record descriptor and bounds come from the chosen manager, so they reflect the
  // components' layout.
  recordDesc = manager.getRecordDescriptor();
  bounds = manager.getBounds();
    }

    public BlockManager getBlockManager() {
  return manager;
    }

    public void activate() {
  // Only components that are DataSources are activated; any other component is left as is.
  ComponentInfo[] components = manager.getComponentInfo();
  for (int i = 0; i < components.length; i++)
      if (components[i].getComponent() instanceof DataSource) {
    DataSource c = (DataSource)components[i].getComponent();
    c.activate();
      }
    }


    /**Following methods deal with DataBlock accesses.  This method delegates
     * work to methods of the BlockManager class.*/

    /**Fills a block with data from the specified domain by delegating to the BlockManager.
     *@param blk DataBlock to fill
     *@param blkisb IndexSpaceBounds that describe the <bf>destination</bf> bounds of blk when filled.
     *@param dsisb IndexSpaceBounds that describe domain from which data is to be added to blk for its eventual bounds.*/
    public void subblock(DataBlock blk, ISBounds blkisb, ISBounds dsisb, RecordSpec spec) {
  manager.subblock(blk, blkisb, dsisb, spec);
    }

    public void subblock(DataBlock blk, ISBounds blkisb, ISBounds dsisb) {
  manager.subblock(blk, blkisb, dsisb);
    }

    public void subblock(DataBlock blk, ISBounds blkisb, ISBounds dsisb, FieldIDMapper mp) {
  manager.subblock(blk, blkisb, dsisb, mp);
    }

    public DataBlock subblock(ISBounds blk, ISBounds resolution) {
  // Volumes are compared, not shapes, so a 2x8 resolution against a 4x4 region also takes this
  // plain path.
  if(resolution.volume()==blk.volume()) {return subblock(blk); }

  // The result block has the resolution's shape but starts at the origin.
  ISBounds isb1 = resolution.copy();
  isb1.moveToOrigin();
  BasicBlock ret = new BasicBlock(isb1, recordDesc);
  ISIterator iter = new ISIterator(isb1);

  //Map between coordinates in resolution and different index space
  ISIDMapper mapper = new ISIDMapper(blk, isb1);

  // Upsampling reads the region once as a block, which must be a BasicBlock for the cast, and
  // indexes it through a mapper to the region moved to the origin, because the fetched block is
  // origin-based.
  if(resolution.volume()>blk.volume()) {
      BasicBlock data_blk = (BasicBlock)subblock(blk);
      ISBounds localBlk = blk.copy();
      localBlk.moveToOrigin();
      ISIDMapper localMapper = new ISIDMapper(localBlk, isb1);
      while(iter.valid()) {
    Datum d = data_blk.datum(localMapper.toComponent(iter));
    ret.setDatum(iter, d);
    iter.next();
      }
      return ret;
  }

  // Downsampling fetches each output point separately through datum() at its mapped composite
  // position, so a 4x4 region sampled at 2x2 costs 4 lookups rather than a full 16-point read.
  if(resolution.volume()<blk.volume()) {
      while(iter.valid()) {
    Datum d = datum(mapper.toComponent(iter));
    ret.setDatum(iter, d);
    iter.next();
      }
      return ret;
  }
  return null;
    }


    /**Following methods deal with single Datum accesses.  This method delegates
     * work to methods of the BlockManager class.*/

    public void datum(Datum dtm, IndexSpaceID isid) {
  manager.datum(dtm, isid);
    }

    public void datum(Datum dtm, IndexSpaceID isid, FieldIDMapper mp){
  manager.datum(dtm, isid, mp);
    }

    public void datum(Datum dtm, IndexSpaceID isid, RecordSpec recSpec) {
  manager.datum(dtm, isid, recSpec);
    }

    public ARBlock ARRep(ISBounds bounds) {
  return manager.ARRep(bounds);
    }


    public String toString() {
  StringBuffer result = new StringBuffer();
  result.append(super.toString());
  result.append("\n");
  result.append("DataSource Type: Blocked DataSource.\n");
  result.append("Number of Components:");

  // The component count comes from the manager, not from the constructor arguments.
  result.append(" " + manager.size());
  result.append("\n");

  return new String(result);
    }

    /** test code **/
    public static void main(String[] args) {
        // The first component carries three float fields and the second two, so field mapping is
        // exercised.
        AttributeDescriptor[] attribs = new AttributeDescriptor[3];
        attribs[0] = new AttributeDescriptor("float", "Carbon");
        attribs[1] = new AttributeDescriptor("float", "Oxygen");
        attribs[2] = new AttributeDescriptor("float", "Nitrogen");
        RecordDescriptor recordDesc = new RecordDescriptor(attribs);

        IntegerIndexSpaceID lower1 = new IntegerIndexSpaceID(0,0);
        IntegerIndexSpaceID upper1 = new IntegerIndexSpaceID(1,3);

        IntegerIndexSpaceID lower2 = new IntegerIndexSpaceID(3,0);
        IntegerIndexSpaceID upper2 = new IntegerIndexSpaceID(4,3);

        ISBounds db1 = new ISBounds(lower1, upper1);
        ISBounds e1 = new ISBounds(lower1, upper1);
        // e1 places ds1 at its own bounds, while e2 shifts ds2 by 3 along the first axis, leaving
        // first coordinate 2 covered by neither.
        ISBounds e2 = new ISBounds(lower2, upper2);

        int[] orderingarray1 = {1, 0};
        AxisOrdering ordering1 = new AxisOrdering(orderingarray1);
        TextFileDataSource ds1
            = new TextFileDataSource("", recordDesc, db1, ordering1, "testdata/test-8-3.txt");
        ds1.activate();

        AttributeDescriptor[] attribs2 = new AttributeDescriptor[2];
        attribs2[0] = new AttributeDescriptor("float", "Carbon");
        attribs2[1] = new AttributeDescriptor("float", "Oxygen");
        RecordDescriptor recordDesc2 = new RecordDescriptor(attribs2);
        TextFileDataSource ds2
            = new TextFileDataSource("", recordDesc2, db1, ordering1, "testdata/test-8-2.txt");
        ds2.activate();

        int[] specarray = {0,2};
        RecordSpec rspec1 = new RecordSpec(specarray);
        int[] fids ={0,1};
        // Fields 0 and 2 of ds1 become composite fields 0 and 1, the same selection as rspec1.
        FieldIDMapper fidmapper1 = new FieldIDMapper(specarray, fids);

        ISIDMapper ismapper1 = new ISIDMapper(db1, e1);
        ISIDMapper ismapper2 = new ISIDMapper(db1, e2);

        ComponentInfo[] components = new ComponentInfo[2];
        components[0] = new ComponentInfo(ds1, fidmapper1, ismapper1);
        components[1] = new ComponentInfo(ds2, null, ismapper2);

      BlockedDataSource bds1 = new BlockedDataSource("",components);
      System.out.println(bds1.getBounds());
      System.out.println("Test BlockedDataSource.datum(IndexSpaceID) method");

      IntegerIndexSpaceID isid;
      Datum d1,d2;

      isid = new IntegerIndexSpaceID(0,0);
      int[] specarray3 = {1};
      RecordSpec rspec3 = new RecordSpec(specarray3);
      int[] specarray2 = {2};
      RecordSpec rspec2 =new RecordSpec(specarray2);
      d1 = bds1.datum(isid);

      // The expected value reads ds1 directly with rspec1, which picks the same two fields.
      d2 = ds1.datum(new IntegerIndexSpaceID(0, 0),rspec1);

      System.out.println(isid + " :");
      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      isid = new IntegerIndexSpaceID(1,2);
      d1 = bds1.datum(isid);

      d2 = ds1.datum(new IntegerIndexSpaceID(1, 2),rspec1);

      System.out.println(isid + " :");
      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      isid = new IntegerIndexSpaceID(2,3);
      d1 = bds1.datum(isid);
      // Point (2,3) falls in the uncovered gap, so both expected fields are null.
      d2 = new FloatDatum(2);
      ((FloatDatum)d2).setNull(0);
      ((FloatDatum)d2).setNull(1);

      System.out.println(isid + " :");
      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      isid = new IntegerIndexSpaceID(3,3);
      d1 = bds1.datum(isid);
      // Composite (3,3) minus the offset of 3 gives ds2 position (0,3).
      d2 = ds2.datum(new IntegerIndexSpaceID(0,3));

      System.out.println(isid + " :");
      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      isid = new IntegerIndexSpaceID(4,0);
      d1 = bds1.datum(isid);
      d2 = ds2.datum(new IntegerIndexSpaceID(1,0));

      System.out.println(isid + " :");
      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      System.out.println("\nTest BlockedDataSource.datum(RecordSpec,IndexSpaceID) method");

      isid = new IntegerIndexSpaceID(4,0);
      d1 = bds1.datum(isid,rspec3);
      d2 = ds2.datum(new IntegerIndexSpaceID(1,0),rspec3);

      System.out.println(isid + " :");
      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      isid = new IntegerIndexSpaceID(1,2);
      d1 = bds1.datum(isid,rspec3);
      // Composite field 1 comes from ds1 field 2, so the check uses rspec2.
      d2 = ds1.datum(new IntegerIndexSpaceID(1,2),rspec2);

      System.out.println(isid + " :");
      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      System.out.println("\nTest BlockedDataSource.subblock(ISBounds) method");

      ISBounds isb_test = new ISBounds( new IntegerIndexSpaceID(1,1),
                new IntegerIndexSpaceID(3,2));
      DataBlock block_test = bds1.subblock(isb_test);
      d1 = block_test.datum(new IntegerIndexSpaceID(0, 1));
      // Local (0,1) in a block starting at (1,1) is composite (1,2), inside ds1.
      d2 = ds1.datum(new IntegerIndexSpaceID(1, 2),rspec1);

      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);
      System.out.println("");

      d1 = block_test.datum(new IntegerIndexSpaceID(2, 0));
      // Local (2,0) is composite (3,1), which is ds2 position (0,1).
      d2 = ds2.datum(new IntegerIndexSpaceID(0, 1));

      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      System.out.println("\nTest BlockedDataSource.subblock(ISBounds,ResordSpec) method");

      block_test = bds1.subblock(isb_test, rspec3);
      d1 = block_test.datum(new IntegerIndexSpaceID(0, 0));
      // Local (0,0) is composite (1,1); composite field 1 maps to ds1 field 2.
      d2 = ds1.datum(new IntegerIndexSpaceID(1, 1),rspec2);

      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);
      System.out.println("");

      d1 = block_test.datum(new IntegerIndexSpaceID(2, 1));
      // Local (2,1) is composite (3,2), which is ds2 position (0,2), field 1.
      d2 = ds2.datum(new IntegerIndexSpaceID(0, 2),rspec3);

      System.out.println("Result Values:\t " + d1);
      System.out.println("Correct Values:\t " + d2);

      System.out.println("The End");

    }
}
