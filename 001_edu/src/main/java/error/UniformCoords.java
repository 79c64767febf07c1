package error;

/**
 * Maps reduced resolution coordinates to base resolution coordinates
 * in the case of uniform resolution reduction, for which low res point 0
 * corresponds to base resolution point 0.  Reduced resolution points then
 * start to lag.  Base values are kept in center of low res cube for 
 * uniform decimation
 * 
 */
public class UniformCoords extends Coords {

    @Override
    public int[] lowResToBase(int res, int[] point) {
        // Shift binds looser than +, so this is 1 << (res + 1): res 0 gives 2, res 1 gives 4.
        int factor = 1 << res + 1;
        for(int i=0; i < point.length; i++) {
            // Scales the caller's array in place and returns that same array.
            point[i] *= factor;
        }
        return point;
    }

    @Override
    public int lowResToBase1d(int res, int p) {
        int factor = 1 << res + 1;
        return p * factor;
    }

}
