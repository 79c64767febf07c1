package wavelet;

/**
   Haar wavelet.
*/
public class HaarWavelet extends Wavelet {
    public HaarWavelet(int dim) {
	super(dim);
	    // Set up sum and detail coefficients for Haar wavelet
	support = 2;
	sumCoeff = new float[support];
	sumCoeff[0] = 0.70710678f;
	sumCoeff[1] = 0.70710678f;
	// divisor is already set at this point by the superclass constructor.
	System.out.println("Haar: " + sumCoeff[0] + " " + divisor);
	detCoeff = new float[support];
	detCoeff[0] = 0.70710678f;
	detCoeff[1] = -0.70710678f;

	// Must run after both coefficient arrays are filled, since it reads them.
	computeFactors();
    }
}
