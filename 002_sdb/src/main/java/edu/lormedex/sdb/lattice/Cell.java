/*
 * Abstract base for a cell, storing one Point and one Datum per vertex along with the vertex count
 * and coordinate dimension. The cell can be built by cloning given arrays or by allocating blank
 * FloatDatum and Point objects. Subclasses decide intersection, and toString prints vertices as
 * coordinate:datum pairs.
 */
package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.FloatDatum;
import edu.lormedex.sdb.common.IllegalArgumentError;

public abstract class Cell {
     protected int dimensionality;    // the # of coordinates for each vertex
     protected int numVertices;
     protected Datum[] data;
     protected Point[] coords;

    /**
     * The arrays are cloned shallowly, so later changes to the caller's arrays do not alter this
     * cell, but the Points and Datums themselves are shared. Dimensionality is taken from the
     * first point.
     */
    public Cell(Point[]coords, Datum data[]) {
      try {
        this.data = (Datum[])data.clone();
        this.coords = (Point[])coords.clone();
        this.numVertices = this.coords.length;
        dimensionality = coords[0].dim();
        if (this.coords.length != this.data.length) {
          new IllegalArgumentError(0,
                                  "Number of coords and datums didn't match.");
        }
      } catch (NullPointerException e) {
        // Reached when data is null (its clone throws); the coordinates are then kept and data is
        // left null.
        if (coords != null) {
          this.coords = (Point[])coords.clone();
          dimensionality = coords[0].dim();
          this.numVertices = this.coords.length;
          this.data = null;
        } else {
          new IllegalArgumentError(0,
                                   " Cell constructor was passed a null pointer for coords array.");
        }
      }
    }


    /**
     * Every vertex gets its own FloatDatum of numAttributes values and its own Point of the given
     * dimension.
     */
    public Cell(int numAttributes, int dimensionality, int numVertices) {
      data = new FloatDatum[numVertices];
      coords = new Point[numVertices];
      for (int i=0; i<numVertices; ++i) {
        data[i] = new FloatDatum(numAttributes);
        coords[i] = new Point(dimensionality);
      }
      this.dimensionality = dimensionality;
      this.numVertices = numVertices;
    }

    public int dim() {
      return this.dimensionality;
    }

    public int getNumVertices() {
      return numVertices;
    }

  // abstract method
    public abstract boolean intersects(Cell cell);

    public Datum datum(int i) {
        return data[i];
    }


    public Datum[] getData() {
      return this.data;
    }

    protected void setData(Datum[] data) {
      this.data = data;
    }

    public Point[] getVertexCoords() {
      return this.coords;
    }

    protected void setVertexCoords(Point[] vertexCoords) {
      this.coords = vertexCoords;
    }

    protected final void setDimensionality(int dim) {
	this.dimensionality = dim;
    }

    public String toString() {
      return this.toString("");
    }

    public String toString(String indent) {
      StringBuffer result = new StringBuffer(indent);
      // The shorter array is padded with "<null>": 2 coords and 1 datum print as "p0:d0 p1:<null>
      // ".
      int cl = coords==null? 0 : coords.length;
      int dl = data==null? 0 : data.length;
      int len = cl > dl ? cl : dl;
      if (len == 0)
        result.append("Empty cell");

      for (int i=0; i<len; ++i) {
        if (i<cl)
          result.append(coords[i]);
        else
          result.append("<null>");
        result.append(":");
        if (i<dl)
          result.append(data[i]);
        else
          result.append("<null>");
        result.append(" ");
      }
      return new String(result);
    }
}
