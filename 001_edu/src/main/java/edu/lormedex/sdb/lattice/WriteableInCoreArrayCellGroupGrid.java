package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.datasource.AxisOrdering;
import edu.lormedex.sdb.datasource.BufferedOneDDataSink;
import edu.lormedex.sdb.datasource.FileError;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;
import edu.lormedex.sdb.datasource.IndexSpaceID;
import edu.lormedex.sdb.datasource.OneDDataSink;

import java.io.FileWriter;
import java.io.IOException;

/**
 * A grid of WriteableInCoreArrayCellGroups, one per partition of a
 * Partitioning. A cell registered with the grid is added to every group it
 * intersects; the grid is written as one file of float records holding, for
 * each group in partition order, its cell count followed by its cell indices.
 **/
public class WriteableInCoreArrayCellGroupGrid {

  /***************************************************************
   * Public interfaces:
   ***************************************************************/

  /**
   * @param partitioning The partitioning whose partitions become the groups.
   * @param ordering The order in which the groups are written; null gives the
   *                 natural ordering (last axis fastest).
   **/
  public WriteableInCoreArrayCellGroupGrid(Partitioning partitioning, AxisOrdering ordering) {
    this.partitioning = partitioning;
    partitioningBounds = partitioning.getPartitioningBounds();
    int d = partitioningBounds.dim();
    this.ordering = (ordering == null) ? new AxisOrdering(d) : ordering.copy();
    axisWeights = this.ordering.makeAxisWeights(partitioningBounds);
    groups = new WriteableInCoreArrayCellGroup[partitioningBounds.volume()];
    ISIterator iter = new ISIterator(partitioningBounds);
    for (iter.init(); iter.valid(); iter.next()) {
      groups[offset(iter)] = new WriteableInCoreArrayCellGroup(partitioning.getGBounds(iter));
    }
  }

  /**
   * Adds the cell index to every group that the cell intersects.
   *
   * @return true if some group took the cell.
   **/
  public boolean register(TriangleCell c, int cellIndex) {
    ISBounds candidates = partitioning.map(c.boundingBox());
    if (candidates == null) {
      return false;
    }
    boolean registered = false;
    ISIterator iter = new ISIterator(candidates);
    for (iter.init(); iter.valid(); iter.next()) {
      if (groups[offset(iter)].register(c, cellIndex)) {
        registered = true;
      }
    }
    return registered;
  }

  /**
   * @return The group of partition pid.
   **/
  public WriteableInCoreArrayCellGroup getGroup(IndexSpaceID pid) {
    return groups[offset(pid)];
  }

  /**
   * Writes the groups to baseFileName + ".grid" and its descriptor to
   * baseFileName + ".grid.xfdl".
   **/
  public void write(String baseFileName) {
    String dataFileName = baseFileName + ".grid";
    RecordDescriptor rd = new RecordDescriptor(new AttributeDescriptor[]{
      new AttributeDescriptor(8, "value")
    });
    OneDDataSink sink = new BufferedOneDDataSink(dataFileName, rd, 4096);
    sink.activate();
    int numRecords = 0;
    for (int i = 0; i < groups.length; i++) {
      groups[i].write(sink);
      numRecords += 1 + groups[i].getNumCells();
    }
    sink.deactivate();

    try (FileWriter fw = new FileWriter(dataFileName + ".xfdl")) {
      fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      fw.write("<FileDescriptor fileName=\"" + dataFileName +
               "\" fileType=\"binary\" recordSize=\"" + rd.byteSize() + "\">\n");
      fw.write("<Bounds lower=\"0\" upper=\"" + (numRecords - 1) + "\"/>\n");
      fw.write("<Field fieldName=\"value\" fieldType=\"float\"/>\n");
      fw.write("</FileDescriptor>\n");
    } catch (IOException e) {
      new FileError(1, "Couldn't write fdl file: " + e.getMessage());
    }
  }

  /***************************************************************
   * Protected members:
   ***************************************************************/
  protected Partitioning partitioning;
  protected ISBounds partitioningBounds;
  protected AxisOrdering ordering;
  protected long[] axisWeights;
  protected WriteableInCoreArrayCellGroup[] groups;

  /**
   * @return The position of partition pid in groups, which is its place in the write order.
   **/
  private int offset(IndexSpaceID pid) {
    int[] lower = partitioningBounds.getLowerArray();
    long offset = 0;
    for (int i = 0; i < lower.length; i++) {
      offset += (pid.getCoord(i) - lower[i]) * axisWeights[i];
    }
    return (int) offset;
  }
}
