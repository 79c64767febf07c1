package edu.lormedex.sdb.datasource;

import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Utility method for slice. */
public class SliceUtil {
    public static int power2Ceil(int v){
	// Example: v=5 gives 8. v=0 gives 0.
	return (int)Math.pow(2, Math.ceil(Math.log(v)/Math.log(2)));
    }
    public static double get(Tuple3d t, int axis){
	// Axes 0, 1 and 2 select x, y and z.
	switch(axis){
	case 0: return t.x;
	case 1: return t.y;
	case 2: return t.z;
	default:
	    throw new IllegalArgumentException(new Integer(axis).toString());
	}
    }
    public static String arrayToString(int[] a){
	String s = new String("[");
	for(int i = 0; i < a.length; ++i){
	    s += a[i];
	    if(i != a.length - 1)
		s += ", ";
	}
	s += "]";
	return s;
    }
    public static String arrayToString(int[][] a){
	String s = new String("[");
	for(int i = 0; i < a.length; ++i){
	    s += arrayToString(a[i]);
	    if(i != a.length - 1)
		s += ", ";
	}
	s += "]";
	return s;
    }
    /** Set tuple component along specified direction */
    public static void set(Tuple3d t, int axis, double value){
	switch(axis){
	case 0: t.x = value; break;
	case 1: t.y = value; break;
	case 2: t.z = value; break;
	default:
	    throw new IllegalArgumentException(new Integer(axis).toString());
	}
    }
    /** @return x, where x = p0 + t*v; t = (c - p0.dot(n))/v.dot(n); and v.dot(n) != 0*/
    public static Point3d segmentPlaneIntersection(Vector3d p0, Vector3d dv,
						   double leftLimit, double rightLimit,
						   Vector3d n, double c){
	double dot = dv.dot(n);
	// Returns null when dv is nearly parallel to the plane or t lies outside the inclusive limits.
	// Example: p0=(0,0,0), dv=(0,0,2), n=(0,0,1), c=1 gives t=0.5 and point (0,0,1).
	if(Math.abs(dot) >= ZERO){
	    double t = (c - p0.dot(n))/dot;
	    if(t >= leftLimit && t <= rightLimit){
		Point3d intersection = new Point3d();
		intersection.scaleAdd(t, dv, p0);
		return intersection;
	    }
	}
	return null;
    }
    /** swap values of elements i and j in array a */
    public static void swap(Object[] a, int i, int j){
	Object t = a[i];
	a[i] = a[j];
	a[j] = t;
    }
    /** pseudo-angle of p2 around p1, monotone in the true angle, scaled to [0, 360) */
    private static double theta(Point2d p1, Point2d p2){
	double dx = p2.x - p1.x;
	double ax = Math.abs(dx);
	double dy = p2.y - p1.y;
	double ay = Math.abs(dy);
	// Coincident points get angle 0. Example: straight up (dx=0, dy=1) gives t=1, so 90; dx=-1,
	// dy=0 gives t=2, so 180.
	double t = (ax + ay < ZERO) ? 0 : dy/(ax + ay);
	if (dx < 0) t = 2 - t;
	else if(dy < 0) t = 4 + t;
	
	return t * 90;
    }
    /** reorder elements of a according to index e */
    private static void insitu(Object[] a, Integer[] e){
	// Follows each permutation cycle, with e[j] naming the source slot for a[j], and holds the
	// first element in t until the cycle closes.
	for(int i = 0; i < e.length; ++i){
	    if(e[i].intValue() != i){
		Object t = a[i];
		int k = i;
		int j;
		do{
		    j = k;
		    a[j] = a[e[j].intValue()];
		    k = e[j].intValue();
		    e[j] = new Integer(j);
		}while(k != i);
		a[j] = t;
	    }
	}
    }
    /** swap so that point with lowest y value comes first, if
     points with same smallest y values keep whichever comes first */
    private static void lowestYFirst(Point2d[] intersection2d, Point3d[] intersection3d){
	int lowestYIndex = 0;
	Point2d lowestYPoint = intersection2d[0];
	for(int i = 1; i < intersection2d.length; ++i){
	    // Strict less-than keeps the earliest of tied lowest points. Both arrays must be non-empty
	    // and the same length.
	    if(intersection2d[i].y < lowestYPoint.y){
		lowestYIndex = i;
		lowestYPoint = intersection2d[lowestYIndex];
	    }
	}
	swap(intersection2d, 0, lowestYIndex);
	swap(intersection3d, 0, lowestYIndex);
    }
    /**return the points in order for a simple closed path (sort based on the angle formed at lowest Y point */
    public static void orderPointsForSimpleClosedPath(Point2d[] intersection2d, Point3d[] intersection3d){
	if(intersection2d.length == 0)
	    return;
	Integer[] index = new Integer[intersection2d.length];
	for(int i = 0; i < index.length; ++i)
	    index[i] = new Integer(i);
	final double[] angle = new double[index.length];
	
	lowestYFirst(intersection2d, intersection3d);
	Point2d anchor = intersection2d[0];
	for(int i = 1; i < intersection2d.length; ++i)
	    angle[i] = theta(anchor, intersection2d[i]);
	// Equal angles compare as 0, and Arrays.sort on objects is stable, so ties keep their order
	// and the anchor stays first.
	Arrays.sort(index, new Comparator(){
		public int compare(Object o1, Object o2){
		    int i = ((Integer)o1).intValue();
		    int j = ((Integer)o2).intValue();
		    if(angle[i] < angle[j])
			return -1;
		    else if(angle[i] == angle[j])
			return 0;
		    else
			return 1;
		}
	    });
	// The first insitu call resets its index array to the identity as it goes, so the second call
	// needs this untouched copy to apply the same order.
	insitu(intersection2d, (Integer[])index.clone());
	insitu(intersection3d, index);
    }
    /** return transformation that will map the specified correspondence set (v0on0 to v1on0) and (v0on1 to v1on1) */
    public static Matrix4d calculateRotation(Vector3d v0on0, Vector3d v0on1,
					     Vector3d v1on0, Vector3d v1on1){
	Matrix4d rotationZero = new Matrix4d();
	Matrix4d rotationOne = new Matrix4d();
	AxisAngle4d axisAngle = new AxisAngle4d();
	calculateRotation(v0on0, v1on0, axisAngle);
	logger.fine("zero=" + axisAngle + " degrees=" +
		    axisAngle.angle * 180/Math.PI);
	rotationZero.set(axisAngle);
	Vector3d transformedVector = new Vector3d(v0on1);
	rotationZero.transform(transformedVector);
	calculateRotation(transformedVector, v1on1, axisAngle);
	logger.fine("one=" + axisAngle + " degrees=" +
		    axisAngle.angle * 180/Math.PI);
	rotationOne.set(axisAngle);
	// The product applies rotationZero first, which is why v0on1 was transformed before the second
	// rotation was solved.
	rotationOne.mul(rotationZero);

	return rotationOne;
    }
    /** @return p as a Point3d */
    public static Point3d toPoint3d(Point3i p){
	return new Point3d(p.x, p.y, p.z);
    }
    /** determine rotation that will map src along vector dest. */
    public static void calculateRotation(Vector3d src, Vector3d dest, Matrix4d m){
	AxisAngle4d axisAngle = new AxisAngle4d();
	calculateRotation(src, dest, axisAngle);
	m.set(axisAngle);
    }
    /** determine rotation that will map src along vector dest. */
    public static void calculateRotation(Vector3d src, Vector3d dest, AxisAngle4d axisAngle){
	//rotation axis is the normal of the plane spanned by src and dest;
	//parallel vectors give the identity rotation, antiparallel vectors a half turn

	Vector3d rotationPlaneNormal = new Vector3d();
	rotationPlaneNormal.cross(src, dest);
	if(rotationPlaneNormal.length() == 0.0){
	    if(src.dot(dest) < 0.0){
		Vector3d axis = new Vector3d();
		axis.cross(src, Math.abs(src.x) < Math.abs(src.y) ? X_AXIS : Y_AXIS);
		axis.normalize();
		axisAngle.set(axis, Math.PI);
	    }
	    else
		axisAngle.set(new Vector3d(0.0, 0.0, 1.0), 0.0);
	}
	else{
	    // The cross product length divided by both vector lengths is the sine of the angle.
	    // Antiparallel vectors give a zero cross product above and are handled there.
	    double sinAngle = rotationPlaneNormal.length()/(src.length()*dest.length());
	    double angle = Math.asin(sinAngle);
	    double dotProduct = src.dot(dest);
	    //obtuse angle: asin only covers [-pi/2, pi/2]
	    if(dotProduct < -ZERO){
		if(angle < 0.0){
		    angle = (-Math.PI - angle);
		}
		else{
		    // Example: asin gives 30 degrees, and with a negative dot product the result becomes
		    // 150.
		    angle = (Math.PI - angle);
		}
	    }
	    rotationPlaneNormal.normalize();
	    axisAngle.set(rotationPlaneNormal, angle);
	}
    }
    static Logger logger = Logger.getLogger("edu.lormedex.sdb.datasource.Slice");
    public static Vector3d X_AXIS = new Vector3d(1.0, 0.0, 0.0);
    public static Vector3d Y_AXIS = new Vector3d(0.0, 1.0, 0.0);
    public static Vector3d Z_AXIS = new Vector3d(0.0, 0.0, 1.0);
    static double ZERO = 1.0e-6;
}
