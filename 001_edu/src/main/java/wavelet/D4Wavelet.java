package wavelet;

/**
   Daubechies 4 wavelet.
*/
public class D4Wavelet extends Wavelet {

    /**
     * The detail taps are the sum taps reversed with alternating signs: g[k] = (-1)^k h[3-k].
     */
    public D4Wavelet(int dim) {
	super(dim);
	// Set up sum and detail coefficients for D4 wavelet
	support = 4;
	sumCoeff = new float[support];
	sumCoeff[0] = 0.482962913f; // h0
	sumCoeff[1] = 0.836516304f; // h1
	sumCoeff[2] = 0.224143868f; // h2
	sumCoeff[3] = -0.129409523f; // h3

	detCoeff = new float[support];
	detCoeff[0] = -0.129409523f; // g0
	detCoeff[1] = -0.224143868f; // g1
	detCoeff[2] = 0.836516304f; // g2
	detCoeff[3] = -0.482962913f; // g3

	// Must run last, because it reads both coefficient arrays and the support.
	computeFactors();
    }
}
