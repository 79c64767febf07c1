/*
 * Reduces data with a Haar wavelet summary at resolution r, where support is 2^r cells per axis.
 * The reduce overloads work out the output bounds, allocate the block, and hand the work to the
 * wavelet's doSummary. resultBounds, resultSize and resultInData convert extents and regions
 * between base and reduced coordinates using support and WaveletCoords.
 */
package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;

/**
 * Implementation of wavelet-based data reducer.  Handles low-res to base-res
 * coordinate conversion
 * 
 */
public class WaveletReducer implements Reducer {
    
    private int[] offset;
    private int resolution;
    /**
     * Cells per axis summarized into one output cell; for example, r=4 gives 16.
     */
    private int support;
    private HaarWavelet wavelet;
    private Coords coords;
    
    public WaveletReducer(int r) {
        resolution = r;
        support = (int) Math.pow(2, r);
        offset = new int[3];
        
        for(int i=0; i < offset.length; i++) {
            offset[i] = support - 1;
        }
        
        // Three-dimensional wavelet at this resolution.
        wavelet = new HaarWavelet(3, r);
        coords = new WaveletCoords();
    }

    public DataBlock reduce(DataCollection inData) {
        return reduce(inData, inData.getBounds());
    }

    public DataBlock reduce(DataCollection inData, DataBlock outBlock) {
        return reduce(inData, inData.getBounds(), outBlock);
    }

    public DataBlock reduce(DataCollection inData, ISBounds inBounds) {
        // create outblock
        ISBounds result = resultBounds(inBounds);
        
        // The output block is sized from resultBounds, the extent already placed in base
        // coordinates.
        DataBlock outBlock = inData.createDataBlock(result);
        
        return reduce(inData, inBounds, outBlock);
    }

    public DataBlock reduce(DataCollection inData, ISBounds inBounds, DataBlock outBlock) {
        wavelet.doSummary(inData, inBounds, outBlock);
        
        return outBlock;
    }

    public ISBounds resultBounds(ISBounds original) {
        int[] lower = original.copyLowerArray();
        // copy bounds size, divide by support
        ISBounds result = resultSize(original);
        // Size is mapped at this resolution and the lower corner at resolution 0, then the result
        // is moved to that corner.
        result = coords.lowResToBase(resolution, result);
        lower = coords.lowResToBase(0, lower);
        result.move(lower);
        return result;
    }

    public ISBounds resultSize(ISBounds original) {
        int[] dims = new int[3];
        original.getDimensions(dims);
        for(int i=0; i < dims.length; i++) {
            // Floor division drops partial windows: 17 with support 16 becomes 1.
            dims[i] /= support;
        }
        return new ISBounds(dims);
    }
    
    /**
     * Divides each corner by support to find the reduced-space region; with support 4, lower 5 and
     * upper 13 give 1 and 3.
     */
    public ISBounds resultInData(ISBounds original) {
        int[] low = original.copyLowerArray();
        int[] up = original.copyUpperArray();
        for(int i=0; i < low.length; i++) {
            low[i] /= support;
            up[i] /= support;
        }
        
        return new ISBounds(low, up);
    }
    
    public static void main(String[] args) {
        // create an example block of floats
        int[] dims = new int[]{17,17,17}; // test uneven end conditions
        ISBounds bounds = new ISBounds(dims);
        RecordDescriptor rd = new RecordDescriptor('f', 1);
        DataBlock block = new BasicBlock(bounds, rd);
        
        ISIterator values = new ISIterator(bounds);
        float v = 0;
        while(values.valid()) {
            block.setFloat(values, 0, v);
            
            values.next();
            v+=1;
        }
        
        // Resolution 4 means support 16, so the 17-cell axes produce the single output cell below.
        Reducer ud = new WaveletReducer(4);
        
        int[] resultDims = new int[]{1,1,1};
        ISBounds resultBounds = new ISBounds(resultDims);
        DataBlock result = new BasicBlock(resultBounds, rd);
        
        ud.reduce(block, result);
        
        ISIterator it = new ISIterator(bounds);
        Datum d = result.createDatum();
        
        it.init();
        while(it.valid()) {
            block.datum(d, it);
            System.err.println(d.getFloat(0));
            it.next();
        }
        
        it = new ISIterator(resultBounds);
        
        it.init();
        while(it.valid()) {
            result.datum(d, it);
            float f = d.getFloat(0);
            System.err.println(f);
            // Only NaN fails this, and only when assertions are enabled.
            assert(f == f);
            it.next();
        }

    }
}
