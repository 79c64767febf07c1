package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

import java.util.Arrays;

/**
 * AttributeJoinDataSource.java
 *
 * The AttributeJoinDataSource class is responsible for managing a set of
 * DataSources with the same DataBounds, and sharing the same DataBounds.
 *
 */
public class AttributeJoinDataSource extends CompositeDataSource {

    //////////////////////////////////////////////////////////////////////////
    //
    //                            CONSTRUCTORS
    //
    //////////////////////////////////////////////////////////////////////////

    public AttributeJoinDataSource(String aname, ComponentInfo[] cinfo) {
        super(aname, cinfo);
    }
    
    /**
     * Create AttributeJoinDataSource with a user supplied FieldIDMaps,
     * ISIDMaps, and Composite ISBounds
     */
    public AttributeJoinDataSource(String aname, DataSource[] sources,
				   FieldIDMapper[] FIDmap, 
				   ISBounds[] componentBounds, 
				   ISBounds compositeBounds) {
	super(aname, createComponentInfos(sources, FIDmap, 
					  componentBounds, compositeBounds));
		
    }

    /**
     * Create AttributeJoinDataSource with Default FieldIDMaps,
     * ISIDMaps, and Composite ISBounds
     */
    public AttributeJoinDataSource(String aname, DataSource[] sources) {
	super(aname, createComponentInfos(sources, null, null, null));
	
    }

    /**
     * Create AttributeJoinDataSource with Default FieldIDMaps and
     * composite ISBounds and user defined component ISBounds
     */
    public AttributeJoinDataSource(String aname, DataSource[] sources, 
				   ISBounds[] componentBounds) {
	super(aname, createComponentInfos(sources, null, 
					  componentBounds, null));
    }

    /**
     * Create AttributeJoinDataSource with Default FieldIDMaps and
     * component ISBounds and a user defined composite ISBounds
     */
    public AttributeJoinDataSource(String aname, DataSource[] sources, 
				   ISBounds compositeBounds) {
	super(aname,  createComponentInfos(sources, null, 
					   null, compositeBounds));
    }

    /**
     * Create AttributeJoinDataSource with default FieldIDMaps and user
     * defined component and composite ISBounds
     */
    public AttributeJoinDataSource(String aname, DataSource[] sources, 
				   ISBounds[] componentBounds, 
				   ISBounds compositeBounds){
	super(aname,  createComponentInfos(sources, null, 
					   componentBounds, compositeBounds));
    }

    /**
     * Creates the ComponentInfo array
     */
    public static ComponentInfo[] createComponentInfos(DataSource[] sources,
						       FieldIDMapper[] FIDmap,
						       ISBounds[] componentBounds, 
						       ISBounds compositeBounds)
    {
	ComponentInfo[] cpnInfos;
	// Both the default field maps and the default composite bounds read from sources, so sources
	// must be non-null; with no sources the default composite bounds read sources[0] and throw
	// ArrayIndexOutOfBoundsException.
	int size = sources.length, totAttri = 0;

	cpnInfos = new ComponentInfo[size];
	
	// Default field maps lay the components' attributes end to end: with sources of 3 and 4
	// attributes, source 0 maps fields 0..2 to composite 0..2 and source 1 maps 0..3 to composite
	// 3..6, giving 7 composite fields.
	if (FIDmap == null) {
	    FIDmap = new FieldIDMapper[size];
	    for(int i = 0; i < size; i ++){
		int leng = sources[i].getNumAttributes();
		int[] cpnFIDs = new int[leng];
		int[] cpsFIDs = new int[leng];

		for(int j = 0; j < leng; j ++){
		    cpnFIDs[j] = j;
		    cpsFIDs[j] = totAttri+j;
		}
		FIDmap[i] = new FieldIDMapper(cpnFIDs, cpsFIDs);
		// totAttri is the first composite field number not yet taken; it is only advanced when the
		// maps are built here.
		totAttri += leng;
	    }	
	}

	// Each component gets bounds from its own source's copyBounds, so one index maps to the same
	// position in every component.
	if (componentBounds == null) {
	    componentBounds = new ISBounds[size];
	    for (int i = 0; i < size; i ++)
		componentBounds[i] = ((ISBounds)sources[i].copyBounds());
	}
	
	// The composite index space takes the shape of the first component's bounds, shifted by
	// moveToOrigin.
	if (compositeBounds == null) {
	    compositeBounds = ((ISBounds)componentBounds[0].copy());
	    compositeBounds.moveToOrigin();
	}
	
	// Every ISIDMapper shares the same composite bounds, which is what check requires of all
	// components.
	for (int i = 0; i < size; i ++){
	    cpnInfos[i] = new ComponentInfo(sources[i], FIDmap[i], 
				       new ISIDMapper(componentBounds[i], 
						      compositeBounds));
	}

	return cpnInfos;
    }

    /**
     * Creates the RecordDescriptor for this AttributeJoinDataSource
     */
    private void setRecordDesc(){
	int totAttri = 0;
	int size = componentInfos.length;
	FieldIDMapper[] FIDMap = getFIDMappers();
	
	// Each mapper must list at least one composite field; an empty list makes cpsFIDs.length-1
	// equal -1 and the lookup throws.
	for (int i = 0; i < size; i ++) {
	    int[] cpsFIDs = FIDMap[i].getCompositeFields();
	    Arrays.sort(cpsFIDs);
	    totAttri = Math.max(totAttri, cpsFIDs[cpsFIDs.length-1]);
	}

	// The highest field number becomes a count: a highest ID of 6 gives 7 attribute slots.
	totAttri ++;
	AttributeDescriptor[] attri = new AttributeDescriptor[totAttri];
	// Each component's attribute descriptor is placed at the composite position its mapper
	// assigns; numbers no mapper uses stay null.
	for (int i = 0; i < size; i ++) {
	    int[] cpnFIDs = FIDMap[i].getComponentFields();
	    int[] cpsFIDs = FIDMap[i].getCompositeFields();
	    RecordDescriptor recDesc = componentInfos[i].rDesc;
	    int leng = cpnFIDs.length;
	    for (int j = 0; j < leng; j ++) 
		attri[cpsFIDs[j]] = recDesc.getAttribute(cpnFIDs[j]);
	}
	recordDesc = new RecordDescriptor(attri);
    }

    /**
     * Initialize the composite of attribute join datasources.
     * bound is the same for all datasets.
     */
    @Override
    protected void initializeComponents(ComponentInfo[] cpnInfo) {
	// The first component's composite extent serves for all, since check returns false unless
	// every component has the same one.
	bounds = componentInfos[0].getISIDMap().getCompositeExtent();
	// numAttributes is read from recordDesc, so the record descriptor must be built first.
	setRecordDesc();
	numAttributes = recordDesc.size();
    }

    /**
     * check if the datasources and corresponding ISIDMaps meet the requirements 
     * of AttributeJoinDataSource
     */    
    @Override
    protected boolean check(ComponentInfo[] cpnInfos) {
	int size = cpnInfos.length;
	ISIDMapper ISIDmap = cpnInfos[0].getISIDMap();
	ISBounds cpsExtent = ISIDmap.getCompositeExtent();

	// Test for the same compositeExtent in all components

	for (int i = 1; i < size; i ++) {
	    ISIDmap = cpnInfos[i].getISIDMap();
	    if (!cpsExtent.equals(ISIDmap.getCompositeExtent())) {
		new IllegalArgumentError(1, 
			       "ISIDMappers have the same compositeExtent for AJDS");
		return false;
	    }
	}

	// Test if component FieldIDs are in the range

	for (int i = 0; i < size; i ++) {
	    FieldIDMapper fIDmap = cpnInfos[i].getFieldIDMap();
	    int max = fIDmap.getMaxCpnID();
	    DataSource cpnDS = (DataSource) cpnInfos[i].getComponent();
	    int leng = cpnDS.getNumAttributes();
	    if (max >= leng) {
		new IllegalArgumentError(1, 
				"Component field number is out of range");
		return false;
	    } 
	}

	//Test if composite FieldIDs are unique

	int[][] cpsIDs = new int[size][];
	int leng = 0;
	for (int i = 0; i < size; i ++) {
	    cpsIDs[i] = cpnInfos[i].getFieldIDMap().getCompositeFields();
	    leng += cpsIDs[i].length;
	}
	int[] allcpsIDs = new int[leng];
	leng = 0;
	for (int i = 0; i < size; i ++) {
	    int leng1 = cpsIDs[i].length;
	    for (int j = 0; j < leng1; j ++) {
		allcpsIDs[leng] = cpsIDs[i][j];
		leng ++;
	    }
	}
	// Pairwise comparison over every composite field number of every component, so any repeat,
	// within or across components, returns false.
	for (int i = 0; i < leng; i ++) {
	    int id = allcpsIDs[i];
	    for (int j = i + 1; j < leng; j ++) {
		if (id == allcpsIDs[j]) {
		    System.out.println("FieldID: " + id + " " + allcpsIDs[j]);
		    new IllegalArgumentError(1,
					     "Field IDs must be distict");
		    return false;
		}
	    }					
	}
	return true;
    }

    /**
     * activate all the datasources in AttributeJoinDataSource.
     */
    @Override
    public void activate(){
	int len = componentInfos.length;
	for(int i = 0; i < len; i ++){
	    DataSource ds = (DataSource)componentInfos[i].getComponent();
	    ds.activate();
	}
    }
	
    /**
     * Returns the datum at a particular composite datum, using this
     * superclasses formula for calculating composite datum from component
     * datum and component ISIDs
     * INPUT: did, the ISID to retrieve this datum
     * RETURNS: the retrieved datum.
     */
    @Override
    public Datum datum(IndexSpaceID did){
	// The datum holds every composite field, so each component can write into its own positions.
	Datum thisDatum = recordDesc.createDatum();
		
	datum(thisDatum, did);
		
	return(thisDatum);
    }

    /**
     * Returns the datum at a given ISID holding only the fields
     * described by spec.
     */
    @Override
    public Datum datum(IndexSpaceID did, RecordSpec spec){
	Datum thisDatum = recordDesc.createDatum(spec);
		
	datum(thisDatum, did, spec);
		
	return(thisDatum);
    }

    /**
     * Return a single datum at a given ISID, but don't create a
     * datum; instead have the data supplied in the method call.
     * datum supplied by the caller should be big enough to hold
     * the entire record descriptor.
     * INPUT: dtm, a Datum to hold the retrieved attributes.
     *          did, the index to retrieve the datum from.
     */
    @Override
    public void datum(Datum dtm, IndexSpaceID did){
	int size = componentInfos.length;

	for(int i = 0; i < size; i ++){
	    ComponentInfo theCpnInfo = componentInfos[i];
	    DataSource ds = (DataSource) theCpnInfo.getComponent();
	    FieldIDMapper fidm = theCpnInfo.getFieldIDMap();
	    ISIDMapper isidm = theCpnInfo.getISIDMap();
	    ds.datum(dtm, isidm.toComponent(did), fidm);
	}
    }

    /**
     * Return a single datum at a given ISID, with FieldIDMapper.
     * INPUT: dtm, did, the inputDatum.
     *          mp, the fieldIDMapper from which cPn fields will be extracted.
     */
    @Override
    public void datum(Datum dtm, IndexSpaceID did,
		      FieldIDMapper mp) {
	int size = componentInfos.length;

	for (int i = 0; i < size; i ++) {
	    ComponentInfo theCpnInfo = componentInfos[i];
	    DataSource cds = (DataSource) theCpnInfo.getComponent();
	    ISIDMapper isidm = theCpnInfo.getISIDMap();
	    FieldIDMapper fidm = FieldIDMapper.createCrossMap(
                  mp, theCpnInfo.getFieldIDMap());
	    // A cross map with no component fields means this component supplies none of the requested
	    // fields, so it is not read at all.
	    if (fidm.getComponentFields() != null) 
		cds.datum(dtm, isidm.toComponent(did), fidm);
	}
    }

    /**
     * Return a single datum at a given ISID, with RecordSpec.
     * INPUT: the input Datum, did and a recordSpec.
     */
    @Override
    public void datum(Datum dtm, IndexSpaceID did, RecordSpec spec){
	datum(dtm, did, spec.getFieldIDMapper());
    }

    /**
     * Get the DataBlock corresponding to a particular set of ISBounds in the
     * ISBounds class.
     * INPUT: db, ISBounds instance describing a rectangular
     * region in IndexSpace for which Data should be returned.
     * RETURNS: a new DataBlock.
     */
    @Override
    public DataBlock subblock(ISBounds db){
	ISBounds dstBds = ((ISBounds) db.copy());
	dstBds.moveToOrigin();        
	DataBlock aBlock = new BasicBlock(dstBds, recordDesc, 
					  new AxisOrdering(dim()));
	subblock(aBlock, dstBds, db);
	return (aBlock);
    }

    /**
     * Get the DataBlock corresponding to a particular set of ISBounds in the
     * ISBounds class, for a particular set of Fields
     * INPUT: db, ISBounds instance describing a rectangular
     * region in IndexSpace for which Data should be returned.
     * spec, a RecordSpec describing attributes to be returned.
     * RETURNS: a new DataBlock for require fields only.
     */
    @Override
    public DataBlock subblock(ISBounds db, RecordSpec spec){
	// The block's record holds only the requested fields, in the order spec lists them, rather
	// than the full composite record.
	int datumSize = spec.size();
	int[] fids = spec.getFieldNumbers();
	AttributeDescriptor[] attri = new AttributeDescriptor[datumSize];
	ISBounds dstBds = ((ISBounds) db.copy());
	dstBds.moveToOrigin();

	for (int i = 0; i < datumSize; i ++) {
	    attri[i] = recordDesc.getAttribute(fids[i]);
	}
	RecordDescriptor recDes = new RecordDescriptor(attri);
	DataBlock aBlock = new BasicBlock(dstBds,recDes, 
					  new AxisOrdering(dim()));
	subblock(aBlock, dstBds, db, spec.getFieldIDMapper());
	return (aBlock);
    }

    /**
     * Return a sub-block of data from the DataSource.
     * INPUT: theBlock, the dataBlock to hold the constructed subblock.
     *          dstBounds, the region of theBlock to fill.
     *          srcBounds, describes the needed ISBounds
     */
    @Override
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds){
	subblock(theBlock, dstBounds, srcBounds, (FieldIDMapper)null);
    }

    /**
     * Return a sub-block holding only the fields selected by mp
     */
    @Override
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, 
			 FieldIDMapper mp){
	for (int i = 0; i < componentInfos.length; i ++){
	    ComponentInfo theCpnInfo = componentInfos[i];
	    DataSource cds = (DataSource) theCpnInfo.getComponent();
	    ISIDMapper isidm = theCpnInfo.getISIDMap();
	    // With no mapper, each component fills its full field map; otherwise only the fields
	    // common to mp and its map.
	    if (mp == null) {
		FieldIDMapper fidm = theCpnInfo.getFieldIDMap();
		cds.subblock(theBlock, dstBounds, isidm.toComponent(srcBounds),
		     fidm);
	    }
	    else {
		FieldIDMapper fidm = FieldIDMapper.createCrossMap(
                     mp, theCpnInfo.getFieldIDMap());
		if (fidm.getComponentFields() != null) 
		    cds.subblock(theBlock, dstBounds, isidm.toComponent(srcBounds),
				 fidm);
	    }
	}
    }

    @Override
    public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, 
		      RecordSpec spec){
	// A null spec means all fields.
	if (spec == null)
	    subblock(theBlock, dstBounds, srcBounds);
	else
	    subblock(theBlock, dstBounds, srcBounds, spec.getFieldIDMapper());
    }

    /*-------------------------------------------------------------------------
     *
     * toString
     *
     * Purpose:
     *
     *    Produce a string describing the AttributeJoinDataSource.  This
     *    consists of a header string followed by the representation 
     *    of the superclass.
     *
     *------------------------------------------------------------------------
     */

    @Override
    public String toString() {

        StringBuffer result = new StringBuffer("   AttributeJoinDataSource:\n");
        result.append(super.toString());    
        return(new String(result));
    }

    public DataSource subset(RecordDescriptor rd){
	return null;
    }
    public DataSource subset(ISBounds db){
	return null;
    }
    public DataSource subset(RecordDescriptor rd, ISBounds db){
	return null;
    }

    /**
     * Joins two text-file sources of 3 and 4 attributes into a 7-field composite, then repeats
     * with component bounds narrowed to (1,1,1)-(2,2,2), then joins those two composites into a
     * 14-field composite.
     */
    public static void test1(){
	    
	System.out.println("***************************************\n");
	System.out.println("*****AttributeJoinDataSource Tests******\n");
	System.out.println("***************************************\n\n");
		

	System.out.println("=========================================\n");
	System.out.println("1. Attribute join on PhysicalDataSources\n");
	System.out.println("=========================================\n");
		
	// Create inidividual data source
		
        PackedIndexSpaceID id0, id1;
        id0 = new PackedIndexSpaceID(0, 0, 0);
        id1 = new PackedIndexSpaceID(3, 3, 3);
        ISBounds isBounds0 = new ISBounds(id0, id1);
		      
	AttributeDescriptor[] attrDesc1 = new AttributeDescriptor[3];
	AttributeDescriptor[] attrDesc2 = new AttributeDescriptor[4];
	String name = new String(" ");
		
	attrDesc1[0] = new AttributeDescriptor("float", "Carbon");
	attrDesc1[1] = new AttributeDescriptor("float", "Oxygen");
	attrDesc1[2] = new AttributeDescriptor("float", "Nitrogen");

	RecordDescriptor recDesc1 = new RecordDescriptor(attrDesc1);
		
	attrDesc2[0] = new AttributeDescriptor("float","Fe");
	attrDesc2[1] = new AttributeDescriptor("float", "Si");
	attrDesc2[2] = new AttributeDescriptor("float", "Mg");
	attrDesc2[3] = new AttributeDescriptor("float", "S");
 
	RecordDescriptor recDesc2 = new RecordDescriptor(attrDesc2);
		
	int[] orderingarray = {0,1,2};
	AxisOrdering ordering = new AxisOrdering(orderingarray);
		

	TextFileDataSource ds1 = new TextFileDataSource(name, recDesc1, isBounds0, ordering, "testdata/file.6.3.txt");

	ds1.activate();
		
	System.out.println("\n****TextFileDataSource ds1****\n");
	System.out.print("Attributes: ");
	System.out.println(ds1.getRecordDescriptor());
	System.out.println("\n\n");
	AppMonitor.Init();
        System.out.println(ds1.dumpData());
	AppMonitor.printStep();
	System.out.println("\n\n");
		
	TextFileDataSource ds2 = new TextFileDataSource(name, recDesc2, isBounds0, ordering, "testdata/file.6.4.txt");

	ds2.activate();
		
	System.out.println("\n****TextFileDataSource ds2****\n");
	System.out.print("Attributes: ");
	System.out.println(ds2.getRecordDescriptor());
	System.out.println("\n\n");
        System.out.println(ds2.dumpData());
	System.out.println("\n\n");
		
		// Create AttributeJoinDataSource
		
	DataSource[] dses = new DataSource[2];
	dses[0] = ds1;
	dses[1] = ds2;
		
	System.out.println("*******AJDS(String, DataSource[]) ajds1********\n");
		
	AttributeJoinDataSource ajds1 = new AttributeJoinDataSource(name, dses);
	System.out.print("Attributes: ");
	System.out.println(ajds1.getRecordDescriptor());
	System.out.println("\n\n");

        System.out.println(ajds1.dumpData());
	System.out.println("\n\n");
	
	System.out.println("*******DataBlock(), all block of ajds1********\n");

	// Both components read the same (1,1,1)-(2,2,2) region; the composite bounds default to the
	// first component's bounds shifted by moveToOrigin.
	System.out.println("*****AJDS(DataSource[], ISBounds[]) ajds4*******\n");
	ISBounds[] isbs = new ISBounds[2];
        id0 = new PackedIndexSpaceID(1, 1, 1);
        id1 = new PackedIndexSpaceID(2, 2, 2);
	isbs[0] = new ISBounds(id0, id1);
	isbs[1] = new ISBounds(id0, id1);
	AttributeJoinDataSource ajds4 = new AttributeJoinDataSource(name, dses, isbs);
	System.out.print("Attributes: ");
	System.out.println(ajds4.getRecordDescriptor());
	System.out.println("\n\n");
	System.out.print("ISBounds: ");
	System.out.println(ajds4.getBounds());
	System.out.println(ajds4.dumpData());
	System.out.println("\n\n");
 
	// Composites can themselves be components: ajds5's fields are ajds1's 7 followed by ajds4's 7.
	System.out.println("\n*********ajds5=ajds1+ajds4************\n");
	dses = new DataSource[2];
	dses[0] = ajds1;
	dses[1] = ajds4;
	AttributeJoinDataSource ajds5 = new AttributeJoinDataSource(name, dses);
	System.out.print("Attributes: ");
	System.out.println(ajds5.getRecordDescriptor());
	System.out.println("\n\n");
 
	System.out.println(ajds5.dumpData());
	System.out.println("\n\n");

    }

    /**
     * argv[0] chooses the source kind ("A" for text files), argv[1] the number of one-attribute
     * sources, argv[2] the repeat count; with fewer than three arguments Integer.parseInt(argv[1])
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void test2(String[] argv){
	    
	System.out.println("***************************************\n");
	System.out.println("*****AttributeJoinDataSource Tests******\n");
	System.out.println("***************************************\n\n");
		

	System.out.println("=========================================\n");
	System.out.println("1. Attribute join on PhysicalDataSources\n");
	System.out.println("=========================================\n"); 
	
	if (argv.length == 0)
	    System.out.println("no arguments");
		
	// Create inidividual data source
	    
        PackedIndexSpaceID id2D0, id2D1;
        id2D0 = new PackedIndexSpaceID(0, 0);
        id2D1 = new PackedIndexSpaceID(511, 511);
        ISBounds isBds2D0 = new ISBounds(id2D0, id2D1);
	
	int nPDS = Integer.parseInt(argv[1]);
	int nTimes = Integer.parseInt(argv[2]);

	System.out.println(nPDS);
	System.out.println(nTimes);
	RecordDescriptor[] recDesc1 = new RecordDescriptor[nPDS];
	AttributeDescriptor[] attrDesc = new AttributeDescriptor[1];
	DataSource[] PDSes = new DataSource[nPDS]; 
	int[] ordarr2D = {0,1};
	AxisOrdering ordering2D = new AxisOrdering(ordarr2D);
        String name = new String(" ");
	int i;
	
	// Source i has a single float attribute named "a" followed by i, so the default join gives one
	// composite field per source.
	for ( i = 0; i < nPDS; i ++){
	    attrDesc[0] = new AttributeDescriptor("float", "a"+i);
	    recDesc1[i] = new RecordDescriptor(attrDesc);
	}

	System.out.println("\n\n*****testing running time for AJDS*****\n");
	
	if (argv[0].equalsIgnoreCase("A")){ 
	    for (i = 0; i < nPDS; i++)
		PDSes[i] = new TextFileDataSource(name, recDesc1[i], isBds2D0, ordering2D, "testdata/tfile" + (i+1) + "a1.dat");
	    
	    DataSource ajds = new AttributeJoinDataSource(name,  PDSes);
	    System.out.print("Attributes: ");
	    System.out.println(ajds.getRecordDescriptor());
	    System.out.print("ISBounds: ");
	    System.out.println(ajds.getBounds());
	    
	    AppMonitor.Init();
	    ajds.activate();
	    System.out.println("After activated:");
	    AppMonitor.printStep();

	    // Starts at 1, so the whole block is fetched nTimes-1 times, each one timed by AppMonitor.
	    for (i = 1; i < nTimes; i ++){
		DataBlock ajdsBlock = ajds.subblock(isBds2D0);
                ajdsBlock.getNumAttributes();
		System.out.println("Time to get the whole block:");
		AppMonitor.printStep();
	    System.out.println("\n");
	    }
	}
	
	else {
	    for (i = 0; i < nPDS; i++)
		System.out.print("OldBinaryFileDataSource");
	    
	    DataSource ajds = new AttributeJoinDataSource(name,  PDSes);
	    System.out.print("Attributes: ");
	    System.out.println(ajds.getRecordDescriptor());
	    System.out.print("ISBounds: ");
	    System.out.println(ajds.getBounds());
	    AppMonitor.Init();
	    // Runs from 1 to nTimes inclusive, so the data is dumped and timed nTimes times.
	    for (i = 1; i <= nTimes; i++){
		System.out.println(ajds.dumpData());
		System.out.println("Traversing time:");
		AppMonitor.printStep();
		System.out.println("\n");
	    }
	}

    }
    
    public static void main(String[] args) {

        // Logging is set up before any test, and error reporting level 0 is set before test1
        // builds its sources.
        Log.init("errors", 3); 
        SDBError.setErrorReportingLevel(0);
	test1();
    }
}
