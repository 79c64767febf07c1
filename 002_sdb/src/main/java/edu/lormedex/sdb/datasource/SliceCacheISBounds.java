package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.DimensionalityError;

/**
 *
 * Represents a cached IS shape and position.
 *
 * This is a package private class. It holds helpers that compute the
 * bounds in IS space of the parallelepipeds to read into the cache.
 *
 *
 */
class SliceCacheISBounds extends ISBounds
{
	SliceCacheISBounds()
	{
		super(0);
	}

	private static final long serialVersionUID = 0l;

	/**
	 * This static method is package private because it is used by TSC to find
	 * the bounds in IS space of the parallelepiped to read when is necessary
	 * to cache more data (i.e. when a user query exceeds the bounds stored in
	 * the cache).
	 * @param userQueryBounds : user query received by the TSC server.
	 * @param dstBounds : destination parcache bounds which match the given
	 *  userQueryBounds (see param description below). These bounds reports
	 *  the bounds of the current cached block in mapped space.
	 * @param lowerDstBounds : bounds with the same dimensionality of <b>dstBounds</b> reporting
	 *  the bounds of the lower subset of the <b>dstBounds</b> in the direction
	 *  splitAxis
	 * @param subBlockQueryBounds : bounds with the same dimensionality of the space
	 *  the TSC hosts, reporting the bounds of lower sub-parallelepided of the
	 *  cached block corresponding to <b>lowerDstBounds</b> subset.
	 * @param splitAxis : the direction of the split in IS space
	 * @param splitAxisCoord : the coordinate along the <b>splitAxis</b> which
	 *  divides the <b>userQueryBounds</b> in two sub-block.
	 * @param splitAxisCacheDimension : the dimension along the axis <b>splitAxis</b>
	 *  of the cache.
	 */
	final static void lowerTSCUtil(ISBounds userQueryBounds, ISBounds dstBounds, ISBounds lowerDstBounds, ISBounds subBlockQueryBounds, int splitAxis, int splitAxisCoord, int splitAxisCacheDimension)
	{
		// d = dimensionality of the data managed by the TSC
		int d = userQueryBounds.lower.length;
		// ldstLower = lower point of the destination within the cache related
		//  to the lower sub-block of the mapped space parallelepiped of the TSC
		int[] ldstLower = lowerDstBounds.lower;
		// ldstUpper = upper point of the destination within the cache related
		//  to the lower sub-block of the mapped space parallelepiped of the TSC
		int[] ldstUpper = lowerDstBounds.upper;
		// sbqbLower = lower point of the sub-block of the hyper-parallelepiped
		//  belonging to the TSC
		int[] sbqbLower = subBlockQueryBounds.lower;
		// sbqbUpper = upper point of the sub-block of the hyper-parallelepiped
		//  belonging to the TSC
		int[] sbqbUpper = subBlockQueryBounds.upper;
		// Results are written through the arrays of lowerDstBounds and subBlockQueryBounds, so the
		// caller's objects change in place.
		int[] dstLower = dstBounds.lower;
		int[] dstUpper = dstBounds.upper;
        try {
    		for(int i=0; i<d; i++)
    		{
    			ldstLower[i] = dstLower[i];
    			if (i == splitAxis)
    			{
                    // The destination we have is larger than what we need so let's
                    // clip it precisely to the user bounds
    				ldstUpper[i] = ldstLower[i]+splitAxisCoord-userQueryBounds.lower[i];
                    
                    // reading starts at the requested value modulo the cache
                    // dimension along the same axis
    				sbqbLower[i] = userQueryBounds.lower[i]%splitAxisCacheDimension;     
    				// Example: query lower 10 with cache dimension 8 reads 2..7.
    				sbqbUpper[i] = splitAxisCacheDimension-1;
    			}else{
    				ldstUpper[i] = dstUpper[i];
    				sbqbLower[i] = userQueryBounds.lower[i];
    				sbqbUpper[i] = userQueryBounds.upper[i];
    			}
    		}
        } catch(ArrayIndexOutOfBoundsException aioobe)
        {
        new DimensionalityError(0, "Bounds dimensionalities do not match.");
        }
	}

	/**
	 * See <b>lowerTSCUtil</b> above in this class.
	 * @param userQueryBounds
	 * @param dstBounds
	 * @param upperDstBounds
	 * @param subBlockQueryBounds
	 * @param splitAxis
	 * @param splitAxisCoord
	 * @param splitAxisCacheDimension
	 */
	final static void upperTSCUtil(ISBounds userQueryBounds, ISBounds dstBounds, ISBounds upperDstBounds, ISBounds subBlockQueryBounds, int splitAxis, int splitAxisCoord, int splitAxisCacheDimension)
	{
		// d = dimensionality of the data managed by the TSC
		int d = userQueryBounds.lower.length;
		// udstLower = lower point of the destination within the cache related
		//  to the upper sub-block of the mapped space parallelepiped of the TSC
		int[] udstLower = upperDstBounds.lower;
		// udstUpper = upper point of the destination within the cache related
		//  to the upper sub-block of the mapped space parallelepiped of the TSC
		int[] udstUpper = upperDstBounds.upper;
		// sbqbLower = lower point of the sub-block of the hyper-parallelepiped
		//  belonging to the TSC
		int[] sbqbLower = subBlockQueryBounds.lower;
		// sbqbUpper = upper point of the sub-block of the hyper-parallelepiped
		//  belonging to the TSC
		int[] sbqbUpper = subBlockQueryBounds.upper;
		// Results are written in place into upperDstBounds and subBlockQueryBounds.
		int[] dstLower = dstBounds.lower;
                try{
    		for(int i=0; i<d; i++)
    		{
    			if (i == splitAxis)
    			{
    				// The upper part begins one past splitAxisCoord. Example: query 10..20, split
    				// 15, destination lower 0 gives destination 6..10 and sub-block 0..4, five
    				// cells each.
    				udstLower[i] = dstLower[i]+(splitAxisCoord+1)-userQueryBounds.lower[i];
    				udstUpper[i] = udstLower[i]+userQueryBounds.upper[i]-(splitAxisCoord+1);
    				sbqbLower[i] = 0;
    				sbqbUpper[i] = userQueryBounds.upper[i]-(splitAxisCoord+1);
    			}else{
    				udstLower[i] = dstLower[i];
    				// Off the split axis, the destination spans the same extent as the query.
    				udstUpper[i] = dstLower[i]+userQueryBounds.upper[i]-userQueryBounds.lower[i];
    				sbqbLower[i] = userQueryBounds.lower[i];
    				sbqbUpper[i] = userQueryBounds.upper[i];
    			}
    		}
                } catch(ArrayIndexOutOfBoundsException aioobe){
                    new DimensionalityError(0, "Bounds dimensionalities do not match.");
                }
	}
}
