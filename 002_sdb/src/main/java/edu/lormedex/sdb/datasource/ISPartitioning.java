package edu.lormedex.sdb.datasource;

/**
 * An abstract class for issuing partitions, associated with the partitioning of 
 * the index space represented by the class object. This class and some of the 
 * abstract methods are designed to fit the Iterator behavior, so that a given 
 * ISPartitioning can be iterated over to obtain partitions. 
 * 
 */
public abstract class ISPartitioning {

	/** The number of dimensions in the partitioning. */
    protected int dimensionality;

	/** 
	 * lower bounds of the partitioning space (are there reasons to not make this
	 * 0?).
	 */
	int[] partitioningLowerBounds;

	/**
	 * Bounds on the number of partitions in each dimension; 
	 * the extent of the "partition space".
	 */
	int[] partitioningUpperBounds;

    /** Lower bounds of the space being partitioned. */
	int[] spaceLowerBounds;

    /** Upper bounds of the space being partitioned. */
	int[] spaceUpperBounds;
    
    /**
     * The extent of the space being partitioned, i.e. number of
     * "locations" in each dimension.
     */
	int[] spaceDimensions;
    
    /**
     * Create a new ISPartitioning from the partition bounds and the space bounds.
     * 
     * @param partitioningBounds the IS bounds of the partitioning.
     * @param spaceBounds the IS bounds of the data space.
     */
    public ISPartitioning(ISBounds partitioningBounds, ISBounds spaceBounds) {
        int d = partitioningBounds.dim();
        dimensionality = d;
        // All arrays are sized by the partitioning's dimension, so spaceBounds is expected to have
        // at least as many axes.
        spaceDimensions = spaceBounds.getDimensions(new int[d]);
        partitioningLowerBounds = partitioningBounds.copyLowerArray(new int[d]);
        partitioningUpperBounds = partitioningBounds.copyUpperArray(new int[d]);
        spaceLowerBounds = spaceBounds.copyLowerArray(new int[d]);
        spaceUpperBounds = spaceBounds.copyUpperArray(new int[d]);
    }

    /**
     * Build a partitioning to reflect partitionDimensions 
     * for data spaces defined by spaceBounds.
     *
     * @param partitionDimensions the extent of a single partition in each dimension.
     * @param spaceBounds the bounds of the data space.
     */
    public ISPartitioning(IndexSpaceID partitionDimensions, ISBounds spaceBounds) {
        int d = partitionDimensions.dim();
        dimensionality = d;
        spaceDimensions = spaceBounds.getDimensions(new int[d]);
		int[] partitionDimensionsArray = partitionDimensions.refCoords();
        partitioningLowerBounds = new int[d];
        partitioningUpperBounds = new int[d];

        // Partition indices run from 0 to the number of partitions minus one on each axis. The
        // upper bound is inclusive.
        for (int i = 0; i < d; i++) {
            partitioningLowerBounds[i] = 0;
			// Partition extents must be positive. A space extent of 10 split into partitions of 4
			// gives ceil(2.5)-1 = 2, that is partitions 0, 1 and 2, with the last one only partly
			// filled. The division is done in float, so extents above 2^24 can round.
			partitioningUpperBounds[i]=
				(int)Math.ceil((float)spaceDimensions[i]/
							   partitionDimensionsArray[i])-1;
        }
        spaceLowerBounds = spaceBounds.copyLowerArray(new int[d]);
        spaceUpperBounds = spaceBounds.copyUpperArray(new int[d]);
    }
        
    /**
     * Build a partitioning to reflect partitioningDimensions 
     * for data spaces defined by spaceBounds.
     * 
	 * @param partitioningDimensions array of partitioning dimensions.
	 * @param spaceBounds ISBounds of the space being partitioned.
	 */
	public ISPartitioning(int[] partitioningDimensions, ISBounds spaceBounds)
	{
		int d = partitioningDimensions.length;
		this.dimensionality = d;
        spaceDimensions = spaceBounds.getDimensions(new int[d]);
		ISBounds partitioningBounds = new ISBounds(partitioningDimensions);
		this.partitioningLowerBounds = partitioningBounds.getLowerArray();
		this.partitioningUpperBounds = partitioningBounds.getUpperArray();
        spaceLowerBounds = spaceBounds.copyLowerArray(new int[d]);
        spaceUpperBounds = spaceBounds.copyUpperArray(new int[d]);
	}

	/**
	 * Return the number of dimensions in this IS Partitioning.
	 */
	public final int dim()
	{
		return this.dimensionality;
	}

	/**
	 * Return the bounds of the partitioning space.
	 */
	public ISBounds getPartitioningBounds()
	{
		return new ISBounds(this.partitioningLowerBounds, this.partitioningUpperBounds);
	}

	/**
	 * Determine if the point (partition) represented by the index arguments is a 
	 * valid partition within PartitioningBounds.
	 * @param pid location in the partitioning space.
	 */
	public final boolean inBounds(IndexSpaceID pid)
	{
		return inBounds(pid.refCoords());
	}

	/**
	 * Determine if the point (partition) represented by the index arguments is a 
	 * valid partition within PartitioningBounds.
	 * @param coords array of integers for coordinates of location in index space.
	 */
	public final boolean inBounds(int[] coords)
	{
		// Both bounds are inclusive. coords needs at least dimensionality entries, and any extra
		// entries are ignored.
		for (int i = 0; i < this.dimensionality; i++)
		{
			// check that coords are within bounds.
			if (coords[i] < partitioningLowerBounds[i])
			{
				return false;
			}
			if (coords[i] > partitioningUpperBounds[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Return the dimensions of the Partitioning Space as an array of integers. This 
	 * method reuses the passed argument if it is non-null. Otherwise a new object 
     * is created.
	 */
    public int[] getPartitioningDimensions(int[] dimensions) {
   
		int d = this.dimensionality;
		// A null argument gets a fresh array. Otherwise the caller's array is filled and returned.
		if (dimensions == null)
			dimensions = new int[d];
		return this.getPartitioningBounds().getDimensions(dimensions);
    }

    /**
     * Return the ISBounds for the space that this partition indexes.
     * 
     * @return  the ISBounds of the space that this partition indexes.
     */
	public ISBounds getSpaceBounds()
	{
		return new ISBounds(this.spaceLowerBounds, this.spaceUpperBounds);
	}

    /**
     * Return an iterator over indexed regions in the domain.
     * 
     * @param bnd the bounds in the data space over which to iterate.
     * @return an ISBoundsIterator over partitions in bounds.
     */
    public abstract ISBoundsIterator getPartitionIterator(ISBounds bnd);

    /**
     * Return an iterator over points in the partitioning space.
     * 
     * @return an ISIterator over partitions.
     */
    public ISIterator getISIterator() {
        // Visits each partition index once, using the default axis ordering and steps of one.
        return new ISIterator(this.getPartitioningBounds());
    }


    /**
	 * Return the partition of a point specified as an IndexSpaceID.
	 */
	public abstract IndexSpaceID map(IndexSpaceID location);

	/**
	 * Return the partition of a box specified as an ISBounds. Partitioning is 
	 * relative to PartitioningBounds, which may have to be larger than the 
	 * SpaceBounds of the Partitioning.
	 * @param bounds the box to map.
	 */
	public abstract ISBounds map(ISBounds bounds); 

    /**
     * Return the ISBounds over indexed items for the partition with 
     * the given coordinates.
     * 
     * @param bnds the bounds of the data space.
     * @param pid the partition to return bounds for.
     * @return the IS bounds for pid.
     */
    public abstract ISBounds getIndexedBounds(ISBounds bnds, IndexSpaceID pid);

    /**
     * Return a printable description of this ISPartitioning.
     */
	public String toString() {
        return toString("");
    }

    /**
     * Return a printable description of this ISPartitioning.
     * 
     * @param indent the indent to start each line with.
     * @return a printable description of this ISPartitioning.
     */
	public String toString(String indent)
	{
		// The indent is put in front of every line. The last line has no trailing newline.
		StringBuffer result = new StringBuffer(indent+"dimensionality=" +
                                               this.dimensionality+"\n");
        result.append(indent+"partitioningbounds=");
        result.append(getPartitioningBounds() +"\n");
        result.append(indent+"spaceBounds=");
        result.append(getSpaceBounds());
		
		return new String(result);
	}
}
