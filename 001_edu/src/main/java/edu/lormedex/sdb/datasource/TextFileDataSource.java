package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Reads a whitespace-separated numeric text file fully into memory on activate and answers datum
 * and subblock requests from that copy.
 */
public class TextFileDataSource extends PhysicalDataSource {

    //-------------------------------------------------------------------
    //---------------------  Data Members    ----------------------------
    //-------------------------------------------------------------------
	protected		StreamTokenizer	dataTokens;	//stream from file
	protected   Datum[]         theData;	// datum in memory
	protected   FileInputStream dataFile;



    //-------------------------------------------------------------------
    //------------------   Constructors and initalizers   ---------------
    //-------------------------------------------------------------------

  /**
   * Constructs a new TextFileDataSource with the specified ISBounds and AxisOrdering.
   * @param name The DataSource's name.
   * @param recordDesc The RecordDescriptor describing the data values stored at each datum.
   * @param bounds The ISBounds describing this DataSource's axes.
   * @param ordering The AxisOrdering describing this DataSource's "Data Reading Order".
   * @param URL The URL of the data file.
   */
  public TextFileDataSource(String name, RecordDescriptor recordDesc, 
        ISBounds bounds, AxisOrdering ordering, String URL) {
      super(name, recordDesc, bounds, ordering, URL);
  }

	//activates this instance
	public
	void activate() {
		super.activate();
		// The file must hold volume x attribute-count numeric tokens, e.g. 64 records of 4
		// attributes need 256 numbers.
		int numelements = bounds.volume();
    int numAttributes = recordDesc.size();
    
    try{
			dataFile = new FileInputStream(getURL()); 
		} catch (IOException e){
      new FileError(1, "IOException in FileDataSource activate(): " + e);
		}
		Reader dr = new BufferedReader(new InputStreamReader(dataFile));
		dataTokens = new StreamTokenizer(dr);
    
    //Read in the file and store the data in memory:
		theData = new Datum[numelements]; 
    // Records are stored by read position. The datum methods find them again through computeOffset
    // and axisWeights, so the file order has to match this source's AxisOrdering.
    for (int i = 0; i < numelements; i++){
      theData[i] = getRecordDescriptor().createDatum();
      // All attributes of one record are read back to back, so the file lists records whole, not
      // one attribute across all records.
      for (int j = 0; j < numAttributes; j++){
        // Every attribute is stored as a float, whatever its storage type. The type only selects
        // the narrowing done in readValue.
        theData[i].setFloat(j, readValue(recordDesc.getStorageType(j)));
      }
    }
    try {
      dataFile.close();
    } catch (IOException e) {
      new FileError(1, "IOException in FileDataSource activate(): " + e);
    }
    
	}

	// deactivates this instance
	public
	void deactivate() {
		// Drops the loaded records. Any datum or subblock call after this throws
		// NullPointerException until activate runs again.
		theData = null;
	}

  /**
   * Returns a Datum at the indicated location.  Not changeable 
   * @param did The ID of the Datum we are fetching.
   */
	public
	Datum datum(IndexSpaceID did) {
    return getRecordDescriptor().createDatum(theData[(int)AxisOrdering.computeOffset(did, axisWeights)]);
	}

  /**
   * Returns a Datum at the indicated location and field.  
   * @param did The ID of the Datum we are fetching.
   * @param spec The RecordSpec to extract.
   */
	public
  Datum datum(IndexSpaceID did, RecordSpec spec) {
    return theData[(int)AxisOrdering.computeOffset(did, axisWeights)].subset(spec);
  }  

  /**
   * Copies the Datum at the indicated IndexSpaceID into the given
   * preallocated Datum.
   * @param dtm [out] Pre-allocated Datum to hold the result.
   * @param did The ID of the Datum we are fetching.
   */
	public
	void datum(Datum dtm, IndexSpaceID did) {
    Datum thisdtm = theData[(int)AxisOrdering.computeOffset(did, axisWeights)];
    int size = thisdtm.size();
    // Copies fields 0 to size-1 of the stored record, so dtm needs at least that many fields.
    for (int i = 0; i < size; i++) {
      dtm.setFloat(i, thisdtm.getFloat(i));
    }
	}


  /**
   * Copies the Datum at the indicated IndexSpaceID into the given
   * preallocated Datum.
   * @param dtm [out] Pre-allocated Datum to hold the result.
   * @param did The ID of the Datum we are fetching.
   * @param mp FieldIDMapper, maps component fields to composite fields 
   *  (if any Datum values are of type CompositeDatum)
   */
  public void
  datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
    Datum thisdtm = theData[(int)AxisOrdering.computeOffset(did, axisWeights)];
    int[] cpnFids = mp.getComponentFields();
    int[] cpsFids = mp.getCompositeFields();
    // The composite list sets the loop length, and both lists are paired by position. With
    // composite {1,0,3,2} and component {0,3,1,2}, source field 0 goes to dtm field 1, 3 to 0, 1
    // to 3 and 2 to 2.
    int  size = cpsFids.length;
    for (int i = 0; i < size; i++) { 
      dtm.setFloat(cpsFids[i], thisdtm.getFloat(cpnFids[i]));
    }
  }

  /**
   * Copies the Datum at the indicated IndexSpaceID into the given
   * preallocated Datum.
   * @param dtm [out] Pre-allocated Datum to hold the result.
   * @param did The ID of the Datum we are fetching.
   * @param recSpec RecordSpec describing the pattern of how to layout
   *  record info in the dtm, applied in the order of the source record info.
   */
  public
  void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
    Datum thisdtm = theData[(int)AxisOrdering.computeOffset(did, axisWeights)];
    int size = recSpec.size();
    int[] spec = recSpec.getFieldNumbers();
    for (int i = 0; i < size; i++) { 
      // Slot i of dtm receives source field spec[i]. With {1,3,2,0}, slot 0 gets field 1 and slot
      // 3 gets field 0.
      dtm.setFloat(i, thisdtm.getFloat(spec[i]));
    }

  }

  
	public
	void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds) {
		ISIterator iter1 = new ISIterator(srcBounds);
		ISIterator iter2 = new ISIterator(dstBounds);


		// Only the source iterator is tested. dstBounds must have at least as many points as
		// srcBounds, and points pair up in iteration order.
		while (iter1.valid()) {
			theBlock.setDatum(iter2,datum(iter1));
			iter1.next(); iter2.next();
		}


	}


	public
	void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		ISIterator iter1 = new ISIterator(srcBounds);
		ISIterator iter2 = new ISIterator(dstBounds);
    // One Datum shaped like the block is refilled at every point: it takes the block's current
    // values, then the mapped fields, so fields outside mp keep what the block held.
    Datum d = theBlock.createDatum();
    if (mp == null) mp = new FieldIDMapper(getNumAttributes());

		while (iter1.valid()) {
      theBlock.datum(d, iter2);
      datum(d, iter1, mp);
			theBlock.setDatum(iter2,d);
			iter1.next(); iter2.next();
		}

  }

	public
	void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, RecordSpec rs) {
		ISIterator iter1 = new ISIterator(srcBounds);
		ISIterator iter2 = new ISIterator(dstBounds);


		while (iter1.valid()) {
      // A fresh Datum shaped by rs is made per point, so each stored value is distinct.
      Datum d= getRecordDescriptor().createDatum(rs);
      datum(d, iter1, rs);
			theBlock.setDatum(iter2,d);
			iter1.next(); iter2.next();
		}


	}
	

	public
	DataBlock subblock(ISBounds srcdb) {
		// The destination has the same shape shifted to the origin. For source (2,2)-(10,3), block
		// ID <0,0> holds source <2,2> and <8,1> holds <10,3>.
		ISBounds dstdb = srcdb.copyToOrigin();
		
		ISIterator srcIter = new ISIterator(srcdb);
		ISIterator dstIter = new ISIterator(dstdb);

		BasicBlock bb = new BasicBlock(dstdb, recordDesc);

		srcIter.init();
		dstIter.init();

		while (srcIter.valid()) {
			bb.setDatum(dstIter, datum(srcIter));
			srcIter.next();
			dstIter.next();
		}
		
		return bb;
	}

	public
	DataBlock subblock(FloatDatum[] data, ISBounds srcdb) {
		ISBounds dstdb = srcdb.copyToOrigin();

		ISIterator srcIter = new ISIterator(srcdb);
		ISIterator dstIter = new ISIterator(dstdb);

		BasicBlock bb = new BasicBlock(dstdb, recordDesc);

		int i = 0;
		srcIter.init();
		dstIter.init();

		i = 0;

		while (srcIter.valid()) {
			bb.setDatum(dstIter, datum(srcIter));
			data[i++] = (FloatDatum)datum(srcIter);
			srcIter.next();
			dstIter.next();
		}

		return bb;
	}


  /** 
   *  use this version if you don't support datum remapping
   *  response varies per implementation
   *  @arg rd an RecordDescriptor spec, like layout() for basic
   */
  public DataSource subset(RecordDescriptor rd){
    //is this supposed to return something? Be sure to fix Javadoc if so...
    return null;
  }

  /** 
   *  use this version if you don't support remapping info
   *  just index
   *  response varies per implementation
   *  @arg is an ISBounds spec
   */
  public DataSource subset(ISBounds db){
    //is this supposed to return something? Be sure to fix Javadoc if so...
    return null;
  }

  /** 
   *  use this version if you support both record structure and indexing
   *  response varies per implementation
   *  @arg rd an RecordDescriptor spec, like layout() for basic
   *  @arg db an ISBounds spec
   */
  public DataSource subset(RecordDescriptor rd, ISBounds db){
    //is this supposed to return something? Be sure to fix Javadoc if so...
    return null;
  }

  
	
  private float
  readValue(int type) {
    try {
      // With StreamTokenizer's default settings, nval carries the value only when the token parsed
      // as a number.
      if (dataTokens.nextToken() != StreamTokenizer.TT_NUMBER) {
        new FileError(1, "Missing or non-numeric token in TextFileDataSource.readValue()");
        return Float.NaN;
      }

      switch(type) {
      // Codes 2, 5 and 7 cast the token to byte, short or int before it widens back to float. So
      // 3.7 becomes 3.0, and 300 under code 2 wraps to 44.
      case 2: return (byte) dataTokens.nval;
      case 5: return (short) dataTokens.nval;
      case 7: return (int) dataTokens.nval;
      case 8: return (float) dataTokens.nval;
      case 9: return (float) dataTokens.nval;
      default:
        new IllegalArgumentError(1, "Bad type in TextFileDataSource.readValue()");
      }


    } catch (IOException e) {
      new FileError(1, "Error reading file in TextFileDataSource.readValue(): "+ e);
    }
    // Returned whenever no case returns a value, i.e. for a code outside the switch or after an
    // IOException.
    return Float.NaN;
  }
	
  /**
   * Shared prefixes for the messages of the subBasicBlock and subCompositeBlock overloads, which
   * copy no data.
   */
  private String errMsg = "TextFileDataSource.subBasicBlock: should NOT get called.";
  private String errMsg2 = "TextFileDataSource.subCompositeBlock: should NOT get called. ";
    
  //NOT IMPLEMENTED
	void subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds) {
    new SDBError(2, errMsg + "(bb, isb, isb)");
  }
  //NOT IMPLEMENTED
	void subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, RecordSpec recSpec) {
    new SDBError(2, errMsg + "(bb, isb, isb, rs)");
	}
  //NOT IMPLEMENTED
	void subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, FieldIDMapper mp) {
    new SDBError(2, errMsg + "(bb, isb, isb, fidmp");
  }


	void subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds){
    new SDBError(2, errMsg + "(cb, isb, isb)");
	}
	void subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, RecordSpec recSpec) {
		new SDBError(2, errMsg2 + "(cb, isb, isb, rs)");
	}
	void subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, FieldIDMapper mp) {
    new SDBError(2, errMsg2 + "cb, isb, isb, fidmp");
  }





  /** 
   *  Returns a string, could be used to save out the state
   */
  public String toString() {
    StringBuffer result =
        new StringBuffer("TextFileDataSource: theData.length=");
    // Before activate, or after deactivate, the length is reported as "null".
    if (theData != null)
      result.append(theData.length).append("\n");
    else
      result.append("null").append("\n");
    result.append(super.toString());
    return new String(result);
  }
    




    //-------------------------------------------------------------------
    //----------------------   Class Test Code -------------------------
    //-------------------------------------------------------------------
    public static void
    main(String args[]) {
		System.out.println("\n******************************\n"+
				"***TextFileDataSource Tests***\n" +
				"******************************");
		String file;
		AttributeDescriptor attrDescriptors[] = {
			new AttributeDescriptor(9, "Carbon"),
			new AttributeDescriptor(9, "Nitrogen"),
			new AttributeDescriptor(9, "Oxygen"),
			new AttributeDescriptor(9, "Bogosity")
		};
		RecordDescriptor recordDesc = new RecordDescriptor(attrDescriptors);
		// Bounds 0 to 63 with 4 attributes mean 256 values are read, though only the first 16
		// records are checked.
		file = "testdata/file.16-4.txt";
		
		System.out.println("\n\n***One Dimensional Test*** : " + file +"\n");
		AxisOrdering ordering = new AxisOrdering(1);
		ISBounds ISBounds1 =new ISBounds(new IntegerIndexSpaceID(0),
				new IntegerIndexSpaceID(63));
		TextFileDataSource ds1 =new TextFileDataSource("foo", recordDesc, 
				ISBounds1, ordering, file);
		ds1.activate();
		System.out.println(ds1);
		
		System.out.println("ds1.datum(<0>) should be {0.0, 0.1, 0.2, 0.3}-->" + 
				ds1.datum(new IntegerIndexSpaceID(0)));
		System.out.println("ds1.datum(<7>) should be {7.0, 7.1, 7.2, 7.3}-->" + 
				ds1.datum(new IntegerIndexSpaceID(7)));
		System.out.println("ds1.datum(<15>) should be {15.0, 15.1, 15.2, 15.3}-->" + 
				ds1.datum(new IntegerIndexSpaceID(15)));
		
		file = "testdata/colrow.16.4-1.txt";
		System.out.println("\n\n***Two Dimensional Test*** " + file +"\n");
		
		//Set up ISBounds, AxisOrdering, AttributeDescriptors, RecordDescriptor:
		ISBounds1 = new ISBounds(new IntegerIndexSpaceID(0,0),
                                 new IntegerIndexSpaceID(15,3));
        // The expected values show axis 1 varying slowest: <0,1> is 100 while <1,0> is 1.
        int TwoD_Ordering[] = {1, 0};
		ordering = new AxisOrdering(TwoD_Ordering);
		attrDescriptors =new AttributeDescriptor[] {
			new AttributeDescriptor(9, "Carbon")
		};
		recordDesc = new RecordDescriptor(attrDescriptors);
		
		ds1 = new TextFileDataSource("bar", recordDesc, ISBounds1, ordering, file);
		ds1.activate();
		System.out.println( "DS Ordering=" + ordering);
		System.out.println("ds1.datum(<0,0>) should be {0.0}-->" + 
				ds1.datum(new IntegerIndexSpaceID(0,0)));
		System.out.println("ds1.datum(<0,1>) should be {100}-->" + 
				ds1.datum(new IntegerIndexSpaceID(0,1)));
		System.out.println("ds1.datum(<1,0>) should be {1}-->" + 
				ds1.datum(new IntegerIndexSpaceID(1,0)));
		System.out.println("ds1.datum(<8,1>) should be {108}-->" + 
				ds1.datum(new IntegerIndexSpaceID(8,1)));
		System.out.println("ds1.datum(<8,2>) should be {208}-->" + 
				ds1.datum(new IntegerIndexSpaceID(8,2)));
		System.out.println("ds1.datum(<8,3>) should be {308}-->" + 
				ds1.datum(new IntegerIndexSpaceID(8,3)));
		System.out.println("ds1.datum(<15,2>) should be {215}-->" + 
				ds1.datum(new IntegerIndexSpaceID(15,2)));
		System.out.println("ds1.datum(<15,3>) should be {315}-->" + 
				ds1.datum(new IntegerIndexSpaceID(15,3)));
		System.out.println("ds1.datum(<14,3>) should be {314}-->" + 
				ds1.datum(new IntegerIndexSpaceID(14,3)));
		
		
		
		System.out.println("\n\n***Two Dimensional subblock() Test*** " + file +"\n");
		ISBounds bounds = new ISBounds(new IntegerIndexSpaceID(2,2), 
				new IntegerIndexSpaceID(10,3));
		DataBlock dblock = ds1.subblock(bounds);
		System.out.println("\n Bounds are "+bounds);
		System.out.println(ds1.dumpData());
		System.out.println("dblock.datum(<0,0>) should be {202}-->" + 
				dblock.datum(new IntegerIndexSpaceID(0,0)));
		System.out.println("dblock.datum(<0,1>) should be {302}-->" + 
				dblock.datum(new IntegerIndexSpaceID(0,1)));
		System.out.println("dblock.datum(<1,0>) should be {203}-->" + 
				dblock.datum(new IntegerIndexSpaceID(1,0)));
		System.out.println("dblock.datum(<4,0>) should be {206}-->" + 
				dblock.datum(new IntegerIndexSpaceID(4,0)));
		System.out.println("dblock.datum(<4,1>) should be {306}-->" + 
				dblock.datum(new IntegerIndexSpaceID(4,1)));
		System.out.println("dblock.datum(<8,0>) should be {210}-->" + 
				dblock.datum(new IntegerIndexSpaceID(8,0)));
		System.out.println("dblock.datum(<8,1>) should be {310}-->" + 
				dblock.datum(new IntegerIndexSpaceID(8,1)));
		System.out.println("dblock.datum(<7,1>) should be {309}-->" + 
				dblock.datum(new IntegerIndexSpaceID(7,1)));
		
		
		
		file = "testdata/file.8.8-4.txt";
		System.out.println("\n\n***Two Dimensional subblock(DataBlock,"+
				"  ISBounds, ISBounds, FieldIDMapper) Test***" + file + "\n");
		bounds = new ISBounds(new IntegerIndexSpaceID(0,0),
				new IntegerIndexSpaceID(7,7));
		RecordDescriptor rd = new RecordDescriptor( 
				new AttributeDescriptor[] {
      new AttributeDescriptor(8, "carbon"),
					new AttributeDescriptor(8, "nitrogen"),
					new AttributeDescriptor(8, "naugahyde"),
					new AttributeDescriptor(8, "freon") }
		);
		TextFileDataSource tfds4 = new TextFileDataSource("4 attributes",
				rd, bounds, null, file);
		tfds4.activate();
		
		
		FieldIDMapper fidm = new FieldIDMapper(
				new int[] { 1, 0, 3, 2 }, //composite fields
				new int[] { 0, 3, 1, 2} ); //component fields
		RecordSpec rs = new RecordSpec( new int[] { 1, 3, 2, 0} );
		// A 4 x 3 block. Only the 2 x 2 region (1,1)-(2,2) is filled, so the other cells keep
		// their initial values, shown as NaN in the expected output.
		bounds = new ISBounds(new IntegerIndexSpaceID(0,0), 
				new IntegerIndexSpaceID(3,2));
		//same as source # of attributes:
		DataBlock dblock4 =  new BasicBlock(bounds, rd.create(rs));
		
		
		//copies a chunk from the center of the source:
		ISBounds dstBounds = new ISBounds(new IntegerIndexSpaceID(1,1), 
				new IntegerIndexSpaceID(2,2));
		ISBounds srcBounds = new ISBounds(new IntegerIndexSpaceID(4,4), 
				new IntegerIndexSpaceID(5,5));
		tfds4.subblock(dblock4, dstBounds, srcBounds, fidm);
		
		System.out.println("Should be:");
		System.out.println("{NaN, NaN, NaN, NaN}\t"+
				"{NaN, NaN, NaN, NaN}\t{NaN, NaN, NaN, NaN}");
		System.out.println("{NaN, NaN, NaN, NaN}\t{44.2, 44.4,"+
				" 44.3, 44.1}\t{45.2, 45.4, 45.3, 45.1}");
		System.out.println("{NaN, NaN, NaN, NaN}\t{54.2, 54.4,"+
				" 54.3, 54.1}\t{55.2, 55.4, 55.3, 55.1}");
		System.out.println("{NaN, NaN, NaN, NaN}\t{NaN, NaN, NaN,"+
				" NaN}\t{NaN, NaN, NaN, NaN}");
		System.out.println();
		System.out.println(dblock4);
		
		
		file = "testdata/file.4.4.4-1.txt";
		System.out.println("\n\n***Three Dimensional Test*** " + file +"\n");
int ThreeD_Ordering[] = {0, 2, 1};
		// 4 x 4 x 4 bounds: 64 values of one attribute.
		ISBounds1 = new ISBounds( new IntegerIndexSpaceID(0,0,0),
				new IntegerIndexSpaceID(3,3,3));
		ordering = new AxisOrdering(ThreeD_Ordering);
		ds1 = new TextFileDataSource("baz", recordDesc, ISBounds1, ordering, file); 
		ds1.activate();
		System.out.println("ds1.datum(<0,0,0>) should be {0}-->" + 
				ds1.datum(new IntegerIndexSpaceID(0,0,0)));
		System.out.println("ds1.datum(<1,0,0>) should be {100}-->" + 
				ds1.datum(new IntegerIndexSpaceID(1,0,0)));
		System.out.println("ds1.datum(<0,1,0>) should be {1}-->" + 
				ds1.datum(new IntegerIndexSpaceID(0,1,0)));
		System.out.println("ds1.datum(<0,0,1>) should be {10}-->" + 
				ds1.datum(new IntegerIndexSpaceID(0,0,1)));
		System.out.println("ds1.datum(<1,1,1>) should be {111}-->" + 
				ds1.datum(new IntegerIndexSpaceID(1,1,1)));
		System.out.println("ds1.datum(<2,1,1>) should be {211}-->" + 
				ds1.datum(new IntegerIndexSpaceID(2,1,1)));
		System.out.println("ds1.datum(<1,2,1>) should be {112}-->" + 
				ds1.datum(new IntegerIndexSpaceID(1,2,1)));
		System.out.println("ds1.datum(<2,2,1>) should be {212}-->" + 
				ds1.datum(new IntegerIndexSpaceID(2,2,1)));
		System.out.println("ds1.datum(<1,1,2>) should be {121}-->" + 
				ds1.datum(new IntegerIndexSpaceID(1,1,2)));
		System.out.println("ds1.datum(<2,1,2>) should be {221}-->" + 
				ds1.datum(new IntegerIndexSpaceID(2,1,2)));
		System.out.println("ds1.datum(<1,2,2>) should be {122}-->" + 
				ds1.datum(new IntegerIndexSpaceID(1,2,2)));
		System.out.println("ds1.datum(<2,2,2>) should be {222}-->" + 
				ds1.datum(new IntegerIndexSpaceID(2,2,2)));
		System.out.println("ds1.datum(<3,3,3>) should be {333}-->" + 
				ds1.datum(new IntegerIndexSpaceID(3,3,3)));
		System.out.println("ds1.datum(<2,3,3>) should be {233}-->" + 
				ds1.datum(new IntegerIndexSpaceID(2,3,3)));
		System.out.println("ds1.datum(<3,2,3>) should be {332}-->" + 
				ds1.datum(new IntegerIndexSpaceID(3,2,3)));
		System.out.println("ds1.datum(<3,3,2>) should be {323}-->" + 
				ds1.datum(new IntegerIndexSpaceID(3,3,2)));
		

		System.out.println("++++++++++++ end tests ++++++++++++");
	}	


}
