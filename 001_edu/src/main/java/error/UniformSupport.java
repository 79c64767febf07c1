package error;

import edu.lormedex.sdb.datasource.ISBounds;

/**
 * Computes the support (influence) of the sample for uniform
 * resolution reduction.
 * 
 */
public class UniformSupport extends Support {

    /**
     * Returns the ISBounds of the region in the full resolution
     * datacube that will be influenced by the value at this point
     * in the reduced resolution datacube.
     * 
     * @param resolution The resolution of the reduced datacube
     * @param point The point within the reduced datacube to query. This
     * point is base resolution (adjusted for any relative coordinates etc.)
     */
    @Override
    public ISBounds supportForOrigPoint(int resolution, int[] point) {
        int[] lower = new int[3];
        int[] upper = new int[3];
        
        // Example: resolution 2, point {9,8,0} gives lower {2,2,0} and upper {3,2,0}.
        int q = (int) Math.pow(2, resolution);
        
        // Only point.length axes are filled. The arrays hold 3, so a longer point throws.
        for(int i=0; i < point.length; i++) {
            lower[i] = point[i] / q;
            upper[i] = lower[i];
            if(lower[i] * q != point[i]) {
                upper[i]++;
            }
        }
        
        return new ISBounds(lower, upper);
    }
    
}
