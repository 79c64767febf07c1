package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.lattice.Point;

/**
 * A class that calculates the data for a given Point using a
 * certain algorithm and a group of given data vertices.
 * 
 * @see Point, Datum
 */
public class DSApproximator{

  /**
   * These fields carry state between the helpers of one approximate call, and each call overwrites
   * them.
   */
  int[] srcShape;
  int[] dstShape;
  int[] gaps;
  int[]	molds;
  boolean[] moldsflag;
  int[] dimensions;
  float[] srcRates;
  float[] dstRates;
  int dim;
  ISBounds srcBounds;
  ISBounds dstBounds;
  Datum[] data;
  IndexSpaceID[] vertices;
  DataBlock dstblock;

  /**
   * Basic constructor.
   */
  public DSApproximator(){

  }

  /**
   * Approximate src over dstBounds: src itself is returned when the volumes
   * match, values are interpolated when dstBounds is larger and skipped when
   * it is smaller.
   *
   * Reports an IllegalArgumentError and returns null if the dimension of
   * dstBounds doesn't match the one of src.
   */

	public Indexable approximate(Indexable src, ISBounds dstBounds){

    // collect general information from the imputs.
    dim = src.dim();

    // report an error when dimensions do not match.
    if(dim!=dstBounds.dim()){
      new IllegalArgumentError(0, 
		"The dimensions of srcBounds and dstBounds do not match.");
			return null;
		}

    // calculate the volume of two ISBounds.
		ISBounds srcBounds = src.getBounds();
    // Only volumes pick the path, not shapes: a 4x4 source and a 2x8 target have the same volume,
    // so src is returned unchanged.
    int dB = dstBounds.volume();
    int sB = srcBounds.volume();
      
    // return src if those two ISBounds have the same volume.
    if(dB==sB){
      return src;
    }
   
    // allocate memory for the array "data"
    data = new Datum[1<<dim];

    // calculate approximated result according to the volumes of two ISBounds.
    if (dB>sB){
      return interpolate(src, dstBounds);
    }
      
    else 
      if (dB<sB){
	return discard(src, dstBounds);
      }
      return null;
  }

  /**
   * Generate the corresponding DataBlock according to approximatedBounds. When
   * the size of approximatedBounds is smaller than the size of src's IS 
   * Bounds, some values of src will be skipped.
   *
   */
  private Indexable discard(Indexable src, ISBounds approximatedBounds){

    int d = src.dim();

    ISBounds sBounds = (ISBounds) src.copyBounds();

    dstblock = 
      (DataBlock) src.getRecordDescriptor().createDataBlock(approximatedBounds);

    // calculate the steps for the data's selection.
    int[] steps = new int[d];

    // The step on each axis is the integer ratio of the source extent to the target extent. For
    // example, source 0..9 to target 0..3 gives a step of 3, sampling 0, 3, 6, 9. A zero target
    // extent gives a step past the whole source axis, so only its lower coordinate is used.
    for (int i=0; i<d ; i++ ){
      int j = sBounds.copyUpper().getCoord(i) - sBounds.copyLower().getCoord(i);
      int k = 
	approximatedBounds.copyUpper().getCoord(i) - 
	approximatedBounds.copyLower().getCoord(i);
      if (k==0){
	steps[i] = j + 1;
      }
      else {
	steps[i] = j/k;
      }
    }
    // create the Datum which holds the current value and the iterators.
    Datum data = src.getRecordDescriptor().createDatum();

    ISIterator dstIter = new ISIterator(dstblock.getBounds());

    ISIterator srcIter = new ISIterator(sBounds,steps);

    int[] sLower = sBounds.copyLower().refCoords();

    int[] dLower = approximatedBounds.copyLower().refCoords();

    srcIter.init();

    dstIter.init();

    // The target iterator drives the loop, and each source point is taken from the target
    // coordinates scaled by the steps.
    while (dstIter.valid()){

      // retrieve datum from data source.
      int[] dc = dstIter.refCoords();
      int[] sc = new int[d];
      for (int i=0; i<d; i++){
	sc[i] = sLower[i] + (dc[i] - dLower[i]) * steps[i];
      }
      src.datum(data, new IntegerIndexSpaceID(sc));

      // save these datum.
      dstblock.setDatum(dstIter, data);

      // move to next.
      srcIter.next();

      dstIter.next();  
    }

    return dstblock;
  }

  /**
   * Generate a corresponding DataBlock through interpolation the values of a
   * given small Datum source.
   *
   */
  private Indexable interpolate(Indexable src, ISBounds approximatedBounds){
    
    // init shifts dstBounds so its lower corner is the origin, so dstblock is indexed from zero
    // whatever approximatedBounds' lower corner is.
    init(src.copyBounds(), approximatedBounds);

    dstblock = src.getRecordDescriptor().createDataBlock(dstBounds);

    // create ISBoundsIterator which will be used to control the iteration 
    // through ISBounds.
    ISBoundsIterator srcIter = new 
      ISBoundsIterator(srcBounds, srcShape, gaps);

    // Both iterators use shape 2 per axis and gap -1 from init, so neighbouring cells share their
    // boundary points, and each source cell lines up with one target cell.
    ISBoundsIterator dstIter = new 
      ISBoundsIterator(dstBounds, dstShape, gaps);

    // allocate memory for dstUpper in order to handle dstIter's offset 
    // situation.
    int[] dstUpper = dstBounds.copyUpper().refCoords();
    int[] dUpper;

    // initialize the iterators.
    srcIter.init();
    dstIter.init();

    while(srcIter.valid()){
      // create another temporary dstUpper array and renew it for checking the 
      // offset of dstIter.
      dUpper = dstIter.copyUpper().refCoords();

      // On the last axis, a remainder of 1 leaves one extra target plane. When dstIter's cell
      // touches the upper edge there, it is advanced once more, and subinterp fills that plane
      // afterwards.
      if ((dim-1>=0) && (molds[dim-1]==1) && (dUpper[dim-1]==dstUpper[dim-1])){
	dstIter.next();
      }

      // retrieve dimensions from dstIter for later approximation usage.
      dimensions = dstIter.getSpaceDimensionsArray();

	// Only cells that have all 2^dim corners are interpolated.
	if (srcIter.volume()==  data.length){
	// retrieve IndexSpaceID's from ISBoundsIterator.
	vertices = getCornerIndexSpaceID(dstIter);
	  // retrieve Datum from source.
	getCornerData(src, srcIter);
	// save the corner value
	int length = vertices.length;
	for (int i=0; i<length; i++){
	  dstblock.setDatum(vertices[i], data[i]);
	}
	
	ISIterator iter = new ISIterator(dstIter);
	iter.init();
	// calculate and save all points' values
	while(iter.valid()){
	  // only save the point that is not a corner
	  if (!(checkCorners(dstIter, iter))){
	    Datum value = approximateDatum(data, vertices, getPoint(iter), 
		dimensions, null);
	    dstblock.setDatum(iter, value);
	  }
	  iter.next();
	}
	
	
      }
      dstIter.next();
      srcIter.next();
    }	
	// Each axis whose remainder was 1 has its top plane extrapolated after the sweep.
	for (int i=0; i<dim; i++){
      if (moldsflag[i]==true){
	int coord = dstblock.getBounds().copyUpper().getCoord(i);	
	subinterp(i, coord);
      }
    }

	return dstblock;


  }

  /**
   * Get the extra planes created when the datasource dimension size doesn't
   * cleanly fit the approximated dimension size, and using extraplation methods
   * to calculate these planes values.
   */
  private void subinterp(int axis, int coord){

    ISBounds bd = dstblock.getBounds().slice(axis, coord);
    
    int d = bd.dim();

    int[] index1 = new int[d];
    
    int[] index2 = new int[d];

    ISIterator iter = new ISIterator(bd);
    
    iter.init();
    
    while(iter.valid()){

      int[] index = (int[]) iter.refCoords();
      // Linear extrapolation from the two planes below: v = 2*v(c-1) - v(c-2), so 5 and 3 give 7.
      // coord must be at least 2.
      for(int i= 0; i<d; i++){
      	if (i==axis){
      		index1[i] = coord-1;
			index2[i] = coord-2;
      	}
      	else {
      		index1[i] = index[i];
      		index2[i] = index[i];
      	}
      }
      
      IndexSpaceID id1 = new IntegerIndexSpaceID(index1);

      IndexSpaceID id2 = new IntegerIndexSpaceID(index2);

      int size = dstblock.getNumAttributes();
    
      float[] values = new float[size];
    
      FloatDatum data1 = new FloatDatum(values);

      FloatDatum data2 = new FloatDatum(values);
    
      dstblock.datum(data1, id1);
    
      dstblock.datum(data2, id2);
    
      for (int i=0; i<size; i++){
      	values[i] = 2*data1.getFloat(i) - data2.getFloat(i);
      }
    
      Datum newDatum =  dstblock.getRecordDescriptor().createDatum();
    
      newDatum.setFloats(values);
    
      dstblock.setDatum(iter.copyID(), newDatum);
    
      iter.next();
    
    }


  }

  /**
   * Help function to get a Point according to an IndexSpaceID.
   *
   */
  private Point getPoint(IndexSpaceID id){
    int[] index = id.refCoords();
    float[] point = new float[index.length];
    for (int i=0; i<index.length; i++){
      point[i] = (float) index[i];
    }

    return new Point(point);

  }

  /**
   * Check if this IndexSpaceID is the corner for the current ISBounds.
   *
   */
  private boolean checkCorners(ISBounds bounds, IndexSpaceID id){
    IndexSpaceID[] corners = getCornerIndexSpaceID(bounds);
    int len = corners.length;
    for (int i=0; i<len; i++){
      if (corners[i].equals(id))
	return true;
    }
    return false;
  }

  /**
   * Initialize suitable parameter for program.
   * 
   */
  private void init(ISBounds srcBounds, ISBounds approximatedBounds){
    this.srcBounds = (ISBounds) srcBounds.clone();

    dstBounds = (ISBounds) approximatedBounds.clone();

    IndexSpaceID offset = dstBounds.copyLower();
    offset.negate();
    dstBounds.move(offset);
    
    int[] srcLower = srcBounds.copyLower().refCoords();

    int[] dstLower = dstBounds.copyLower().refCoords();

    int[] srcUpper = srcBounds.copyUpper().refCoords();

    int[] dstUpper = dstBounds.copyUpper().refCoords();

    srcShape = new int[dim];

    dstShape = new int[dim];

    gaps = new int[dim];

    molds = new int[dim];
    
    moldsflag = new boolean[dim];
   for (int i=0; i<dim; i++){
      // dstShape is the integer ratio of the extents plus one, and molds is the remainder. Target
      // 0..10 over source 0..5 gives shape 3 with remainder 0. Target 0..11 gives remainder 1 and
      // sets moldsflag. Every source extent must be non-zero.
      dstShape[i] = ((dstUpper[i]-dstLower[i])/(srcUpper[i]-srcLower[i]))+1;

      molds[i] = (dstUpper[i]-dstLower[i])%(srcUpper[i]-srcLower[i]);

      if (molds[i]==1){
	moldsflag[i] = true;
      }
      else {
	moldsflag[i] = false;
      }

      srcShape[i] = 2;

      gaps[i] = -1;
    }
  }

  /**
   * Retrieve the corner values from the data source.
   *
   */
  private void getCornerData(Indexable src, ISBounds sBounds){
    IndexSpaceID[] corners = getCornerIndexSpaceID(sBounds);
    int len = corners.length;
    data = new Datum[len];
    for (int i=0; i<len; i++){
      data[i] =  src.getRecordDescriptor().createDatum();
      src.datum(data[i], corners[i]);
    }
    
  }


  /**
   * Return the corner coordinates for an given ISBounds.
   *
   */
  private IndexSpaceID[] getCornerIndexSpaceID(ISBounds bounds){

    // Corners are stored in iteration order. With a zero extent on some axis, fewer than 2^dim
    // points qualify and the remaining slots stay null.
    IndexSpaceID[] corners = new IndexSpaceID[1<<dim];

    // get the arrays for the lower and upper ISBounds.
    int[] low = (int[]) bounds.copyLower().refCoords();

    int[] up = (int[]) bounds.copyUpper().refCoords();

    // create necessary variants.
    ISIterator iter = new ISIterator(bounds);

    int[] point;

    boolean isCorner;

    int j=0;

    // initialize Iterator.
    iter.init();

    while(iter.valid()){
      // retrieve current coordinates.
      point = iter.refCoords();

      isCorner = true;

      for (int i=0; i<dim && isCorner; i++){
	if (!(point[i]==low[i] || point[i]==up[i])){
	  isCorner = false;
	}
      }

      // if current point is the corner point, store it.
      if (isCorner){
	corners[j] = iter.copyID();
	j++;
      }

      // move to next point.
      iter.next();
    }

    return corners;
  }

  /**
   * Calculate and return the value for the given Point using a certain 
   * simple method.
   *
   */
  private float approximateFloat(
	float[] values, IndexSpaceID[] vertices, Point point, int[] dimensions)  {

    // let the data number equal to its length
    int numVertices = vertices.length;

    // create float for return 
    float result = 0;

	// Enter loop to do the approximation through getting the weighted average 
	// of all the corner values.
	float[] pointCoords = new float[ vertices[0].dim()];
	for (int i=0; i<pointCoords.length; i++){
	  pointCoords[i] = point.getCoord(i);
	}
	
	for( int i = 0; i < numVertices; i++ ) {
	  
	  int[] vertexCoords = vertices[i].refCoords();
	  
	  float product = 1;
	  
	  for ( int j = 0; j < vertexCoords.length; j++ ) {
		// Each axis contributes the weight 1 - |p - v| / dimensions[j]. For example, with
		// dimensions[j] = 4 and p = 1, vertex 0 gets 0.75 and vertex 4 gets 0.25.
		product *= 1-(Math.abs((pointCoords[j]-vertexCoords[j])) / (dimensions[j]));;
	  }
	  
	  result += product * values[i];
	}

    return result;
     
  }

  /**
   * Calculate and return the Datum for the given Point using weighted 
   * algorithm.
   *
   */
  private Datum approximateDatum(
	Datum[] data, IndexSpaceID[] vertices, Point point, int[] dimensions, 
	RecordSpec s){

    // let the data number equal to its length
    int numVertices = vertices.length;

    int numAttributes = data[0].size();

    float[] resultArray = new float[numAttributes];

    int[] fieldNumbers = null;
    
    // Without a RecordSpec, every attribute is used in its own order.
    if (s != null)
      fieldNumbers = s.getFieldNumbers();
    else {
      fieldNumbers = new int[numAttributes];
      for( int i = 0; i < numAttributes; i++ ) {
	fieldNumbers[i] = i;
      }
    }

	// Enter loop to do the approximation through getting the weighted average 
	// of all the corner values.
	float[] pointCoords = new float[ vertices[0].dim()];
	for (int i=0; i<pointCoords.length; i++){
	  pointCoords[i] = point.getCoord(i);
	}

	for( int i = 0; i < numVertices; i++ ) {
	  
	  int[] vertexCoords = vertices[i].refCoords();
	  
	  float product = 1;
	  
	  for ( int j = 0; j < vertexCoords.length; j++ ) {
		product *= 1-(Math.abs((pointCoords[j]-vertexCoords[j])) / (dimensions[j]));;
	  }
	  
	  for( int k = 0; k < numAttributes; k++ ) {
	    resultArray[k] += product * data[i].getFloat(fieldNumbers[k]);
	  }
	}

    // The clone keeps the record type of the first corner, and only its float values are replaced.
    Datum result = (Datum)data[0].clone();
    result.setFloats(resultArray);
    return result;

  }



}
