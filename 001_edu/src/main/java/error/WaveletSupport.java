package error;

import edu.lormedex.sdb.datasource.ISBounds;

/**
 * Computes the support (influence) of the sample for wavelet-based
 * decimation (summary)
 * 
 */
public class WaveletSupport extends Support {

    @Override
    public ISBounds supportForOrigPoint(int resolution, int[] point) {
        int[] lower = new int[3];
        int[] upper = new int[3];
        
        // resolution must be at least 1. At 0, q truncates to 0 and the division below throws
        // ArithmeticException.
        int q = (int) Math.pow(2, resolution - 1);
        
        for(int i=0; i < point.length; i++) {
            if(point[i] < q) {
                lower[i] = 0;
                upper[i] = 0;
            }
            else {
                // Example resolution 2 (q=2): point 5 gives upper 1 and lower 0, and point 6 gives
                // upper 2 and lower 1. Points below q stay at 0,0.
                upper[i] = (point[i] + q) / (2 * q);
                lower[i] = upper[i] - 1;
            }
        }
        
        // due to wrap-around problems lower and upper searches may come out
        // wrong, will need to make sure in queryInterval
        
        return new ISBounds(lower, upper);
    }
}
