package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.lattice.Point;

/**
 * A rectilinear cell of the ARRS cell view: the box of points from its
 * position to its position plus one along every axis, with the data and the
 * vertex of each point, in ISIterator order over that box.
 */
public class ARRSCell extends RectilinearCell {

  private Datum[] cellData;
  private Point[] cellVertices;

  public ARRSCell(ARRSCellID cellid, int dim) {
    super(cellid, dim);
  }

  public ARRSCell(ARRSCellID cellid, ISBounds bounds) {
    super(cellid, bounds);
  }

  public void setCellData(Datum[] data) {
    cellData = data;
  }

  public Datum[] getCellData() {
    return cellData;
  }

  public void setCellVertices(Point[] vertices) {
    cellVertices = vertices;
  }

  public Point[] getCellVertices() {
    return cellVertices;
  }

  public String toString(String indent) {
    String indent2 = indent + Globals.toStringIndent;
    StringBuffer result = new StringBuffer(indent + "{ ARRSCell:\n");
    result.append(cellID.toString(indent2) + "\n");
    result.append(indent2 + "Base bounds: " + baseBounds + "\n");
    int n = (cellData == null) ? 0 : cellData.length;
    for (int i = 0; i < n; i++) {
      result.append(indent2);
      if (cellVertices != null && i < cellVertices.length) {
        result.append(cellVertices[i] + ":");
      }
      result.append(cellData[i] + "\n");
    }
    result.append(indent + "}");
    return new String(result);
  }
}
