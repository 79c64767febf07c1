/*
 * Models an axis-aligned box given by two corner points and answers questions about a plane
 * cutting through it. The constructor stores the box's 12 edges as rays: rayStart[axis] holds the
 * four corners of the face at that axis's lower coordinate, and rayVector[axis] is the edge vector
 * along the axis. calculateIntersectionPoints clips the plane against these edges, and
 * validPosition tests whether the plane meets the box at all. getSpaceShapeArray sizes a grid by
 * moving the plane to the box's two extreme corners with movePlaneBeginIteration and
 * movePlaneEndIteration, then restoring it. A point p is treated as on the plane when
 * getNormal()·p equals -get(3), and the signs of get(0..2) choose which corners are extreme.
 */
package edu.lormedex.sdb.datasource;

import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Describe a 3D volume or cube.
 */

public class Volume {
    /**
     * The points are kept by reference, but their coordinates are copied into lowerArray and
     * upperArray, so the arrays, the diagonal and the rays keep the values from construction time.
     */
    public Volume (Point3d lower, Point3d upper) {
        this.lower    = lower;
        lower.get(lowerArray);
        this.upper    = upper;
        upper.get(upperArray);
        maxDiagonal   = calculateMaxDiagonal();
        // Row i lists the four corners whose i-th coordinate is the lower one; each corner starts
        // one of the four edges parallel to axis i. For box (0,0,0)-(2,3,4), rayStart[0] is
        // (0,0,0), (0,3,0), (0,3,4), (0,0,4).
        rayStart = new double[][][] {
                {{lower.x, lower.y, lower.z}, {lower.x, upper.y, lower.z}, {lower.x, upper.y, upper.z}, {lower.x, lower.y, upper.z}},
                {{lower.x, lower.y, lower.z}, {lower.x, lower.y, upper.z}, {upper.x, lower.y, upper.z}, {upper.x, lower.y, lower.z}},
                {{lower.x, lower.y, lower.z}, {lower.x, upper.y, lower.z}, {upper.x, upper.y, lower.z}, {upper.x, lower.y, lower.z}}};

        // Only the diagonal entry of each row is non-zero and holds the signed extent; for the box
        // above this is {{2,0,0},{0,3,0},{0,0,4}}.
        rayVector = new double[][] {{upper.x-lower.x, 0, 0}, {0, upper.y-lower.y, 0}, {0, 0, upper.z-lower.z}};
    }

    public Volume (ISBounds bounds) {
        // Only the first three entries of each bounds array are used.
        this (
                new Point3d (
                        bounds.getLowerArray() [0],
                        bounds.getLowerArray() [1],
                        bounds.getLowerArray() [2]
                ),
                new Point3d (
                        bounds.getUpperArray() [0],
                        bounds.getUpperArray() [1],
                        bounds.getUpperArray() [2]
                )
        );
    }
    
    public double getMaxDiagonal() {return maxDiagonal;}

    /**
     * calculate the intersection points with the bounds and the plane.
     * @param plane the plane intersects with the volume bounds
     * @return the intersection points
     */
    public Point3d[] calculateIntersectionPoints(Plane plane) {
        Vector3d n = plane.getNormal();
        // Negated so that points on the plane satisfy n·p == d.
        double d  = -plane.get(3);
        ArrayList intersectionPoints = new ArrayList (12);
        for (int i = 0; i < 3; ++i) {
            Vector3d dv = new Vector3d(rayVector[i]);
            // With a unit direction, the parameter range 0 to rayVector[i][i] spans exactly the
            // edge from its start corner to its end corner.
            dv.normalize();
            for (int j=0; j<4; ++j) {
                Vector3d origin = new Vector3d(rayStart[i][j]);
                Point3d intersection = SliceUtil.segmentPlaneIntersection (
                        origin,
                        dv,
                        0.0,
                        rayVector[i][i],
                        n,
                        d
                );
                if (intersection != null) {
                    intersectionPoints.add(intersection);
                }
            }
        }
        // Fewer than three points cannot outline a polygon, so a plane that misses the box or only
        // grazes it gives null rather than an empty array; callers must check for null.
        if (intersectionPoints.size() < 3) {
            return null;
        }
            
        return (Point3d[])(Point3d[]) intersectionPoints.toArray (new Point3d[0]);
    }
                        
    public Point3d getLower() {return lower;}
    public Point3d getUpper() {return upper;}
    public double getLengthX() {return Math.abs(upper.x-lower.x);}
    public double getLengthY() {return Math.abs(upper.y-lower.y);}
    public double getLengthZ() {return Math.abs(upper.z-lower.z);}

    public double[] getLowerArray() {return lowerArray;}
    public double[] getUpperArray() {return upperArray;}
    
    @Override
    public String toString() {
        return "(" +
               lower.toString() + ", " +
               upper.toString() + ")";
    }

    /**
     * Moves the plane, keeping its normal, so that it passes through one box corner. Per axis,
     * corner picks upperBound[i] when the component is negative, the midpoint when it is
     * non-negative but below SliceUtil.ZERO, and lowerBound[i] otherwise. Called with (lower,
     * upper), this yields the corner with the smallest n·p, so the whole box lies on the plane's
     * non-negative side.
     */
    private static void movePlaneBeginEndIteration(
            Plane plane,
            double[] lowerBound,
            double[] upperBound) {
        double[] projected = new double[3];
        Vector3d n = plane.getNormal();
        for (int i = 0; i < 3; ++i) {
            projected[i] = corner(plane.get(i),
                                  upperBound[i],
                                  lowerBound[i]);
            
        }
        // Sets the constant so that the chosen corner satisfies the plane equation.
        plane.set(3, - new Vector3d(projected).dot(n));
    }

    /**
     Project a vertex of the volume cube to the given plane
     along the normal direction plane
     and let the vertex be at one side of that plane.
    */
    void movePlaneBeginIteration (Plane plane) {
        movePlaneBeginEndIteration(plane, lowerArray, upperArray);
    }

    /**
     * Swapping the bounds picks the corner with the largest n·p. For normal (1,0,0) and x from 0
     * to 10, the begin call sets get(3) to 0 and the end call sets it to -10.
     */
    void movePlaneEndIteration (Plane plane) {
        movePlaneBeginEndIteration(plane, upperArray, lowerArray);
    }       

    /**
     * Generate the array of space shape, that is,
     * the height pixels and the width pixels for the image.
     * @param plane
     * @param maxProjectionAxis
     * @return an array of space shape
     */
    int[] getSpaceShapeArray(Plane plane, int maxProjectionAxis) {
        // Returns {extent x, extent y, extent z}, except that the entry for maxProjectionAxis
        // becomes the span, along that axis, between the two extreme planes measured on the four
        // edge lines. For normal (0,0,1) on a box from 0 to 10 with axis 2, the hits lie at z=0
        // and z=10, giving 10. A tilted normal widens the span.
        Vector3d n = plane.getNormal();
        Vector3d dv = new Vector3d(rayVector[maxProjectionAxis]);
        dv.normalize();
        // Both movePlane calls overwrite get(3), so the caller's offset is saved here and put back
        // before returning.
        double oldD  = plane.get(3);
        movePlaneBeginIteration(plane);
        double dBegin = -plane.get(3);
        movePlaneEndIteration(plane);
        double dEnd = -plane.get(3);
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for (int j = 0; j < 4; ++j) {
            Vector3d origin = new Vector3d(rayStart[maxProjectionAxis][j]);
            // The range is unbounded because the shifted planes can cross an edge's line outside
            // the box itself.
            double val = SliceUtil.get (
                             SliceUtil.segmentPlaneIntersection (
                                 origin,
                                 dv,
                                 Double.NEGATIVE_INFINITY,
                                 Double.POSITIVE_INFINITY,
                                 n,
                                 dBegin
                             ),
                             maxProjectionAxis
                         );
            max = Math.
                    max(max, val);

            min = Math.
                    min(min, val);
            val = SliceUtil.get (
                             SliceUtil.segmentPlaneIntersection (
                                     origin,
                                     dv,
                                     Double.NEGATIVE_INFINITY,
                                     Double.POSITIVE_INFINITY,
                                     n,
                                     dEnd
                             ),
                             maxProjectionAxis
                         );
            max = Math.
                    max(max, val);

            min = Math.
                    min(min, val);
        }
        plane.set(3, oldD);
        int [] spaceShapeArray = new int[3];
        for (int i = 0; i < 3; ++i) {
            // The cast truncates toward zero, so an extent of 9.9 becomes 9 pixels.
            spaceShapeArray[i] =
                    (int)(i == maxProjectionAxis ?
                          max-min :
                          upperArray[i]-lowerArray[i]
                         );
            
        }
        SliceUtil.logger.
            info("maxProjectionAxis=" + maxProjectionAxis +
                 " spaceShapeArray=" +
                 SliceUtil.arrayToString(spaceShapeArray));
        return spaceShapeArray;
    }
    
    /**
     * Returns true when the box has corners on both sides of the plane, or on it. Per axis, the
     * sign of the normal component decides which bound gives the smallest and which the largest
     * n·p. The plane meets the box exactly when d lies between those two values. For normal
     * (1,0,0) and x from 0 to 10, d=5 is valid and d=12 is not.
     */
    boolean validPosition(Plane plane) {
        if (plane == null) {
            return false;
        }
        double[] min = new double[3];
        double[] max = new double[3] ;
        for (int i = 0; i < 3; ++i) {
            if (plane.get(i) > 0) {
                min[i] = lowerArray[i];
                max[i] = upperArray[i];
            } else {
                min[i] = upperArray[i];
                max[i] = lowerArray[i];
            }
        }
        Vector3d minV = new Vector3d(min);
        Vector3d maxV = new Vector3d(max);
        Vector3d n = plane.getNormal();
        double d   = -plane.get(3);
        double dotMaxN = maxV.dot(n);
        double dotMinN = minV.dot(n);
        
        return !(dotMaxN < d || dotMinN > d);
    }

    /**
     * Picks a coordinate from the sign of v. Values from 0 up to SliceUtil.ZERO count as zero, so
     * the middle of the range is used.
     */
    private static double corner (
        double v,
        double lowerBound,
        double upperBound) {
        return v < 0.0 ?
               lowerBound :
               v < SliceUtil.ZERO ?
               (lowerBound+upperBound)/2 :
               upperBound;
    }

    /**
     * Length of the space diagonal; for extents 3, 4 and 12 this is 13.
     */
    private double calculateMaxDiagonal() {
        return Math.sqrt (
                   Math.pow(upper.x - lower.x, 2f) +
                   Math.pow(upper.y - lower.y, 2f) +
                   Math.pow(upper.z - lower.z, 2f));
    }
    
    private Point3d lower, upper;
    private double[] lowerArray = new double[3];
    private double[] upperArray = new double[3];    
    private double maxDiagonal;
    private double [][][] rayStart;
    private double [][] rayVector;
}
