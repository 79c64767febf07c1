package edu.lormedex.sdb.datasource;

/**
 * A child class of Cache that is aware of iteration space block structure
 * and logical block cache structure and supports logical block cache
 * tag and partition coordinate transformations.
 * <P>
 * TODO: make cache blocks have different dimensions, more flexible 
 * cache space partitioning and mapping to logical block cache structure.
 *  
 */

public abstract class BlockCache
extends Cache
{

	protected ISBounds cacheBlockBounds;
	protected int[] cacheBlockDimensions;
	protected RegularISPartitioning spacePartitioning;

	/** The axis weights of the space partitioning, used together with its ordering
	 * to convert a cache tag into partitioning coordinates.
	 */
	protected long [] tagAxisWeights;
	protected AxisOrdering spacePartitioningOrdering;
	protected int [] partitioningDimensions;

	/** The number of blocks allocated in the iteration space partitioning to the cache. */
	protected int numCacheBlocks;

	/** Create a new BlockCache.  The partitioning blocks have a
	 * fixed maximum size, per the dimensions parameter.  They are laid out 
	 * in a canonical axis ordering.
	 */
	BlockCache( Indexable ds, ISBounds iterationSpace, IndexSpaceID blockDimensions, IndexSpaceID cacheArrayDimensions ) {
		super(ds, iterationSpace);
		// The block count is the product of the cache array dimensions, e.g. 2x3x4 gives 24
		// blocks.
		int numBlocks = 1;

		int d = dimensionality;	

		for (int i=0; i < d; i++) {
			numBlocks *= cacheArrayDimensions.getCoord(i);
		}

		// This form always lays the blocks out in canonical order.
		init( blockDimensions, numBlocks, new AxisOrdering( d ) );
	}

	BlockCache( Indexable ds, ISBounds iterationSpace, IndexSpaceID blockDimensions, IndexSpaceID cacheArrayDimensions, AxisOrdering ordering ) {
		super(ds, iterationSpace);
		int numBlocks = 1;

		int d = dimensionality;	

		for (int i=0; i < d; i++) {
			numBlocks *= cacheArrayDimensions.getCoord(i);
		}

		init( blockDimensions, numBlocks, ordering );
	}

	/** Create a new BlockCache by specifying the number of blocks and their dimensions. This
	 * is equivalent to a one dimensional cacheArrayDimensions.
	 * @param numBlocks - the number of blocks
	 */
	BlockCache( Indexable ds, ISBounds iterationSpace, IndexSpaceID blockDimensions, int numBlocks ){
		super(ds, iterationSpace);
		init( blockDimensions, numBlocks, new AxisOrdering( dimensionality ) );
	}

	/** Create a new BlockCache by specifying the number of blocks, their dimensions and axis ordering.
	 * This is equivalent to a one dimensional cacheArrayDimensions
	 * @param numBlocks - the number of blocks
	 */
	BlockCache( Indexable ds, ISBounds iterationSpace, IndexSpaceID blockDimensions, int numBlocks, AxisOrdering ordering ){
		super(ds, iterationSpace);
		init( blockDimensions, numBlocks, ordering );
	}

	/** a common code initialization function */
	private void init( IndexSpaceID blockDimensions, int numBlocks, AxisOrdering ordering ) {
		int d = dimensionality;	

		this.cacheBlockBounds = new ISBounds( blockDimensions );
		this.cacheBlockDimensions = blockDimensions.getCoords( new int[ d ] );

		this.numCacheBlocks = numBlocks;

		// The partitioning cuts the iteration space into blocks of blockDimensions. Its axis
		// weights and ordering are kept for decoding tags.
		spacePartitioning = new RegularISPartitioning( blockDimensions, iterationSpaceBounds, ordering );
		tagAxisWeights = spacePartitioning.getAxisWeights();
		this.spacePartitioningOrdering = spacePartitioning.getOrdering();
		this.partitioningDimensions = spacePartitioning.getPartitioningDimensions( new int [ d ] );
	}


	/** Return a copy of the current logical bounds of a single cache block.
	 */
	ISBounds getCacheBlockBounds() {
		// A clone is returned so callers cannot change the stored block bounds.
		return (ISBounds) cacheBlockBounds.clone();
	}

	/** Get the current Cache Block Dimensions.
	 */
	IndexSpaceID getCacheBlockDimensions() {
		return cacheBlockBounds.getDimensions();
	}

	/** Get the current Cache Block Dimensions. The dimensions Array will not be modified.
	 */
	int[] getCacheBlockDimensions( int [] dimensions ) {
		return cacheBlockDimensions;
	}

	/** Computes into bounds the bounds of the cache block with the given tag. */
	public final ISBounds tagToBounds( long tag, ISBounds bounds ){
		int[] coords = new int [ 3 ];
		int d = dimensionality;
		int[] lowerCoords = bounds.getLowerArray();
		int[] upperCoords = bounds.getUpperArray();

		spacePartitioningOrdering.computeCoords(tag, coords, tagAxisWeights);

		for(int i=0; i<d; i++) {
			// Block origin is the space's lower corner plus block coordinate times block size,
			// e.g. lower 0, coordinate 2, size 16 gives 32..47. Bounds are not clipped to the
			// space.
			lowerCoords[i] = lowerIterationSpaceCoords[i] + coords[i] * cacheBlockDimensions[i];
			upperCoords[i] = lowerCoords[i] +  cacheBlockDimensions[i] - 1;
		}

		return bounds;
	}

	/** Converts a cache tag into partitioning coordinates, stored in pcoords. */
	public final int []tagToPartitioningCoords( long tag, int[] pcoords ){
		// pcoords must have room for one coordinate per axis.
		spacePartitioningOrdering.computeCoords(tag, pcoords, tagAxisWeights);
		return pcoords;
	}

	/** Return the Bounds of a Cache Block (i.e. iteration sub-space) given a point <C>iSpacePos</C>
	 * in the iteration space of this Cache. 
	 * @param iSpacePos the requested point within the iteration space
	 */
	ISBounds getCacheBlockBounds( IndexSpaceID iSpacePos ){
		return spacePartitioning.getContainingPartitionBounds( iSpacePos );
	}

	/** Return in the ISBounds object reference passed in as a parameter, the Bounds of a cache block containing the iteration 
	 * space point <C>iSpacePos</C>
	 */
	void getCacheBlockBounds( IndexSpaceID iSpacePos, ISBounds pBounds ){
		spacePartitioning.getContainingPartitionBounds( iSpacePos, pBounds );
	}

	/** Return the Cache Partitioning */
	ISPartitioning getCachePartitioning(){
		return spacePartitioning;
	}

	/** returns the number of bytes the cache memory uses,
	 * by the (static partitioning) assumptions of the cache block bounds */
	long getCacheMemoryUsage(){
		// Example: 24 blocks of 16x16x16 cells with 8-byte records gives 24 * 4096 * 8 = 786432
		// bytes.
		return (long) numCacheBlocks * getCacheBlockBounds().volume()
		* theSource.getRecordDescriptor().byteSize();
	}

	/** Return an iterator stepping through the cache block bounds.  In most cases,
	 * you might want to use this iterator in conjuction with a getCachePartitioning method
	 * and a getPartitionBounds method within the client code loop body.
	 */
	ISBoundsIterator getCacheBlockBoundsIterator(){
		// The iterator covers the whole iteration space, one partition block per position.
		return spacePartitioning.getPartitionIterator( iterationSpaceBounds );
	}

	/** Instead of a get method, have the client pass in an iterator object to be set
	 * to step through the cache block bounds.
	 */
	void getCacheBlockBoundsIterator( ISBoundsIterator iter ){
		spacePartitioning.getPartitionIterator( iterationSpaceBounds, iter );
	}

};
