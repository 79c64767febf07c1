/*
 * Geometry helpers for slicing: projecting 3D tuples onto the coordinate plane perpendicular to a
 * chosen axis, measuring the area of a projected edge cycle, intersecting a segment with a plane,
 * and ordering paired 2D/3D point arrays into a simple closed path. PROJECT_ON_PRINCIPAL_PLANE
 * drives both projection methods, and ZERO is the shared near-zero tolerance. The ordering code
 * applies every swap and permutation to both arrays, so points2d[i] stays paired with points3d[i];
 * the arrays must have equal length.
 */
package edu.lormedex.sdb.datasource;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

class Util {

   /**
    * Smallest power of two not below a, via base-2 logarithm: a=5 gives ceil(2.32)=3, so 8. For
    * a=0 the log is -Infinity and the result casts to 0.
    */
   public static int power2Ceil(int a) {
      return (int)Math.pow(2.0, Math.ceil(Math.log(a) / Math.log(2.0)));
   }

   /**
    * planeIdx names the axis being dropped; the table supplies the two kept axes in cyclic order,
    * e.g. planeIdx 0 yields (y, z).
    */
   public static void projectTuple(Tuple3d p3, Tuple2d p2, int planeIdx) {
      double[] tmp = new double[3];
      p3.get(tmp);
      p2.set(tmp[PROJECT_ON_PRINCIPAL_PLANE[planeIdx][0]], 
	     tmp[PROJECT_ON_PRINCIPAL_PLANE[planeIdx][1]]);
   }

   /**
    * Shoelace formula over the edges' projected endpoints; the summed term has the opposite sign
    * of the usual cross product, so Math.abs gives the area for either winding. Unit square in the
    * xy plane (normal 2) sums to -2, halved to -1, returned as 1. axes receives the two in-plane
    * axes, then the normal.
    */
   public static double calculateSliceProjectionArea(List cycle, int normal, int[] axes) {
     double result = 0;
     Point2d p0 = new Point2d();
     Point2d p1 = new Point2d();
     double[] minMax = new double[] {Double.MAX_VALUE, Double.MAX_VALUE,
				     Double.MIN_VALUE, Double.MIN_VALUE};
     for (Iterator iterator = cycle.iterator(); iterator.hasNext();) {
       Edge e = (Edge)iterator.next();
       Util.projectTuple(e.p1, p0, normal);
       Util.projectTuple(e.p2, p1, normal);
       result += p1.x * p0.y;
       result -= p0.x * p1.y;
       minMax[0] = p0.x < minMax[0] ? p0.x : minMax[0];
       minMax[1] = p0.y < minMax[1] ? p0.y : minMax[1];
       minMax[2] = p0.x > minMax[2] ? p0.x : minMax[2];
       minMax[3] = p0.y > minMax[3] ? p0.y : minMax[3];
     }
     result /= 2.0;
     axes[0] = PROJECT_ON_PRINCIPAL_PLANE[normal][0];
     axes[1] = PROJECT_ON_PRINCIPAL_PLANE[normal][1];
     axes[2] = normal;
     return Math.abs(result);
   }

   /**
    * Index 0, 1, 2 maps to x, y, z; any other index throws with the index as message.
    */
   public static double get(Tuple3d t, int idx) {
     switch(idx) {
     case 0:
       return t.x;
     case 1:
       return t.y;
     case 2:
       return t.z;
     default:
       throw new IllegalArgumentException(new Integer(idx).toString());
     }
   }

   public static void set(Tuple3d t, int idx, double value) {
     switch(idx) {
     case 0:
       t.x = value;
       break;
     case 1:
       t.y = value;
       break;
     case 2:
       t.z = value;
       break;
     default:
       throw new IllegalArgumentException(new Integer(idx).toString());
     }
   }

   /**
    * Solves p0 + t*dir on the plane X·normal = d. t is in units of dir, so len bounds distance
    * only for unit dir. Example: p0 origin, dir and normal (0,0,1), d=2, len 5 gives t=2, point
    * (0,0,2). Null when parallel or t lies outside [0, len].
    */
   public static Point3d segmentPlaneIntersection(Vector3d p0, Vector3d dir,
					   double len, Vector3d normal, double d) {
     double denominator = dir.dot(normal);
     if (Math.abs(denominator) < ZERO) {
        // dir is almost perpendicular to normal
	  return null;
     }
     double t = (d - p0.dot(normal)) / denominator;
     if (t < 0 || t > len) {
	 return null;
     }
     Point3d result = new Point3d();
     result.scaleAdd(t, dir, p0);
     return result;
   }

   public static void swap(Object[] a, int i, int j) {
      Object tmp = a[i];
      a[i] = a[j];
      a[j] = tmp;
   }

   public static void orderPointsForSimpleClosedPath(Point2d[] points2d, 
						     Point3d[] points3d) {
      if (points2d.length == 0) {
	  return;
      }
      // Start from the lowest y value.
      // Order the points by angle around that point.
      final int n = points2d.length;
      Integer[] permute = new Integer[n];
      for(int i = 0; i < n; i++) {
         permute[i] = new Integer(i);
      }
      final double[] angle = new double[n];
      // Index 0 keeps angle 0; other points sit at or above the origin, so their angles fall in
      // [0, 180]. Arrays.sort on objects is stable, so the origin stays first when ties occur.
      lowestYFirst(points2d, points3d);
      Point2d origin = points2d[0];
      for(int i = 1; i < n; i++) {
         angle[i] = theta(origin, points2d[i]);
      }
      Arrays.sort(permute, new Comparator() {
                      public int compare(Object o1, Object o2) {
                         int idx1 = ((Integer)o1).intValue();
                         int idx2 = ((Integer)o2).intValue();
                         if (angle[idx1] < angle[idx2]) {
                            return -1;
                         } else if (angle[idx1] == angle[idx2]) {
                            return 0;
                         } else {
                            return 1;
                         }
                      }
                   });
      // insitu resets its permutation to identity as it works, so the first call gets a copy.
      insitu(points2d, (Integer[])permute.clone());
      insitu(points3d, permute);
   }

   /**
    * Applies the permutation in place by following cycles: afterwards a[k] equals old a[p[k]].
    * p=[2,0,1] turns [A,B,C] into [C,A,B].
    */
   private static void insitu(Object [] a, Integer [] p) {
     Object temp;
     int i, j, k;
     for (i = 0; i < p.length; i++) {
       if (p[i].intValue() != i) { 
         temp = a[i];
         j = i;
         while (p[j].intValue() != i) { 
            k = j;
            a[k] = a[p[k].intValue()]; 
            j = p[k].intValue(); 
            p[k] = new Integer(k); 
         } 
         a[j] = temp; 
         p[j] = new Integer(j);
       } 
     }
   }

   private static void lowestYFirst(Point2d[] points2d, Point3d[] points3d) {
      // Find lowest Y coordinate, exchange with first element
      double lowestY = points2d[0].y;
      Point2d lowest = points2d[0];
      int idx = 0;
      for(int i = 1; i < points2d.length; i++) {
         // Strict comparison keeps the earliest point among equal lowest y values.
         if (points2d[i].y < lowestY) {
            lowest = points2d[i];
            lowestY = lowest.y;
            idx = i;
         }
      }
      swap(points2d, 0, idx);
      swap(points3d, 0, idx);
   }

   /**
    * Pseudo-angle from p0 to p3 that rises monotonically with the true angle over [0, 360) without
    * trigonometry: dx=1, dy=1 gives 0.5*90=45; dx=-1, dy=1 gives (2-0.5)*90=135. Coincident points
    * give 0.
    */
   private static double theta(Point2d p0, Point2d p3) {
      double p1x = p3.x;
      double p1y = p3.y;
      double p2x = p0.x;
      double p2y = p0.y;
      double dx = p1x - p2x;
      double ax = Math.abs(dx);
      double dy = p1y - p2y;
      double ay = Math.abs(dy);
      double t = (ax + ay < ZERO ? 0 : dy/(ax + ay));
      if (dx < 0){ t = 2 - t ;}
      else if (dy < 0){ t = 4 + t; }
      return t * 90; 
   }

   /**
    * Row i lists the two axes left after dropping axis i.
    */
   static final int[][] PROJECT_ON_PRINCIPAL_PLANE = 
   {{1, 2}, 
    {2, 0}, 
    {0, 1}
   };
   
   static final double ZERO = 1e-6;
}
