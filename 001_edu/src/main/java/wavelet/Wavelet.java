package wavelet;

import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;
import edu.lormedex.sdb.datasource.ISIterator;

/**
 * A separable wavelet filter over 1 to 3 axes. Subclasses set support and both coefficient arrays,
 * then call computeFactors.
 */
public class Wavelet {
    protected float[] sumCoeff;
    protected float[] detCoeff;
    // For a D dimensional wavelet, need support^D factors
    protected float[] sumFactors;
    protected float[] detFactors;
    protected float divisor; 
    protected int support; // number of elements for filter coeffs and size of block to smooth
    protected int dim;

    public Wavelet(int d) {
	dim = d;
	// divisor is sqrt(2)^d. For example, d = 3 gives about 2.828.
	divisor = (float) Math.pow(Math.sqrt(2), d);
    }

    protected void computeFactors() {
	// There is one factor per cell of a support^dim block. For example, D4 in 3D needs 4^3 = 64.
	// For other dimensions the arrays stay all zero after the message.
	sumFactors = new float[(int) Math.pow(support, dim)];
	detFactors = new float[(int) Math.pow(support, dim)];
	switch(dim) {
	  case 1:
	    computeFactors1D();
	    break;
	  case 2:
	    computeFactors2D();
	    break;
	  case 3:
	    computeFactors3D();
	    break;
	  default:
	    System.err.println("Can't do wavelet in " + dim + " dimensions.");
	    return;
	}
    }

    private void computeFactors1D() {
	for (int i = 0; i < support; i++) {
	    sumFactors[i] = sumCoeff[i];
	    detFactors[i] = detCoeff[i];
	}
    }

    private void computeFactors2D() {
	for (int r = 0; r < support; r++) {
	    for (int c = 0; c < support; c++) {
		// This is a row-major flattening with c varying fastest. doSummary pairs factor i with
		// block value i, so the block's float order must match.
		sumFactors[r * support + c] = sumCoeff[r] * sumCoeff[c];
		detFactors[r * support + c] = detCoeff[r] * detCoeff[c];
	    }
	}
    }

    private void computeFactors3D() {
	// i walks s, r, c with c fastest, so i = (s*support + r)*support + c.
	int i = 0;
	for (int s = 0; s < support; s++) {
	    for (int r = 0; r < support; r++) {
		for (int c = 0; c < support; c++) {
		    sumFactors[i] = sumCoeff[s] * sumCoeff[r] * sumCoeff[c] / divisor;
		    System.out.print(i + " " + sumFactors[i] + " ");
		    detFactors[i++] = detCoeff[s] * detCoeff[r] * detCoeff[c] / divisor;
		}
		System.out.println();
	    }
	    System.out.println("--");
	}
    }

    /**
     * Each output axis has one cell per window stepped by 2, partial windows included, so 9
     * becomes 5. Only attribute attr is carried into the output block.
     */
    public DataBlock doSummary(DataCollection inData, int attr) {
	ISBounds inBounds = inData.getBounds();
	
	// make outData, one cell per wavelet window along each axis
	int[] outSizes = inBounds.getDimensionsArray();
	for (int i = 0; i < inData.dim(); i++)
	    outSizes[i] = (outSizes[i] + 1) / 2;
	ISBounds outBounds = new ISBounds(outSizes);
	RecordSpec rs = new RecordSpec(new int[] {attr});
	DataBlock outBlock = inData.createDataBlock(outBounds, rs);
	doSummary(inData, inBounds, attr, outBlock);
	return outBlock;
    }

    // bnds must be alignable with this Wavelet's support
    // Can only do Wavelet with dimension equal to input data.  Comparison hard when
    // have to reorder the dimensions of n-D array according to biggest axis.
    public void doSummary(DataCollection inData, ISBounds bnds, int attr, DataBlock outBlock) {
	ISBounds outBounds = outBlock.getBounds();
	RecordSpec rs = new RecordSpec(new int[] {attr});
	int[] waveBasis = new int[inData.dim()];
	int[] gaps = new int[inData.dim()];	
	// Haar (support 2) gets gap 0, so windows tile. D4 (support 4) gets gap -2, so each window
	// advances by 2 and overlaps the previous one by 2 cells.
	for (int i = 0; i < waveBasis.length; i++) {
	    waveBasis[i] = support;
	    // Use strides of 2 for input bounds, size of support for wavelet block.
	    // Use 2 - support to handle general multi-axis 2x2x2 Haar summarization
	    // and Daubechies4 with support of 4.
	    gaps[i] = 2 - support;
	}
	ISBounds waveBounds = new ISBounds(waveBasis);
	DataBlock waveBlock = inData.createDataBlock(waveBounds, rs);
	ISBoundsIterator inIter = new ISBoundsIterator(bnds, waveBasis, gaps);
	ISIterator outIter = new ISIterator(outBounds);
	float[] vals = new float[waveBlock.volume()];
	System.out.println("blocksize: " + vals.length);
	// Each window yields one output value, and both iterators advance in lockstep. The window
	// count over bnds should therefore equal the volume of outBlock.
	while (inIter.valid()) {
	    inData.subblock(waveBlock, inIter, rs);
	    waveBlock.getFloats(vals);
	    float value = 0;
	    // Only sumFactors are applied here, so the result is the smooth part.
	    for (int i = 0; i < vals.length; i++)
		value += sumFactors[i] * vals[i];
	    outBlock.setFloat(outIter, 0, value);
	    inIter.next();
	    outIter.next();
	}
    }
}
