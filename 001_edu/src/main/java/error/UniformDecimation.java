/*
 * Shrinks a data collection by keeping every interval-th sample on each axis, copying values
 * without averaging. The interval is 2 to the power of the resolution. The reduce overloads chain
 * together: the output size is computed by rounding up, an output block is created, and a strided
 * input iterator then walks in step with a dense output iterator to copy each datum. resultSize
 * and resultBounds give the reduced extent and, through coords, its placement in base coordinates.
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
 * Implementation of uniform reducer.  Handles low-res to base-res
 * coordinate conversion
 * 
 */
public class UniformDecimation implements Reducer {
    /**
     * Stride between kept samples on every axis.
     */
    private int interval;
    private int resolution;
    /**
     * Per-axis stride handed to the input iterator; all three entries equal interval.
     */
    private int[] skip;
    private Coords coords;
    
    /**
     * Uses a stride of 2 on every axis.
     */
    public UniformDecimation() {
        interval = 2;
        
        skip = new int[3];
        
        for(int i=0; i < skip.length; i++) {
            skip[i] = interval;
        }
    }
    
    public UniformDecimation(int r) {
        resolution = r;
        // For example, r=3 gives a stride of 8.
        interval = (int)Math.pow(2, resolution);
        
        skip = new int[3];
        
        for(int i=0; i < skip.length; i++) {
            skip[i] = interval;
        }
        
        coords = new UniformCoords();
    }
    
    public DataBlock reduce(DataCollection inData) {
        ISBounds inBounds = inData.getBounds();
        
        return reduce(inData, inBounds);
    }
    
    public DataBlock reduce(DataCollection inData, DataBlock outBlock) {
        return reduce(inData, inData.getBounds(), outBlock);
    }
    
    public DataBlock reduce(DataCollection inData, ISBounds inBounds) {
        // Create output collection
        
        int[] outSizes = inBounds.getDimensionsArray();
        
        for(int i=0; i < inData.dim(); i++) {
            // Ceiling division keeps partial strides: with interval 2, a size of 10 becomes 5 and
            // 11 becomes 6. Only the first inData.dim() axes are reduced.
            outSizes[i] = (outSizes[i] + (interval-1))/interval;
        }
        
        ISBounds outBounds = new ISBounds(outSizes);
        
        DataBlock outBlock = inData.createDataBlock(outBounds);
        
        // Populate output collection
        reduce(inData, inBounds, outBlock);
        
        return outBlock;
    }
    
    /**
     * Pairs the k-th strided input position with the k-th output position, so outBlock needs a
     * cell for every sampled point.
     */
    public DataBlock reduce(DataCollection inData, ISBounds inBounds, DataBlock outBlock) {
        ISBounds outBounds = outBlock.getBounds();
        
        // Collect each nth datum into output array
        ISIterator inIter = new ISIterator(inBounds, skip);
        ISIterator outIter = new ISIterator(outBounds);
        
        // One Datum is reused for every copy.
        Datum dat = inData.createDatum();
        
        while(inIter.valid()) {
            // Get value from input
            inData.datum(dat, inIter);
            
            // Store value in output
            outBlock.setDatum(outIter, dat);
            
            inIter.next();
            outIter.next();
        }
        
        return outBlock;
    }
    
    public ISBounds resultSize(ISBounds original) {
        int[] dims = new int[3];
        original.getDimensions(dims);
        for(int i=0; i < dims.length; i++) {
            // Same round-up as above, but applied to all three axes.
            dims[i] = (dims[i] + interval - 1) / interval;
        }
        return new ISBounds(dims);
    }
    
    public ISBounds resultBounds(ISBounds original) {
        int[] lower = original.copyLowerArray();
        // copy bounds size, divide by interval, round up
        ISBounds result = resultSize(original);
        // The reduced size is mapped back through coords at this resolution, while the original
        // lower corner is mapped at resolution 0. The result is then moved to that corner.
        result = coords.lowResToBase(resolution, result);
        lower = coords.lowResToBase(0, lower);
        result.move(lower);
        return result;
    }
    
    public static void main(String[] args) {
        // create an example block of floats
        int[] dims = new int[]{10,10,10};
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
        
        // Resolution 1 means stride 2, so the 10x10x10 input yields the 5x5x5 result printed
        // below.
        UniformDecimation ud = new UniformDecimation(1);
        
        int[] resultDims = new int[]{5,5,5};
        ISBounds resultBounds = new ISBounds(resultDims);
        DataBlock result = new BasicBlock(resultBounds, rd);
        
        ud.reduce(block, result);
        
        ISIterator it = new ISIterator(resultBounds);
        Datum d = result.createDatum();
        
        it.init();
        while(it.valid()) {
            result.datum(d, it);
            System.err.println(d.getFloat(0));
            it.next();
        }

    }

    public ISBounds resultInData(ISBounds original) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
