package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.DimensionalityError;

/**
 * An IndexSpaceID of one to three axes packed into a single long, 21 signed bits per axis
 * (coordinates from -1048576 to 1048575). refCoords unpacks into a new array, and assign packs
 * the array back.
 */
public class PackedIndexSpaceID extends IndexSpaceID {

	private static final int BITS = 21;
	private static final long MASK = (1L << BITS) - 1;

	private long packed;
	private int dim;

	public PackedIndexSpaceID(int x) {
		this(new int[] {x});
	}

	public PackedIndexSpaceID(int x, int y) {
		this(new int[] {x, y});
	}

	public PackedIndexSpaceID(int x, int y, int z) {
		this(new int[] {x, y, z});
	}

	public PackedIndexSpaceID(int[] coordArray) {
		if (coordArray.length < 1 || coordArray.length > 3)
			new DimensionalityError(0,
					"PackedIndexSpaceID holds one to three axes.");
		dim = coordArray.length;
		assign(coordArray);
	}

	public IndexSpaceID copyID() {
		return new PackedIndexSpaceID(refCoords());
	}

	public Object clone() {
		return copyID();
	}

	public int dim() {
		return dim;
	}

	public int getCoord(int axis) {
		if (axis < 0 || axis >= dim)
			throw new ArrayIndexOutOfBoundsException(axis);
		// shifting the field to the top and back extends its sign
		return (int)((packed << (64 - BITS * (axis + 1))) >> (64 - BITS));
	}

	public void setCoord(int axis, int value) {
		if (axis < 0 || axis >= dim)
			throw new ArrayIndexOutOfBoundsException(axis);
		int shift = BITS * axis;
		packed = (packed & ~(MASK << shift)) | ((value & MASK) << shift);
	}

	public int[] getCoords(int[] destArray) {
		for (int i = 0; i < dim; i++)
			destArray[i] = getCoord(i);
		return destArray;
	}

	int[] refCoords() {
		return getCoords(new int[dim]);
	}

	void assign(int[] coords) {
		dim = coords.length;
		packed = 0;
		for (int i = 0; i < dim; i++)
			setCoord(i, coords[i]);
	}
}
