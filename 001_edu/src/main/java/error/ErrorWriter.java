/*
 * Splits actual and reconstructed data into cubes of 2^e+1 points per side, applies an
 * ErrorFunction to each pair and writes each result through the inherited float writer. The
 * constructor names the output file, builds a descriptor for the coarser error grid and opens the
 * file. actBlock and recBlock are reused for each cell and replaced when a cell's shape differs.
 */
package error;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.BasicBlock;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ErrorWriter extends DataSetWriter {
    private ErrorFunction func;
    private int dataResolution;
    private int errorResolution;
    private int maxSlices;
    private int [] cellDims;
    private ISBounds cellBounds;
    private DataBlock actBlock;
    private DataBlock recBlock;
    private Datum errDatum;

    public ErrorWriter(ErrorFunction f, int d, int e, int lowest, FDLDescriptor orig) throws FileNotFoundException {
        func = f;
        dataResolution = d;
        errorResolution = e;
        // With lowest=3 this is 2^3+1 = 9, the span numberOfCellsToWrite divides to get its z
        // count.
        maxSlices = (int) (Math.pow(2, lowest)+1);
        String name = new String(orig.getDataFileURL());
        // A data file data.raw with function avgabs, d=1 and e=2 gives data.raw.avgabs.d1.e2.
        filename = name + "." + f.name() + ".d"+ d + ".e" + e;
        cellDims = new int[3];
        int dim = (int) (Math.pow(2, e) + 1);
        for (int i = 0; i < cellDims.length; i++) {
            cellDims[i] = dim;
        }
        cellBounds = new ISBounds(cellDims);
        actBlock = new BasicBlock(cellBounds, orig.getRecordDescriptor());
        recBlock = new BasicBlock(cellBounds, orig.getRecordDescriptor());
        RecordDescriptor rd = f.getRecordDescriptor();
        errDatum = Datum.create(rd);
        // Record layout comes from the error function, while byte order and axis ordering come
        // from the original, so writes follow the original's endianness.
        fd = new FDLDescriptor(rd, errorSetSize(orig.getBounds()), orig.getAxisOrdering());
        fd.setByteOrder(orig.getByteOrder());
        fd.setDataFileType("binary");
        fd.setRecordSize(rd.byteSize());

        openForWriting();
    }

    public void write(DataCollection actual, DataCollection recon) throws IOException {
        assert actual.getBounds().equals(recon.getBounds());
        int [] gaps = {-1, -1, -1};
        ISBoundsIterator cellIter = new ISBoundsIterator(actual.getBounds(), cellDims, gaps);
        int i = 0;
        int cellsToWrite = numberOfCellsToWrite(actual.getDimensionsArray());
        // The loop stops at the quota from numberOfCellsToWrite even if the iterator has more
        // cells.
        while (i < cellsToWrite && cellIter.valid()) {
            // A cell with the reused block's shape is copied in place; otherwise subblock returns
            // a new block, which becomes the one reused afterwards.
            if (actBlock.getBounds().equalShape(cellIter)) {
                actual.subblock(actBlock, cellIter);
                recon.subblock(recBlock, cellIter);
            } else {
                actBlock = actual.subblock(cellIter);
                recBlock = recon.subblock(cellIter);
            }
            func.calculate(actBlock, recBlock, this.errDatum);
            write(errDatum);
            i++;
            cellIter.next();
       }
    }

    public void write(DataBlock actual, ISBounds errorWindow, DataBlock recon)
            throws IOException {
        // The two iterators walk the error window of actual and recon's own bounds in step, so
        // their shapes must match but their positions may differ.
        assert errorWindow.equalShape(recon.getBounds());
        int[] gaps = { -1, -1, -1 };
        ISBoundsIterator actIter = new ISBoundsIterator(errorWindow, this.cellDims, gaps);
        ISBoundsIterator recIter = new ISBoundsIterator(recon.getBounds(), cellDims, gaps);
        int i = 0;
        int cellsToWrite = numberOfCellsToWrite(errorWindow.getDimensionsArray());
        while(i < cellsToWrite && actIter.valid() && recIter.valid()) {
            if (actBlock.getBounds().equalShape(actIter)) {
                actual.subblock(actBlock, actIter);
                recon.subblock(recBlock, recIter);
            } else {
                actBlock = actual.subblock(actIter);
                recBlock = recon.subblock(recIter);
            }
            func.calculate(actBlock, recBlock, errDatum);
            write(errDatum);
            i++;
            actIter.next();
            recIter.next();
        }
    }
    private ISBounds errorSetSize(ISBounds orig) {
        int [] dims = orig.copyUpperArray();
        for (int i = 0; i < dims.length; i++) {
            // Integer division: upper 16 with e=2 gives 16/4+1 = 5 points on that axis.
            dims[i] =  dims[i]/(int)Math.pow(2, errorResolution) + 1;
        }
        return new ISBounds(dims);
    }
    // calculates the number of cells to write out to one file
    private int numberOfCellsToWrite(int [] size) {
        // For size {9,17,17}, e=2 and maxSlices 9: dist is 4, zdim is 9/4 = 2, and ydim and xdim
        // are each 17/4 = 4, plus 1 for the remainder, giving 5. That makes 2*5*5 = 50 cells. z
        // comes from maxSlices, not size[0], and is not rounded up.
        int dist = (int) Math.pow(2, errorResolution);
        int zdim = maxSlices / dist;
        int ydim = size[1]/ dist;
        int xdim = size[2]/ dist;
        if (size[2] % dist != 0) xdim++;
        if (size[1] % dist != 0) ydim++;
        return (xdim * ydim * zdim);
    }
}
