package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.DimensionalityError;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;

import java.io.IOException;

/**
 * This class maintains sorted knowledge of how a regularly subdivided
 * bounding box is broken into BasicBlocks, and how to route requests
 * across that collection of objects.
 *
 */
public class RegularGridBlockManager extends OverlapBlockManager {
	/**
	 * Block size along each axis, taken from the first component only, so every component is
	 * expected to have this same extent.
	 */
	private int[] steps;
	private long[] axisWeights;
	private int[]  sortArray;

	/**
	 *
	 * @see OverlapBlockManager(ComponentInfo[])
	 */
	public RegularGridBlockManager(ComponentInfo[] cinfo) {
		super(cinfo);
		AxisOrdering ordering = new AxisOrdering(dim());
		steps = new int[dim()];
		int [] axes = new int[dim()];
		int [] origin = new int[dim()];
		int i;
		for (i = 0; i < steps.length; i++)
		{
			steps[i] = components[0].getISIDMap().getCompositeExtent().getDimensions().getCoord(i);
			// Highest block index per axis. For example, bounds of 8 by 10 with 2 by 2 blocks
			// gives 3 and 4, a grid of 4 by 5 blocks, which axisWeights turns into offsets.
			axes[i] = (getBounds().getDimensions().getCoord(i)) / steps[i] - 1;
			origin[i] = 0;
		}
		axisWeights = ordering.makeAxisWeights(new ISBounds(new IntegerIndexSpaceID(origin),
															new IntegerIndexSpaceID(axes)));
		// searchBlock reads sortArray as a map from grid offset to an index into components, so
		// each component index is sorted into the grid offset of its composite extent's lower corner.
		sortArray = new int[components.length];
		for (i=0; i < components.length; i++)
		{
			sortArray[gridOffset(components[i].getISIDMap().getCompositeExtent().copyLower())] = i;
		}
	}
	// Copies the values in srcBounds from the component blocks into theBlock at dstBounds
	@Override
	public void subblock(DataBlock theBlock, ISBounds dstBounds, ISBounds srcBounds, FieldIDMapper mp) {
		IntegerIndexSpaceID lower = srcBounds.copyLower();
		IntegerIndexSpaceID upper = srcBounds.copyUpper();
		int[] newlower = new int[dim];
		int[] newupper = new int[dim];
		int totalBlocks = 1;
		int i;
		// Expand lower and upper values to account for fact that the requested area may not be an even multiple of block size
		// Also determine how many blocks will be present in the range, multiplying all of the values presented for each dimension
		for(i=0; i < dim; i++)
		{
			// patch1 pulls lower back to the start of its block, and patch2 pushes upper out to
			// the end of its block.
			int patch1 = (lower.getCoord(i) - bounds.copyLower().getCoord(i)) % steps[i];
			int patch2 = (bounds.copyUpper().getCoord(i) - upper.getCoord(i)) % steps[i];

			newlower[i] = lower.getCoord(i) - patch1;
			newupper[i] = upper.getCoord(i) + patch2;
			// Worked example: bounds 0..9, step 2, request 3..6. Then patch1 = 1 and patch2 = 1,
			// giving 2..7. numBlocks = 6 / 2 = 3. The division is integer, so the 0.5 is added
			// after it.
			int numBlocks = (int) ((upper.getCoord(i) - lower.getCoord(i) + patch1 + patch2 + 1) / steps[i] + 0.5);
			totalBlocks = totalBlocks * numBlocks;
		}
		// Its size must equal the number of positions the iterator below visits, one per block.
		int[] blocksInRange = new int[totalBlocks];
		// Fill array with indexes of blocks in the range.
		ISIterator iter = new ISIterator(new ISBounds(new IntegerIndexSpaceID(newlower),
													  new IntegerIndexSpaceID(newupper)), steps);
		i = 0;
		while (iter.valid())
		{
			blocksInRange[i] = searchBlock(iter);
			iter.next();
			i++;
		}
		// Maps coordinates in srcBounds onto the matching place in dstBounds.
		ISIDMapper SrcToDst = new ISIDMapper(srcBounds, dstBounds);
		int length = totalBlocks;
		for (i=0; i < length; i++)
		{
			ISBounds isb2 = components[blocksInRange[i]].getISIDMap().getCompositeExtent();
			ISBounds isb1 = srcBounds.intersection(isb2);
			if (isb1 != null)
			{
				// When set, the caller's field map is composed with the component's own map.
				// Otherwise mp is passed as is, or no field map at all when mp is null.
				if (fmpFlags[blocksInRange[i]])
				{
					if (mp!=null)
					{
						FieldIDMapper directMapper = FieldIDMapper.createCrossMap(mp, components[blocksInRange[i]].getFieldIDMap());

						components[blocksInRange[i]].getComponent().subblock(theBlock,
																			 SrcToDst.toComposite(isb1),
																			 components[blocksInRange[i]].getISIDMap().toComponent(isb1), directMapper);
					}
					else
					{
						components[blocksInRange[i]].getComponent().subblock(theBlock,
																			 SrcToDst.toComposite(isb1),
																			 components[blocksInRange[i]].getISIDMap().toComponent(isb1),  components[blocksInRange[i]].getFieldIDMap());
					}
				}
				else{
					if(mp != null){

						components[blocksInRange[i]].getComponent().subblock(theBlock, SrcToDst.toComposite(isb1),
																			 components[blocksInRange[i]].getISIDMap().toComponent(isb1), mp);
					}
					else {
						components[blocksInRange[i]].getComponent().subblock(theBlock, SrcToDst.toComposite(isb1),
																			 components[blocksInRange[i]].getISIDMap().toComponent(isb1));
					}
				}
			}
			else
			{
				System.out.println(components[blocksInRange[i]].getISIDMap().getCompositeExtent());
				System.out.println(srcBounds);
			}
		}

	}
	// Finds the component block containing the given ID, using the regular grid structure
	@Override
	public int searchBlock(IndexSpaceID isid)
	{
		if ( dim() != isid.dim())
			new DimensionalityError(1, "ID Argument has wrong dimensionality.");

		return sortArray[gridOffset(isid)];
	}
	// The offset in the grid of the block containing the given ID
	private int gridOffset(IndexSpaceID isid)
	{
		int offset = 0;
		int d = dim();
		int[] axes = new int[d];

		// Coordinates are taken relative to the lower corner of the bounds, then divided. For
		// example, with bounds starting at (0,0), (3,8) with steps of 2 falls in block (1,4).
		IntegerIndexSpaceID boundsLower = getBounds().copyLower();
		for (int i = 0; i < d; i++)
		{
			axes[i] = (isid.getCoord(i) - boundsLower.getCoord(i)) / steps[i];
			offset += axes[i] * axisWeights[i];
		}
		return offset;
	}
	/**
	 * Builds a 4 by 5 grid of 2 by 2 blocks covering (0,0) to (7,9). Every block maps the same 2
	 * by 2 source ds1 into its own extent. It then prints where sample IDs land.
	 */
	public static void main(String[] args) throws IOException {
		ComponentInfo[] comp = new ComponentInfo[20];
		int x=0;
		int y=0;
		AttributeDescriptor[]  attrs = new AttributeDescriptor[2];
		attrs[0] = new AttributeDescriptor("float", "Carbon");
		attrs[1] = new AttributeDescriptor("float", "Oxygen");
		RecordDescriptor recordDesc = new RecordDescriptor(attrs);
		int[] dsorderingarray  = {0,1};
		AxisOrdering dsordering = new AxisOrdering(dsorderingarray);
		ISBounds bounds = new ISBounds(new IntegerIndexSpaceID(0,0), new IntegerIndexSpaceID(1,1));
		ISBounds db1;
		db1 = new ISBounds(new IntegerIndexSpaceID(0,0), new IntegerIndexSpaceID(1,1));
		TextFileDataSource ds1 = new TextFileDataSource("", recordDesc, db1, dsordering, "testdata/test-8-2.txt");
		ds1.activate();
		IntegerIndexSpaceID lower = new IntegerIndexSpaceID(x,y);
		IntegerIndexSpaceID upper = new IntegerIndexSpaceID(x+1,y+1);
		ISBounds isb = new ISBounds(lower,upper);
		// Initialize array of component information so blocks can be added
		int k=0;
		for(int i=0; i<4; i++)
		{
			for(int j=0; j<5; j++)
			{
				lower = new IntegerIndexSpaceID(x,y);
				upper = new IntegerIndexSpaceID(x+1,y+1);
				isb = new ISBounds(lower,upper);
				comp[k] = new ComponentInfo(ds1,null, new ISIDMapper(bounds, isb));
				k++;
				y=y+2;
			}
			y =0;
			x =x+2;
		}
		RegularGridBlockManager mgr = new RegularGridBlockManager(comp);
		BlockedDataSource bds = new BlockedDataSource("", comp);
		BasicBlock blk = (BasicBlock)bds.subblock(new ISBounds(new IntegerIndexSpaceID(3,5),
															   new IntegerIndexSpaceID(6,9)));
		if (blk == null)
			System.out.println("Got null block for subblock creation.");
		IntegerIndexSpaceID id1 = new IntegerIndexSpaceID(1,0);
		System.out.println(id1);
		System.out.print("Mapped to Block: ");
		System.out.println(comp[mgr.searchBlock(id1)].getISIDMap().getCompositeExtent());
		System.out.println(" New ISID: " + comp[mgr.searchBlock(id1)].getISIDMap().toComponent(id1));

		id1 = new IntegerIndexSpaceID(3,8);
		System.out.println(id1);
		System.out.print("Mapped to Block: ");
		System.out.println(comp[mgr.searchBlock(id1)].getISIDMap().getCompositeExtent());
		System.out.println(" New ISID: " + comp[mgr.searchBlock(id1)].getISIDMap().toComponent(id1));

		id1 = new IntegerIndexSpaceID(4,5);
		System.out.println(id1);
		System.out.print("Mapped to Block: ");
		System.out.println(comp[mgr.searchBlock(id1)].getISIDMap().getCompositeExtent());
		System.out.println(" New ISID: " + comp[mgr.searchBlock(id1)].getISIDMap().toComponent(id1));

		id1 = new IntegerIndexSpaceID(7,4);
		System.out.println(id1);
		System.out.print("Mapped to Block: ");
		System.out.println(comp[mgr.searchBlock(id1)].getISIDMap().getCompositeExtent());
		System.out.println(" New ISID: " + comp[mgr.searchBlock(id1)].getISIDMap().toComponent(id1));

		id1 = new IntegerIndexSpaceID(7,9);
		System.out.println(id1);
		System.out.print("Mapped to Block: ");
		System.out.println(comp[mgr.searchBlock(id1)].getISIDMap().getCompositeExtent());
		System.out.println(" New ISID: " + comp[mgr.searchBlock(id1)].getISIDMap().toComponent(id1));

		id1 = new IntegerIndexSpaceID(5,9);
		System.out.println(id1);
		System.out.print("Mapped to Block: ");
		System.out.println(comp[mgr.searchBlock(id1)].getISIDMap().getCompositeExtent());
		System.out.println(" New ISID: " + comp[mgr.searchBlock(id1)].getISIDMap().toComponent(id1));
		System.out.println("End.");
	}
}
