package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;

import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * This is a representation of an oblique slice and
 * the textureData and procedures to "load" it from the DataSource.
 * 
 */
public class Slice {

	/**
	 * 
	 * Construct the representation of an oblique slice.
	 * 
	 * @param outsideColor used for texels outside the slice bounds.
	 * @param insideColor used for texels inside the slice bounds before they are read.
	 * @param volume
	 * @param plane
	 * @param dataSource
	 */
	public Slice(byte[] outsideColor, byte[] insideColor, Volume volume, Plane plane, DataSource dataSource) {
		// Only references are stored. Call setVertical, then init, before read: init allocates
		// textureData and computes volumeCenterProjection, and both steps rotate with vertical.
		setOutsideColor(outsideColor);
		setInsideColor(insideColor);
		setVolume(volume);
		setPlane(plane);
		setDataSource(dataSource);
	}

	/**
	 * @return string representation.
	 */
	@Override
	public String toString() {
		// One fraction digit, so the integer texture dimensions and bounds print as, for example,
		// "256.0".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		
		StringBuffer msg = new StringBuffer(
				"volume "+volume+"\n"+
				"plane "+plane+"\n"+
				"textureDimensions "+nf.format(textureDimensions[0])
					+" "+nf.format(textureDimensions[1])+"\n"+
				"bounds "+nf.format(bounds[0][0])
					+" "+nf.format(bounds[0][1])
					+" "+nf.format(bounds[1][0])
					+" "+nf.format(bounds[1][1])+"\n");
		msg.append("intersection2d ");
		for (int i = 0; i < intersection2d.length; i++) {
			msg.append(intersection2d[i]);
			msg.append(" ");
		}
		msg.append("\ntextureCoordinates ");
		for (int i = 0; i < textureCoordinates.length; i++) {
			msg.append(textureCoordinates[i]);
			msg.append(" ");
		}
		// Meaningful only after read, which sets intersection2d, textureCoordinates and
		// maxProjectionAxis.
		msg.append("\nDataSource "+dataSource.getAxisOrdering()+"\n"+
				"Projection Plane "+Arrays.toString(SCAN_CONVERSION_ORDER[maxProjectionAxis]));
		return msg.toString();
	}

	/**
	 * @return the volume
	 */
	public Volume getVolume() {
		return volume;
	}

	/**
	 * @param volume the volume to set
	 */
	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	/**
	 * @return the plane
	 */
	public Plane getPlane() {
		return plane;
	}

	/**
	 * @param plane the plane to set
	 */
	public void setPlane(Plane plane) {
		this.plane = plane;
	}

	/**
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

 	/**
	 * @param color the outsideColor to set
	 */
	public void setOutsideColor(byte[] color) {
		this.outsideColor = color;
	}

	/**
	 * @param color the insideColor to set
	 */
	public void setInsideColor(byte[] color) {
		this.insideColor = color;
	}

	/**
	 * Number of bytes in the formatted data.
	 * 
	 * @return bytes per texel
	 */
	public int getBytesPerTexel() {
		return bytesPerTexel;
	}

	/**
	 * How to color the data being read.
	 * @param transferFunction
	 */
	public void setTransferFunction(TransferFunction transferFunction)
	{
		this.transferFunction = transferFunction;
	}

	/**
	 * The table is static, so this changes scan order for every Slice. Set it before reading,
	 * because read and the texture coordinates both index the table.
	 */
	public static void setGoodScanConversionOrder(boolean good)
	{
		if (good) {
			SCAN_CONVERSION_ORDER = new int[][]{{2, 1}, {2, 0}, {1, 0}};
		}else{
			SCAN_CONVERSION_ORDER = new int[][]{{1, 2}, {2, 0}, {0, 1}};			
		}
		if(SliceUtil.logger.isLoggable(Level.INFO))
		{
			String s = new String();
			// Only the first entry tells the two tables apart: it is 2 in the good order and 1 in
			// the other.
			if (SCAN_CONVERSION_ORDER[0][0] == 2) {
				s += "Good scan conversion order: ";
			} else {
				s += "Bad scan conversion order: ";
			}
			s += SliceUtil.arrayToString(SCAN_CONVERSION_ORDER);
			SliceUtil.logger.info(s);
		}
	}


	/**
	 * @return the textureData
	 */
	public byte[] getTextureData() {
		return textureData;
	}

	/**
	 * @return the textureDimensions
	 */
	public int[] getTextureDimensions() {
		return textureDimensions;
	}

	/**
	 * @return the bounds
	 */
	public int[][] getBounds() {
		return bounds;
	}

	/**
	 * @return the intersection3d
	 */
	public Point3d[] getIntersection3d() {
		return intersection3d;
	}

    /**
     * @return the intersection2d
     */
    public Point2d[] getIntersection2d() {
        return intersection2d;
    }

	/**
	 * @return the maxProjectionAxis
	 */
	public int getMaxProjectionAxis() {
		return maxProjectionAxis;
	}

	/**
	 * @return the textureCoordinates
	 */
	public Point2d[] getTextureCoordinates() {
		return textureCoordinates;
	}

	/**
	 * Do heavy precomputation
	 */
	public void init() {
		// A default transfer function is created only when none was set, so one set before init is
		// kept.
		dataSource.activate();
		if (transferFunction == null)
		{
			setTransferFunction(TransferFunction.createDefault(dataSource));
		}
		// the texture buffer is sized from the volume diagonal so any slice fits in it
		int sliceBufferDimension =
			SliceUtil.power2Ceil((int)Math.ceil(volume.getMaxDiagonal()));
		// Example: a dimension of 256 gives 256*256*4 = 262144 bytes.
		textureData = new byte[sliceBufferDimension*sliceBufferDimension*bytesPerTexel];
		Point3d l = volume.getLower();
		Point3d u = volume.getUpper();
		// The center is rotated like the intersection points, and its negated projection is added
		// to them in read. The volume center then projects to the origin.
		Point3d[] volumeCenter = new Point3d[]{
				new Point3d((u.x+l.x)/2.0, (u.y+l.y)/2.0, (u.z+l.z)/2.0 )
		};
		Point2d[] v = faceAxisZeroVerticalAxisOne(plane.getNormal(), vertical, volumeCenter);
		SliceUtil.logger.fine("intersection2dVertical="+vertical);
		volumeCenterProjection = new Vector2d(-v[0].x, -v[0].y);
	}

	/**
	 * Read the texture data by calling the real read routine.
	 */
	public void read() {
		numberOfReads = 0;
		long begin = 0;

		// Reached only if init was skipped or the transfer function was set to null afterwards.
		if (transferFunction == null)
		{
			SliceUtil.logger.warning("Transfer function is not set");
			return;
		}
		if(SliceUtil.logger.isLoggable(Level.FINE)) begin = new Date().getTime();

		// A null result means the plane misses the volume. The texture data and coordinates then
		// keep the previous slice's values.
		if((intersection3d = volume.calculateIntersectionPoints(plane)) == null)
		{
			return;
		}		
		intersection2d = faceAxisZeroVerticalAxisOne(plane.getNormal(), vertical, intersection3d);
		// getEdgeList joins consecutive points, so the points must follow the polygon boundary in
		// order.
		SliceUtil.orderPointsForSimpleClosedPath(intersection2d, intersection3d);

		translatePoligonAndBoundingBox(intersection2d);

		ArrayList edgeList = getEdgeList(intersection3d);

		// This sets bounds and maxProjectionAxis, which the texture coordinates below depend on.
		read(edgeList);

		textureCoordinates = calculateTextureCoordinates(intersection3d, getMaxProjectionAxis(), textureDimensions, bounds);

		if(SliceUtil.logger.isLoggable(Level.FINE))
		{
			long end = new Date().getTime();
			SliceUtil.logger.fine(new StringBuilder().append("Slice\n").append(toString()).append("\n").append("time for ").append(
					numberOfReads).append(" reads ").append(" is ").append((end-begin)/1000.0).append("s\n").toString());

			// At FINE level this writes the raw texels to slice.out in the working directory on
			// every read.
			log("slice.out");
		}
	}
	public void setVertical(Vector3d vertical)
	{
		this.vertical = vertical;
	}


    public ISBounds getSpaceBounds()
    {
        return new ISBounds(getSpaceShapeArray());
    }

	/**
	 * @return the shape of the dataSource, taken from the DataSource bounds.
	 */
	public int[] getSpaceShapeArray() {
		return dataSource.getBounds().getDimensions().getCoords();
	}

	/**
	 * @return the normal to the slice plane
	 */
	public float[] getNormalArray() {
		Vector3d normal = plane.getNormal();
		return new float[]{
				(float)normal.x, (float)normal.y,(float)normal.z
		};
	}

	/**
	 * @return the extent of the volume along the two axes of the current projection plane
	 */
	public int[] getPlaneShapeArray() {
		int[] planeShapeArray = new int[2];
		double[] lower = volume.getLowerArray();
		double[] upper = volume.getUpperArray();
		for (int i = 0; i < 2; i++)
		{
			planeShapeArray[i] = (int)(upper[SCAN_CONVERSION_ORDER[maxProjectionAxis][i]] - lower[SCAN_CONVERSION_ORDER[maxProjectionAxis][i]]);
		}
		return planeShapeArray;
	}

	private int[] textureDimensions = new int[2];
	private int[][] bounds = new int[2][2];
	private Point3d[] intersection3d;
	private Point2d[] intersection2d;
	private Point2d[] textureCoordinates;
	private Vector3d vertical;
	private int bytesPerTexel = 4;

	/**
	 * Byte offset relative to the lower corner of bounds, with rows of dimensions[0] texels.
	 * Example: bounds lower (10, 20), row length 64, texel (12, 21) gives ((1*64)+2)*4 = 264.
	 */
	private int index(int[][] bounds, int[] dimensions, int x, int y)
	{
		return ((y-bounds[1][0])*dimensions[0]+(x-bounds[0][0]))*getBytesPerTexel();
	}
	/**
	 * Copy the texel b into this slice at (x, y).
	 * @param bounds
	 * @param dimensions
	 * @param x
	 * @param y
	 * @param b
	 */
	private void set(int[][] bounds, int[] dimensions, int x, int y, byte[] b)
	{
		int index = index(bounds, dimensions, x, y);
		// b must hold at least bytesPerTexel bytes.
		System.arraycopy(b, 0, textureData, index, getBytesPerTexel());
	}
	private void logLine(int[][] bounds, int[] dimensions, int y)
	{
		StringBuffer line = new StringBuffer(1024);
		for (int i = 0; i < bounds[0][1]-bounds[0][0]; i++)
		{
			line.append(Byte.toString(textureData[index(bounds, dimensions, bounds[0][0], y)+i]));
			line.append(' ');
		}
		SliceUtil.logger.finest("line "+y+": "+line);
	}

	/**
	 * Number of data source reads done by the last read.
	 */
	private long numberOfReads;

	/*
	 * Offset added to every projected point so that the projection of the volume center lies at the origin.
	 */
	private Vector2d volumeCenterProjection;
	private TransferFunction transferFunction;
	private int maxProjectionAxis; // the axis to keep fixed when projecting
	private byte[] outsideColor;
	private byte[] insideColor;
	private DataSource dataSource;
	private Volume volume;
	private Plane plane;
	private byte[] textureData;// bytesPerTexel bytes for each texel
	// for each projection axis, the two in-plane axes in scan order
	static private int[][] SCAN_CONVERSION_ORDER = {{1, 2}, {2, 0}, {0, 1}};
	private static final double[][] PRINCIPAL_AXIS = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /**
     * Convert a Tuple3d to Tuple2d, just forget the dimension of the
     * projection axis, using SCAN_CONVERSION_ORDER[axis][0] and SCAN_CONVERSION_ORDER[axis][1]
     * @param source
     * @param dest
     * @param axis
     */
    public static void projectTuple(Tuple3d source, Tuple2d dest, int axis)
    {
        // Drops the coordinate along axis. Example: axis 2 with the default order keeps (x, y).
        double[] s = new double[3];
        source.get(s);
        dest.set(s[SCAN_CONVERSION_ORDER[axis][0]], s[SCAN_CONVERSION_ORDER[axis][1]]);
    }
    /**
     * Project the polygon along the given axis and compute its area with the
     * Shoelace Formula.
     * 
     * @param edgeList
     * @param axis
     * @return ABS([1/2]SUM([x1*y2-x2y1],[x2*y3-x3y2],...,[xN*y1-x1yN]))
     */
    private static double calculateSliceProjectionArea(List edgeList, int axis)
    {
        // The edges must form a closed loop. abs makes the result independent of traversal
        // direction and of the sign of each term.
        Point2d left = new Point2d();
        Point2d right = new Point2d();
        Edge l;
        double area = 0;
        for (Iterator it = edgeList.iterator(); it.hasNext(); )
        {
            l = (Edge)it.next();
            Slice.projectTuple(l.p1, left, axis);
            Slice.projectTuple(l.p2, right, axis);
            area += (right.x*left.y-left.x*right.y);
        }
        return Math.abs(area/2.0);
    }
    private void read(ArrayList edgeList)
    {
        double DslashC;

        {
            double A, B, C;
            // This is stored in the field because the comparator below and processScanLines read
            // it.
            maxProjectionAxis = maxProjectionAxis(plane.getNormal());            
           Comparator edgeComparatorYIncreasing = new Comparator() {
    			public int compare(Object o1, Object o2){
    				Edge e1 = (Edge)o1, e2 = (Edge)o2;
    				double v = (
                            SliceUtil.get(
                                    e1.p1, SCAN_CONVERSION_ORDER[maxProjectionAxis][1])
                                    -
                                    SliceUtil.get(
                                            e2.p1, SCAN_CONVERSION_ORDER[maxProjectionAxis][1]
                                            ));
    				return (v > 0) ? 1 : ((v == 0) ? 0 : -1);
    			}
            };
            // With A, B, C, D as plane coefficients, solving for the projection-axis coordinate
            // gives z = x*(-A/C) + y*(-B/C) - D/C. C is nonzero because the chosen axis has the
            // largest normal component.
            A = plane.get(SCAN_CONVERSION_ORDER[maxProjectionAxis][0]);
            B = plane.get(SCAN_CONVERSION_ORDER[maxProjectionAxis][1]);
            C = plane.get(maxProjectionAxis);
            DslashC = plane.get(3)/C;

            double dz_x = -A/C;
            double dz_y = -B/C;

            // Must run first: it sets bounds for initCurrentSlice and swaps endpoints so p1 is the
            // lower one, which the sort below compares.
            initEdgeList(SCAN_CONVERSION_ORDER[maxProjectionAxis], dz_x, edgeList, bounds);
            initCurrentSlice();
            Collections.sort(edgeList, edgeComparatorYIncreasing);

            processScanLines(edgeList, dz_x, dz_y, DslashC);
        }
    }

    public void log(String fileName)
    {
        try{
            FileOutputStream sliceOut = new FileOutputStream(fileName);
            sliceOut.write(textureData, 0, textureDimensions[0]*textureDimensions[1]*getBytesPerTexel());
            sliceOut.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Just initialize the slice buffer.
     */
    private void initCurrentSlice()
    {
        // access textureData[y][x] = textureData[y*textureDimension[0]+x]
        textureDimensions[0] = SliceUtil.power2Ceil(bounds[0][1]-bounds[0][0]+1);
        textureDimensions[1] = SliceUtil.power2Ceil(bounds[1][1]-bounds[1][0]+1);
        int xSize = bounds[0][1]-bounds[0][0]+1;
        int ySize = bounds[1][1]-bounds[1][0]+1;
        for (int y = 0; y < textureDimensions[1]; y++)
        {
            for (int x = 0; x < textureDimensions[0]; x++)
            {
                int index = (y*textureDimensions[0]+x)*this.getBytesPerTexel();
                if (x < xSize && y < ySize)
                {
                    System.arraycopy(insideColor, 0, this.getTextureData(), index, this.getBytesPerTexel());
                } else {
                    System.arraycopy(outsideColor, 0, this.getTextureData(), index, this.getBytesPerTexel());
                }
            }
        }

    }

    private void processScanLines(ArrayList edgeList, double dz_x, double dz_y, double DslashC)
    {
        // Orders active edges by their current x so crossings alternate between entering and
        // leaving the polygon.
        final Comparator edgeComparatorXIntersectionIncreasing = new Comparator() {
                public int compare(Object o1, Object o2){
                   return Double.compare(((Edge)o1).x, ((Edge)o2).x);
                }
            };
        int indexEdgesCurrentY = 0;
        ArrayList activeEdgeList = new ArrayList(edgeList.size());
        Edge first = null;
        double z0 = 0;
        // Active edges advance by dx before new ones are added, so a newly added edge starts at
        // its initial x.
        for (int y = bounds[1][0]; y <= bounds[1][1]; y++){
            for (Iterator it = activeEdgeList.iterator(); it.hasNext();){
                Edge l = (Edge)it.next();
                l.x += l.dx;
            }
            indexEdgesCurrentY = addNewEdges(y, edgeList, SCAN_CONVERSION_ORDER[maxProjectionAxis], activeEdgeList, indexEdgesCurrentY);
            removeOldEdges(y, SCAN_CONVERSION_ORDER[maxProjectionAxis], activeEdgeList);
            Collections.sort(activeEdgeList, edgeComparatorXIntersectionIncreasing);
            Iterator currentIt = activeEdgeList.iterator();
            // Assumes at least one active edge on every scan line within bounds.
            Edge last = (Edge)activeEdgeList.get(activeEdgeList.size()-1);
            Edge current = (Edge)currentIt.next();
            double z;
            // If the same edge is still leftmost, its x moved by dx. Depth then changes by dx*dz_x
            // (dxz) plus dz_y, so nothing is recomputed.
            if (current == first)
            {
                z0 += (current.dxz+dz_y);
            } else {
                first = current;
                // depth of the plane at the first edge of this scan line
                z0 = current.x*dz_x+y*dz_y-DslashC+0.5;
            }
            z = z0;

            processScanLine(y, last, dz_x, z, current, currentIt);
        }
    }
    private void processScanLine(int y, Edge last, double dz_x, double z, Edge current, Iterator currentIt)
    {
        IndexSpaceID position = new IntegerIndexSpaceID(0, 0, 0);	
        boolean fill = false;
        // fill toggles at each edge crossing. Entering uses <= and leaving uses <, so texels lying
        // exactly on either edge are filled. Example: edges at 3.0 and 7.0 fill x = 3..7.
        for (int x = (int)current.x; x <= last.x; x++, z += dz_x)
        {
            if ((!fill && current.x <= x) || (fill && current.x < x))
            {
                fill = !fill;
                if (currentIt.hasNext())
                {
                    current = (Edge)currentIt.next();

                }
            }
            if (fill)
            {
                position.setCoord(SCAN_CONVERSION_ORDER[maxProjectionAxis][0], x);
                position.setCoord(SCAN_CONVERSION_ORDER[maxProjectionAxis][1], y);
                // z already includes +0.5, so the cast rounds to the nearest voxel.
                position.setCoord(maxProjectionAxis, (int)z);
                Datum datum = dataSource.datum(position);
                numberOfReads++;
                transferFunction.convert(datum, textureData, index(bounds,textureDimensions,x, y));
            }
        }
        if(SliceUtil.logger.isLoggable(Level.FINEST)) logLine(bounds, textureDimensions, y);
    }
    private static void initEdgeList(
            int[] projectionCoord,
            double dz_x,
            ArrayList edgeList,
            int[][] bounds)
            {
        int x0 = Integer.MAX_VALUE;
        int xf = Integer.MIN_VALUE;
        int y0 = Integer.MAX_VALUE;
        int yf = Integer.MIN_VALUE;
        for (Iterator it = edgeList.iterator(); it.hasNext();){
            Edge l = (Edge)it.next();
            // Endpoints are swapped so p1 has the smaller scan coordinate. Horizontal edges are
            // dropped: they add nothing to scan conversion and would divide by zero in dx.
            if (SliceUtil.get(l.p1, projectionCoord[1]) > SliceUtil.get(l.p2, projectionCoord[1]))
            {
                Point3d t = l.p1;
                l.p1 = l.p2;
                l.p2 = t;
            } else if (SliceUtil.get(l.p1, projectionCoord[1]) == SliceUtil.get(l.p2, projectionCoord[1]))
            {
                it.remove();
                continue;
            }
            // begin the Projection of bounding box onto plane for the current slice
            x0 = l.minValue(x0, projectionCoord[0]);
            y0 = l.minValue(y0, projectionCoord[1]);
            xf = l.maxValue(xf, projectionCoord[0]);
            yf = l.maxValue(yf, projectionCoord[1]);
            double current;
            if (yf < (current = Math.floor(SliceUtil.get(l.p1, projectionCoord[1])))){
                yf = (int)current;
            }
            if (yf < (current = Math.floor(SliceUtil.get(l.p2, projectionCoord[1])))){
                yf = (int)current;
            }	  
            // end the Projection of bounding box onto plane for the current slice
            l.dx = (SliceUtil.get(l.p2, projectionCoord[0]) - SliceUtil.get(l.p1, projectionCoord[0]))/
            (SliceUtil.get(l.p2, projectionCoord[1]) - SliceUtil.get(l.p1, projectionCoord[1]));
            // x of the edge on the first scan line at or above p1
            l.x = SliceUtil.get(l.p1, projectionCoord[0]) + (Math.ceil(SliceUtil.get(l.p1, projectionCoord[1])) - SliceUtil.get(l.p1, projectionCoord[1]))*l.dx;
            // Depth change per scan line caused by the edge's x moving by dx.
            l.dxz = (l.dx*dz_x);
        }
        bounds[0][0] = x0;
        bounds[0][1] = xf;
        bounds[1][0] = y0;
        bounds[1][1] = yf;
            }


    /*
     * Add the edges starting at scan line y and return the index of the next edge to be collected.
     */
    private static int addNewEdges(
            int y,
            ArrayList edgeList,
            int[] projectionCoord,
            ArrayList activeEdgeList,
            int indexEdgesCurrentY)
            {
        // edgeList is sorted by the scan coordinate of p1, so collection stops at the first edge
        // that starts on a later line.
        while(indexEdgesCurrentY < edgeList.size()){
            Edge l = (Edge)edgeList.get(indexEdgesCurrentY);
            if (((int)Math.ceil(SliceUtil.get(l.p1, projectionCoord[1]))) == y){
                activeEdgeList.add(l);
                indexEdgesCurrentY++;
            } else {
                break;
            }
        }
        return indexEdgesCurrentY;
            }

    /*
     * Remove the edges whose upper end lies below scan line y.
     */
    private static void removeOldEdges(int y, int[] projectionCoord, ArrayList activeEdgeList)
    {
        // Runs after addNewEdges, so an edge ending exactly on y still takes part in line y.
        for (Iterator it = activeEdgeList.iterator(); it.hasNext(); ){
            Edge l = (Edge)it.next();
            if (SliceUtil.get(l.p2, projectionCoord[1]) < y){
                it.remove();
            }
        }
    }
    /*
     * The axis along which the projection of the polygon has the largest area.
     */
    private static int maxProjectionAxis(List edgeList)
    {
        double maxArea = 0;
        int axis = -1;
        double area;
        for (int i = 0; i < 3; i++){
            // Returns -1 when every projected area is within SliceUtil.ZERO, as for a degenerate
            // polygon.
            if ((area = calculateSliceProjectionArea(edgeList, i)) - maxArea > SliceUtil.ZERO){
                maxArea = area;
                axis = i;
            }
        }
        return axis;
    }
    /*
     * The principal axis most parallel to the normal n, i.e. the one with the
     * smallest cross product with it.
     */
    private static int maxProjectionAxis(Vector3d n)
    {
        Vector3d result = new Vector3d();
        double min = Double.POSITIVE_INFINITY;
        double value;
        int minIndex = -1;
        for (int i = 0; i < 3; i++)
        {
            result.set(PRINCIPAL_AXIS[i]);
            result.cross(result, n);
            if ((value = result.lengthSquared()) < min)
            {
                min = value;
                minIndex = i;
            }
        }
        return minIndex;
    }

    /**
     * Create an edge(p1, p2) for each 2 consecutive points of the closed path
     * @param intersection3d
     * @return the edges
     */
    private static ArrayList getEdgeList(Point3d[] intersection3d){
        ArrayList edgeList  = new ArrayList(intersection3d.length);
        for (int i = 0; i < intersection3d.length; i++){
            // The modulo joins the last point back to the first. An empty array gives an empty
            // list.
            edgeList.add(new Edge(intersection3d[i], intersection3d[(i+1)%intersection3d.length]));
        }
        return edgeList;
    }

    /*
     * Project each intersection point and scale it into [0, 1] texture space using the bounds and the texture dimensions.
     */
    private static Point2d[] calculateTextureCoordinates(Point3d[] intersection3d, int axis, int[] dimensions,
            int[][] bounds)
    {
        Point2d[] texture = new Point2d[intersection3d.length];
        for (int i = 0; i < intersection3d.length; i++){
            texture[i] = new Point2d();
            Point3d point3d = intersection3d[i];
            projectTuple(point3d, texture[i], axis);
            // Maps bounds lower to 0 and lower + dimension - 1 to 1. Example: dimension 64 and
            // offset 63 give 1.0.
            texture[i].x = (texture[i].x - bounds[0][0]) / (dimensions[0] - 1);
            texture[i].y = (texture[i].y - bounds[1][0]) / (dimensions[1] - 1);
        }
        return texture;
    }

    private void translatePoligonAndBoundingBox(Point2d[] intersection2d)
    {
        Point2d p;
        // Let's apply the translation vector
        for (int i = 0; i < intersection2d.length; i++){
            p = intersection2d[i];
            p.add(volumeCenterProjection);
        }
    }
    /*
     * Rotate the points so that axisZero faces the Z axis and axisOne the Y axis, then keep x and y.
     */
    private static Point2d[] faceAxisZeroVerticalAxisOne(Vector3d axisZero,
            Vector3d axisOne,
            Point3d[] intersection3d
    )
    {
        Point3d result = new Point3d();

        Point2d[] intersection2d = new Point2d[intersection3d.length];
        Matrix4d rotation = SliceUtil.calculateRotation(axisZero, axisOne, SliceUtil.Z_AXIS, SliceUtil.Y_AXIS);
        for (int i = 0; i < intersection3d.length; i++){
            rotation.transform(intersection3d[i], result);
            // After rotation, z lies along axisZero and is dropped.
            intersection2d[i] = new Point2d(result.x, result.y);
        }
        return intersection2d;
    }

}
