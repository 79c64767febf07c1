package error;

import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;
import edu.lormedex.sdb.datasource.ISIterator;

/**
 * This class is the base class for implementation of wavelet-based
 * multiresolution data models.
 * 
 */
public class Wavelet {

    /**
     * Subclasses must set support, sumCoeff and detCoeff before computeFactors runs.
     */
    protected float[] sumCoeff;
    protected float[] detCoeff;
    protected float[] sumFactors;
    protected float[] detFactors;
    
    protected float divisor;
    
    protected int support;
    protected int dim;

    public Wavelet(int d) {
        dim = d;
        
        // Equals sqrt(2) to the power d, about 2.83 for d=3. Only the 3D factors are divided by
        // it.
        divisor = (float)Math.pow(Math.sqrt(2), d);
    }

    /**
     * Each factor array has support^dim entries, for example 8 for support 2 in 3D. Any dim
     * outside 1-3 leaves them all zero.
     */
    protected void computeFactors() {
        sumFactors = new float[(int)Math.pow(support, dim)];
        detFactors = new float[(int)Math.pow(support, dim)];
        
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
        }
    }
    
    private void computeFactors1D() {
        for(int i=0; i < support; i++) {
            sumFactors[i] = sumCoeff[i];
            detFactors[i] = detCoeff[i];
        }
    }
    
    private void computeFactors2D() {
        for(int r=0; r < support; r++) {
            for(int c=0; c < support; c++) {
                // Outer product stored row-major, with the last coefficient varying fastest.
                sumFactors[r * support + c] = sumCoeff[r] * sumCoeff[c];
                detFactors[r * support + c] = detCoeff[r] * detCoeff[c];
            }
        }
    }
    
    private void computeFactors3D() {
        int i = 0;
        
        // Checked only when assertions are enabled.
        assert(this.divisor > 0);

        for(int s=0; s < support; s++) {
            for(int r=0; r < support; r++) {
                for(int c=0; c < support; c++) {
                    // Index i = s*support^2 + r*support + c. This order must match the order in
                    // which getFloats returns a window's values in doSummary.
                    sumFactors[i] = sumCoeff[s] * sumCoeff[r] * sumCoeff[c] / this.divisor;
                    
                    detFactors[i] = detCoeff[s] * detCoeff[r] * detCoeff[c] / this.divisor;
                    // x == x is false only for NaN, so this catches NaN factors.
                    assert(sumFactors[i] == sumFactors[i]);
                    
                    i++;
                }
            }
        }
    }
    
    /**
     * Summarizes data in inData and stores it in a block that is returned.
     * 
     * @param inData The full resolution datacube to summarize
     * @param attr Which attribute to summarize
     * @return The reduced resolution datacube containing only a single attribute
     */
    public DataBlock doSummary(DataCollection inData, int attr) {
        ISBounds inBounds = inData.getBounds();
        
        int[] outSizes = inBounds.getDimensionsArray();
        
        for(int i=0; i < inData.dim(); i++) {
            // One cell per window stepped by 2, partial windows included: 17 becomes 9.
            outSizes[i] = (outSizes[i] + 1) / 2;
        }
        
        ISBounds outBounds = new ISBounds(outSizes);
        
        // create a datablock with only one attribute
        RecordSpec rs = new RecordSpec(new int[]{attr});
        DataBlock outBlock = inData.createDataBlock(outBounds, rs);
        
        doSummary(inData, inBounds, attr, outBlock);
        
        return outBlock;
    }
    
    /**
     * Summarizes data in inData and stores it in the provided outBlock.
     * 
     * @param inData The full resolution datacube to summarize
     * @param bnds The region to summarize
     * @param attr Which attribute to summarize
     * @param outBlock The datablock to store the reduced resolution datacube in
     */
    public void doSummary(DataCollection inData, ISBounds bnds, int attr, DataBlock outBlock) {
        ISBounds outBounds = outBlock.getBounds();
        
        RecordSpec rs = new RecordSpec(new int[]{attr});
        
        // create a block of data equal to the support size
        int[] waveBasis = new int[inData.dim()];
        int[] gaps = new int[inData.dim()];
        
        // waveBasis tells the size of the chunks of data to pull in/collect
        // gaps tell how much space to leave in between chunks
        for(int i=0; i < waveBasis.length; i++) {
            waveBasis[i] = support;
            // Windows start 2 cells apart: support 2 gives gap 0, and support 4 gives -2, so
            // windows overlap by 2.
            gaps[i] = 2 - support;
        }
        
        ISBounds waveBounds = new ISBounds(waveBasis);
        
        DataBlock waveBlock = inData.createDataBlock(waveBounds, rs);
        
        // iterate through points, weight by the sum factors, store in outBlock
        ISBoundsIterator inIter = new ISBoundsIterator(bnds, waveBasis, gaps);
        ISIterator outIter = new ISIterator(outBounds);
        
        // Sized once. The window block and this array are refilled on every step.
        float[] vals = new float[waveBlock.volume()];
        
        while(inIter.valid()) {
            // get subblock from that location
            inData.subblock(waveBlock, inIter, rs);
            
            waveBlock.getFloats(vals);

            float value = 0;

            for(int i=0; i < vals.length; i++) {
                // Needs sumFactors computed with at least vals.length entries. Detail factors are
                // not used here.
                value += sumFactors[i] * vals[i];
            }

            // The result always goes to attribute 0, and outIter advances in step with inIter.
            outBlock.setFloat(outIter, 0, value);
            
            inIter.next();
            outIter.next();
        }
    }
}
