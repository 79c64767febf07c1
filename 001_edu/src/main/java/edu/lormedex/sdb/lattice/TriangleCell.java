package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.IndexSpaceID;

/**
   The TriangleCell class implements an UnstructuredCell with three
   vertices (the UnstructuredCell constructor is called with numVertices
   set to three).  Only 3-vertex simplex cells can be instances of
   this class.
   */

public class TriangleCell
    extends UnstructuredCell {

    ///////////////////////////////////////////////////////////////////
    //
    // Data Members
    //


    // Constants for the 'vh' parameter in the private
    // intersection_helper() static method.


    private static final int  vertical = 0;
    /**
     * intersection_helper compares vh only against vertical, so any other value selects the
     * horizontal branch.
     */
    private static final int horizontal = 1;



    ///////////////////////////////////////////////////////////////////
    //
    // Constructors
    //


    /**
       Constructs a new TriangleCell using coordinates of the triangle's
       three vertices.
       */

    public TriangleCell (Point p1, Point p2, Point p3)
    {
	// The vertices are given without data values.
	super (new Point[] {p1, p2, p3}, null);
    }


    /**
       Constructs an "empty" TriangleCell.  Intended to be used in
       special circumstances where immediate initialization of the
       vertices and data is not possible.
       */

    protected TriangleCell ()
    {
	// Both arrays start out null. Methods here index coords directly, so vertices must be set
	// before any of them is called.
	super (null, null);
    }


    /**
       Constructs a new TriangleCell that is initialized with default
       values.

       @param numDataAttributes the number of data attributes.
       @param dimensionality the number of spatial coordinates.
      */

    public TriangleCell (int numDataAttributes, int dimensionality)
    {
	super (numDataAttributes, dimensionality, 3);
    }


    /**
       Constructs a new TriangleCell given the three vertex coordinates
       and the three vertex data values.

       @param coords the Cell's vertex coordinates.
       @param data the Cell's vertex data values.
       */

    public TriangleCell (Point[] coords, Datum[] data)
    {
	super (coords, data);
	// Java requires the super call first, so this length check runs after the superclass has
	// already been given the arrays.
	if (coords.length != 3 || data.length != 3) {
	    new IllegalArgumentError (0, "TriangleCell constructor " +
		"was given a vertices or data array with length not " +
		"equal to three.");
	}
    }


    /**
      Constructs a new TriangleCell given the three vertex coordinates
      and the three vertex data values.

      @param coordFloats the vertex coordinates.
      @param dataFloats the vertex data attributes.
      @param numDataAttributes the number of data attributes in dataFloats.
      @param dimensionality the number of spatial coordinates per vertex in coordFloats.
      @param triangleIndex the array index of the triangle in coordFloats
                           and dataFloats.
     */

    public TriangleCell (float[] coordFloats, float[] dataFloats,
			 int numDataAttributes, int dimensionality,
			 int triangleIndex)
    {
	// The superclass is sized for three vertices first. The Points and Datums built below then
	// replace the vertex coordinates and data through setVertexCoords and setData.
	super (numDataAttributes, dimensionality, 3);

	int		index;

	Point		coords[] = new Point[3];
	Datum		data[] = new FloatDatum[3];

	for (int i=0; i<3; i++) {
	    // Each triangle has its own three vertex slots. For example, with dimensionality 2 and
	    // triangleIndex 1, the coordinates start at floats 6, 8 and 10.
	    index = triangleIndex*3 + i;
	    coords[i] = new Point (coordFloats, index*dimensionality,
				   dimensionality);
	    data[i] = new FloatDatum (dataFloats, index*numDataAttributes,
				      numDataAttributes);
	}

	setVertexCoords (coords);
	setData (data);
    }


    /**
      Constructs a new TriangleCell given the three vertex coordinates
      and the three vertex data values.

      @param vIndices the array of vertex indices (also called the 
                        connectivity array).
      @param coordFloats the vertex coordinates.
      @param dataFloats the vertex data attributes.
      @param numDataAttributes the number of data attributes in dataFloats.
      @param dimensionality the number of spatial coordinates per vertex in
                            coordFloats.
      @param triangleIndex the index of the triangle in vIndices.
      */

    public TriangleCell (int[] vIndices, float[] coordFloats,
			 float[] dataFloats, int numDataAttributes,
			 int dimensionality, int triangleIndex)
    {
	super (numDataAttributes, dimensionality, 3);

	int		index;

	Point		coords[] = new Point[3];
	Datum		data[] = new FloatDatum[3];

	for (int i=0; i<3; i++) {
	    // The vertex numbers come from the connectivity array. For example, triangleIndex 2 reads
	    // vIndices[6..8], and a vertex number v with dimensionality 3 starts at coords[3v] and
	    // dataFloats[v * numDataAttributes].
	    index = vIndices[triangleIndex*3 + i];
	    coords[i] = new Point (coordFloats, index*dimensionality,
				   dimensionality);
	    data[i] = new FloatDatum (dataFloats, index*numDataAttributes,
				      numDataAttributes);
	}
	    
	setVertexCoords (coords);
	setData (data);
    }


    /**
       Constructs a new TriangleCell given the DataSources and 
       RecordSpecs of the vertex indices, coordinates, and data, the 
       dimensionality of the coordinates, and the index of the 
       TriangleCell.

       @param  vIndicesDS the vertex indices DataSource.
       @param  coordsDS the coordinates DataSource.
       @param  vIndicesRS the vertex indices RecordSpec.
       @param  coordsRS the coordinates RecordSpec.
       @param  dataRS the vertex data RecordSpec.
       @param  dimensionality the number of spatial coordinates per
               vertex.
       @param  cellID the ID of the TriangleCell in the vertex indices
               IndexSpace.
       */

    public TriangleCell (DataSource vIndicesDS, DataSource coordsDS,
			 RecordSpec vIndicesRS, RecordSpec coordsRS,
			 RecordSpec dataRS, int dimensionality,
			 IndexSpaceID cellID) {

	super(vIndicesDS, coordsDS, vIndicesRS, coordsRS, dataRS, dimensionality, 3, cellID);
    }

    public void assign(int[] vIndices, float[] coordFloats,
		       float[] dataFloats, int numDataAttributes,
		       int dimensionality, int triangleIndex) {

	int index;
	
	for (int i=0; i<3; i++) {
	    index = vIndices[triangleIndex*3 + i];
	    // Unlike the matching constructor, assign writes into the existing coords[i] and data[i]
	    // objects instead of allocating new ones. Those objects must already exist, and any
	    // reference to them held elsewhere sees the new values.
	    coords[i].setCoords (coordFloats, index*dimensionality,
				   dimensionality);
	    data[i].setFloats (dataFloats, index*numDataAttributes,
				      numDataAttributes);
	}
    }


    ///////////////////////////////////////////////////////////////////
    //
    // Public Methods
    // 

    
    /**
       Tests whether this TriangleCell intersects the hypergeometry c.
       Not implemented: creates an IllegalArgumentError and returns
       false.

       @param c the hypergeometry to test for intersection.
       */

    public boolean intersects (Cell c)
    {
	// Both branches return false, so every Cell is reported as not intersecting.
	if (c instanceof TriangleCell) {
	    // Triangle-triangle intersection algorithm not implemented yet.
	    new IllegalArgumentError (0, "Triangle-Triangle Intersection " +
				      "not implemented.");
	    return false;
	}
	else {
	    new IllegalArgumentError (0, "Generalized Intersection " +
				      "not implemented.");
	    return false;
	}
    }


    /**
       Test whether a point is contained inside a triangle (or whether
       it lies on any of the three edges).

       @param p the location of a point; only its x and y coordinates
       are used.

       @return true if the point lies in the triangle or on any of its
       edges; otherwise false.
       */

    public boolean inside (Point p)
    {
	float    x, y, vax, vay, vbx, vby, t, yval;
	boolean  intersectsUpward = false;
	boolean  intersectsDownward = false;
	int	 i, edge;

	x = p.getCoord (0);
	y = p.getCoord (1);

	// For each edge, see if it intersects the vertical line above the point
	for (i=0, edge=0; i<3 && !intersectsUpward; i++, edge++) {
	    // A point is inside when the vertical line through it meets the triangle's edges both
	    // above and below it. This loop looks for an edge above. Only x and y are read. For
	    // example, with the triangle (4,4),(12,12),(20,4) and the point (12,8), edge 0 gives t = 1
	    // and yval = 12 above it, and edge 2 gives t = 0.5 and yval = 4 below it, so the result is
	    // true.
	    vax = coords[edge].getCoord (0);
	    vay = coords[edge].getCoord (1);
	    vbx = coords[(edge + 1) % 3].getCoord (0);
	    vby = coords[(edge + 1) % 3].getCoord (1);

	    // A vertical edge is handled separately because (vbx - vax) would be zero in the division
	    // below. Such an edge can only contain the point. It never counts as a crossing above or
	    // below.
	    if (vax == vbx) {
		// Vertical edge: the point is on it if it lies in its y range
		if (x == vax && 
		    ((y >= vay && y <= vby) || 
		     (y >= vby && y <= vay)))
		    { return true; }
	    }
	    else {
		// If triangle edge intersects point's line, then t is
		// between 0 and 1 and indicates the percent of the
		// edge length to the intersection point from edge
		// vertex a.
		t = (x - vax) / (vbx - vax);
		// The range is inclusive, so the line passing exactly through a vertex counts as crossing
		// both edges that meet there.
		if (t >= 0 && t <= 1) {
		    // y value is height above/below vertex a
		    yval = vay + t * (vby - vay);
		    if (yval == y)
			{ return true; }
		    // The assignment can set false on an edge that crosses below. The loop condition stops
		    // at the first true, so once set, the flag stays true.
		    intersectsUpward = (y < yval);
		}
	    }
	}

	// For each edge, see if it intersects the vertical line below the point
	for (i=0, edge=0; i<3 && !intersectsDownward; i++, edge++) {
	    vax = coords[edge].getCoord (0);
	    vay = coords[edge].getCoord (1);
	    vbx = coords[(edge + 1) % 3].getCoord (0);
	    vby = coords[(edge + 1) % 3].getCoord (1);

	    if (vax == vbx) {
		// Vertical edge: the point is on it if it lies in its y range
		if (x == vax && 
		    ((y >= vay && y <= vby) || 
		     (y >= vby && y <= vay)))
		    { return true; }
	    }
	    else {
		// If triangle edge intersects point's line, then t is
		// between 0 and 1 and indicates the percent of the
		// edge length to the intersection point from edge
		// vertex a.
		t = (x - vax) / (vbx - vax);
		if (t >= 0 && t <= 1) {
		    // y value is height above/below vertex a
		    yval = vay + t * (vby - vay);
		    if (yval == y)
			{ return true; }
		    intersectsDownward = (y > yval);
		}
	    }
	}

	// Both crossings are required. A point to one side of the triangle meets no edge, and a point
	// beyond the top or bottom meets edges on one side only.
	return (intersectsUpward && intersectsDownward);
    }


    /**
       Test whether a point is contained inside a triangle (or whether
       it lies on any of the three edges).

       @param p the location of a point; only its x and y coordinates
       are used.
       @param coords a two-column array containing the x and y vertex
                     coordinates for all triangles.
       @param startIndex array index of the triangle's first vertex in
                         the coords array.

       @return true if the point lies in the triangle or on any of its
       edges; otherwise false.
       */

    public static boolean inside (Point p, float[] coords, int startIndex)
    {
	float    x, y, vax, vay, vbx, vby, t, yval;
	boolean  intersectsUpward = false;
	boolean  intersectsDownward = false;
	int	 i, edge;

	x = p.getCoord (0);
	y = p.getCoord (1);

	// For each edge, see if it intersects the vertical line above the point
	for (i=0, edge=0; i<3 && !intersectsUpward; i++, edge++) {
	    // The coords array holds interleaved x,y pairs, and the triangle's three vertices are six
	    // consecutive floats starting at startIndex. For example, startIndex 6 puts the vertices
	    // at 6, 8 and 10. The (edge + 1) % 3 term wraps the last edge back to the first vertex.
	    vax = coords[startIndex + edge*2];
	    vay = coords[startIndex + edge*2 + 1];
	    vbx = coords[startIndex + ((edge + 1) % 3)*2];
	    vby = coords[startIndex + ((edge + 1) % 3)*2 + 1];

	    if (vax == vbx) {
		// Vertical edge: the point is on it if it lies in its y range
		if (x == vax && 
		    ((y >= vay && y <= vby) || 
		     (y >= vby && y <= vay)))
		    { return true; }
	    }
	    else {
		// If triangle edge intersects point's line, then t is
		// between 0 and 1 and indicates the percent of the
		// edge length to the intersection point from edge
		// vertex a.
		t = (x - vax) / (vbx - vax);
		if (t >= 0 && t <= 1) {
		    // y value is height above/below vertex a
		    yval = vay + t * (vby - vay);
		    if (yval == y)
			{ return true; }
		    intersectsUpward = (y < yval);
		}
	    }
	}

	// For each edge, see if it intersects the vertical line below the point
	for (i=0, edge=0; i<3 && !intersectsDownward; i++, edge++) {
	    vax = coords[startIndex + edge*2];
	    vay = coords[startIndex + edge*2 + 1];
	    vbx = coords[startIndex + ((edge + 1) % 3)*2];
	    vby = coords[startIndex + ((edge + 1) % 3)*2 + 1];

	    if (vax == vbx) {
		// Vertical edge: the point is on it if it lies in its y range
		if (x == vax && 
		    ((y >= vay && y <= vby) || 
		     (y >= vby && y <= vay)))
		    { return true; }
	    }
	    else {
		// If triangle edge intersects point's line, then t is
		// between 0 and 1 and indicates the percent of the
		// edge length to the intersection point from edge
		// vertex a.
		t = (x - vax) / (vbx - vax);
		if (t >= 0 && t <= 1) {
		    // y value is height above/below vertex a
		    yval = vay + t * (vby - vay);
		    if (yval == y)
			{ return true; }
		    intersectsDownward = (y > yval);
		}
	    }
	}

	return (intersectsUpward && intersectsDownward);
    }


    /**
       Test whether a point is contained inside a triangle (or whether
       it lies on any of the three edges).

       @param p the location of a point; only its x and y coordinates
       are used.
       @param vIndices the connectivity array.
       @param coords a two-column array containing the x and y vertex
                     coordinates for all triangles.
       @param triangleIndex the index of the triangle in vIndices.

       @return true if the point lies in the triangle or on any of its
       edges; otherwise false.
       */

    public static boolean inside (Point p, int[] vIndices, float[] coords,
				  int triangleIndex)
    {
	float    x, y, vax, vay, vbx, vby, t, yval;
	boolean  intersectsUpward = false;
	boolean  intersectsDownward = false;
	int	 i, edge, startIndex;

	x = p.getCoord (0);
	y = p.getCoord (1);

	// startIndex indexes vIndices, not coords. Each vIndices entry is a vertex number whose x is
	// at coords[2v] and whose y is at coords[2v+1].
	startIndex = triangleIndex * 3;

	// For each edge, see if it intersects the vertical line above the point
	for (i=0, edge=0; i<3 && !intersectsUpward; i++, edge++) {
	    vax = coords[vIndices[startIndex + edge]*2];
	    vay = coords[vIndices[startIndex + edge]*2 + 1];
	    vbx = coords[vIndices[startIndex + ((edge + 1) % 3)]*2];
	    vby = coords[vIndices[startIndex + ((edge + 1) % 3)]*2 + 1];

	    if (vax == vbx) {
		// Vertical edge: the point is on it if it lies in its y range
		if (x == vax && 
		    ((y >= vay && y <= vby) || 
		     (y >= vby && y <= vay)))
		    { return true; }
	    }
	    else {
		// If triangle edge intersects point's line, then t is
		// between 0 and 1 and indicates the percent of the
		// edge length to the intersection point from edge
		// vertex a.
		t = (x - vax) / (vbx - vax);
		if (t >= 0 && t <= 1) {
		    // y value is height above/below vertex a
		    yval = vay + t * (vby - vay);
		    if (yval == y)
			{ return true; }
		    intersectsUpward = (y < yval);
		}
	    }
	}

	// For each edge, see if it intersects the vertical line below the point
	for (i=0, edge=0; i<3 && !intersectsDownward; i++, edge++) {
	    vax = coords[vIndices[startIndex + edge]*2];
	    vay = coords[vIndices[startIndex + edge]*2 + 1];
	    vbx = coords[vIndices[startIndex + ((edge + 1) % 3)]*2];
	    vby = coords[vIndices[startIndex + ((edge + 1) % 3)]*2 + 1];

	    if (vax == vbx) {
		// Vertical edge: the point is on it if it lies in its y range
		if (x == vax && 
		    ((y >= vay && y <= vby) || 
		     (y >= vby && y <= vay)))
		    { return true; }
	    }
	    else {
		// If triangle edge intersects point's line, then t is
		// between 0 and 1 and indicates the percent of the
		// edge length to the intersection point from edge
		// vertex a.
		t = (x - vax) / (vbx - vax);
		if (t >= 0 && t <= 1) {
		    // y value is height above/below vertex a
		    yval = vay + t * (vby - vay);
		    if (yval == y)
			{ return true; }
		    intersectsDownward = (y > yval);
		}
	    }
	}

	return (intersectsUpward && intersectsDownward);
    }


    /**
       Calculates a Bounds object that bounds this Cell (ie. the
       smallest axis-parallel geometric bounds that completely contains
       the cell);

       @return an axis-parallel Bounds object which bounds the cell;
       */

    public GBounds boundingBox ()
    {
	int  d = dimensionality;
	float min[] = new float[d];
	float max[] = new float[d];

	int  i, j;
	float vertexArray[][] = new float[3][];

	// The dimensionality field decides how many coordinates are scanned, so each vertex must have
	// at least that many.
	vertexArray[0] = coords[0].getCoords();
	vertexArray[1] = coords[1].getCoords();
	vertexArray[2] = coords[2].getCoords();

	for (i=0; i<d; i++) {
	    min[i] = vertexArray[0][i];
	    max[i] = vertexArray[0][i];
	    for (j=1; j<3; j++) {
		if (vertexArray[j][i] < min[i])
		    { min[i] = vertexArray[j][i]; }
		if (vertexArray[j][i] > max[i])
		    { max[i] = vertexArray[j][i]; }
	    }
	}

	// For the triangle (4,4),(12,12),(20,4), this gives min (4,4) and max (20,12).
	return new GBounds (min, max);
    }


    /**
       Calculates a Bounds object that bounds this Cell (ie. the
       smallest axis-parallel bounds that completely contains the cell);

       @param vIndices the connectivity array.
       @param coords an array with dimensionality columns containing the
                     vertex coordinates for all triangles.
       @param dimensionality number of columns in coords.
       @param triangleIndex the index of the triangle in vIndices.

       @return a Bounds object which bounds the cell;
       */

    public static GBounds boundingBox (int[] vIndices, float[] coords,
				       int dimensionality,
				       int triangleIndex)
    {
	float min[] = new float[dimensionality];
	float max[] = new float[dimensionality];

	float vertexArray[][] = new float[3][dimensionality];
	int    i, j, arrayIndex;

	// Load triangle vertices
	arrayIndex = triangleIndex * 3;
	for (i=0; i<dimensionality; i++) {
	    // Vertex number v's coordinate i is at coords[v * dimensionality + i]. For example, with v
	    // = 5 and dimensionality 3, the coordinates are floats 15 to 17.
	    vertexArray[0][i] = coords[vIndices[arrayIndex]*dimensionality+i];
	    vertexArray[1][i] = coords[vIndices[arrayIndex+1]*dimensionality+i];
	    vertexArray[2][i] = coords[vIndices[arrayIndex+2]*dimensionality+i];
	}

	for (i=0; i<dimensionality; i++) {
	    min[i] = vertexArray[0][i];
	    max[i] = vertexArray[0][i];
	    for (j=1; j<3; j++) {
		if (vertexArray[j][i] < min[i])
		    { min[i] = vertexArray[j][i]; }
		if (vertexArray[j][i] > max[i])
		    { max[i] = vertexArray[j][i]; }
	    }
	}

	return new GBounds (min, max);
    }


    /**
       Tests whether the entire cell lies inside the bounds defined by
       b.  Intuively, this can be thought of as completely filling the
       shape defined by b with the cell, so no vertex of the cell may
       stick out beyond the bounding shape.  This method will return
       false if any part of the hypergeometry is outside of b;
       otherwise it will return true.<p>

        This method returns true if all the corner points of the
	triangle are within the GBounds.


       @param b the Bounds object to test for containment.
       */

    public boolean containedBy (GBounds b)
    {
	// The number of axes checked comes from the first vertex. The bounds arrays must have at least
	// that many entries.
	int  d = coords[0].dim();
	float vertexArray[][] = new float[3][];
	int  i, j;
	float lower[] = b.getLowerArray();
	float upper[] = b.getUpperArray();

	vertexArray[0] = coords[0].getCoords();
	vertexArray[1] = coords[1].getCoords();
	vertexArray[2] = coords[2].getCoords();
	for (i=0; i<d; i++) {
	    for (j=0; j<3; j++) { 
		// Both limits are inclusive, so a vertex lying exactly on a face of b is still contained.
		if (vertexArray[j][i] < lower[i] || 
		    vertexArray[j][i] > upper[i]) {
		    return false;
		}
	    }
	} 
	
	return true;
    }



    /**
       Tests whether any part of the cell lies inside the bounds
       defined by b.  This method is meant to be called as a helper
       method of the IndexSpace.intersects(lowerVec, upperVec) method.
       Again, if conceived of as a shape, the cell is said to intersect
       b if any part of it lies within the shape described by b.  <p>
       
       This method will return true if it finds b and the cell to 
       share any points in common.  It will return false otherwise.<p>

       We run through every edge and check whether its end points lie
       in the box, on opposite sides of it, or whether the edge crosses
       one of the box's sides within the box.  Last case is the box
       lying inside the triangle, which is tested with one corner of
       the box.

       @return  true if the cell and b intersect; otherwise false.

       @param b the Bounds object to test for intersection; must be 2D.
              */

    public boolean intersects (GBounds b)
    {
	// Begin algorithm
	Point cellVertices[] = getVertexCoords();

	byte outcodes[] = new byte[3];      // See the outcode( ) method below.
	byte oc1, oc2, ocOR;   // Outcodes for two vertices on one line segment.
	int i, j;              // Iteration variables.

	// Only coordinates 0 and 1 of the bounds and the vertices are read. The order of steps
	// matters. The edge tests catch partial overlaps. The closing inside(lowerPoint) check only
	// settles the remaining case, where the box lies wholly inside the triangle or wholly outside
	// it. It cannot replace the edge tests.
	Point lowerPoint = b.getLower();
	float lower[] = lowerPoint.getCoords();
	Point upperPoint = b.getUpper();
	float upper[] = upperPoint.getCoords();


	if (lower.length != 2) {
		new IllegalArgumentError (0, "GBounds.intersects(): " +
			"GBounds is not 2D.");
	}


	// 1. Start by computing the outcodes for all of the vertices.
	for (i=0; i<3; i++)
	  outcodes[i] = outcode(b, cellVertices[i]);

	/* If all of the segments are "clearly outside", then the
	 * triangle is clearly outside of the AABB.
	 */
	int numClearlyOutside = 0; // num of clearly outside segments

	// 2. Test each line segment:
	for (i=0; i<3; i++) {
	  j = (i + 1) % 3;
	  oc1 = outcodes[i];
	  oc2 = outcodes[j];

	  /* 2a. If either outcode is clear, that vertex lies in the
	   *     AABB, which means it intersects.
	   */
	  if ((oc1 == 0) || (oc2 == 0))
	    return true;

	  // Neither outcode is 0 at this point. For a box with lower <= upper, an ocOR of exactly 3
	  // means one end is only left (1) and the other only right (2), with neither above nor below.
	  // The segment then spans the box inside its y range and must cross it. The value 12 is the
	  // same case for below (4) and above (8).
	  ocOR = (byte) (oc1 | oc2);

	  /* 2b. Check to see if the segment crosses the AABB from the
	   *     left side to the right side, or from the top to the
	   *     bottom, with the end-points on opposite sides.
	   */
	  if ((ocOR == 3) || (ocOR == 12))
	    return true;

	  /* 2c. By AND'ing the outcodes of the points, check whether
	   *     both lie beyond the same side of the AABB.
	   */
	  if ((oc1 & oc2) != 0) {
	     /* If both ends of a segment are clearly off the same side of
	      * an AABB, then the segment is clearly outside the AABB and
	      * so neither point is within the AABB.  Thus the whole line
	      * segment is outside the AABB.
	      */
	    numClearlyOutside++;
	    // An edge that both ends put beyond the same side is only counted and gets no side test.
	    // Only when all three edges are counted can the triangle be rejected without the corner
	    // test below.
	    continue;
	  }

	  /* 2d. One end lies just left of the AABB: test the left side.
	   */
	  if ((oc1 == 1) || (oc2 == 1)) {
	    // The left side runs from lowerPoint up to the upper-left corner (lower[0], upper[1]). The
	    // lower end must come first, because intersection_helper checks the crossing y between b1
	    // and b2 in that order.
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(lower[0], upper[1]), vertical))
	      return true;
	    continue;
	  }

	
	  /* 2e. One end lies just right of the AABB: test the right side.
	   */
	  if ((oc1 == 2) || (oc2 == 2)) {
	    // The right side runs from the lower-right corner (upper[0], lower[1]) up to upperPoint,
	    // lower end first.
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			new Point(upper[0], lower[1]), upperPoint, vertical))
	      return true;
	    continue;
	  }

	
	  /* 2f. One end lies just below the AABB: test the bottom.
	   */
	  if ((oc1 == 4) || (oc2 == 4)) {
	    // The bottom side runs from lowerPoint to the lower-right corner. The left end must come
	    // first, because intersection_helper checks the crossing x between b1 and b2.
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(upper[0], lower[1]), horizontal))
	      return true;
	    continue;
	  }

	
	  /* 2g. One end lies just above the AABB: test the top.
	   */
	  if ((oc1 == 8) || (oc2 == 8)) {
	    // The top side runs from the upper-left corner to upperPoint, left end first.
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			new Point(lower[0], upper[1]), upperPoint, horizontal))
	      return true;
	    continue;
	  }

	  /* 2h. Otherwise the end-points lie in diagonally opposite
	   *     corner regions, so the segment has to be checked
	   *     against the sides of the AABB.
	   */
	  if (ocOR == 15) {
	    /* 2i. Test the left-hand AABB side:
	     */
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(lower[0], upper[1]), vertical))
	      return true;

	    /* 2j. Upper-left corner region: test the top side.
	     */
	    if ((oc1 == 9) || (oc2 == 9)) {
	      if (intersection_helper(cellVertices[i], cellVertices[j], 
			 new Point(lower[0], upper[1]), upperPoint, horizontal))
		return true;
	    } else {
	      /* 2k. Otherwise test the bottom side:
	       */
	      if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(upper[0], lower[1]), horizontal))
		return true;
	    }

	  }

	  /* 2l. The line just didn't intersect, but we've eliminated the
	   *     other sanity-checks, so go check next line segment...
	   */ 

	} /* for i */

	/* 3.  If every segment is clearly outside, the triangle misses
	 *     the AABB.
	 */
	if (numClearlyOutside == 3)
	  return false;

	/* 4. No edge touched the AABB, so the AABB is either entirely
	 *    inside the triangle or outside it.  Check one of its corners.
	 */
	return inside(lowerPoint);
    }


    /**
       Tests whether any part of the cell lies inside the bounds
       defined by b.  This method is meant to be called as a helper
       method of the IndexSpace.intersects(lowerVec, upperVec) method.
       Again, if conceived of as a shape, the cell is said to intersect
       b if any part of it lies within the shape described by b.  <p>
       
       This method will return true if it finds b and the cell to 
       share any points in common.  It will return false otherwise.<p>

       We run through every edge and check whether its end points lie
       in the box, on opposite sides of it, or whether the edge crosses
       one of the box's sides within the box.  Last case is the box
       lying inside the triangle, which is tested with one corner of
       the box.

       @return  true if the cell and b intersect; otherwise false.

       @param b the Bounds object to test for intersection; must be 2D.
       @param vIndices the connectivity array.
       @param coords a two-column array containing the x and y vertex
                     coordinates for all triangles.
       @param triangleIndex the index of the triangle in vIndices.
              */

    public static boolean intersects (GBounds b, int vIndices[],float coords[], 
				       int triangleIndex)  {

	byte outcodes[] = new byte[3];      // See the outcode( ) method below.
	byte oc1, oc2, ocOR;   // Outcodes for two vertices on one line segment.
	int i, j, startIndex;  // Iteration variables.

	Point lowerPoint = b.getLower();
	float lower[] = lowerPoint.getCoords();
	Point upperPoint = b.getUpper();
	float upper[] = upperPoint.getCoords();
	Point cellVertices[] = new Point[3];

	// Triangle k owns vIndices[3k], vIndices[3k+1] and vIndices[3k+2]. For example, triangleIndex
	// 4 reads entries 12 to 14.
	startIndex = 3 * triangleIndex;
	for (i=0; i<3; i++) {
	  // Vertices are read with a fixed stride of 2, so vertex number v occupies coords[2v] and
	  // coords[2v+1], whatever dimensionality the data has elsewhere.
	  cellVertices[i] = new Point(coords, vIndices[startIndex + i] * 2, 2);
	}

	if (lower.length != 2) {
		new IllegalArgumentError (0, "GBounds.intersects(): " +
			"GBounds is not 2D.");
	}


	// 1. Start by computing the outcodes for all of the vertices.
	for (i=0; i<3; i++)
	  outcodes[i] = outcode(b, cellVertices[i]);

	/* If all of the segments are "clearly outside", then the
	 * triangle is clearly outside of the AABB.
	 */
	int numClearlyOutside = 0; // num of clearly outside segments

	// 2. Test each line segment:
	for (i=0; i<3; i++) {
	  j = (i + 1) % 3;
	  oc1 = outcodes[i];
	  oc2 = outcodes[j];

	  /* 2a. If either outcode is clear, that vertex lies in the
	   *     AABB, which means it intersects.
	   */
	  if ((oc1 == 0) || (oc2 == 0))
	    return true;

	  ocOR = (byte) (oc1 | oc2);

	  /* 2b. Check to see if the segment crosses the AABB from the
	   *     left side to the right side, or from the top to the
	   *     bottom, with the end-points on opposite sides.
	   */
	  if ((ocOR == 3) || (ocOR == 12))
	    return true;

	  /* 2c. By AND'ing the outcodes of the points, check whether
	   *     both lie beyond the same side of the AABB.
	   */
	  if ((oc1 & oc2) != 0) {
	     /* If both ends of a segment are clearly off the same side of
	      * an AABB, then the segment is clearly outside the AABB and
	      * so neither point is within the AABB.  Thus the whole line
	      * segment is outside the AABB.
	      */
	    numClearlyOutside++;
	    continue;
	  }

	  /* 2d. One end lies just left of the AABB: test the left side.
	   */
	  if ((oc1 == 1) || (oc2 == 1)) {
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(lower[0], upper[1]), vertical))
	      return true;
	    continue;
	  }

	
	  /* 2e. One end lies just right of the AABB: test the right side.
	   */
	  if ((oc1 == 2) || (oc2 == 2)) {
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			new Point(upper[0], lower[1]), upperPoint, vertical))
	      return true;
	    continue;
	  }

	
	  /* 2f. One end lies just below the AABB: test the bottom.
	   */
	  if ((oc1 == 4) || (oc2 == 4)) {
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(upper[0], lower[1]), horizontal))
	      return true;
	    continue;
	  }

	
	  /* 2g. One end lies just above the AABB: test the top.
	   */
	  if ((oc1 == 8) || (oc2 == 8)) {
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			new Point(lower[0], upper[1]), upperPoint, horizontal))
	      return true;
	    continue;
	  }

	  /* 2h. Otherwise the end-points lie in diagonally opposite
	   *     corner regions, so the segment has to be checked
	   *     against the sides of the AABB.
	   */
	  if (ocOR == 15) {
	    /* 2i. Test the left-hand AABB side:
	     */
	    if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(lower[0], upper[1]), vertical))
	      return true;

	    /* 2j. Upper-left corner region: test the top side.
	     */
	    if ((oc1 == 9) || (oc2 == 9)) {
	      if (intersection_helper(cellVertices[i], cellVertices[j], 
			 new Point(lower[0], upper[1]), upperPoint, horizontal))
		return true;
	    } else {
	      /* 2k. Otherwise test the bottom side:
	       */
	      if (intersection_helper(cellVertices[i], cellVertices[j], 
			lowerPoint, new Point(upper[0], lower[1]), horizontal))
		return true;
	    }

	  }

	  /* 2l. The line just didn't intersect, but we've eliminated the
	   *     other sanity-checks, so go check next line segment...
	   */ 

	} /* for i */

	/* 3.  If every segment is clearly outside, the triangle misses
	 *     the AABB.
	 */
	if (numClearlyOutside == 3)
	  return false;

	/* 4. No edge touched the AABB, so the AABB is either entirely
	 *    inside the triangle or outside it.  Check one of its corners.
	 */
	return inside(lowerPoint, vIndices, coords, triangleIndex);
    }


    /**
       Tests whether an edge of the triangle intersects one side of
       the box.  If so, and it intersects it within the AABB, then we
       know that the cell intersects the bounds.

       @param v1 one end of the triangle edge
       @param v2 the other end of the triangle edge
       @param b1 the lower end of the box side (a point)
       @param b2 the upper end of the box side (a point)
       @param vh indicates whether the box side is vertical or horizontal

       @return whether an edge of the triangle lies within the bounds
               of the box (used to test intersection).  
       */

    private static final boolean intersection_helper (Point v1, Point v2, 
						  Point b1, Point b2, int vh)
    {
	float		x0, y0, x1, y1, t;
	float		x, y;

	if (vh == vertical) {

	    x0 = v1.getCoord (0);
	    x1 = v2.getCoord (0);
	    // t is the fraction of the way from v1 to v2 at which the edge reaches the side's x. For
	    // example, the edge (0,0)-(10,10) against the side x = 5 gives t = 0.5 and a crossing at y
	    // = 5. That counts as a hit if 5 lies between the side's lower and upper y.
	    t = (b1.getCoord(0) - x0)/(x1 - x0);
	    if (t < 0 || t > 1) {
		System.out.println ("Foo");
		return false;
	    }
	    
	    // Now, let's see if the crossing point lies between the
	    // ends of the box side
	    y0 = v1.getCoord (1);
	    y1 = v2.getCoord (1);
	    y = y0 + t*(y1 - y0);
	    // Both ends of the side are inclusive, so an edge passing exactly through a box corner
	    // counts as intersecting.
	    if (y < b1.getCoord(1) || y > b2.getCoord(1)) {
		return false;
	    }

	    return true;

	} else { // HORIZONTAL

	    y0 = v1.getCoord (1);
	    y1 = v2.getCoord (1);
	    // This is the same as the vertical case with the axes swapped. For example, the edge
	    // (0,0)-(10,10) against the side y = 5 gives t = 0.5 and x = 5.
	    t = (b1.getCoord(1) - y0)/(y1 - y0);
	    if (t < 0 || t > 1) {
		System.out.println ("Foo");
		return false;
	    }
	    
	    // Now, let's see if the crossing point lies between the
	    // ends of the box side
	    x0 = v1.getCoord (0);
	    x1 = v2.getCoord (0);
	    x = x0 + t*(x1 - x0);
	    if (x < b1.getCoord(0) || x > b2.getCoord(0)) {
		return false;
	    }

	    return true;

	}
    }


    /**
       Gets the Cohen-Sutherland 'outcode' of a point, to determine if
       a point is in an AABB.  It returns a byte with these bits set:

       1 if it's left of the box.
       2 if it's right of the box.
       4 if it's under the bottom.
       8 if it's over the top.

       Therefore 0 means the point is inside the box.

       @param b the Bounds object that forms the coordinate system in
                which to determine the point's outcode.
       @param p the point whose outcode is to be computed.
       */

    private static final byte outcode (GBounds b, Point p)
    {
	float		x, y;
	float	        lower[], upper[];

	x = p.getCoord (0);
	y = p.getCoord (1);

	upper = b.getUpperArray();
	lower = b.getLowerArray();

	// Bits are left = 1, right = 2, below = 4 and above = 8, and the comparisons are strict, so a
	// point lying on a side of the box counts as inside. For example, with the box (0,0)-(10,10),
	// the point (-1,12) is both left and above, giving 1 | 8 = 9. That upper-left value is the 9
	// that step 2j tests for.
	return (byte)( ((y > upper[1]) ? 1 : 0 ) << 3  |
		       ((y < lower[1]) ? 1 : 0 ) << 2  |
		       ((x > upper[0]) ? 1 : 0 ) << 1  |
		       ((x < lower[0]) ? 1 : 0 ) );
    }


    /**
       Provides a textual, self-formatting description of the TriangleCell.

       @return a string description of the TriangleCell.
       */

    public String toString ()
    {
	return toString ("");
    }


    /**
       Provides a textual, self-formatting description of the TriangleCell.

       @return a string description of the TriangleCell.
       */

    public String toString (String indent)
    {
	// indent is applied only before the class label. The superclass text is produced with an empty
	// indent.
	StringBuffer  result = new StringBuffer (indent+"TriangleCell: ");

	result.append (super.toString(""));

	return new String (result);
    }


    ///////////////////////////////////////////////////////////////////
    //
    // Test Drivers
    // 


    /**
       A unit test driver for the TriangleCell class.
       */

    public static void main (String argv[])
    {
	TriangleCell	c1;
	Point		p1, p2, p3, p4, p5, p6, p7, p8;


	// Each test's heading states the expected result for all eight points. The points include the
	// vertices and points on the edges, so the boundary rules in inside() are exercised.
	System.out.println ("Test 1: all true.\n");
	c1 = new TriangleCell (new Point (4.0, 4.0),
			       new Point (12.0, 12.0),
			       new Point (20.0, 4.0));

	p1 = new Point (4.0, 4.0);
	p2 = new Point (12.0, 4.0);
	p3 = new Point (20.0, 4.0);
	p4 = new Point (8.0, 8.0);
	p5 = new Point (12.0, 8.0);
	p6 = new Point (16.0, 8.0);
	p7 = new Point (12.0, 12.0);
	p8 = new Point (8.0, 4.0);

	System.out.println ("c1.inside(p1)=" + c1.inside(p1));
	System.out.println ("c1.inside(p2)=" + c1.inside(p2));
	System.out.println ("c1.inside(p3)=" + c1.inside(p3));
	System.out.println ("c1.inside(p4)=" + c1.inside(p4));
	System.out.println ("c1.inside(p5)=" + c1.inside(p5));
	System.out.println ("c1.inside(p6)=" + c1.inside(p6));
	System.out.println ("c1.inside(p7)=" + c1.inside(p7));
	System.out.println ("c1.inside(p8)=" + c1.inside(p8));



	System.out.println ("\n\nTest 2: all false.\n");
	c1 = new TriangleCell (new Point (4.0, 4.0),
			       new Point (12.0, 12.0),
			       new Point (20.0, 4.0));

	p1 = new Point (2.0, 2.0);
	p2 = new Point (4.0, 2.0);
	p3 = new Point (12.0, 2.0);
	p4 = new Point (22.0, 2.0);
	p5 = new Point (4.0, 12.0);
	p6 = new Point (20.0, 12.0);
	p7 = new Point (12.0, 16.0);
	p8 = new Point (16.0, 16.0);

	System.out.println ("c1.inside(p1)=" + c1.inside(p1));
	System.out.println ("c1.inside(p2)=" + c1.inside(p2));
	System.out.println ("c1.inside(p3)=" + c1.inside(p3));
	System.out.println ("c1.inside(p4)=" + c1.inside(p4));
	System.out.println ("c1.inside(p5)=" + c1.inside(p5));
	System.out.println ("c1.inside(p6)=" + c1.inside(p6));
	System.out.println ("c1.inside(p7)=" + c1.inside(p7));
	System.out.println ("c1.inside(p8)=" + c1.inside(p8));




	System.out.println ("\n\nTest 3: all true.\n");
	c1 = new TriangleCell (new Point (4.0, 12.0),
			       new Point (12.0, 4.0),
			       new Point (20.0, 12.0));

	p1 = new Point (12.0, 4.0);
	p2 = new Point (8.0, 8.0);
	p3 = new Point (12.0, 8.0);
	p4 = new Point (16.0, 8.0);
	p5 = new Point (4.0, 12.0);
	p6 = new Point (8.0, 12.0);
	p7 = new Point (12.0, 12.0);
	p8 = new Point (20.0, 12.0);

	System.out.println ("c1.inside(p1)=" + c1.inside(p1));
	System.out.println ("c1.inside(p2)=" + c1.inside(p2));
	System.out.println ("c1.inside(p3)=" + c1.inside(p3));
	System.out.println ("c1.inside(p4)=" + c1.inside(p4));
	System.out.println ("c1.inside(p5)=" + c1.inside(p5));
	System.out.println ("c1.inside(p6)=" + c1.inside(p6));
	System.out.println ("c1.inside(p7)=" + c1.inside(p7));
	System.out.println ("c1.inside(p8)=" + c1.inside(p8));




	System.out.println ("\n\nTest 4: all true.\n");
	c1 = new TriangleCell (new Point (4.0, 4.0),
			       new Point (4.0, 14.0),
			       new Point (14.0, 4.0));

	p1 = new Point (4.0, 4.0);
	p2 = new Point (9.0, 4.0);
	p3 = new Point (14.0, 4.0);
	p4 = new Point (12.0, 5.0);
	p5 = new Point (7.0, 7.0);
	p6 = new Point (4.0, 9.0);
	p7 = new Point (9.0, 9.0);
	p8 = new Point (4.0, 14.0);

	System.out.println ("c1.inside(p1)=" + c1.inside(p1));
	System.out.println ("c1.inside(p2)=" + c1.inside(p2));
	System.out.println ("c1.inside(p3)=" + c1.inside(p3));
	System.out.println ("c1.inside(p4)=" + c1.inside(p4));
	System.out.println ("c1.inside(p5)=" + c1.inside(p5));
	System.out.println ("c1.inside(p6)=" + c1.inside(p6));
	System.out.println ("c1.inside(p7)=" + c1.inside(p7));
	System.out.println ("c1.inside(p8)=" + c1.inside(p8));



	System.out.println ("\n\nTest 5: all true.\n");
	c1 = new TriangleCell (new Point (4.0, 4.0),
			       new Point (14.0, 14.0),
			       new Point (14.0, 4.0));

	p1 = new Point (4.0, 4.0);
	p2 = new Point (9.0, 4.0);
	p3 = new Point (14.0, 4.0);
	p4 = new Point (11.0, 7.0);
	p5 = new Point (9.0, 9.0);
	p6 = new Point (14.0, 9.0);
	p7 = new Point (12.0, 12.0);
	p8 = new Point (14.0, 14.0);

	System.out.println ("c1.inside(p1)=" + c1.inside(p1));
	System.out.println ("c1.inside(p2)=" + c1.inside(p2));
	System.out.println ("c1.inside(p3)=" + c1.inside(p3));
	System.out.println ("c1.inside(p4)=" + c1.inside(p4));
	System.out.println ("c1.inside(p5)=" + c1.inside(p5));
	System.out.println ("c1.inside(p6)=" + c1.inside(p6));
	System.out.println ("c1.inside(p7)=" + c1.inside(p7));
	System.out.println ("c1.inside(p8)=" + c1.inside(p8));





	System.out.println ("\n\nTest 6: all false.\n");
	c1 = new TriangleCell (new Point (4.0, 4.0),
			       new Point (4.0, 14.0),
			       new Point (14.0, 4.0));

	p1 = new Point (4.0, 2.0);
	p2 = new Point (9.0, 2.0);
	p3 = new Point (14.0, 2.0);
	p4 = new Point (2.0, 4.0);
	p5 = new Point (16.0, 4.0);
	p6 = new Point (2.0, 10.0);
	p7 = new Point (10.0, 10.0);
	p8 = new Point (14.0, 10.0);

	System.out.println ("c1.inside(p1)=" + c1.inside(p1));
	System.out.println ("c1.inside(p2)=" + c1.inside(p2));
	System.out.println ("c1.inside(p3)=" + c1.inside(p3));
	System.out.println ("c1.inside(p4)=" + c1.inside(p4));
	System.out.println ("c1.inside(p5)=" + c1.inside(p5));
	System.out.println ("c1.inside(p6)=" + c1.inside(p6));
	System.out.println ("c1.inside(p7)=" + c1.inside(p7));
	System.out.println ("c1.inside(p8)=" + c1.inside(p8));
    }


}
