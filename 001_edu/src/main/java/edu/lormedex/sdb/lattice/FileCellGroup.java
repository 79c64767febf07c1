package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.RecordSpec;

/**
 * A cell group whose cells are described by files: a vertex indices file
 * (one record of vertex numbers per cell) and a point information file (the
 * coordinates and data of every vertex), each described by an FDL. The cells
 * are kept in those files and read into memory only when needed.
 **/
public abstract class FileCellGroup extends CellGroup {

  /**
   * @param bounds The bounds of this cell group.
   * @param vIndicesFdlName The FDL of the vertex indices file.
   * @param vIndicesRS The fields of a vertex indices record that hold the vertex numbers.
   * @param pointInfoFdlName The FDL of the point information file.
   * @param pointRS The fields of a point record that hold its coordinates.
   * @param dataRS The fields of a point record that hold its data.
   **/
  public FileCellGroup(GBounds bounds, String vIndicesFdlName, RecordSpec vIndicesRS,
                       String pointInfoFdlName, RecordSpec pointRS, RecordSpec dataRS) {
    super(bounds);
    this.vIndicesFdlName = vIndicesFdlName;
    this.vIndicesRS = vIndicesRS;
    this.vInfoFdlName = pointInfoFdlName;
    this.coordsRS = pointRS;
    this.dataRS = dataRS;
    dimensionality = pointRS.size();
    numCells = 0;
    backedByFile = true;
    inMemory = false;
  }

  /**
   * Writes the cells of this group to files whose names start with baseFileName.
   *
   * @return The number of cells written.
   **/
  public abstract int writeCells(String baseFileName);

  /***************************************************************
   * Protected members:
   ***************************************************************/
  protected int numCells;
  protected boolean backedByFile;
  protected boolean inMemory;
  protected String vIndicesFdlName;
  protected String vInfoFdlName;
  protected RecordSpec vIndicesRS;
  protected RecordSpec coordsRS;
  protected RecordSpec dataRS;
  protected int dimensionality;
}
