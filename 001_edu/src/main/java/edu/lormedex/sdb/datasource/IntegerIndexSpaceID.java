package edu.lormedex.sdb.datasource;

/**
 * An IndexSpaceID that keeps its coordinates in a plain int array, one entry per axis.
 * Every array handed in is copied, so the caller's array is never shared; refCoords gives the
 * live array to the package.
 */
public class IntegerIndexSpaceID extends IndexSpaceID {

	private int[] coords;

	public IntegerIndexSpaceID(int x) {
		coords = new int[] {x};
	}

	public IntegerIndexSpaceID(int x, int y) {
		coords = new int[] {x, y};
	}

	public IntegerIndexSpaceID(int x, int y, int z) {
		coords = new int[] {x, y, z};
	}

	/**
	 * The array is copied.
	 */
	public IntegerIndexSpaceID(int[] coordArray) {
		coords = (int[])coordArray.clone();
	}

	/**
	 * Copy constructor: any IndexSpaceID subtype gives its coordinates.
	 */
	public IntegerIndexSpaceID(IndexSpaceID id) {
		coords = id.getCoords(new int[id.dim()]);
	}

	/**
	 * An ID of the template's dimensionality with every coordinate set to fill.
	 */
	public IntegerIndexSpaceID(IndexSpaceID template, int fill) {
		coords = new int[template.dim()];
		java.util.Arrays.fill(coords, fill);
	}

	public IndexSpaceID copyID() {
		return new IntegerIndexSpaceID(coords);
	}

	public Object clone() {
		return new IntegerIndexSpaceID(coords);
	}

	public int dim() {
		return coords.length;
	}

	public int getCoord(int axis) {
		return coords[axis];
	}

	public void setCoord(int axis, int value) {
		coords[axis] = value;
	}

	/**
	 * Copies the coordinates into destArray, which must hold at least dim() entries.
	 */
	public int[] getCoords(int[] destArray) {
		System.arraycopy(coords, 0, destArray, 0, coords.length);
		return destArray;
	}

	int[] refCoords() {
		return coords;
	}

	/**
	 * The values are copied; an array of another length changes the dimensionality.
	 */
	void assign(int[] newCoords) {
		if (newCoords == coords)
			return;
		if (newCoords.length == coords.length)
			System.arraycopy(newCoords, 0, coords, 0, coords.length);
		else
			coords = (int[])newCoords.clone();
	}
}
