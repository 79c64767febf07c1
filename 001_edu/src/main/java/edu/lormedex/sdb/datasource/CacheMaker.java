package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBError;

/**
 * Utility class to determine shape and size of cacheblocks according to 
 * memory constraints and access patterns (iterator)
 */
public class CacheMaker {
		/**
		 * Static switches shared by every caller. useCubicForOblique gives every oblique block
		 * axis the scale s. useIsometricCubicForOblique reshapes the found block into a cube
		 * afterwards. With either set, setSPCacheBlocks receives false.
		 */
		public static boolean useCubicForOblique = false;
		public static boolean useIsometricCubicForOblique = false;
		/**
		 * Create an automatically shaped and limited cache datasource from 
		 * the given cacheDataSource, iterator and memory size limit. 
		 */
		public static DataSource createCacheDS(DataSource ds, ISIterator iterator,
				long memAvailable) {
			AxisOrdering iteratorAxisOrdering = iterator.getAxisOrdering();

			IndexSpaceID cacheBlockDimensions = computeBestBlockShape(iteratorAxisOrdering,
					iterator.getAxisLengthArray(),
					ds.getRecordDescriptor().byteSize(),
					memAvailable);
			// The block is checked against the source's storage ordering, not the iterator's. The
			// cast throws ClassCastException for sources that are not PhysicalDataSource.
			if (checkCacheBlockBounds(cacheBlockDimensions.refCoords(),
					((PhysicalDataSource)ds).getAxisOrdering()) ) {
				DataSource cacheDS = new UniBlockCacheDataSource("UniBlockCacheDS", ds, 
						iterator.getBounds(), cacheBlockDimensions);
				return cacheDS;
			} else {
				System.out.println("Not enough memory to make a useful cache. Returning original datasource.");				
				return ds;
			} 
		}
		
		/**
		 * Same as the iterator version, with the shape taken from an explicit iteration space.
		 */
		public static DataSource createCacheDS(DataSource ds, ISBounds iterationSpace,
				AxisOrdering iteratorAxisOrdering, long memAvailable) {
			IndexSpaceID cacheBlockDimensions = computeBestBlockShape(iteratorAxisOrdering,
					iterationSpace.getDimensions(new int[iterationSpace.dim()]),
					ds.getRecordDescriptor().byteSize(),
					memAvailable);
			if (checkCacheBlockBounds(cacheBlockDimensions.refCoords(),((PhysicalDataSource)ds).getAxisOrdering())) {
				DataSource cacheDS = new UniBlockCacheDataSource("UniBlockCacheDS", ds, 
						iterationSpace, cacheBlockDimensions);
				return cacheDS;
			} else {
				System.out.println("Not enough memory to make a useful cache. Returning original datasource.");				
				return ds;
			} 
		}	

		/**
		 * Create an automatically shaped and limited cache datasource from 
		 * the given cacheDataSource, iterator and memory size limit. 
		 */
		public static DataSource createCacheDS(DataSource ds, ISBoundsIterator iterator,
				long memAvailable) {
			AxisOrdering iteratorAxisOrdering = iterator.getAxisOrdering();
			int[] gaps = iterator.getGapsArray();
 			// Block iterators: the shape is counted in whole iterator steps (block plus gap).
 			IndexSpaceID cacheBlockDimensions = computeBestBlockShape(iteratorAxisOrdering,
					iterator.getSpaceDimensionsArray(),
					ds.getRecordDescriptor().byteSize(),
					memAvailable,
					iterator.getBlockShapeArray(),
					gaps
					);
  
			if (checkCacheBlockBounds(cacheBlockDimensions.refCoords(),
					((PhysicalDataSource)ds).getAxisOrdering())) {
			
				DataSource cacheDS = new UniBlockCacheDataSource("UniBlockCacheDS", ds, 
						iterator.getSpaceBounds(), cacheBlockDimensions);
				return cacheDS;
			} else {
				System.out.println("Not enough memory to make a useful cache. Returning original datasource.");				
				return ds;
			} 
		}
		
		public static DataSource createCacheDS(ChunkedDataSource ds, ISIterator iterator,
				long memAvailable) {
			AxisOrdering iteratorAxisOrdering = iterator.getAxisOrdering();
			int d = ds.dim();
			int[] chunkDimensions = ds.getChunkDimensions().refCoords();
			int[] chunkAxisLengthArray = new int[d];
			int[] elementAxisLengthArray = iterator.getAxisLengthArray();
			for (int i = 0; i < d; i++) {
				// Element lengths become whole-chunk counts, dropping any partial chunk: 1000
				// elements with 64-element chunks give 15.
				chunkAxisLengthArray[i] = elementAxisLengthArray[i] / chunkDimensions[i];
			}
			
			IndexSpaceID cacheBlockDimensions = computeBestBlockShape(iteratorAxisOrdering,
					chunkAxisLengthArray,
					ds.getChunkByteSize(),
					memAvailable);
			// Scale back from chunks to elements, so block dimensions are always multiples of the
			// chunk dimensions.
			for (int i = 0; i < d; i++) {
				cacheBlockDimensions.setCoord(i, cacheBlockDimensions.getCoord(i) * chunkDimensions[i]);
			}
			if (checkCacheBlockBounds(cacheBlockDimensions.refCoords(),
					ds.getAxisOrdering()) ) {
				DataSource cacheDS = new UniBlockCacheDataSource("UniBlockCacheDS", ds, 
						iterator.getBounds(), cacheBlockDimensions);
				return cacheDS;
			} else {
				System.out.println("Not enough memory to make a useful cache. Returning original datasource.");				
				return ds;
			} 
		}
			
		public static DataSource createCacheDS(ObliquePlaneIteratorInterface iter,
				long memAvailable) {
			// Defaults to threaded array sizing.
			return createCacheDS(iter, memAvailable, true);
		}

		
		/**
		 * Compute a cache datasource for an iterator over an oblique plane view of a datasource 
		 * that is consistent with memAvailable.
		 * The memory required is computed for successively smaller cacheblock sizes 
		 * until it is smaller than memAvailable.
		 */
		public static DataSource createCacheDS(ObliquePlaneIteratorInterface iter,
				long memAvailable, boolean threaded) {
			//get the dimensionality 
			int d = 3;
			int[] cacheBlockDimensions = new int[d];
			int[] cacheArrayDimensions = new int[d];
			int[] oblIteratorDimensions = iter.getPlaneShapeArray();
			float[] normal = iter.getNormalArray();
			// Copy taken before massage rewrites normal in place; computeDimensions needs both the
			// raw and the scaled vector.
			float[] truePlaneNormal = normal.clone();  //save for later
			int[] iterationSpaceDimensions = iter.getSpaceShapeArray(); 
			
			//two more initializations beyond just the normal vector and primary axis choice
			long memRequired = 0;
			// Chosen from the raw normal, before massage.
			int projectionAxis = ObliquePlaneIterator.chooseProjectionAxis(normal);
			int elementByteSize = iter.getDataSource().getRecordDescriptor().byteSize();
			DataSource ds = iter.getDataSource();
			// Unwrap one level of CacheDataSource so the new cache reads from the source instead
			// of stacking caches. elementByteSize was read before unwrapping.
			if (ds instanceof CacheDataSource) {
				ds = ((CacheDataSource)ds).getSource();  //this makes the right md
			} 
			//now massage the normal vector
			massage(normal);  //in situ manipulation of the normal array
	
			// Footprint of the whole space. If it is strictly under the limit, one block covering
			// the space with a 1x1x1 array replaces the search.
			memRequired = elementByteSize;
			for (int i = 0; i < d; i++) {
				memRequired *= iterationSpaceDimensions[i];
			}
			if (memRequired < memAvailable) {
				//we can use multi-block cacheing with one block
				iter.setDataSource(new MultiBlockCacheDataSource("mbcds", ds, iter.getSpaceBounds(), 
						new IntegerIndexSpaceID(iterationSpaceDimensions), new IntegerIndexSpaceID(new int[]{1,1,1}))); 
				return iter.getDataSource();
			} 
			//continue with multi-block cacheing with more than one block
			boolean foundSolution = computeDimensions(cacheBlockDimensions,
					cacheArrayDimensions, normal, truePlaneNormal, oblIteratorDimensions, iterationSpaceDimensions,
					projectionAxis, d, elementByteSize, memAvailable,
					threaded);

			boolean failed = false;
			// Each pass lowers the largest normal component by 1, shrinking the block along that
			// axis, and searches all scales again. It ends when the largest component is at most
			// 1, after one more search with an unchanged normal.
			while (!foundSolution && !failed) {
				failed = reduceNormal(normal);  //get a new normalized larger primary axis element
				foundSolution = computeDimensions(cacheBlockDimensions,
						cacheArrayDimensions, normal, truePlaneNormal, oblIteratorDimensions, iterationSpaceDimensions,
						projectionAxis, d, elementByteSize, memAvailable,
						threaded);
			}
			if (useIsometricCubicForOblique) {
				// Replace the shape with a cube of about the same volume, truncated: 10x20x40
				// (8000) becomes 20x20x20. This runs before the failure check; the array
				// dimensions are recomputed for the cube, but memory is not checked again.
				int volume = cacheBlockDimensions[0] * cacheBlockDimensions[1] * cacheBlockDimensions[2];
				int dim = (int)Math.pow(volume, 0.33333334f);
				cacheBlockDimensions[2] = dim;
				cacheBlockDimensions[1] = dim;
				cacheBlockDimensions[0] = dim;
				int max2 = findSecondMax(normal, projectionAxis);
				computeCacheArrayDimensions(normal, oblIteratorDimensions,
						cacheBlockDimensions, cacheArrayDimensions, projectionAxis, max2,
						threaded);
			}
			if (failed) {
				System.out.println("memAvailable is too small to make a well formed cache. Returning original datasource.");				
				return ds;
			} 			
			
			//the cacheblock dimensions must be legal for the data layout of the physical dataset (the ds)
			if (ds instanceof ChomboRemoteClient ||
				ds instanceof RemoteBFDS ||
				ds instanceof StatsDataSource ||
				checkCacheBlockBounds(cacheBlockDimensions,
					((PhysicalDataSource)ds).getAxisOrdering())) {
				// Reached either for the remote and stats source types, which skip the layout
				// check and the PhysicalDataSource cast, or when the block passes
				// checkCacheBlockBounds.
				iter.setDataSource(new MultiBlockCacheDataSource("mbcds", ds, iter.getSpaceBounds(), 
						new IntegerIndexSpaceID(cacheBlockDimensions), new IntegerIndexSpaceID(cacheArrayDimensions))); 
				// don't force a cacheblock along the exact normal direction if there are legal block dimensions
				// that are not cubic
				iter.setSPCacheBlocks(!useIsometricCubicForOblique && !useCubicForOblique);
				return iter.getDataSource();
			} else {
				System.out.println("memAvailable is too small to make an effective cache. Returning original datasource.");				
				return ds;
			}				
		}
			

		/**
		 * Create an automatically shaped and limited cache datasource from 
		 * the given cacheDataSource, iterator and memory size limit. 
		 */
		public static DataSource createCacheDS(ObliquePlaneIteratorInterface iter,
				int[] cacheBlockDimensions,	long memAvailable) {
			return createCacheDS(iter, cacheBlockDimensions,	memAvailable, true);
		}

		public static DataSource createCacheDS(ObliquePlaneIteratorInterface iter,
				int[] cacheBlockDimensions,	long memAvailable, boolean threaded) {
			//should check that the iterDS is plausible?
			int[] cacheArrayDimensions = new int[3]; //precreate the return array
			float[] normal = iter.getNormalArray();
			int[] planeShape = iter.getPlaneShapeArray();
			// Both axes are chosen before massage. Scaling by a positive factor and taking abs
			// keeps the absolute ordering, so findSecondMax gets the same answer either way.
			int projectionAxis = ObliquePlaneIterator.chooseProjectionAxis(normal);
			int max2Axis = findSecondMax(normal, projectionAxis);
			DataSource ds = iter.getDataSource();
			//now massage the normal vector to get the small ones above 1.0f
			massage(normal);  //in situ manipulation of the normal array
			
			//if the threaded array is for slices rather than inflated 8x, use threaded = false
			computeCacheArrayDimensions(normal, planeShape,
					cacheBlockDimensions, cacheArrayDimensions, projectionAxis, max2Axis, threaded);

			// there is no check that the provided cacheblock dimensions are legal for this data!
			// THIS MIGHT BE OK FOR AN FDS, but NOT A CDF
			if (ds instanceof CacheDataSource) {
				ds = ((CacheDataSource)ds).getSource();  //this makes the right md
			} 
			iter.setDataSource(new MultiBlockCacheDataSource("mbcds", ds, 
					new IntegerIndexSpaceID(cacheBlockDimensions), new IntegerIndexSpaceID(cacheArrayDimensions) 
					));
			return iter.getDataSource();
		}


		/**
		 * Reduce the component of the normal with the largest absolute value by 1.0.
		 * Only does the reduction if that component minus one is greater than zero.
		 * @param normal
		 * @return true if the largest component cannot be reduced (i.e, there's nothing left to reduce).
		 */
		public static boolean reduceNormal(float[] normal) {
			// Ties go to the lowest index. Example: 1,2.5,4 becomes 1,2.5,3, then 1,2.5,2, then
			// 1,1.5,2. The test uses the signed value, which is nonnegative after massage.
			int  maxIndex = findMax(normal);
			if (normal[maxIndex] - 1.0f <= 0.0f) {
				return true;
			}
			normal[maxIndex] -= 1.0f;
			return false;  //we could do a further reduction
		}
		
		/**
		 * Index of the largest absolute value; on a tie the earliest index is kept.
		 */
		public static int findMax(float[] normal) {
			int d = normal.length;
			float max;
			int maxIndex = 0;
			max = Math.abs(normal[0]);  //first value examined
			for (int i = 1; i < d; i++) {
				float a = Math.abs(normal[i]);
				if (a > max) {
					max = a;
					maxIndex = i;
				}			
			}
			return maxIndex;
		}
		
		public static int findMin(float[] normal) {
			int d = normal.length;
			float min;
			int minIndex = 0;
			min = Math.abs(normal[0]);  //first value examined
			for (int i = 1; i < d; i++) {
				float a = Math.abs(normal[i]);
				if (a < min) {
					min = a;
					minIndex = i;
				}			
			}
			return minIndex;
		}

		protected static int findSecondMax(float[] vector,  int maxindex) {
			int d = vector.length;
			float max2 = 0f;
			// Returns 0 when every other component is zero, even if maxindex is 0: normal 1,0,0
			// with maxindex 0 gives 0.
			int max2index = 0;
			for (int i = 0; i < d; i++) {
				if (i != maxindex) {
					float a = Math.abs(vector[i]);
					if (a > max2) {
						max2 = a;
						max2index = i;
					}			
				}
			}
			return max2index;
		}

		/**
		 * Compute cacheblock and cache array dimensions that are consistent with a memAvailable size limit.
		 * The memory required is computed for successively smaller scale factors 
		 * until it is no larger than memAvailable.
		 * @param cacheBlockDimensions
		 * @param cacheArrayDimensions
		 * @param normal, the normal vector of the planar slice.
		 * @param truePlaneNormal, the unmodified normal vector of the plane
		 * @param oblIteratorDimensions, the dimensions of the plane
		 * @param spaceDimensions, the dimension of the bounding box of the iteration space
		 * @param projectionAxis, the dimension of the principle projection axis
		 * @param dimensionality, the dimension of the iteration space (3 for spatial iteration)
		 * @param elementByteSize, the number of bytes per data element
		 * @param memAvailable, the bytes available for cacheing
		 * @param threaded
		 * @return true if feasible memory configuration.
		 */
		public static boolean computeDimensions(int[] cacheBlockDimensions,
				int[] cacheArrayDimensions, float[] normal, float[] truePlaneNormal,
				int[] oblIteratorDimensions, int[] spaceDimensions,
				int projectionAxis, int dimensionality, int elementByteSize, long memAvailable, boolean threaded) {
			long memRequired = 0;
			int s = computeMaxScaleFactor(projectionAxis, spaceDimensions);
			int max2Axis = findSecondMax(normal, projectionAxis);
			// s runs from the space extent along projectionAxis down to 1. Each pass rebuilds both
			// arrays, so on failure they hold the s = 1 attempt.
			do {
				computeCacheBlockDimensions(s, cacheBlockDimensions, normal, spaceDimensions, dimensionality);
				computeCacheArrayDimensions(normal, oblIteratorDimensions,
						cacheBlockDimensions, cacheArrayDimensions, projectionAxis, max2Axis, threaded);				
				memRequired = computeRequiredMemory(cacheBlockDimensions,
						cacheArrayDimensions, elementByteSize);
				s--;
			} while (memRequired > memAvailable && s > 0);
			if (memRequired <= memAvailable) {
				return true;
			} else {
				return false;
			}				
			
		}

		public static long computeRequiredMemory(int[] cacheBlockDimensions,
				int[] cacheArrayDimensions, int elementByteSize) {
			long memRequired = elementByteSize;
			int d = cacheBlockDimensions.length;
			for (int i = 0; i < d; i++) {
				// Example: 4-byte elements, blocks 10x20x40 and array 3x4x2 give 4*30*80*80 =
				// 768000 bytes.
				memRequired *= (cacheArrayDimensions[i] * cacheBlockDimensions[i]);
			}
			return memRequired;		
		}

		public static int computeMaxScaleFactor(int projectionAxis, int[] spaceDimensions) {
			return spaceDimensions[projectionAxis];
		}

		public static void computeCacheBlockDimensions(int s,
				int[] cacheBlockDimensions, float[] normal, int[] spaceDimensions, int dimensionality) {
			for (int i = 0; i < dimensionality; i++) {
				if (useCubicForOblique) {
					cacheBlockDimensions[i] = s;
				} else
				if (normal[i] != 0.0f) {
					// The block follows the massaged normal: with normal 1,2,4 and s = 10 it is
					// 10x20x40, each axis capped at the space extent. A zero component takes the
					// whole space extent on that axis.
					cacheBlockDimensions[i] = (int) Math.ceil(s * normal[i]);
				} else {
					cacheBlockDimensions[i] = spaceDimensions[i];
				}
				cacheBlockDimensions[i] = cacheBlockDimensions[i] > spaceDimensions[i] ? spaceDimensions[i] : cacheBlockDimensions[i];
			}
		}


		public static void computeCacheArrayDimensions(float[] normal,
				int[] oblIteratorDimensions, int[] cacheBlockDimensions,
				int[] cacheArrayDimensions, int projectionAxis, int max2Axis, boolean threaded) {
			// oblIteratorDimensions[0] and [1] pair with the two non-projection axes in increasing
			// axis order. normal[projectionAxis] must be nonzero.
			switch (projectionAxis) {
			case 0:
				// Blocks needed along the projection axis to follow the plane across one block in
				// the other two axes, plus one. Example: projecting on axis 2 with normal 1,2,4
				// and blocks 10x20x40: |10*1/4 + 20*2/4| = 12.5, 12.5/40 + 1 = 1.31, ceil gives 2.
				cacheArrayDimensions[0] = (int) Math.ceil(Math.abs(cacheBlockDimensions[1] * normal[1] / normal[0]
						+ cacheBlockDimensions[2] * normal[2] / normal[0]) / cacheBlockDimensions[0] + 1.0f);
				// Plane extent over block size, rounded up, plus one when the plane tilts along
				// this axis. With a 100x100 plane and the blocks above: 10+1 = 11 and 5+1 = 6.
				cacheArrayDimensions[1] = (int) Math.ceil((float) oblIteratorDimensions[0] / cacheBlockDimensions[1])
						+ (normal[1] == 0.0f ? 0 : 1);
				cacheArrayDimensions[2] = (int) Math.ceil((float) oblIteratorDimensions[1] / cacheBlockDimensions[2])
						+ (normal[2] == 0.0f ? 0 : 1);
				break;
			case 1:
				cacheArrayDimensions[0] = (int) Math.ceil((float) oblIteratorDimensions[0] / cacheBlockDimensions[0])
						+ (normal[0] == 0.0f ? 0 : 1);
				cacheArrayDimensions[1] = (int) Math.ceil(Math.abs(cacheBlockDimensions[0] * normal[0] / normal[1]
						+ cacheBlockDimensions[2] * normal[2] / normal[1]) / cacheBlockDimensions[1] + 1.0f);
				cacheArrayDimensions[2] = (int) Math.ceil((float) oblIteratorDimensions[1] / cacheBlockDimensions[2])
						+ (normal[2] == 0.0f ? 0 : 1);
				break;
			case 2:
				cacheArrayDimensions[0] = (int) Math.ceil((float) oblIteratorDimensions[0] / cacheBlockDimensions[0])
						+ (normal[0] == 0.0f ? 0 : 1);
				cacheArrayDimensions[1] = (int) Math.ceil((float) oblIteratorDimensions[1] / cacheBlockDimensions[1])
						+ (normal[1] == 0.0f ? 0 : 1);
				cacheArrayDimensions[2] = (int) Math.ceil(Math.abs(cacheBlockDimensions[0] * normal[0] / normal[2]
						+ cacheBlockDimensions[1] * normal[1] / normal[2]) / cacheBlockDimensions[2] + 1.0f);
				break;
			// A projectionAxis outside 0..2 leaves the array unchanged.
			default:
				break;
			}
			// The projection-axis count becomes 2n+1 and each tilted axis gets one more, so the
			// example above becomes 12, 7, 5.
			if (threaded) {
				for (int i = 0; i < cacheArrayDimensions.length; i++) {
					if (i == projectionAxis) {
						cacheArrayDimensions[i] *= 2;
						cacheArrayDimensions[i]++;
					} else if (normal[i] != 0.0f) {
						cacheArrayDimensions[i]++;
					}
				}
			}
		}

	private static double length(float[] c) {
		int d = c.length;
		float sum = 0.0f;
		for (int i = 0; i < d; i++) {
			sum += (c[i] * c[i]);
		}
		return Math.sqrt(sum);
	}

	private static float[] dilate(float[] v, int[] dimensions, float[] dv) {
		int d = v.length;
		for (int i = 0; i < d; i++) {
			dv[i] = v[i]/dimensions[i];
		}
		return dv;
		
	}

	private static float max(float v1, float v2) {
		if (v1 > v2) {
			return v1;
		} else {
			return v2;
		}
	}


	/**
	 * Scale the vector in place so that its smallest nonzero component becomes 1,
	 * replacing every component by its absolute value.
	 * @param vector
	 */
	protected static void massage(float[] vector) {
		int d = vector.length;
		float min;
		int minindex;
		min = Float.MAX_VALUE;
		minindex = -1;
		for (int i = 0; i < d; i++) {
			float a = Math.abs(vector[i]);
			if (a != 0.0f  &&  a < min) {
				min = a;
				minindex = i;
			}			
		}
		// An all-zero vector leaves minindex at -1, and this indexing throws. Example: 0.2, -0.4,
		// 0.8 becomes 1, 2, 4; the sign of the divisor is removed by the abs below.
		float scale = 1.0f / vector[minindex];
		for (int i = 0; i < d; i++) {
			vector[i] = Math.abs(scale*vector[i]);
		}
	}


	
	/**
	 * Create an automatically shaped and limited ThreadedCache datasource from 
	 * the given cacheDataSource, iterator and memory size limit. 
	 */
	public static DataSource createThreadedCacheDS(DataSource ds, ISIterator iterator,
			long memAvailable) {
		AxisOrdering iteratorAxisOrdering = iterator.getAxisOrdering();
		
		IndexSpaceID cacheBlockDimensions = computeBestBlockShape(iteratorAxisOrdering,
				iterator.getAxisLengthArray(),
				ds.getRecordDescriptor().byteSize(),
				memAvailable/2);  //Make twin blocks that adds up to the memory limit.
		if (checkThreadedCacheBlockBounds(cacheBlockDimensions)) {
			DataSource cacheDS = new ThreadedBlockCacheDataSource("ThreadedBlockCacheDS", ds, 
					iterator.getBounds(), cacheBlockDimensions, iteratorAxisOrdering);
			return cacheDS;
		} else {
			System.out.println("Not enough memory to make a useful ThreadedBlockCache. Trying UniBlockCache.");			
			// The fallback gets the full memAvailable, not the half used for twin blocks.
			return createCacheDS(ds, iterator, memAvailable);
		} 
	}

	
	/**
	 * Create an automatically shaped and limited ThreadedCache datasource from 
	 * the given cacheDataSource, iterator and memory size limit. 
	 */
	public static DataSource createThreadedCacheDS(DataSource ds, ISBoundsIterator iterator,
			long memAvailable) {
		AxisOrdering iteratorAxisOrdering = iterator.getAxisOrdering();
		
		int[] gaps = iterator.getGapsArray();
		IndexSpaceID cacheBlockDimensions = computeBestBlockShape(iteratorAxisOrdering,
				iterator.getSpaceDimensionsArray(),
				ds.getRecordDescriptor().byteSize(),
				memAvailable/2,  //Make twin blocks that adds up to the memory limit.
				iterator.getBlockShapeArray(),
				gaps					
				);
		if (checkThreadedCacheBlockBounds(cacheBlockDimensions)) {
			DataSource cacheDS = new ThreadedBlockCacheDataSource("ThreadedBlockCacheDS", ds, 
					iterator.getSpaceBounds(), cacheBlockDimensions, iteratorAxisOrdering);
			return cacheDS;
		} else {
			System.out.println("Not enough memory to make a useful ThreadedBlockCache. Trying UniBlockCache.");			
			return createCacheDS(ds, iterator, memAvailable);
		} 
	}


	/**
	 * Create an automatically shaped and limited ThreadedSliceCache datasource from 
	 * the given cacheDataSource and iterator and memory size limit. 
	 */
	public static DataSource createThreadedSliceCacheDS(DataSource ds, ISIterator iterator,
			long memAvailable) {
		int sliceAxis = iterator.getAxisOrdering().getMostSignificantAxis();   //the slice axis determines which type of blocks to create
		ISBounds iterationSpace = iterator.getBounds();  // for boundedDataSource
		return createThreadedSliceCacheDS(ds, iterationSpace, sliceAxis, memAvailable);
	}

	
	/**
	 * Create a ThreadedSliceCache datasource over the iteration space, slicing along sliceAxis.
	 * @param ds
	 * @param iterationSpace
	 * @param sliceAxis
	 * @param memAvailable
	 * @return the cache datasource, or ds if there is not enough memory
	 */
	public static DataSource createThreadedSliceCacheDS(DataSource ds,
			ISBounds iterationSpace, int sliceAxis, long memAvailable) {
		//Create a locally generated axis ordering with the slice axis most significant
		int d = ds.dim();
		// Fresh ordering with the slice axis most significant, so computeBestBlockShape fills the
		// other axes first and the slice axis last.
		AxisOrdering ordering = new AxisOrdering(d);
		ordering.setMostSignificantAxis(sliceAxis);
		int elementByteSize = ds.getRecordDescriptor().byteSize();
		int[] spaceDimensions = iterationSpace.getDimensions(new int[d]);
		IndexSpaceID cacheBlockDimensions = computeBestBlockShape(ordering,
				spaceDimensions,
				elementByteSize,
				memAvailable/2);  //Make twin blocks that adds up to the memory limit.

		//verify that the iteration bounding box is infinite along the sliceAxis
		if (iterationSpace.isSlice(cacheBlockDimensions, sliceAxis)) {
			DataSource cacheDS = new ThreadedSliceCacheDataSource("ThreadedSliceCache", ds, 
					iterationSpace, sliceAxis, cacheBlockDimensions);
			return cacheDS;
		} 
		else {
			System.out.println("Not enough memory to make a useful ThreadedSliceCache.");			
			return ds;
		}
	}


	/**
	 * Create a ThreadedSliceCache datasource for a block iterator, falling back to a UniBlockCache.
	 * @param ds
	 * @param iter
	 * @param memAvailable
	 * @return the cache datasource
	 */
	public static DataSource createThreadedSliceCacheDS(DataSource ds,
			ISBoundsIterator iter, long memAvailable) {
		System.out.println("Calling ctscds: memAvailable=" + memAvailable);
		AxisOrdering iteratorAxisOrdering = iter.getAxisOrdering();
		int sliceAxis = iteratorAxisOrdering.getMostSignificantAxis();   //the slice axis determines which type of blocks to create
		ISBounds iterationSpace = iter.getSpaceBounds();  // for boundedDataSource

		// compute as a cacheblock shape
		int[] spaceDimensions = iterationSpace.getDimensions(new int[ds.dim()]);
		IndexSpaceID cacheBlockDimensions = computeBestBlockShape(iteratorAxisOrdering,
				spaceDimensions,
				ds.getRecordDescriptor().byteSize(),
				memAvailable/2,  //Make twin blocks that adds up to the memory limit.
				iter.getBlockShapeArray(),
				iter.getGapsArray()
				);  
		
		//verify that the iteration bounding box is infinite along the sliceAxis
		if (!iterationSpace.isSlice(cacheBlockDimensions, sliceAxis)) {
			new SDBError(1, "createThreadedSliceCacheDS: Not enough memory to make a useful ThreadedSliceCache. Trying UniBlockCache.");
			// This fallback also receives the full memAvailable.
			return createCacheDS(ds, iter, memAvailable);
		}
		//if block dims are set to max along the sliceAxis
			//we should do a bigger block
		int sliceDimension = cacheBlockDimensions.getCoord(sliceAxis);
		// A block that already spans the whole slice axis leaves nothing to slice, so the UniBlock
		// cache is used instead.
		if (sliceDimension == spaceDimensions[sliceAxis]) {
			new SDBError(1, "createThreadedSliceCacheDS: The block shape and iterator axis axisOrdering are not suitable for a ThreadedSliceCache. Trying UniBlockCache.");
			return createCacheDS(ds, iter, memAvailable);
		}

		DataSource cacheDS = new ThreadedSliceCacheDataSource("ThreadedSliceCache", ds, 
				iterationSpace, sliceAxis, cacheBlockDimensions);
		return cacheDS;

	}

	/**
	 * Compute the best shape (cacheBlockDimensions) of a parallel piped that will minimize the number of I/O events
	 * so as not to exceed the memAvailable for a k dimensional access stream.
	 * @param iteratorAxisOrdering: The axis walking pattern used for iteration.
	 * @param      axisLengths: The number of elements along each axis of the iteration space (ds).
	 * @param elementByteSize, the number of bytes in each element.
	 * @param memAvailable, the number of available bytes.
	 * @return the cacheBlockDimensions.
	 */
	public static IntegerIndexSpaceID computeBestBlockShape(AxisOrdering iteratorAxisOrdering,
 		int[] axisLengths, int elementByteSize, long memAvailable) {		
		// Greedy fill from the least significant iterator axis outward. The block starts as one
		// element already charged to memAvailable, and taking an axis to full length L costs (L-1)
		// times the current block bytes. Example: 4-byte elements, lengths 100 then 50,
		// memAvailable 1000: 996 left; the first axis takes 100 for 396 (600 left, block now 400
		// bytes); the second can add only 600/400 = 1 more slice, so 2. The result is 100x2, 800
		// bytes.
		int d = iteratorAxisOrdering.dim();
		int[] cacheBlockDimensionsArray = new int[d];
		//set default values as 1 each (the memory value is for a single element)
		for (int i = 0; i < d; i++) {
			cacheBlockDimensionsArray[i] = 1;
		}
		long blockBytes = elementByteSize;
		memAvailable -= ((long)blockBytes) * (long)1;
		for (int i = 0; i < d; i++) {
			int axis = iteratorAxisOrdering.getNthLeastSignificantAxis(i);
			int iteratorAxisLength =  axisLengths[axis];
			if (blockBytes * (iteratorAxisLength - 1) > memAvailable) {
				// we can't go the whole blockAxisLength
				cacheBlockDimensionsArray[axis] = (int)(memAvailable/(long)blockBytes + (long)1);
				break;  //all subsequent must be 1
			} else {
				cacheBlockDimensionsArray[axis] = iteratorAxisLength;
				memAvailable -= ((long)blockBytes) * (long)(iteratorAxisLength - 1);
				blockBytes *= iteratorAxisLength;
			}
		}
		IntegerIndexSpaceID cacheBlockDimensions = new IntegerIndexSpaceID(cacheBlockDimensionsArray);
		return cacheBlockDimensions;
	}
	
	/**
	 * Compute the best shape (cacheBlockDimensions) of a parallel piped that will minimize the number of I/O events
	 * so as not to exceed the memAvailable for a k dimensional access stream.
	 * @param iteratorAxisOrdering: The axis walking pattern used for iteration.
	 * @param      axisLengths: The number of elements along each axis of the iteration space (ds).
	 * @param numBytes, the number of bytes in each element.
	 * @param memAvailable, the number of available bytes.
	 * @return the cacheBlockDimensions.
	 */
	static IntegerIndexSpaceID oldcomputeBestBlockShape(AxisOrdering iteratorAxisOrdering,
			int[] axisLengths, int numBytes, int memAvailable) {		
		int d = iteratorAxisOrdering.dim();
		int[] cacheBlockDimensionsArray = new int[d];
		int blockBytes = numBytes;
		memAvailable -= blockBytes * 1;
		for (int i = 0; i < d; i++) {
			int axis = iteratorAxisOrdering.getNthLeastSignificantAxis(i);
			int iteratorAxisLength =  axisLengths[axis];
			// Without a break, once memory runs short, later axes get memAvailable/blockBytes + 1,
			// which is 1.
			int blockAxisLength = (blockBytes * (iteratorAxisLength - 1) <= memAvailable) ? iteratorAxisLength : memAvailable/blockBytes + 1;
			cacheBlockDimensionsArray[axis] = blockAxisLength;
			memAvailable -= blockBytes * (blockAxisLength-1);
			blockBytes *= blockAxisLength;
		}
		IntegerIndexSpaceID cacheBlockDimensions = new IntegerIndexSpaceID(cacheBlockDimensionsArray);
		return cacheBlockDimensions;
	}

	/**
	 * Compute the best shape (cacheBlockDimensions) of a parallel piped that will minimize the number of I/O events
	 * so as not to exceed the memAvailable for a k dimensional access stream.
	 * @param iteratorAxisOrdering: The axis walking pattern used for iteration.
	 * @param      axisLengths: The number of elements along each axis of the iteration space (ds).
	 * @param numBytes, the number of bytes in each element.
	 * @param memAvailable, the number of available bytes.
	 * @param shape, the block shape of the iterator.
	 * @param gaps, the gaps between iterator blocks.
	 * @return the cacheBlockDimensions.
	 */
	static IntegerIndexSpaceID computeBestBlockShape(AxisOrdering iteratorAxisOrdering,
			int[] axisLengths, int numBytes, long memAvailable, int[] shape, int[] gaps) {		
		// Same greedy fill, counted in iterator steps (block shape plus gap) so every cache axis
		// is a whole number of steps. Example: shape 10,10,10 with gaps 0 and 4-byte records gives
		// a 4000-byte step, and an axis of 95 holds 9 whole steps, so at most 90.
		int d = iteratorAxisOrdering.dim();
		int[] cacheBlockDimensionsArray = new int[d];
		int[] steps = new int[d];
		int stepVolume = 1;
		for (int i = 0; i < d; i++) {
			// shape[i]+gaps[i] must not be 0, since it is used as a divisor below.
			steps[i] = Math.abs(shape[i] + gaps[i]);  //the shape MIGHT be signed!
			stepVolume *= steps[i];
		}
		int stepByteSize = stepVolume * numBytes;
		long cacheBlockBytes = stepByteSize;  //size of one step
		memAvailable -= cacheBlockBytes;
		for (int i = 0; i < d; i++) {
			int axis = iteratorAxisOrdering.getNthLeastSignificantAxis(i);
			int stepsInAxis =  axisLengths[axis] / steps[axis];
			int cacheBlockAxisLength;
			if ( (cacheBlockBytes * (stepsInAxis-1)) <= memAvailable) {
				cacheBlockAxisLength = stepsInAxis * steps[axis];
			} else {
				// There is no break, so later axes still run. Once fewer bytes than the current
				// block remain, they get one step each.
				stepsInAxis = (int) (memAvailable/cacheBlockBytes + 1);
				cacheBlockAxisLength = stepsInAxis * steps[axis];
			}
			cacheBlockDimensionsArray[axis] = cacheBlockAxisLength;
			memAvailable -= cacheBlockBytes * (stepsInAxis-1);
			cacheBlockBytes *= stepsInAxis;
		}
		IntegerIndexSpaceID cacheBlockDimensions = new IntegerIndexSpaceID(cacheBlockDimensionsArray);
		return cacheBlockDimensions;
	}
	
	/**
	 * see if the aggregated cacheblock doesn't need to be larger in the primal posorder axis.
	 * @param cacheBlockDimensions
	 * @param storageOrdering
	 * @return true if the cacheblock has no zero dimension and is more than 1 deep in the least significant storage axis
	 */
	static boolean checkCacheBlockBounds(int[] cacheBlockDimensions, AxisOrdering storageOrdering) {
		// Rules: every dimension is nonzero, and the depth along the storage's least significant
		// axis is more than 1.
		int rodAxis = storageOrdering.getLeastSignificantAxis();
		int d = storageOrdering.dim();
		// make sure none of the block dimensions are zeros
		for (int i = 0; i < d; i++) {
			if (cacheBlockDimensions[i] == 0) return false;
		}

		//can't have a cacheblock that is only 1 deep in the least signif. axis even if the rod axis is 1.0
		if (cacheBlockDimensions[rodAxis] == 1) return false;  //no gain by cacheing

		return true;  //we MIGHT do some good
	}
	
	/**
	 * Only rejects zero dimensions; a depth of 1 along any axis passes.
	 */
	static boolean checkThreadedCacheBlockBounds(IndexSpaceID cacheBlockDimensions) {
		int d = cacheBlockDimensions.dim();
		// make sure none of the block dimensions are zeros
		for (int i = 0; i < d; i++) {
			if (cacheBlockDimensions.getCoord(i) == 0) return false;
		}
		return true;  //we MIGHT do some good
	}
	
	
	static IntegerIndexSpaceID oldoldcomputeBestBlockShape(AxisOrdering iteratorAxisOrdering,
			int[] axisLengths, int numBytes, int memAvailable) {		
		int d = iteratorAxisOrdering.dim();
		int[] cacheBlockDimensionsArray = new int[d];
		int blockBytes = numBytes;
		memAvailable -= blockBytes * 1;
		for (int i = 0; i < d; i++) {
			int axis = iteratorAxisOrdering.getNthLeastSignificantAxis(i);
			int iteratorAxisLength =  axisLengths[axis];
			int blockAxisLength = (blockBytes * (iteratorAxisLength - 1) <= memAvailable) ? iteratorAxisLength : memAvailable/blockBytes + 1;
			// Rounds down to a power of two, so 100 becomes 64; the memory charged is for the
			// rounded length.
			blockAxisLength = (int) Math.pow(2, (int)(Math.log(blockAxisLength)/Math.log(2)));  //round to the nearest smaller power of 2
			cacheBlockDimensionsArray[axis] = blockAxisLength;
			memAvailable -= blockBytes * (blockAxisLength-1);
			blockBytes *= blockAxisLength;
		}
		IntegerIndexSpaceID cacheBlockDimensions = new IntegerIndexSpaceID(cacheBlockDimensionsArray);
		return cacheBlockDimensions;
	}

	public static void main(String args[]) {
		DataSource ds;
		ISBounds subsetBounds;
		ISIterator iter;
		DataSource newcds;
		ds = DataSource.create("foo", "simple.24.1.bin.fdl");
		subsetBounds = new ISBounds(new IntegerIndexSpaceID(0,0), new IntegerIndexSpaceID(127, 4095));
		iter = new ISIterator(subsetBounds, new AxisOrdering(new int[]{0, 1}));
		System.out.println(ds);
		System.out.println(iter);
		newcds = CacheMaker.createCacheDS(ds, iter, 2*1024*1024);
		newcds.activate();
		System.out.println("[autocache] cacheBlockDimensions=" + 
				((UniBlockCacheDataSource)newcds).getCacheBlockBounds().getDimensions());
		System.exit(0);
		ds = DataSource.create("bar", "simple3D.24.1.bin.fdl");
		iter = new ISIterator(ds.getBounds(), new AxisOrdering(new int[]{1, 2, 0}));
		newcds = CacheMaker.createCacheDS(ds, iter, 4*4096);
		ISBoundsIterator iterb = new ISBoundsIterator(ds.getBounds(), new int[]{10, 10, 10}, new int[] {0,0, 0}, new AxisOrdering(new int[] {0,1,2}));
		DataSource newblockcds = CacheMaker.createCacheDS(ds, iterb, 4*4096);
		newblockcds.activate();
	}




}
