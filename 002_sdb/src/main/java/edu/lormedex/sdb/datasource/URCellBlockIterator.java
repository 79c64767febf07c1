/*
 * Steps through the sub-bounds that ISBoundsIterator produces over resolution with the given
 * shapes and gaps. At each step it asks the indexable to fill one URCellBlock through urCellBlock,
 * with the iterator serving as the current bounds. init must run before next. The same block
 * object is refilled at every step, so a caller that keeps a block across next calls must copy it.
 */
package edu.lormedex.sdb.datasource;

public class URCellBlockIterator extends CellBlockIterator {

	private CellIndexable cellindexable;
	private URCellBlock block;
	private ISBounds resolution;
	private int[] shapes;
	private int[] gaps;
	private ISBoundsIterator iter;

	public URCellBlockIterator(CellIndexable indexable, ISBounds resolution,
                                  int[] shapes, int[] gaps) {
		cellindexable = indexable;
		this.resolution = (ISBounds)resolution.clone();
		this.shapes = (int[])((int[])shapes).clone();
		this.gaps = (int[])((int[])gaps).clone();
		iter = new ISBoundsIterator(this.resolution, this.shapes, this.gaps);
	}

	public void init() {
		iter.init();
		block = new URCellBlock(iter, cellindexable.getRecordDescriptor() );

		if ( iter.valid() ) {
			valid = true;
                     cellindexable.urCellBlock(block, iter, resolution);
		}
	}

	public boolean next() {
		if ( !valid ) {
			return false;
		} 

		iter.next();

		if ( iter.valid() ) {
			valid = true;
                     cellindexable.urCellBlock(block, iter, resolution);
		} else { 
			valid = false;
			return false;
		}

		return true;
	}

	public DataBlock getDataBlock() {
		return block;
	}
	
	public String toString(String indent) {
		return null;
	}
}
