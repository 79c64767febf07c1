package error;

/**
 * Maps reduced resolution coordinates to base resolution coordinates
 * in the case of wavelet resolution reduction, for which reduced
 * resolution points do not lag.  Base values are at top left corner of
 * low res cube for wavelet decimation
 * 
 */
public class WaveletCoords extends Coords {

    @Override
    public int[] lowResToBase(int res, int[] point) {
        // Parsed as 1 << (res + 1). Example res 1: factor 4, offset 1, so point 3 maps to 13. At
        // res 0 the offset is 0 and the point only doubles.
        int factor = 1 << res + 1;
        int offset = (1 << res) - 1;
        for(int i=0; i < point.length; i++) {
            // Updates the caller's array in place.
            point[i] *= factor;
            
            point[i] += offset;
        }
        return point;
    }

    @Override
    public int lowResToBase1d(int res, int p) {
        int factor = 1 << res + 1;
        int offset = (1 << res) - 1;
        return p * factor + offset;
    }

}
