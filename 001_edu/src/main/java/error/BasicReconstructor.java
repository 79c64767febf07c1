package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;
import edu.lormedex.sdb.datasource.IndexSpaceID;

/**
 * A basic reconstruction algorithm that uses interpolation functions.
 * It performs no buffering or other optimizations
 */
public class BasicReconstructor implements Reconstructor {
    private TrilinearInterpolator interpolator = null;
    private Support support;
    private Coords coords;
    /**
     * These preallocated blocks are returned by getDataBlock and overwritten by the next read of
     * the same shape.
     */
    private DataBlock full;
    private DataBlock half011;
    private DataBlock half101;
    private DataBlock half110;
    private DataBlock quarter001;
    private DataBlock quarter010;
    private DataBlock quarter100;
    private DataBlock one;

    // TODO implement more interpolators (other than linear)
    public BasicReconstructor(Support s, Coords c, RecordDescriptor d) {
        interpolator = new TrilinearInterpolator();
        // In the block names, digit k is 1 when axis k has extent 2. For example, half011 is
        // {1,2,2} and quarter001 is {1,1,2}.
        int[] dims = {2, 2, 2};
        full = new BasicBlock(new ISBounds(dims), d);
        dims[0] = 1; dims[1] = 2; dims[2] = 2;
        half011 = new BasicBlock(new ISBounds(dims), d);
        dims[0] = 2; dims[1] = 1; dims[2] = 2;
        half101 = new BasicBlock(new ISBounds(dims), d);
        dims[0] = 2; dims[1] = 2; dims[2] = 1;
        half110 = new BasicBlock(new ISBounds(dims), d);
        dims[0] = 1; dims[1] = 1; dims[2] = 2;
        quarter001 = new BasicBlock(new ISBounds(dims), d);
        dims[0] = 1; dims[1] = 2; dims[2] = 1;
        quarter010 = new BasicBlock(new ISBounds(dims), d);
        dims[0] = 2; dims[1] = 1; dims[2] = 1;
        quarter100 = new BasicBlock(new ISBounds(dims), d);
        dims[0] = 1; dims[1] = 1; dims[2] = 1;
        one = new BasicBlock(new ISBounds(dims), d);
        support = s;
        coords = c;
    }

    // inBase == the base index space belonging to inData
    // outBase == the base index space belonging to outData
    public DataBlock reconstruct(DataCollection inData, ISBounds inBase,
            int resolution, DataBlock outData, ISBounds outBase) {
        Datum reconstructedDatum = outData.createDatum();
        ISIterator outIter = new ISIterator(outData.getBounds());
        int[] index = new int[3];
        int[] baseOffset = inBase.getLowerArray();
        int[] inOutOffset = new int[3];
        int[] inLow = inBase.getLowerArray();
        int[] outLow = outBase.getLowerArray();
        // This is the offset between the output and input bases, halved. outLow 4 and inLow 0 give
        // 2. An odd difference of 5 truncates to 2.
        for (int i = 0; i < inOutOffset.length; i++) {
            inOutOffset[i] = outLow[i] - inLow[i];
            inOutOffset[i] /= 2; // assume a uniform gridding
        }
        ISBounds prevSupport = null;
        DataBlock supportBlock = null;
        ISBounds baseSupportBounds = null;

        outIter.init();
        while (outIter.valid()) {
            // get the coordinates for the current point on this
            // resolution (outResolution)
            outIter.getCoords(index);

            // translate the index to match the coords of inData
            for (int i = 0; i < index.length; i++) {
                index[i] += inOutOffset[i];
            }

            // get the ISBounds of the support space
            // take the intersection of the support bounds with the
            // bounds of the current inData
            ISBounds supportBounds = support.supportForOrigPoint(resolution,
                    index);
            // Support that lies wholly outside inData has its lower corner pulled back to the
            // data's upper corner along each axis where it exceeds it. For example, lower 9 with
            // upper 8 becomes 8. The intersection is taken afterwards.
            if (supportBounds.intersects(inData.getBounds())) {
                supportBounds.intersectWith(inData.getBounds());
            } else {
                // get the intersection of the bounds by pushing the
                // bounds in the proper dimension
                int[] supportLow = supportBounds.getLowerArray();
                int[] dataUp = inData.getBounds().getUpperArray();
                // assume that support has been pushed out of the lower,
                // rather than the upper of the dataset...
                for (int i = 0; i < supportLow.length; i++) {
                    if (supportLow[i] > dataUp[i]) {
                        supportLow[i] = dataUp[i];
                    }
                }
                supportBounds.setLower(supportLow);
                supportBounds.intersectWith(inData.getBounds());
            }

            assert (supportBounds != null);

            // only read from inData if the supportBounds differ from the
            // last iteration
            if ((prevSupport == null) || (!supportBounds.equals(prevSupport))) {
                // read the data into a data block from inData
                supportBlock = getDataBlock(inData, supportBounds);

                // get the supportBounds of the support data, in terms of
                // the index space of inData
                baseSupportBounds = coords.lowResToBase(resolution,
                        supportBounds);
                // Shifting by inBase's lower corner puts the support in the same frame as index
                // after the baseOffset is added below.
                baseSupportBounds.move(inBase.getLower());
            }

            // translate the point index from resolution to coords
            // of inData
            index = coords.lowResToBase(0, index);
            for (int l = 0; l < index.length; l++) {
                index[l] += baseOffset[l];
            }

            // reconstruct the value at index (interpolation)
            reconstructedDatum = interpolator.interpolate(supportBlock,
                    baseSupportBounds, index, reconstructedDatum);

            // set outData to the reconstructed datum at current point
            setDatum(outData, outIter, reconstructedDatum);

            prevSupport = supportBounds;
            outIter.next();
        }

        return outData;
    }

    // read data of the supplied DataCollection into a DataBlock,
    // reusing a preallocated block for the common support shapes
    private DataBlock getDataBlock(DataCollection in, ISBounds b) {
        int[] d = b.getDimensionsArray();
        assert (d.length == 3);
        int volume = d[0] * d[1] * d[2];
        // The shape is inferred from the volume and from which axis has extent 1 or 2. Any other
        // volume makes subblock allocate a fresh block.
        if (volume == 8) {
            // assume this is a cube
            in.subblock(full, b);
            return full;
        } else if (volume == 4) {
            // assume this is a square face
            if (d[0] == 1) {
                in.subblock(half011, b);
                return half011;
            }
            else if (d[1] == 1) {
                in.subblock(half101, b);
                return half101;
            } else {
                in.subblock(half110, b);
                return half110;
            }
        } else if (volume == 2) {
            // assume this is an edge
            if (d[2] == 2) {
                in.subblock(quarter001, b);
                return quarter001;
            } else if (d[1] == 2) {
                in.subblock(quarter010, b);
                return quarter010;
            } else {
                in.subblock(quarter100, b);
                return quarter100;
            }
        } else if (volume == 1) {
            in.subblock(one, b);
            return one;
        } else {
            return in.subblock(b);
        }
    }

    // set a particular point in the data block to the designated datum
    private void setDatum(DataBlock b, IndexSpaceID i, Datum d) {
        b.setDatum(i, d);
    }

    /**
     * Demo: a 3x2x2 block whose first five points hold 0 and the rest 2, 4, up to 14,
     * reconstructed at resolution 1 into a 4x4x4 region.
     */
    public static void main(String[] args) {
        int[] dims = {3, 2, 2};
        ISBounds bounds = new ISBounds(dims);
        RecordDescriptor rd = new RecordDescriptor('f', 1);
        DataBlock block = new BasicBlock(bounds, rd);
        ISIterator values = new ISIterator(bounds);
        float v = 0;
        while (values.valid()) {
            if (v < 8) {
                block.setFloat(values, 0, 0);
            } else {
                block.setFloat(values, 0, v - 8);
            }
            values.next();
            v += 2;
        }

        BasicReconstructor test = new BasicReconstructor(new WaveletSupport(),
                new WaveletCoords(), new RecordDescriptor('f', 1));
        int[] baseLow = {0, 0, 0};
        int[] baseUp = {10, 6, 6};
        ISBounds base = new ISBounds(baseLow, baseUp);
        int[] regionDims = {4, 4, 4};
        ISBounds region = new ISBounds(regionDims);
        DataBlock regionBlock = new BasicBlock(region, rd);
        int[] regionBaseDims = {7, 7, 7};
        ISBounds regionBase = new ISBounds(regionBaseDims);
        int[] off = {4, 0, 0};
        DataBlock result = test.reconstruct(block, base, 1, regionBlock,
                regionBase);

        ISIterator it = new ISIterator(bounds);
        Datum d = block.createDatum();
        it.init();
        while (it.valid()) {
            block.datum(d, it);
            System.err.println(d.getFloat(0));
            it.next();
        }
        System.err.println("-----------------------------");
        it = new ISIterator(region);
        it.init();
        while (it.valid()) {
            result.datum(d, it);
            System.err.println(d.getFloat(0));
            it.next();
        }
    }
}
