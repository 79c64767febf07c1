/*
 * Moves a two-dimensional plane through a three-dimensional data source along a normal vector, one
 * step at a time, and copies the data the plane cuts through into an internal block that every
 * data accessor here reads. The constructor scales the normal so that its largest component is ±1
 * and picks that component's axis as the projection axis. A mapper solves the plane equation for
 * that coordinate from the two in-plane indices. init, next and end place the plane and call
 * fillBlock. When the source is a MultiBlockCacheDataSource, an IOThread collects the cache
 * partitions the coming planes cross into a stencil and passes it to prefetch, using its own fetch
 * fields and scratch IDs. The iterator joins that thread before it reuses them.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.Values;

@SuppressWarnings("unused")
/**
 * An iterator that fills a plane in arbitrary space with data from a data
 * source bound to a given IndexSpace.
 */
public class ObliquePlaneIterator extends DataBlock implements
		ObliquePlaneIteratorInterface {

	/**
	 * Holds the data of the current plane; fillBlock overwrites it on every step, and the datum
	 * and subblock methods below delegate to it.
	 */
	protected BasicBlock theBlock;

	protected DataSource theSource;

	protected int spaceDimensionality;

	/**
	 * currentStep runs from 0 to numSteps-1; next stops advancing once it would reach numSteps.
	 */
	protected int currentStep=0, numSteps;

	/**
	 * Becomes false when next passes the last step, or when init finds numSteps is zero or less.
	 */
	protected boolean valid;

	/**
	 * Centre of the current plane in source coordinates, equal to startPoint plus currentStep
	 * times the normal.
	 */
	protected double[] currentPoint;

	protected double[] startPoint;

	/**
	 * Plane centre used only by the fetch methods, so the IO thread does not disturb currentPoint,
	 * which fillBlock is reading.
	 */
	protected double[] prefetchPoint;

	/**
	 * After construction, components whose magnitude is below 0.5/numSteps are zero and the
	 * projection component is ±1.
	 */
	protected float normal[];

	/**
	 * Fractional in-plane drift for each non-projection axis; each time a total reaches 1, the
	 * plane bounds move one cell and the total drops by 1.
	 */
	protected double shiftTotals[];

	/**
	 * Axis with the largest normal magnitude; the plane is indexed by the two remaining axes.
	 */
	protected int projectionAxis;

	protected ISIterator planeIterator;

	protected ISBounds planeBounds;

	protected ISBounds startBounds;

	protected ISBoundsIterator fetchIterator;

	protected ISBounds fetchBounds;

	protected int[] blockDimensionsArray;

	protected PlaneMapper planemapper;

	/**
	 * The two non-projection axes, in increasing order, set by the switch in the constructor.
	 */
	protected int plane0, plane1;

	/**
	 * cachePartitioning projected along the projection axis, so it gives partitions in plane
	 * coordinates.
	 */
	protected RegularISPartitioning planePartitioning;

	protected ISBounds dilatedFetchBounds;

	/**
	 * spaceLocation is written by the fetch code and mainSpaceLocation by fillBlock, so the IO
	 * thread and the stepping thread never share a target; block_plane_offset follows the plane's
	 * lower corner.
	 */
	protected IntegerIndexSpaceID spaceLocation, mainSpaceLocation, blockLocation,
			block_plane_offset;
	
	/**
	 * scratchID2D and scratchID3D belong to the fetch code, mainScratchID2D to fillBlock, for the
	 * same separation between the two threads.
	 */
	protected IndexSpaceID scratchID2D, mainScratchID2D, scratchID3D;

	protected double absNormal[];

	/**
	 * Per-axis sign of the normal: 1, -1 or 0.
	 */
	protected int normalSigns[];

	/**
	 * Per non-projection axis: +1 for a positive normal component, otherwise -1; a zero component
	 * never shifts, because its absNormal is 0.
	 */
	protected int shiftDirections[];

	/**
	 * Number of steps the plane can take before it crosses a cache block along some axis;
	 * setDataSource computes it for block-cache sources.
	 */
	protected int prefetchInterval;

	protected boolean threaded=true;

	/**
	 * Volatile because the IO thread clears it through removePrefetchThread when it finishes,
	 * while the stepping thread reads it.
	 */
	protected volatile IOThread prefetchThread=null;
	
	protected int [] sQBLowerInts, sQBUpperInts, datumCoords1;
	
	protected ISBounds sourceQueryBounds;
	
	/**
	 * Passed to every pdatum read in fillBlock.
	 */
	protected CacheContext mainCacheContext;
	
	/**
	 * Maps source points to cache partition IDs during fetches.
	 */
	protected RegularISPartitioning cachePartitioning;
	
    protected Datum datum;
    
    /**
     * Partition IDs collected by one fetch; each fetch clears it first and then hands it to
     * prefetch once.
     */
    protected DSBlockStencil stencil;
    
    /**
     * Two-dimensional scratch used only by getPlane3DVertices, so that public call shares no
     * scratch with fillBlock or the IO thread.
     */
    protected IndexSpaceID externalScratchID;
    
    protected boolean SPBlockShape=true;
    
    /**
     * Once set, fillBlock starts no further IO threads until init resets it.
     */
    protected boolean stoppedPrefetching=false;
    
    /**
     * Same as the full constructor, with threaded prefetching on.
     */
    public ObliquePlaneIterator(IndexSpaceID planeShape, IndexSpaceID startpoint,
	    float[] normal, int numsteps, DataSource source) {
	this(planeShape, startpoint, normal, numsteps, true, source);
    }

    /**
     * planeShape is the size of the plane; the projection of startpoint along the projection axis
     * gives the plane's centre; numsteps is the number of planes visited.
     */
    public ObliquePlaneIterator(IndexSpaceID planeShape, IndexSpaceID startpoint,
	    float[] normal, int numsteps, boolean threaded, DataSource source) {
    	super(new ISBounds(planeShape), source.getRecordDescriptor());
	this.threaded = threaded;
	theBlock = new BasicBlock(new ISBounds(planeShape),source.getRecordDescriptor());
	theSource = source;
	numSteps = numsteps;
	int d=spaceDimensionality=theSource.dim();
	externalScratchID=new IntegerIndexSpaceID(new int[d-1]);
	currentPoint = new double[d];
	startPoint = new double[d];
	prefetchPoint = new double[d];
	absNormal = new double[d];
	normalSigns = new int[d];
	shiftDirections = new int[d - 1]; // plane is d-1 dimensional
	shiftTotals = new double[d - 1];
	// Works on a copy, so setEffectiveZeros and reduceByCoord leave the caller's array unchanged.
	this.normal = (float[])normal.clone();
	// Small components are zeroed before the scaling, so they never make the plane drift. Example:
	// normal (0.2, -0.8, 0.4) gives projection axis 1, and the scaled normal is (0.25, -1, 0.5).
	setEffectiveZeros(this.normal,numsteps);
	projectionAxis=findMax(normal);
	reduceByCoord(this.normal,projectionAxis);
	for (int i = 0, j = 0; i < d; i++) {
	    // The start sits half a cell above the given index on every axis; the mappers later
	    // truncate with (int) casts.
	    startPoint[i] = startpoint.getCoord(i) + 0.5;
	    absNormal[i] = Math.abs(this.normal[i]);
	    normalSigns[i] = 0;
	    normalSigns[i] = (this.normal[i] > 0) ? 1 : normalSigns[i];
	    normalSigns[i] = (this.normal[i] < 0) ? -1 : normalSigns[i];
	    if(i!=projectionAxis){
		// A zero component gets -1 here, but its absNormal of 0 keeps its shift total at 0, so it
		// never moves.
		shiftDirections[j] = (this.normal[i] > 0) ? 1 : -1;
		j++;
	    }
	}
	// Only axes 0 to 2 are handled, so the code assumes a three-dimensional source.
	switch(projectionAxis){
	case 0:
	    planemapper=new PlaneMapper_i();
	    plane0=1;plane1=2;
	    break;
	case 1:
	    planemapper=new PlaneMapper_j();
	    plane0=0;plane1=2;
	    break;
	case 2:
	    planemapper=new PlaneMapper_k();
	    plane0=0;plane1=1;
	    break;
	}
	// create iterators
	startBounds=ISBounds.createCentered(planeShape,
	    		  startpoint.project(projectionAxis));
	// Cloned so that next and end can move planeBounds while startBounds stays the origin that
	// init, end and setFetchPlane restart from.
	planeBounds = (ISBounds) startBounds.clone();
	fetchBounds = (ISBounds) startBounds.clone();
	planeIterator = new ISIterator(planeBounds);
	// Provisional iterator with a unit step; setDataSource replaces it with one that steps by
	// cache-block size for block-cache sources.
	fetchIterator = new ISBoundsIterator(planeBounds, new int[] { 1, 1 });
	spaceLocation = new IntegerIndexSpaceID(new int[d]);
	mainSpaceLocation = new IntegerIndexSpaceID(new int[d]);
	blockLocation = new IntegerIndexSpaceID(new int[d - 1]);
	scratchID2D = new IntegerIndexSpaceID(new int[d - 1]);
	mainScratchID2D = new IntegerIndexSpaceID(new int[d - 1]);
	scratchID3D = new IntegerIndexSpaceID(new int[d]);
	// Starts at the plane's lower corner and moves with planeBounds as the plane shifts.
	block_plane_offset = new IntegerIndexSpaceID(planeBounds.getLowerArray());
	datum = theSource.createDatum();
	sQBLowerInts = new int[d];//for sourceQueryBounds
	sQBUpperInts = new int[d];
	datumCoords1 = new int[d];
	sourceQueryBounds = new ISBounds(d);
	mainCacheContext=new CacheContext(d);
	stoppedPrefetching=false;
	// A block-cache source handed in here gets the same prefetch setup as through setDataSource.
	setDataSource(source);
    }
    
    /**
     * If the components of the normal vector are too small,
     * say less than 0.5/numsteps, then assume zero.
     * @param normal
     * @param numsteps
     */
    public static void setEffectiveZeros(float[]normal, int numsteps){
    	// Example: numsteps 100 gives epsilon 0.005, so a component of 0.004 becomes 0; over 100
    	// steps it would have moved the plane only 0.4 of a cell.
    	int d=normal.length;
    	float epsilon=0.5f/numsteps;
    	for(int i=0;i<d;i++){
    		normal[i]=(Math.abs(normal[i]) < epsilon ? 0 : normal[i]);
    	}
    }

    /**
     * Rewinds to step 0 and reads the first plane.
     */
    public void init() {
	// A prefetch of an earlier pass shares the fetch fields and scratch IDs, so it ends first.
	waitOnIOThread();
	int d = spaceDimensionality;
	for (int i = 0; i < d; i++) {
	    currentPoint[i] = startPoint[i];
	}
	for (int j = 0; j < d - 1; j++) {
	    shiftTotals[j] = 0;
	}
	currentStep = 0;
	// A fresh clone, since next or end may have moved planeBounds.
	planeBounds = (ISBounds) startBounds.clone();
	block_plane_offset = new IntegerIndexSpaceID(planeBounds.getLowerArray());
	planeIterator.setBounds(planeBounds);
	fetchIterator.setBounds(planeBounds);
	// With numSteps of zero or less, the iterator stays invalid and no data is read.
	if(currentStep<numSteps) {
	    // The initial fill fetches synchronously, with no IO thread running yet.
	    fillBlock(true);
	    valid=true;
	}else valid=false;
	stoppedPrefetching=false;
    }

    /**
     * Advances the plane one step along the normal and refills the block; once invalid, further
     * calls do nothing and return false.
     */
    public boolean next() {
	int j = 0;
	int d = spaceDimensionality;
	boolean shift = false;
	if (valid) {
	    currentStep++;
	    if (currentStep < numSteps) {
		for (int i = 0; i < d; i++) {
		    // The projection coordinate moves by exactly ±1 per step, since that normal component
		    // was scaled to magnitude 1.
		    currentPoint[i] += normal[i];
		    if (i != projectionAxis) { // bookkeeping
			// Example: absNormal 0.25 shifts the plane one cell on that axis every fourth step.
			// Because absNormal is at most 1, there is at most one shift per axis per step.
			shiftTotals[j] += absNormal[i];
			if (shiftTotals[j] >= 1) {
			    shift = true;
			    planeBounds.move(j, shiftDirections[j]);
			    block_plane_offset.add(j, shiftDirections[j]);
			    // Keeps the remainder, so rounding does not build up across steps.
			    shiftTotals[j] -= 1.;
			}
			j++;
		    }
		}
		if (shift) {
		    planeIterator.setBounds(planeBounds);
		}
		fillBlock(false);
	    } else {
		valid = false;
	    }
	}
	return valid;
    }

    public boolean valid() {
	return valid;
    }

    /**
     * Jumps straight to the last plane; the shift on each axis is absNormal times the step,
     * truncated. Example: absNormal 0.25 with numSteps 10 gives step 9 and a shift of (int)2.25 =
     * 2, the same count next reaches after nine steps.
     */
    public void end() {
	int d = spaceDimensionality;
	currentStep = numSteps - 1;
	// Reset to the start, because the shifts below are absolute rather than incremental.
	planeBounds.set(startBounds);
	for (int i = 0, j = 0; i < d; i++) {
	    currentPoint[i] = startPoint[i] + normal[i] * currentStep;
	    if (i != projectionAxis) {
		// bookkeeping
		planeBounds.move(j, (int) (shiftDirections[j] * absNormal[i]
			* currentStep));
		block_plane_offset.add(j, (int) (shiftDirections[j] * absNormal[i]
			* currentStep));
		j++;
	    }
	}
	planeIterator.setBounds(planeBounds);
	fetchIterator.setBounds(planeBounds);
	fillBlock(false);
	valid = true;
    }

    /*
     * Use ISIterator to visit all possible sites where each partition could
     * intersect fetchBounds. For each site, use the vertices of fetchBounds to
     * look for other partitions. However, this algorithm can bring in some
     * partitions which aren't actually in fetchBounds.
     */
    protected void fetch(double[] centerPoint, ISBoundsIterator planeIterator,
			 boolean fetchCurrent, boolean fetchNext) {
    	try{//sources that are not MultiBlockCacheDataSources are not prefetched
	    MultiBlockCacheDataSource mbcds=(MultiBlockCacheDataSource)theSource;
	    stencil.clear();
	    planeIterator.init();
	    while (planeIterator.valid()) { 
	    	handleInteriorPartition(centerPoint, planeIterator, fetchCurrent,
	            			fetchNext, mbcds);
		planeIterator.next();
	    }
	    mbcds.prefetch(stencil);
	}catch(ClassCastException e){
	}
    }

    /**
     * Same tile scan as handleInteriorPartition, except that the partition layer at the plane edge
     * named by axis and upper uses edgeTemplate in place of defaultTemplate.
     */
    void handleEdgePartition(double[] centerPoint, ISBoundsIterator planeIterator,
			     boolean fetchCurrent, boolean fetchNext,
			     MultiBlockCacheDataSource mbcds,
			     int axis, boolean upper){
	int[]id3D=scratchID3D.refCoords();
	int[] id2D = scratchID2D.refCoords();
	planeIterator.getVertex(0, id2D);
	planemapper.map(normal, centerPoint, spaceLocation, scratchID2D); 
	scratchID3D = cachePartitioning.map(spaceLocation,scratchID3D);
	int max = id3D[projectionAxis];
	int min = id3D[projectionAxis];
	for (int v = 1; v < 4; v++) {
	    planeIterator.getVertex(v, id2D);
	    planemapper.map(normal, centerPoint, spaceLocation, scratchID2D);
	    scratchID3D = cachePartitioning.map(spaceLocation, scratchID3D);
	    int currentCoord = id3D[projectionAxis];
	    if (max < currentCoord) { 
		max = currentCoord; 
	    }
	    if (min > currentCoord) { 
		min = currentCoord;
	    }
	}
	// On an upper edge, a moving axis takes the highest layer the tile touches, and a lower edge
	// takes the lowest.
	int edgeblock=min;
	if(upper){
	    edgeblock=(absNormal[axis]>0 ? max : min);
	}else{
	    edgeblock=(absNormal[axis]>0 ? min : max);
	}
	for (int p = min; p <= max; p++) {
	    id3D[projectionAxis]=p;
			    if (fetchCurrent) {
				mbcds.addToStencil(stencil,scratchID3D);
			    }
			    if (fetchNext) {// prefetch adjacent partitions for use in stepping from one plane to the next
				if (p==edgeblock) {
				    edgeTemplate(scratchID3D, projectionAxis, axis, upper, mbcds);
				}else{
				    defaultTemplate(scratchID3D, mbcds);
				}
			    }
	}

    }

    /**
     * Maps the four corners of the current tile through the plane at centerPoint into cache
     * partition IDs, and records the lowest and highest partition along the projection axis.
     */
    void handleInteriorPartition(double[] centerPoint, ISBoundsIterator planeIterator,
				 boolean fetchCurrent, boolean fetchNext,
				 MultiBlockCacheDataSource mbcds){
	int[]id3D=scratchID3D.refCoords();
	int[] id2D = scratchID2D.refCoords();
	planeIterator.getVertex(0, id2D);
	planemapper.map(normal, centerPoint, spaceLocation, scratchID2D); 
	// id3D is read after each map, so the partition coordinates must land in the array taken from
	// scratchID3D above.
	scratchID3D = cachePartitioning.map(spaceLocation,scratchID3D);
	int max = id3D[projectionAxis];
	int min = id3D[projectionAxis];
	for (int v = 1; v < 4; v++) {
	    planeIterator.getVertex(v, id2D);
	    planemapper.map(normal, centerPoint, spaceLocation, scratchID2D);
	    scratchID3D = cachePartitioning.map(spaceLocation, scratchID3D);
	    int currentCoord = id3D[projectionAxis];
	    if (max < currentCoord) { 
		max = currentCoord; 
	    }
	    if (min > currentCoord) { 
		min = currentCoord;
	    }
	}
	// Visits every partition layer the tile spans along the projection axis: fetchCurrent adds the
	// layer itself, and fetchNext adds the neighbours the plane moves into.
	for (int p = min; p <= max; p++) {
	    id3D[projectionAxis]=p;
			    if (fetchCurrent) {
				mbcds.addToStencil(stencil,scratchID3D);
			    }
			    if (fetchNext) {// prefetch adjacent partitions for use in stepping from one plane to the next
				defaultTemplate(scratchID3D, mbcds);
			    }
	}
    }

    /**
     * Adds the seven partitions that differ from cid by 0 or normalSigns on each axis, every
     * corner of that unit cube except cid. It works on a copy, so cid is unchanged; a zero sign
     * makes entries repeat, including cid itself.
     */
    void defaultTemplate(IndexSpaceID cid, MultiBlockCacheDataSource mbcds){
	IndexSpaceID id = cid.copyID();
	int coords[] = id.refCoords();
	coords[2] += normalSigns[2];
	mbcds.addToStencil(stencil,id);
	coords[1] += normalSigns[1];
	mbcds.addToStencil(stencil,id);
	coords[2] -= normalSigns[2];
	mbcds.addToStencil(stencil,id);
	coords[1] -= normalSigns[1];
	coords[0] += normalSigns[0];
	mbcds.addToStencil(stencil,id);
	coords[2] += normalSigns[2];
	mbcds.addToStencil(stencil,id);
	coords[1]+=normalSigns[1];
	mbcds.addToStencil(stencil,id);
	coords[2] -= normalSigns[2];
	mbcds.addToStencil(stencil,id);
    }

    /*
     * Return the template for the upper,lower or back,front edge. axis=1,2 are
     * the other non-projection axes and upper=true,false are upper and lower.
     */
    void edgeTemplate(IndexSpaceID cid, int projectionAxis, int axis,
		      boolean upper, MultiBlockCacheDataSource mbcds) {
	// case upper && normalSigns[axis]>0 || (lower || normalSigns[axis]<0)
	IndexSpaceID id = cid.copyID();
	// Works on a copy, so the caller's ID is not moved.
	int[] coords = id.refCoords();
	boolean addExtra = false;
	// Axis indices 0, 1 and 2 sum to 3, so this is the third axis. Example: projection 2 and axis
	// 0 give 1.
	int remainingAxis = 3 - (projectionAxis + axis);
	// With no normal component along axis, the plane never crosses that edge, so only the next
	// layer along the projection axis and the remaining axis are added.
	if (normalSigns[axis] == 0) {
	    coords[projectionAxis] += normalSigns[projectionAxis];
	    mbcds.addToStencil(stencil,id);
	    if (normalSigns[remainingAxis] != 0) {
		coords[remainingAxis] += normalSigns[remainingAxis];
		mbcds.addToStencil(stencil,id);
		coords[projectionAxis] -= normalSigns[projectionAxis];
		mbcds.addToStencil(stencil,id);
	    }
	    return;
	}
	// if ray passes into diagonal partition
	int pAxisBoundary = cachePartitioning.getPartitionBoundary(id,
			projectionAxis, normalSigns[projectionAxis] > 0);
	// if normal[axis]>0 then upperBoundary else lowerBoundary
	int axisBoundary = cachePartitioning.getPartitionBoundary(id, axis,
			normalSigns[axis] > 0);
	// Extrapolates along the normal from the partition coordinates to the projection-axis
	// boundary; addExtra then adds the diagonal neighbour when a reaches the axis boundary on the
	// edge being handled.
	float a = (pAxisBoundary - coords[projectionAxis]) * normal[axis]
			/ normal[projectionAxis] + coords[axis];
	// Branches on whether the plane moves toward the handled edge along axis, which sets the order
	// of steps through the neighbours.
	if ((upper && normalSigns[axis] > 0)
			|| (!upper && (normalSigns[axis] < 0))) {
	    if (upper) {
		addExtra = (a >= axisBoundary);
	    } else {
		addExtra = (a <= axisBoundary);
	    }
	    coords[projectionAxis] += normalSigns[projectionAxis];
	    mbcds.addToStencil(stencil,id);
	    coords[axis] += normalSigns[axis];
	    mbcds.addToStencil(stencil,id);
	    coords[projectionAxis] -= normalSigns[projectionAxis];
	    if (addExtra) {
		mbcds.addToStencil(stencil,id);
	    }
	    if (normalSigns[remainingAxis] != 0) {
		coords[axis] -= normalSigns[axis];
		coords[remainingAxis] += normalSigns[remainingAxis];
		coords[projectionAxis] += normalSigns[projectionAxis];
		mbcds.addToStencil(stencil,id);
		coords[axis] += normalSigns[axis];
		mbcds.addToStencil(stencil,id);
		coords[projectionAxis] -= normalSigns[projectionAxis];
		if (addExtra) {
		    mbcds.addToStencil(stencil,id);
		}
	    }
	} else {// upper(lower) and normalSigns[axis]<0(>0)
	    if (upper) {
		addExtra = (a >= axisBoundary);
	    } else {
		addExtra = (a <= axisBoundary);
	    }
	    coords[axis] += normalSigns[axis];
	    mbcds.addToStencil(stencil,id);
	    coords[projectionAxis] += normalSigns[projectionAxis];
	    mbcds.addToStencil(stencil,id);
	    coords[axis] -= normalSigns[axis];
	    if (addExtra) {
		mbcds.addToStencil(stencil,id);
	    }
	    if (normalSigns[remainingAxis] != 0) {
		coords[projectionAxis] -= normalSigns[projectionAxis];
		coords[remainingAxis] += normalSigns[remainingAxis];
		coords[axis] += normalSigns[axis];
		mbcds.addToStencil(stencil,id);
		coords[projectionAxis] += normalSigns[projectionAxis];
		mbcds.addToStencil(stencil,id);
		coords[axis] -= normalSigns[axis];
		if (addExtra) {
		    mbcds.addToStencil(stencil,id);
		}
	    }
	}
    }

    /*
     * Use ISIterator to visit all possible sites where each partition could
     * intersect fetchBounds. For each site, use the vertices of fetchBounds to
     * look for other partitions. However, this algorithm can bring in some
     * partitions which aren't actually in fetchBounds.
     */
    protected void fetchWorks(double[] centerPoint, ISBoundsIterator planeIterator,
			 boolean fetchCurrent, boolean fetchNext) {
    	try{//sources that are not MultiBlockCacheDataSources are not prefetched
    		MultiBlockCacheDataSource mbcds=(MultiBlockCacheDataSource)theSource;
    		// Same tile walk as fetch with the corner mapping inline. For the next step it adds,
    		// for each layer p, the four in-plane combinations of 0 or normalSigns around the last
    		// corner's partition, both at p and one layer further along the normal.
    		int[]tempcoords=new int[3];
    		stencil.clear();
    		int[] id2D = scratchID2D.refCoords();
    		int[] id3D = scratchID3D.refCoords();
    		planeIterator.init();
    		while (planeIterator.valid()) { 
    			planeIterator.getVertex(0, id2D);
    			planemapper.map(normal, centerPoint, spaceLocation, scratchID2D); 
    			scratchID3D = cachePartitioning.map(spaceLocation,scratchID3D);
    			int max = id3D[projectionAxis];
    			int min = id3D[projectionAxis];
    			for (int v = 1; v < 4; v++) {
    				planeIterator.getVertex(v, id2D);
    				planemapper.map(normal, centerPoint, spaceLocation, scratchID2D);
    				scratchID3D = cachePartitioning.map(spaceLocation, scratchID3D);
    				int currentCoord = id3D[projectionAxis];
    				if (max < currentCoord) { 
    					max = currentCoord; 
    				}
    				if (min > currentCoord) { 
    					min = currentCoord;
    				}
    			}
    			for(int i=0;i<3;i++) tempcoords[i]=id3D[i];
    			for (int p = min; p <= max; p++) {
    				id3D[projectionAxis]=p;
    				if (fetchCurrent) {
    					if(p<=max) mbcds.addToStencil(stencil,scratchID3D);
    				}
    				if (fetchNext) {// prefetch adjacent partitions for use in stepping from one plane to the next
    					for(int i=0;i<4;i++){
    						switch(projectionAxis){
    						case 0:
    							id3D[0]=p;id3D[1]=tempcoords[1]+normalSigns[1]*(i&1);id3D[2]=tempcoords[2]+normalSigns[2]*((i>>1)&1);
    							mbcds.addToStencil(stencil,scratchID3D);
    							id3D[0]=p+normalSigns[0];
    							mbcds.addToStencil(stencil,scratchID3D);
    							break;
    						case 1:
    							id3D[0]=tempcoords[0]+normalSigns[0]*(i&1);id3D[1]=p;id3D[2]=tempcoords[2]+normalSigns[2]*((i>>1)&1);
    							mbcds.addToStencil(stencil,scratchID3D);
    							id3D[1]=p+normalSigns[1];
    							mbcds.addToStencil(stencil,scratchID3D);
    							break;
    						case 2:
    							id3D[0]=tempcoords[0]+normalSigns[0]*(i&1);id3D[1]=tempcoords[1]+normalSigns[1]*((i>>1)&1);id3D[2]=p;
    							mbcds.addToStencil(stencil,scratchID3D);
    							id3D[2]=p+normalSigns[2];
    							mbcds.addToStencil(stencil,scratchID3D);
    							break;
    						}
    					}
    				}
    			}
    			planeIterator.next();
    		}
    		mbcds.prefetch(stencil);
    	}catch(ClassCastException e){
    	}
    }

    /**
     * Positions fetchIterator and prefetchPoint on the plane of the given step, then adds only the
     * neighbours the following planes enter; the IO thread runs this.
     */
    protected void fetchNext(int step) {
	setFetchPlane(fetchIterator, prefetchPoint, step);
	fetch(prefetchPoint, fetchIterator, false, true);
    }
    
    /**
     * Same positioning, adding only the partitions of that plane; used when no IO thread is
     * running.
     */
    protected void fetchCurrent(int step) {
	setFetchPlane(fetchIterator, prefetchPoint, step);
	fetch(prefetchPoint, fetchIterator, true, false);
    }
    
    /**
     * Adds the plane's own partitions and their forward neighbours; used by the first threaded
     * fill.
     */
    protected void fetchCurrentandNext(int step){
	setFetchPlane(fetchIterator, prefetchPoint, step);
	fetch(prefetchPoint, fetchIterator, true, true);
    }

    /**
     * Steps over the plane in tiles of one cache block's in-plane size, anchored at the iteration
     * space's projected lower corner, so each tile lines up with one cache partition.
     */
    protected ISBoundsIterator createPrefetchIterator(ISBounds planeBounds,
	    ISBounds iterationSpace, IndexSpaceID blockDimensions) {
	int[] planePartitionDimensions = blockDimensions.project(projectionAxis)
		.getCoords();
	IntegerIndexSpaceID planeAnchorPoint = (IntegerIndexSpaceID) iterationSpace
		.getLower().project(projectionAxis);
	return new ISBoundsIterator(planeBounds, planeAnchorPoint,
		planePartitionDimensions);
    }

    /**
     * Builds the plane for any step straight from startBounds with the same truncated shifts as
     * end, so the IO thread needs none of the incremental state that next changes.
     */
    protected void setFetchPlane(ISBoundsIterator planeIterator, double[] point, int step) {
	int lower[], upper[];
	// Reset first, because the shifts below are absolute.
	fetchBounds.set(startBounds);
	int d = point.length;
	lower = fetchBounds.getLowerArray();
	upper = fetchBounds.getUpperArray();
	for (int i = 0, j = 0; i < d; i++) {
	    point[i] = startPoint[i] + normal[i] * step;
	    if (i != projectionAxis) {
		// bookkeeping
		int shiftDistance = (int) (shiftDirections[j] * absNormal[i]
			* step);
		lower[j] += shiftDistance;
		upper[j] += shiftDistance;
		j++;
	    }
	}
	planeIterator.setBounds(fetchBounds);
	planePartitioning = cachePartitioning
		.project(projectionAxis);
	dilatedFetchBounds = planePartitioning.map(fetchBounds);
    }

    /**
     * Starts or waits on prefetching as the step requires, then reads every cell of the current
     * plane from the cache source into theBlock.
     */
    protected void fillBlock(boolean initial) {
	int i, j;
	boolean stopPrefetching=false;

	try{//Maybe theSource has no prefetch queue!
	    if (initial){// no threads in existence
			if(threaded){
			    fetchCurrentandNext(currentStep);
			}else{
			    fetchCurrent(currentStep);
			}
		}else if (threaded) {
		    // A thread starts halfway through each interval. Example: prefetchInterval 8 starts
		    // threads at steps 4, 12, 20 and so on, each prefetching from the plane of its step.
		    if (currentStep % prefetchInterval == (prefetchInterval / 2)) {
					// if currentStep + prefetchInterval > numSteps
					// stop prefetching at numSteps-prefetchInterval
					int prefetchStep;
					// Clamped so the prefetch stays within range. Example: numSteps 30, interval 8
					// and step 28 give prefetchStep 22; this is the last thread until init.
					if(currentStep+prefetchInterval>numSteps){
					    prefetchStep=numSteps-prefetchInterval;
					    stopPrefetching=true;
					}else prefetchStep=currentStep;
		
					if(!stoppedPrefetching){
					    // At most one IO thread runs at a time, since they share the fetch fields.
					    waitOnIOThread();
					    prefetchThread = new IOThread(this, prefetchStep);
					    prefetchThread.start();
					}
					stoppedPrefetching|=stopPrefetching;
		    }
		}else{// not threaded
		    fetchCurrent(currentStep);
		}
	}catch(ClassCastException e){
	}
		// The current step is about to outrun the data the last prefetch requested, so the
		// iterator blocks until that thread finishes.
		// The IO thread clears prefetchThread when it ends, so the field is read once.
		IOThread ioThread = prefetchThread;
		// Example: a thread started for step 4 with interval 8 makes the stepping thread wait from
		// step 11 on.
		if (ioThread!=null && currentStep>=ioThread.step+prefetchInterval-1) {
		    waitOnIOThread();
		}

	// read from data block into our block
	
	int r0, r1, c0, c1;
	int coords[];
	// Indices 0 and 1 of planeBounds are the two in-plane axes.
	r0=planeBounds.getLowerArray()[0];
	c0=planeBounds.getLowerArray()[1];
	r1=planeBounds.getUpperArray()[0];
	c1=planeBounds.getUpperArray()[1];

	coords = mainScratchID2D.refCoords();
	for (j = c0; j <= c1; j++) {
	    for (i = r0; i <= r1; i++) { // i,j coords in plane
		coords[0] = i;
		coords[1] = j;
		// Maps plane cell (i, j) through the current centre into source coordinates; the cast on
		// the next line requires the source to be a CacheDataSource.
		planemapper.map(normal, currentPoint, mainSpaceLocation, mainScratchID2D);
		((CacheDataSource)theSource).pdatum(datum, mainSpaceLocation,mainCacheContext);
		// The same scratch array is rewritten with coordinates relative to the plane's lower
		// corner, which is how theBlock is indexed.
		coords[0] = i-r0;
		coords[1] = j-c0;
		theBlock.setDatum(mainScratchID2D, datum);
	    } 
	}

    }

    /**
     * Called by the IO thread as the last thing it does.
     */
    protected void removePrefetchThread() {
	prefetchThread = null;
    }

    void waitOnIOThread() {
	// Read into a local once, since the IO thread may clear the field at any moment.
	IOThread ioThread = prefetchThread;
	if (ioThread!=null && ioThread.isAlive()) {
	    try {
		ioThread.join();
	    }
	    catch (InterruptedException e) {
		 new InternalFaultError(1,
				 "join() was interrupted in waitOnIOThread()");
	    }
	}
    }
    
    /**
     * Joins the IO thread first, so no prefetch reaches the source after it is deactivated.
     */
    public void deactivate(){
	waitOnIOThread();
	theSource.deactivate();
    }

    /**
     * Runs fetchNext for one step. On any exception it prints the step and ends the JVM with
     * System.exit(1), so prefetchThread is cleared only after a normal return.
     */
    protected class IOThread extends Thread {
	protected int step;
	protected ObliquePlaneIterator iter;
	IOThread(ObliquePlaneIterator iter, int step) {
		super("ObliquePlaneIterator IO Thread");
	    this.step = step;
	    this.iter = iter;
	}
	public void run() {   
		try{
		    iter.fetchNext(step);
		}	
		catch(Exception e) {
			System.out.println("OPI IO thread received an exception during fetchNext("+step+").");
			System.out.println(e);
			System.exit(1);
		}
	    iter.removePrefetchThread();
	}
    }

    /**
     * Turns a plane index into a source point by solving n·(x−p)=0 for the projection coordinate,
     * then truncating. The divisor is ±1 after reduceByCoord. Example for the k mapper: normal
     * (0.5, 0, 1), point (10.5, 10.5, 20.5) and index (12, 10) give z = 20.5 − 0.75 = 19.75,
     * truncated to 19.
     */
    private abstract class PlaneMapper {
	abstract void map(float[] normal, double[] point, IndexSpaceID space,
			  IndexSpaceID iterator);
	abstract void map(float[] normal, double[] point, int[] space,
			  int[] iterator);
    }

    private class PlaneMapper_i extends PlaneMapper {
	void map(float[] normal, double[] point, IndexSpaceID space,
		 IndexSpaceID iterator) {
	    int[] s = space.refCoords();
	    int[] i = iterator.refCoords();
	    // x=-(-ip+jn1+kn2)/n0
	    s[0] = (int) (-(-point[0] * normal[0] + normal[1] * (i[0] - point[1]) + normal[2]
		    * (i[1] - point[2])) / normal[0]);
	    s[1] = i[0];
	    s[2] = i[1];
	}
	/**
	 * Array overload used by getSpaceBounds, with the same formula as the IndexSpaceID overload.
	 */
	void map(float[] normal, double[] point, int[] space, int[] iterator) {
	    space[0] = (int) (-(-point[0] * normal[0] + normal[1]
		    * (iterator[0] - point[1]) + normal[2]
		    * (iterator[1] - point[2])) / normal[0]);
	    space[1] = iterator[0];
	    space[2] = iterator[1];
	}
    }

    private class PlaneMapper_j extends PlaneMapper {
	void map(float[] normal, double[] point, IndexSpaceID space,
		 IndexSpaceID iterator) {
	    int[] s = space.refCoords();
	    int[] i = iterator.refCoords();
	    // y=-(n0(i0-p0)-jp1+n2(i1-p2))/n1
	    s[0] = i[0];
	    s[1] = (int) (-(normal[0] * (i[0] - point[0]) - normal[1] * point[1] + normal[2]
		    * (i[1] - point[2])) / normal[1]);
	    s[2] = i[1];
	}
	void map(float[] normal, double[] point, int[] space, int[] iterator) {
	    space[0] = iterator[0];
	    space[1] = (int) (-(normal[0] * (iterator[0] - point[0]) - normal[1]
		    * point[1] + normal[2] * (iterator[1] - point[2])) / normal[1]);
	    space[2] = iterator[1];
	}
    }

    private class PlaneMapper_k extends PlaneMapper {
	void map(float[] normal, double[] point, IndexSpaceID space,
		 IndexSpaceID iterator) {
	    int[] s = space.refCoords();
	    int[] i = iterator.refCoords();
	    // z=-(n0(i0-p0)+n1(i1-p1)-kp2)/n2
	    s[0] = i[0];
	    s[1] = i[1];
	    s[2] = (int) (-(normal[0] * (i[0] - point[0]) + normal[1]
		    * (i[1] - point[1]) - normal[2] * point[2]) / normal[2]);
	}
	void map(float[] normal, double[] point, int[] space, int[] iterator) {
	    space[0] = iterator[0];
	    space[1] = iterator[1];
	    space[2] = (int) (-(normal[0] * (iterator[0] - point[0]) + normal[1]
		    * (iterator[1] - point[1]) - normal[2] * point[2]) / normal[2]);
	}
    }

    /**
     * Returns the first index of the largest magnitude; ties keep the lower index. Example: (1,
     * -1, 0.5) gives 0.
     */
    protected static int findMax(float[] vector){
	int d = vector.length;
	float max = Math.abs(vector[0]);
	int maxindex=0;
	for (int i = 0; i < d; i++) {
	    float a = Math.abs(vector[i]);
	    if (a > max) {
		max = a;
		maxindex = i;
	    }
	}
	return maxindex;
    }

    protected static int chooseProjectionAxis(float[] vector) {
	return findMax(vector);
    }

    public int getProjectionAxis() {
	return projectionAxis;
    }

    /**
     * Divides by the magnitude at axis, so that component becomes ±1 with its sign kept and the
     * others keep their ratios.
     */
    public static void reduceByCoord(float[] vector, int axis) {
	int d = vector.length;
	float coord = Math.abs(vector[axis]);
	for (int i = 0; i < d; i++) {
	    vector[i] = vector[i] / coord;
	}
    }

    public DataSource getDataSource() {
	return theSource;
    }

    public void setSPCacheBlocks(boolean spBlockShape){
    	SPBlockShape=spBlockShape;
    }

    /**
     * Only block-cache sources set up prefetch state; any other source leaves the stencil,
     * partitioning and interval unchanged.
     */
    public void setDataSource(DataSource source) {
	theSource = source;
	if (theSource instanceof BlockCacheDataSource) {
	    BlockCacheDataSource bcds = (BlockCacheDataSource) theSource;
	    IndexSpaceID blockDimensions = bcds.getCacheBlockDimensions();
	    blockDimensionsArray = blockDimensions.getCoords();
	    ISBounds iterationSpace = bcds.getIterationSpace();
	    cachePartitioning = (RegularISPartitioning)bcds.getCachePartitioning();
	    stencil=new DSBlockStencil(cachePartitioning,theSource.getRecordDescriptor());
	    planePartitioning = cachePartitioning
		    .project(projectionAxis);
	    fetchIterator = createPrefetchIterator(planeBounds, iterationSpace,
		    blockDimensions);
	    prefetchInterval = computePrefetchInterval(blockDimensionsArray, normal);
	}
    }

    /**
     * Takes the smallest number of steps needed to cross a block on any moving axis. Example:
     * blocks (32, 32, 16) and normal (0.25, -1, 0.5) give 128, 32 and 32, so the result is 32; an
     * all-zero normal returns Integer.MAX_VALUE.
     */
    private int computePrefetchInterval(int[] blockDimensionsArray, float[] normal) {
	int min = Integer.MAX_VALUE;
	for (int i = 0; i < normal.length; i++) {
	    if (normal[i] != 0) {
		int steps = (int) (blockDimensionsArray[i] / Math.abs(normal[i]));
		min = (steps < min) ? steps : min;
	    }
	}
	return min;
    }

    public float[] getNormalArray() {
	return (float[])normal.clone();
    }

    /**
     * Always two long: the normal components on the in-plane axes, in axis order.
     */
    public float[] getProjectedNormalArray() {
	float[] pnorm = new float[2];
	for (int i = 0, j = 0; i < spaceDimensionality; i++) {
	    if (i != projectionAxis) {
		pnorm[j] = normal[i];
		j++;
	    }
	}
	return pnorm;
    }

    public int[] getPlaneShapeArray() {
	return planeBounds.getDimensionsArray();
    }

    public int getPlaneVolume() {
	return planeBounds.volume();
    }

    /**
     * Maps the four corners of the current plane into source coordinates; the caller's array is
     * filled when one is given, and a new one is allocated for null.
     */
    public IndexSpaceID[] getPlane3DVertices(IndexSpaceID[] vertices){
    	int vi;
    	if(vertices==null){
    		vertices=new IndexSpaceID[4];
    		for(vi=0;vi<4;vi++) vertices[vi]=new IntegerIndexSpaceID(new int[3]);
    	}
    	for(vi=0;vi<4;vi++){
    		planeBounds.getVertex(vi, externalScratchID);
    		planemapper.map(normal, currentPoint, vertices[vi], externalScratchID);
    	}
    	return vertices;
    }

    /**
     * Bounding box of the start plane's corners and of the corners numSteps steps later, one step
     * past the last plane next reaches, clipped to the source bounds.
     */
    public final ISBounds getSpaceBounds() {
	int d = spaceDimensionality;
	int[] min = new int[d];
	int[] max = new int[d];
	double[] point = (double[]) startPoint.clone();
	int[] corner2D = new int[2];
	int[] corner3D = new int[d];
	int [] lower=startBounds.copyLowerArray();
	int [] upper=startBounds.copyUpperArray();
	corner2D[0]=lower[0];
	corner2D[1]=lower[1];
	planemapper.map(normal, point, corner3D, corner2D);
	for(int j=0;j<d;j++) max[j]=min[j]=corner3D[j];
	for(int i=1;i<4;i++){
	    // Bit 0 of i picks the lower or upper bound on the first plane axis, and bit 1 on the
	    // second, giving all four corners.
	    corner2D[0]=((i&1)==0 ? lower[0] : upper[0]);
	    corner2D[1]=((i&2)==0 ? lower[1] : upper[1]);
	    planemapper.map(normal, point, corner3D, corner2D);
	    for(int j=0;j<d;j++){
		max[j]=(max[j]<corner3D[j] ?  corner3D[j] : max[j]);
		min[j]=(min[j]>corner3D[j] ?  corner3D[j] : min[j]);
	    }
	}
	for (int i = 0, j = 0; i < d; i++) {
	    point[i] = (int)(startPoint[i]+normal[i] * numSteps);
	    if (i != projectionAxis) {
		// Uses the same truncated shift as setFetchPlane and end.
		lower[j] += (int) (shiftDirections[j] * absNormal[i] * numSteps);
		upper[j] += (int) (shiftDirections[j] * absNormal[i] * numSteps);
		j++;
	    }
	}
	for(int i=0;i<4;i++){
	    corner2D[0]=((i&1)==0 ? lower[0] : upper[0]);
	    corner2D[1]=((i&2)==0 ? lower[1] : upper[1]);
	    planemapper.map(normal, point, corner3D, corner2D);
	    for(int j=0;j<d;j++){
		max[j]=(max[j]<corner3D[j] ?  corner3D[j] : max[j]);
		min[j]=(min[j]>corner3D[j] ?  corner3D[j] : min[j]);
	    }
	}
	return new ISBounds(min,max).intersectWith(theSource.getBounds());
    }

    public final int[] getSpaceShapeArray(){
	return getSpaceBounds().getDimensionsArray();
    }

    public final float[] getCenterPoint(){
	return getCenterPoint(new float[spaceDimensionality]);
    }

    /**
     * Fills the given array, or a new one for null, narrowing the centre to float.
     */
    public final float[] getCenterPoint(float[] point){
    	int d=spaceDimensionality;
    	if (point == null)
    		point = new float[d];
    	for(int i=0;i<d;i++)
    		point[i]=(float)currentPoint[i];
    	return point;
    }

    public int size() {
	return theBlock.volume();
    }

    public int volume() {
	return theBlock.volume();
    }

    /**
     * Reads theBlock, which fillBlock overwrites on every step, so values taken here change after
     * next or end, and setDatum writes last only until then.
     */
    public Datum datum(IndexSpaceID did) {
	return theBlock.datum(did);
    }

    public void datum(Datum d, int[] coordArray) {
	theBlock.datum(d, coordArray);
    }

    public Datum datum(IndexSpaceID did, RecordSpec spec) {
	return theBlock.datum(did,spec);
    }
    
    public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
	theBlock.datum(dtm, did, recSpec);
    }

    public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
    	theBlock.datum(dtm, did, mp);
    }

    public void datum(Datum dtm, IndexSpaceID did) {
    	theBlock.datum(dtm, did);
    }

    public void setDatum(IndexSpaceID isid, Datum d) {
	theBlock.setDatum(isid, d);
    }

    public DataBlock subblock(ISBounds db) {
	return theBlock.subblock(db);
    }

    public void subblock(DataBlock theBlock, ISBounds dstBounds,
			 ISBounds srcBounds) {
	this.theBlock.subblock(theBlock, dstBounds, srcBounds);
    }

    public void subblock(DataBlock theBlock, ISBounds dstBounds,
			 ISBounds srcBounds,FieldIDMapper mp) {
	this.theBlock.subblock(theBlock, dstBounds, srcBounds,mp);
    }

    public Values getValues() {
	return theBlock.getValues();
    }

	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds,
			ISBounds srcBounds, RecordSpec spec) {
		this.theBlock.subblock(theBlock, dstBounds, srcBounds, spec);
		
	}

	@Override
	public String toString() {
		return theBlock.toString();
	}

}
