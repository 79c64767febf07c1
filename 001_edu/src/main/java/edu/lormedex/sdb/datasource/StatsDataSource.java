package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;

// general class that provides a measure of performance
public class StatsDataSource extends PhysicalDataSource {
	/**
	 * Running totals kept from construction onward; nothing here resets them, and printStats only
	 * reads them.
	 */
	private long numSubblockCalls = 0;
	private long numDatumCalls = 0;
	private long numStencilCalls = 0;
	private long totalDataVolume = 0;

	//-------------------------------------------------------------------
	//------------------   Constructors and initalizers   ---------------
	//-------------------------------------------------------------------
	/**
	 * Constructs a new StatsDataSource with the specified ISBounds and AxisOrdering.
	 * @param name The DataSource's name.
	 * @param rd The RecordDescriptor describing the data values stored at each datum.
	 * @param isb The ISBounds describing this DataSource's axes.
	 * @param ordering The AxisOrdering describing this DataSource's "Data Reading Order".
	 * @param URL The URL of the data file.
	 */
	public
	StatsDataSource(String name, RecordDescriptor rd, 
                  ISBounds isb, AxisOrdering ordering, String URL) {
        super(name, rd, isb, ordering, URL);
	}

	/**
	 * Constructs a StatsDataSource from the FDLDescriptor of a file.
	 * NOTE: this must be turned into a DataSource before it is useful.
	 * @param fdld the FDLDescriptor of the file
	 */
	public
	StatsDataSource(FDLDescriptor fdld) {
	  super("StatsDataSource", fdld.getRecordDescriptor(),
          fdld.getBounds(), fdld.getAxisOrdering(), fdld.getDataFileURL());
	}


	/**
	 * Constructs a three-dimensional StatsDataSource with placeholder
	 * record descriptor, bounds, ordering and URL.
	 */
	public
	StatsDataSource() {
	  // Placeholder record, 3-D bounds and ordering, enough for counting requests without a data
	  // file.
	  super("StatsDataSource", new RecordDescriptor("foo", 'f', 1),
          new ISBounds(3), new AxisOrdering(3), "URL");
	}


  
  /**
   * Marks this DataSource as activated; no data is loaded.
   */
	public void
	activate() {
        // Only the flag changes. No file is opened, so the URL may be a placeholder, as in the
        // no-argument constructor.
        isActivated = true;
	}

	// deactivates this instance
	public void
	deactivate() {
        isActivated = false;
	}

	/**
	 * Prints the four totals, one per line, each tagged with a "%%%" prefix.
	 */
	public void printStats() {
	  System.out.println("%%% numSubblockCalls " + numSubblockCalls);
	  System.out.println("%%% numDatumCalls " + numDatumCalls);
	  System.out.println("%%% numStencilCalls " + numStencilCalls);
	  System.out.println("%%% totalDataVolume " + totalDataVolume);
	}

	/**
	 * Counts a datum request and the size of the requested Datum;
	 * no data is copied.
   * @param dtm Pre-allocated Datum whose size is counted.
   * @param did The ID of the requested Datum.
   * @param mp FieldIDMapper, maps component fields to composite fields 
   *  (if any Datum values are of type CompositeDatum)
	 */
	public void
	datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
    numDatumCalls++;
    // Volume here is the byte size of the caller's Datum, not of this source's record, so a Datum
    // holding a subset of the fields adds less.
    totalDataVolume += dtm.byteSize();
	}

	/**
	 * Counts a subblock request and the volume of srcBnds;
	 * no data is copied.
   * @param dstBlk The destination BasicBlock (unused).
   * @param dstBnds ISBounds of the destination subspace (unused).
	 * @param srcBnds ISBounds describing the requested subspace of this DataSource.
   * @param recSpec RecordSpec of the request (unused).
	 */
	void
	subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, RecordSpec recSpec) {
    numSubblockCalls++;
    // Each subblock request adds the volume of srcBnds times this source's byteSize(), e.g. a 4 x
    // 4 region with a 16-byte record adds 256. The same sum is used in every subBasicBlock and
    // subCompositeBlock overload, so totals stay comparable across them.
    totalDataVolume += srcBnds.volume() * byteSize();
	}

	/**
	 * Counts a subblock request and the volume of srcBnds;
	 * no data is copied.
   * @param dstBlk The destination BasicBlock (unused).
   * @param dstBnds ISBounds of the destination subspace (unused).
   * @param srcBnds ISBounds describing the requested subspace of this DataSource.
	 */
	void
	subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds) {
    numSubblockCalls++;
    totalDataVolume +=  srcBnds.volume() * byteSize();
	}

	/**
	 * Counts a subblock request and the volume of srcBnds;
	 * no data is copied.
   * @param dstBlk The destination BasicBlock (unused).
   * @param dstBnds ISBounds of the destination subspace (unused).
	 * @param srcBnds ISBounds describing the requested subspace of this DataSource.
   * @param mp FieldIDMapper of the request (unused).
	 */
	void
	subBasicBlock(BasicBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, FieldIDMapper mp) {
    numSubblockCalls++;
    totalDataVolume += srcBnds.volume() * byteSize();
	}

	/**
	 * Counts a subblock request and the volume of srcBnds;
	 * no data is copied.
  * @param dstBlk The destination CompositeBlock (unused).
   * @param dstBnds ISBounds of the destination subspace (unused).
	 * @param srcBnds ISBounds describing the requested subspace of this DataSource.
	 */
	void
	subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds) {
    numSubblockCalls++;
    totalDataVolume += srcBnds.volume() * byteSize();
	}

  /**
   * Counts a subblock request and the volume of srcBnds;
   * no data is copied.
   * @param dstBlk The destination CompositeBlock (unused).
   * @param dstBnds ISBounds of the destination subspace (unused).
   * @param srcBnds ISBounds describing the requested subspace of this DataSource.
   * @param recSpec RecordSpec of the request (unused).
   */
	void
	subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, RecordSpec recSpec) {
    numSubblockCalls++;
    totalDataVolume += srcBnds.volume() * byteSize();
	}

	/**
	 * Counts a subblock request and the volume of srcBnds;
	 * no data is copied.
   * @param dstBlk The destination CompositeBlock (unused).
   * @param dstBnds ISBounds of the destination subspace (unused).
   * @param srcBnds ISBounds describing the requested subspace of this DataSource.
   * @param mp FieldIDMapper of the request (unused).
   */
	void
	subCompositeBlock(CompositeBlock dstBlk, ISBounds dstBnds, ISBounds srcBnds, FieldIDMapper mp) {
    numSubblockCalls++;
    totalDataVolume += srcBnds.volume() * byteSize();
	}

  public void
  subblock(DSBlockStencil stencil) {
    boolean genPOV = false;
    int size = stencil.size();
    // An empty stencil returns before any counter moves, so it is not counted as a stencil call.
    if (size == 0) return;

    numStencilCalls++;
    // Every block in the stencil also counts as one subblock call, so numSubblockCalls mixes
    // single requests and stencil members.
    numSubblockCalls += size;
    // One ISBounds is reused: getIndexedBounds overwrites it for each stencil entry.
    ISBounds sBounds = new ISBounds(dimensionality);

    if (genPOV) {
      if (numStencilCalls == 1) {
        stencil.getIndexedBounds(sBounds, 0);
        int[] dimensions = sBounds.getDimensionsArray();
        int[] lowerA = {900, 1200, 1100};
        int[] upperA = new int[3];
        for (int i = 0; i < 3; i++) upperA[i] = lowerA[i] + dimensions[i];
        System.out.print("cacheblock(");
        for (int j = 0; j < dimensionality; j++) 
          System.out.print(lowerA[j]+", ");
        System.out.print(upperA[0]);
        for (int j = 1; j < dimensionality; j++) 
          System.out.print(", " + upperA[j]);
        System.out.println(")");
      }
      if (numStencilCalls % 2 == 0) {
        System.out.println("color1()");
      } else {
        System.out.println("color2()");
      }
    }

    for (int i = 0; i < size; i++) {
      stencil.getIndexedBounds(sBounds, i);
      totalDataVolume += sBounds.volume() * byteSize();
      if (genPOV) {
        IndexSpaceID lower = sBounds.getLower();
        IndexSpaceID upper = sBounds.getUpper();
        System.out.print("cacheblock(");
        for (int j = 0; j < dimensionality; j++) 
          System.out.print(lower.getCoord(j)+", ");
        System.out.print(upper.getCoord(0));
        for (int j = 1; j < dimensionality; j++) 
          System.out.print(", " + upper.getCoord(j));
        System.out.println(")");
      }
    }
  }
}
