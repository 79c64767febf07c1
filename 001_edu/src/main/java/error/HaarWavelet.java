package error;

import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataCollection;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISBoundsIterator;
import edu.lormedex.sdb.datasource.ISIterator;

/**
 * The Haar filter is a simple wavelet, used here for summarization.
 */

public class HaarWavelet extends Wavelet
{
  /**
   * Built on the first doSummary call from that call's record descriptor and reused afterwards, so
   * later inputs must have the same attribute count.
   */
  private RecordSpec[]    attrs;

  /**
   * Construct a Haar wavelet whose support is 2^res in each dimension.
   * @param dim
   * @param res
   */
  public HaarWavelet(int dim, int res)
    {
      super(dim);

      // For example, res = 2 gives a support of 4 samples in each dimension.
      support = (int)Math.pow(2.0,res);

      // Every tap gets the same weight, sqrt(2)/support; with res = 1 that is about 0.707 per tap.
      float coeff = (float)Math.sqrt(2.0)/support;
      sumCoeff = new float[support];
      for (int i=0; i<support; i++)
        sumCoeff[i] = coeff;

      detCoeff = new float[support];
      for (int i=0; i<support; i++)
        detCoeff[i] = coeff;

      attrs = null;

      computeFactors();
    }

  /**
   * This method summarizes the data.
   *
   * @param inData the data from which the summary is gleaned.
   * @param bnds a shape within inData which is to be summarized.
   * @param outBlock a pre-allocated buffer for the summary output.
   *        The input subset is reduced to achieve the same shape as
   *        the output block.
   */

  public void doSummary(DataCollection inData, ISBounds bnds, DataBlock outBlock)
    {
      ISBounds outBounds = outBlock.getBounds();

      // Inputs are read in blocks of size support in every dimension
      int[] waveBasis = new int[inData.dim()];
      int[] gaps      = new int[inData.dim()];

      for (int i=0; i<waveBasis.length; i++)
        {
          waveBasis[i] = support;
          gaps[i]      = 0;
        }

      ISBounds waveBounds = new ISBounds(waveBasis);
      DataBlock waveBlock = inData.createDataBlock(waveBounds);

      ISBoundsIterator inIter = new ISBoundsIterator(bnds, waveBasis, gaps);
      ISIterator outIter = new ISIterator(outBounds);
      float vals[] = new float[waveBlock.volume()];

      float value;

      if (attrs == null)
        {
          attrs = new RecordSpec[waveBlock.getRecordDescriptor().getNumAttributes()];
          for (int i=0; i<attrs.length; i++)
            attrs[i] = new RecordSpec(new int[]{i});
        }

      while (inIter.valid())
        {

          // Partial tiles at the edges of bnds give no output, and outIter moves only for full
          // tiles, so outBlock holds one value per full tile.
          if (inIter.isFullShape())
            {
              for (int i=0; i<attrs.length; i++)
                {
                  // extract the current data...
                  inData.subblock(waveBlock, inIter, attrs[i]);
                  waveBlock.getFloats(vals);

                  // compute the value of the summary for attribute i
                  value = 0f;
                  for (int j=0; j<vals.length; j++)
                    {
                      // Fails on NaN input when assertions are enabled.
                      assert(vals[j] == vals[j]);
                      value += sumFactors[j] * vals[j];
                    }
                  outBlock.setFloat(outIter, i, value);
                }
              // done with one summary...
              outIter.next();
            }
          inIter.next();
        }
    }
}
