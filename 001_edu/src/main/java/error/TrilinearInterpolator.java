/*
 * Estimates each attribute's value at an integer grid point by trilinear interpolation between the
 * eight corner values of a data block. The Mapper turns the query point and the lower and upper
 * corners of the base bounds into float coordinates. The corner values are then blended along axis
 * 2, then axis 1, then axis 0. Blocks with four or two values per attribute have one or two axes
 * of size 1; they are first expanded to eight corners in a shared buffer, so that the collapsed
 * axes interpolate between equal values. Every scratch array is reused by each call, so two calls
 * running at once on one instance would overwrite each other's coordinates.
 */
package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;

public class TrilinearInterpolator {
    
    /**
     * Converts integer index triples into float coordinates; map writes into the array it is given
     * and its return value is what gets used.
     */
    private Mapper indexMapper;
    /**
     * Scratch corners for blocks that hold four or two values per attribute, rewritten for each
     * such attribute.
     */
    private float[] buffer;
    private float[] pointCoords;
    private float[] lowerCoords;
    private float[] upperCoords;
    /**
     * Holds first the lower and then the upper base index, so each must be mapped before the next
     * copy overwrites it.
     */
    private int[] index;

    public TrilinearInterpolator() {
        indexMapper = new ISMapper();
        buffer = new float[8];
        pointCoords = new float[3];
        lowerCoords = new float[3];
        upperCoords = new float[3];
        index = new int[]{0, 0, 0};
    }
    
    public TrilinearInterpolator(Mapper m) {
        indexMapper = m;
        buffer = new float[8];
        pointCoords = new float[3];
        lowerCoords = new float[3];
        upperCoords = new float[3];
        index = new int[]{0, 0, 0};        
    }
    
    /**
     * Linear blend of (p1,v1) and (p2,v2) at p3. For example, v1=0 at p1=0 and v2=10 at p2=4 with
     * p3=1 give 0*0.75+10*0.25=2.5. There is no clamping, so a p3 outside the range extrapolates.
     * When the extent is zero it returns v1 rather than divide by zero.
     */
    private float interpolate1d(float v1, float p1, float v2, float p2, float p3) {
        if(p2 == p1) return v1;
        float result = v1 * ((p2 - p3)/(p2 - p1)) + v2 * ((p3 - p1)/(p2 - p1));
        return result;
    }
    
    /**
     * Corner index is 4*a0+2*a1+a2, where each a is 0 at the lower and 1 at the upper coordinate
     * of that axis; pairs that differ only in bit 0 are blended along axis 2 first.
     */
    private float interpolate(float[] corners, float[] pCoords, float[] lCoords, float[] uCoords) {
        // compute the function values at the xz-plane
        float v00x = interpolate1d(corners[0], lCoords[2], corners[1], 
                uCoords[2], pCoords[2]);
        float v01x = interpolate1d(corners[2], lCoords[2], corners[3], 
                uCoords[2], pCoords[2]);
        float v10x = interpolate1d(corners[4], lCoords[2], corners[5],
                uCoords[2], pCoords[2]);
        float v11x = interpolate1d(corners[6], lCoords[2], corners[7], 
                uCoords[2], pCoords[2]);

        // interpolate the values on the x-plane
        float v0yx = interpolate1d(v00x, lCoords[1], v01x, 
                uCoords[1], pCoords[1]);
        float v1yx = interpolate1d(v10x, lCoords[1], v11x, 
                uCoords[1], pCoords[1]);

        // interpolate the values on the y-plane
        float vzyx = interpolate1d(v0yx, lCoords[0], v1yx, 
                uCoords[0], pCoords[0]);

        return vzyx;
    }
    
    /**
     * Fills res with one interpolated float per attribute of values, treating base as the cell
     * whose corners the values sit on, and returns the same res.
     */
    public Datum interpolate(DataBlock values, ISBounds base, int[] point, Datum res) {
        // convert the point to actual coordinates
        float[] pCoords = indexMapper.map(point, pointCoords);

        // figure out the locations of the values
        base.copyLowerArray(index);
        float[] lCoords = indexMapper.map(index, lowerCoords);
        // Runs after lower is mapped, because it overwrites index.
        base.copyUpperArray(index);
        float[] uCoords = indexMapper.map(index, upperCoords);

        for(int attr = 0; attr < values.getNumAttributes(); attr++) {
            
            // Extract the corner data values
            float[] vals = values.getFloats(attr);

            // Eight values are taken as already in the corner order above.
            if(vals.length == 8) {
                float[] corners = vals;

                // interpolate
                res.setFloat(attr, interpolate(corners, pCoords, lCoords, uCoords));
            }
            else if(vals.length == 4) {
                float[] corners = buffer;
                
                int[] dims = values.getDimensionsArray();
                
                // Axis 0 is flat, so corners 4..7 repeat 0..3; for example, i=5 reads vals[1].
                if(dims[0] == 1) {
                    for(int i=0; i < corners.length; i++) {
                        corners[i] = vals[i%4];
                    }
                }
                else if(dims[1] == 1) {
                    for(int i=0; i < corners.length; i++) {
                        // Axis 1 is flat; i runs 0..7 to read vals 0,1,0,1,2,3,2,3, ignoring bit
                        // 1.
                        corners[i] = vals[2*(i/4) + (i%2)];
                    }
                }
                else {
                    for(int i=0; i < corners.length; i++) {
                        // The remaining case treats axis 2 as flat; vals 0,0,1,1,2,2,3,3 ignore
                        // bit 0.
                        corners[i] = vals[i/2];
                    }
                }
                
                
                
                // interpolate
                res.setFloat(attr, interpolate(corners, pCoords, lCoords, uCoords));
            }
            else if(vals.length == 2) {
                float[] corners = buffer;

                int[] dims = values.getDimensionsArray();
                
                if(dims[0] == 1 && 
                        dims[1] == 1) {
                    // corners alternate vals[0], vals[1]
                    for(int i=0; i < corners.length; i++) {
                        // Only axis 2 varies, giving 0,1,0,1,0,1,0,1.
                        corners[i] = vals[i % 2];
                    }
                }
                else if(dims[0] == 1 &&
                        dims[2] == 1) {
                    // corners are vals[0], vals[0], vals[1], vals[1]
                    for(int i=0; i < corners.length; i++) {
                        // Only axis 1 varies: 0,0,1,1,0,0,1,1.
                        corners[i] = vals[(i/2)%2];
                    }
                }
                else {
                    // corners are all vals[0] or vals[1]
                    for(int i=0; i < corners.length; i++) {
                        // Only axis 0 varies: the lower four corners take vals[0] and the upper
                        // four take vals[1].
                        corners[i] = vals[i/4];
                    }
                }
                
                // interpolate
                float val = interpolate(corners, pCoords, lCoords, uCoords);
                
                // The largest corner bounds the check below, with a slack of 1.
                float max = corners[0];
                for(int x=1; x < corners.length; x++) {
                    if(corners[x] > max) max=corners[x];
                }
                
                // The assert runs only when assertions are enabled; on failure it prints the
                // result, corners, base and point, then ends the whole JVM with status 1.
                try {
                    assert val <= max+1;
                }
                catch(AssertionError e) {
                    System.err.println("result="+val);
                    for(int x=0; x < corners.length; x++) {
                        System.err.print(corners[x]+" ");
                    }
                    System.err.println();
                    System.err.println("base="+base.toString());
                    System.err.println("point="+point[0]+","+point[1]+","+point[2]);
                    System.exit(1);
                }
                
                res.setFloat(attr, val);
                
            }
            else {
                // shouldn't be here
                res.setFloat(attr, vals[0]);
            }
        }

        return res;
    }
    
    public static void main(String[] args) {
        
        // create an example 2 * 2 * 2 block of floats
        int[] dims = new int[]{2,2,2};
        ISBounds bounds = new ISBounds(dims);
        RecordDescriptor rd = new RecordDescriptor('f', 1);
        DataBlock block = new BasicBlock(bounds, rd);
        
        ISIterator values = new ISIterator(bounds);
        // Fills the 2x2x2 block with 0..7 in iterator order.
        float v = 0;
        while(values.valid()) {
            block.setFloat(values, 0, v);
            
            values.next();
            v+=1;
        }
        
        // pick a bounds to interpolate with
        int[] baseDims = new int[]{10, 20, 30};
        ISBounds baseBounds = new ISBounds(baseDims);
        
        // pick a point
        int[] point = new int[]{3,17,19};
        
        TrilinearInterpolator ti = new TrilinearInterpolator();
        

    }
    
}
