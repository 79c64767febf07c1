package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.IntDatum;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.datasource.BufferedOneDDataSink;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.FileError;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.ISIterator;
import edu.lormedex.sdb.datasource.IndexSpaceID;
import edu.lormedex.sdb.datasource.IntegerIndexSpaceID;
import edu.lormedex.sdb.datasource.OneDDataSink;
import edu.lormedex.sdb.datasource.PhysicalDataSource;
import edu.lormedex.sdb.datasource.PointOrderBFDS;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

//
// This class manages the TriangleCells for a given partition of the index space.
// Some Cells are "owned" by this partition and some are "borrowed".  A Cell
// contained by this partition is owned by it; a Cell that only intersects
// this partition is owned by the first partition that registers it and
// borrowed by the others.
//
// This class provides a method for finding a triangle containing
// a given Point.
//

public class FileSplitterCellGroup extends FileCellGroup {

    protected ArrayList<TriangleCell> ownedCells;
    protected ArrayList<TriangleCell> borrowedCells;
    protected int numBorrowedCells;
    protected int numOwnedCells;
    
    // The following instance variables are used while cells are
    // registered and written.
    protected int vIndices[];
    protected boolean havePendingCell;
    protected boolean isOwner;
    protected CellID pendingCellOwner;
    protected RecordDescriptor pointInfoRD;
    protected RecordDescriptor borrowedCellRD;
    protected String ownedTempVIndicesName;
    protected String borrowedTempVIndicesName;
    protected OneDDataSink ownedTempVIndicesSink;
    protected OneDDataSink borrowedTempVIndicesSink;
    protected RecordDescriptor vIndicesRD;
  
    // Maps original vertex indices to the new indices of vertices that
    // have already been written to the point info file.
    protected class AList {
        HashMap<Integer, Integer> list;
        AList(int size){
            list = new HashMap<Integer, Integer>(size);
        }
        public void insert(int oldIndex, int newIndex) {
            list.put(new Integer(oldIndex), new Integer(newIndex));
        }
        // Returns -1 if the index is not in the list.
        public int lookup(int oldIndex) {
            // The -1 result cannot clash with a real new index, because writeTriangles assigns
            // indices counting up from 0 or from a previous count.
            Integer newInteger = (Integer) list.get(new Integer(oldIndex));
            if (newInteger != null) return newInteger.intValue();
            return -1;
        }
    }

    public FileSplitterCellGroup(GBounds bounds, 
            RecordDescriptor pointInfoRD,
            String vIndicesFdlName, 
            RecordSpec vIndicesRS,
            String pointInfoFdlName, 
            RecordSpec pointRS, 
            RecordSpec dataRS,
            IndexSpaceID partitionID) {

        super(bounds, vIndicesFdlName, vIndicesRS, pointInfoFdlName,
            pointRS, dataRS);

        // Temporary files accumulate the owned and borrowed Cell information
        // until the cells are written.
        ownedTempVIndicesName = ownedCellsTempFileName(vIndicesFdlName, partitionID);
        borrowedTempVIndicesName = borrowedCellsTempFileName(vIndicesFdlName, partitionID);

        this.pointInfoRD = pointInfoRD;
        vIndices = new int[3];
        vIndicesRD = new RecordDescriptor(new AttributeDescriptor[]{
            new AttributeDescriptor(7, "v0"),
            new AttributeDescriptor(7, "v1"),
            new AttributeDescriptor(7, "v2")
        });

        // This RecordDescriptor describes an IndexSpace value (the owner's
        // cell id) followed by the vertex indices.
        int d = partitionID.dim();
        // There is one attribute per partition axis, followed by the index and the three vertex
        // indices. A 2-D partition id therefore gives six attributes.
        AttributeDescriptor cellIDAxesDescs[] = new AttributeDescriptor[d + 4];
        int i;
        for(i = 0; i < d; i++){
            cellIDAxesDescs[i] = new AttributeDescriptor(7, "axis" + i);
        }
        cellIDAxesDescs[i] = new AttributeDescriptor(7, "index");
        cellIDAxesDescs[i+1] = new AttributeDescriptor(7, "v0");
        cellIDAxesDescs[i+2] = new AttributeDescriptor(7, "v1");
        cellIDAxesDescs[i+3] = new AttributeDescriptor(7, "v2");

        borrowedCellRD = new RecordDescriptor(cellIDAxesDescs);
        
        ownedTempVIndicesSink = new BufferedOneDDataSink(
                ownedTempVIndicesName, 
            vIndicesRD, 4096);
        // Both temporary sinks stay active from construction until doneRegistering.
        ownedTempVIndicesSink.activate();
        
        borrowedTempVIndicesSink = new BufferedOneDDataSink(
                borrowedTempVIndicesName, 
            borrowedCellRD, 4096);
        borrowedTempVIndicesSink.activate();
        
        havePendingCell = false;
        isOwner = false;
        numOwnedCells = 0;
        numBorrowedCells = 0;
    }

  // Used for data that arrives in the order that it is to be written
  // to disk.
  //
  public boolean register(TriangleCell cell) {
      
      // Cells registered here go straight to the owned temporary file, with no pending step or
      // owner tracking.
      if(cell.intersects(bounds)){
          IndexSpaceID vertexIDs[] = cell.getVertexIndices();

          int vertexInts[] = new int[vertexIDs.length];
          for(int i = 0; i < vertexIDs.length; i++){
              vertexInts[i] = vertexIDs[i].getCoord(0);
          }
          ownedTempVIndicesSink.write(new IntDatum(vertexInts));
          numOwnedCells++;
          numCells++;
          return true;
      }
      return false;
  }
  
  /**
   * Only one cell can be pending at a time, held in vIndices. writePendingCell must run before the
   * next registration, or the pending vertices are overwritten. A contained cell is always owned
   * here, even if ownerInfo already records an owner. An intersecting cell is owned by whichever
   * group registers it first.
   */
  public boolean register(TriangleCell cell, OwnerInfo ownerInfo) {

    // If cell is contained within this CellGroup then it's clearly owned.
    if(cell.containedBy(bounds)){
        ownerInfo.hasOwner = true;
        havePendingCell = true;
        isOwner = true;

        IndexSpaceID vertexIDs[] = cell.getVertexIndices();
        for(int i = 0; i < vertexIDs.length; i++){
            vIndices[i] = vertexIDs[i].getCoord(0);
        }
        return true;
    }
    
    // The cell is still registered in this CellGroup if it intersects it.
    if(cell.intersects(bounds)){
        
        if(!ownerInfo.hasOwner) {
            // The cell has no owner yet, so this CellGroup becomes the owner.
            ownerInfo.hasOwner = true;
            isOwner = true;
        }
        else {
            // The owner already exists so the cell is "borrowed" by this
            // CellGroup.
            ownerInfo.addBorrower(this);
        }
        havePendingCell = true;
        
        IndexSpaceID vertexIDs[] = cell.getVertexIndices();
        for(int i = 0; i < vertexIDs.length; i++){
            vIndices[i] = vertexIDs[i].getCoord(0);
        }
        return true;
    }
    return false;
  }
  
  // Records the owner of the pending cell when this CellGroup borrows it.
  //
  void setOwner(CellID owner){
      // pendingCellOwner is cleared after each borrowed write. It must therefore be set again for
      // every borrowed cell before writePendingCell, or asDatum() is called on null.
      pendingCellOwner = owner;
  }
  
  // Writes the pending cell to the owned or borrowed temporary file.  Borrowed
  // cells are written together with their owner's id.  These files are later
  // read in readCells().
  //
  void writePendingCell(){
    if(havePendingCell){
        
        // isOwner is set only when this group takes ownership, and it is reset here. A pending
        // cell registered without ownership therefore falls through to the borrowed file.
        if(isOwner) {
            ownedTempVIndicesSink.write(new IntDatum(vIndices));
            isOwner = false;
            numOwnedCells++;
        }
        else {
            IntDatum[] datums = new IntDatum[2];
            datums[0] = (IntDatum) pendingCellOwner.asDatum();
            datums[1] = new IntDatum(vIndices);
            borrowedTempVIndicesSink.write(new IntDatum(datums));
            pendingCellOwner = null;
            numBorrowedCells++;
        }
        numCells++;
        havePendingCell = false;
    }
  }

   public void doneRegistering() {

        // Write out the pending cell, if any, and close the temporary files.
        //
        writePendingCell();  
        // The pending cell must be flushed before the sinks are closed, or the last registered
        // cell never reaches its temporary file.
        ownedTempVIndicesSink.deactivate();
        borrowedTempVIndicesSink.deactivate();
        empty();
     }
 
  // Reads the cells in if needed, then searches the owned and borrowed cells.
  @Override
  public Cell findEnclosingCell(Point p){
    // Cells are loaded lazily. doneRegistering and writeCells both call empty(), so the next
    // search rereads the temporary files.
    if (backedByFile && !inMemory) {
        readCells();
    }

    // Owned cells are searched first, so a point on an edge shared with a borrowed cell resolves
    // to the owned cell.
    int numOwnedCells = ownedCells.size();
    for (int i = 0; i < numOwnedCells; i++) {
        TriangleCell theCell = (TriangleCell) ownedCells.get(i);
          if (theCell.inside(p)) return theCell;
    }
    int numBorrowedCells = borrowedCells.size();
    for (int i = 0; i < numBorrowedCells; i++) {
        TriangleCell theCell = (TriangleCell) borrowedCells.get(i);
          if (theCell.inside(p)) return theCell;
    }
    return null;
  }

  @Override
  public final int getNumCells(){
      return numCells;
  }

  // Writes the owned and borrowed triangles with renumbered vertices, the
  // point files, their fdls and the owned and borrowed subgrids.
  //
  @Override
  public int writeCells(String baseFileName){
    // Reads unconditionally, so the lists are rebuilt from the temporary files even if cells are
    // already in memory.
    readCells();

    // This local shadows the inherited numCells. It counts only cells written through
    // writePendingCell.
    int numCells = numOwnedCells + numBorrowedCells;

    // Write the vertex index fdls.
    writeVIndicesFDLs(baseFileName);

    // We'll want to reset the records to refer to the renumbered point.
    String vOwnedIndicesFileName = new String(baseFileName + ".owned.tri");
    String vBorrowedIndicesFileName = new String(baseFileName + ".borrowed.tri");
    String pointInfoFileName = new String(baseFileName + ".data");
    String pointDataFileName = new String(baseFileName + ".attr");

    // Define the RecordSpecs used to write point geometry & attribute info
    RecordSpec pointRS = new RecordSpec(new int[]{0, 1});
    RecordSpec dataRS = new RecordSpec(new int[]{2});

    // Create the four sink files.
    OneDDataSink vOwnedIndicesSink = new BufferedOneDDataSink(
        vOwnedIndicesFileName, vIndicesRD, 4096);

    OneDDataSink vBorrowedIndicesSink = new BufferedOneDDataSink(
        vBorrowedIndicesFileName, vIndicesRD, 4096);

    OneDDataSink pointGeomSink = new BufferedOneDDataSink(pointInfoFileName, 
        pointInfoRD.project(pointRS), 4096);

    OneDDataSink vertexDataSink = new BufferedOneDDataSink(pointDataFileName, 
        pointInfoRD.project(dataRS), 4096);

    // The AList data structure is used to maintain information about
    // the points already written to pointGeomSink.
    AList vertexList = new AList(3 * numCells + 1);

    pointGeomSink.activate();
    vertexDataSink.activate();
    vOwnedIndicesSink.activate();

    // Owned triangles are written first, so their vertices take the lowest new indices. The same
    // vertexList is passed to the borrowed pass, so vertices shared with owned triangles are not
    // written again.
    int numPoints = writeTriangles(ownedCells, vOwnedIndicesSink, pointGeomSink, vertexDataSink,
    vertexList, 0);

    vOwnedIndicesSink.deactivate();

    vBorrowedIndicesSink.activate();
    numPoints = writeTriangles(borrowedCells, vBorrowedIndicesSink, pointGeomSink, vertexDataSink,
            vertexList, numPoints);

    vBorrowedIndicesSink.deactivate();
    pointGeomSink.deactivate();
    vertexDataSink.deactivate();
    writePointInfoFDL(baseFileName, numPoints);

    // Create an 8x8 RegularPartitioning for the subgrid.
    ISBounds topoBounds = new ISBounds(new IntegerIndexSpaceID(8, 8));
    // The subgrid splits this group's geometric bounds into an 8x8 grid.
    Partitioning subGridPartitioning = new RegularPartitioning(topoBounds, bounds);

    WriteableInCoreArrayCellGroupGrid ownedSubGrid =
            new WriteableInCoreArrayCellGroupGrid(subGridPartitioning, null);

    WriteableInCoreArrayCellGroupGrid borrowedSubGrid =
            new WriteableInCoreArrayCellGroupGrid(subGridPartitioning, null);
    
    int n = ownedCells.size();
    int i;
    // The index passed here is the cell's position in its list. Since writeTriangles writes in
    // list order, this is also its record number in the matching .tri file.
    for(i = 0; i < n; i++) {
        ownedSubGrid.register(ownedCells.get(i), i);
    }

    n = borrowedCells.size();
    for(i = 0; i < n; i++) {
        borrowedSubGrid.register(borrowedCells.get(i), i);
    }

    ownedSubGrid.write(new String(baseFileName + ".owned"));
    borrowedSubGrid.write(new String(baseFileName + ".borrowed"));
 
    // Free up memory used by the cells before leaving.
    empty();

    return numCells;
  }
    
    /**
     * Renumbers vertices in first-seen order starting at currentIndex, and returns the next free
     * index. Starting at 0, triangle (40, 7, 12) is written as (0, 1, 2), then (12, 7, 55) as (2,
     * 1, 3), and only vertex 55 is added to the point files. getData() must return one datum per
     * vertex and no more than three, since vertexInts has three slots.
     */
    protected int writeTriangles(
            ArrayList triangles, 
            OneDDataSink vIndicesSink,
            OneDDataSink pointGeomSink,
            OneDDataSink vertexDataSink,
            AList vertexList,
            int currentIndex){
        
        int numCells = triangles.size();
        int vertexInts[] = new int[3];
        for(int i = 0; i < numCells; i++){
            
            TriangleCell theCell = (TriangleCell) triangles.get(i);
           
            // The original vertex indices.
            IndexSpaceID vertexIDs[] = theCell.getVertexIndices();
            
            Datum cellDatums[] = theCell.getData();
            Point cellPoints[] = theCell.getVertexCoords();

            int j;
            for(j = 0; j < cellDatums.length; j++){

                // Get first vertex coordinate (which is the only one since
                // we're dealing with one-dimensional data).
                vertexInts[j] = vertexIDs[j].getCoord(0);
                int newIndex = vertexList.lookup(vertexInts[j]);

                // Don't write to the file if this vertex has already been written.
                if(newIndex == -1){

                    // This converts the current Point to a Datum for the Data file.
                    Datum pointInfoDatum = cellPoints[j].makeDatum();

                    // Add the newly inserted point to the vertex list.
                    vertexList.insert(vertexInts[j], currentIndex);

                    // Write out the vertex info.
                    pointGeomSink.write(pointInfoDatum);
                    // Geometry and attribute records are written in the same order, so record k of
                    // both point files describes new vertex k.
                    vertexDataSink.write(cellDatums[j]);

                    // Increment the current vertex index in preparation for the next
                    // grid point to be written out.
                    vertexInts[j] = currentIndex++;
                }
                else {
                    // We've bumped into this vertex before so we need to use its
                    // new index.
                    vertexInts[j] = newIndex;
                }
            }
            
            // Write the triangle.
            vIndicesSink.write(new IntDatum(vertexInts));
        }
        return currentIndex;
    }

  // Builds the owned and borrowed TriangleCells from the temporary files
  // written during registration.
  //
  public int readCells(){

    // DataSource over the owned cells' temporary vertex index file.
    DataSource ownedVerticesDS = new PointOrderBFDS("OwnedvIndices", 
      vIndicesRD,
      new ISBounds(new IntegerIndexSpaceID(0), new IntegerIndexSpaceID(numOwnedCells - 1)),
      null, ownedTempVIndicesName,
      PhysicalDataSource.BIG_ENDIAN);

    // DataSource over the borrowed cells' temporary file.
    DataSource borrowedVerticesDS = new PointOrderBFDS("BorrowedvIndices",
      borrowedCellRD,
      new ISBounds(new IntegerIndexSpaceID(0), new IntegerIndexSpaceID(numBorrowedCells - 1)),
      null, borrowedTempVIndicesName,
      PhysicalDataSource.BIG_ENDIAN);


    backedByFile = true;

    DataSource dataDS = DataSource.create("pointInfo", vInfoFdlName);

    // Read the cells that this CellGroup owns.
    int numOwnedCells = (int) ownedVerticesDS.volume();
    
    // Check to see that partition actually owns cells.
    if(ownedVerticesDS.getBounds().copyLower().getCoord(0) == -1){
        numOwnedCells = 0;
    }
    ownedCells = new ArrayList<TriangleCell>(numOwnedCells);
    
    // Open the global data files.
    dataDS.activate();    
    ownedVerticesDS.activate();
    
    int i;
    
    // Create a TriangleCell for each owned record.
    //
    for(i = 0; i < numOwnedCells; i++){
        
        TriangleCell theCell = new TriangleCell(ownedVerticesDS, dataDS, vIndicesRS,
                coordsRS, dataRS, dimensionality, new IntegerIndexSpaceID(i));
        
        ownedCells.add(theCell);
    }

    int numBorrowedCells = (int) borrowedVerticesDS.volume();
    
    // Check to see that partition actually borrowed cells.
    if(borrowedVerticesDS.getBounds().copyLower().getCoord(0) == -1){
        numBorrowedCells = 0;
    }
    
    // The count recorded during registration is compared with the size of the temporary file. The
    // read below is gated on the recorded count, not on this one.
    if(this.numBorrowedCells != numBorrowedCells) {
        System.out.println("                     ****numBorrowedCells is wrong.****");
    }
    borrowedCells = new ArrayList<TriangleCell>(numBorrowedCells);
    
    // Check to see that there are actually some borrowed cells.
    if(this.numBorrowedCells != 0) {
        borrowedVerticesDS.activate(); 
    
        // Define RecordSpecs used to extract the owner cell id and the
        // vertex indices from the borrowed temporary file.
        RecordSpec borrowedTempCellIDRS = new RecordSpec(new int[]{0, 1, 2});
        // The fixed positions 0-2 and 3-5 line up with borrowedCellRD only when the partition id
        // has two axes. The record is then axis0, axis1, index, v0, v1, v2.
        RecordSpec borrowedTempVIndicesRS = new RecordSpec(new int[]{3, 4, 5});
        
        // Read the cells borrowed by this CellGroup.
        //
        ISBounds iterBounds = new ISBounds(new IntegerIndexSpaceID(0), 
            new IntegerIndexSpaceID(numBorrowedCells - 1));
        ISIterator borrowedCellsIterator = new ISIterator(iterBounds);
        borrowedCellsIterator.init();
        while(borrowedCellsIterator.valid()){
            TriangleCell theCell = new Borrowed2DTriangleCell(borrowedVerticesDS, dataDS, borrowedTempVIndicesRS, coordsRS,
                    dataRS, borrowedTempCellIDRS, borrowedCellsIterator);
            borrowedCells.add(theCell);
            borrowedCellsIterator.next();
        }
    }     
    inMemory = true;
    return numBorrowedCells + numOwnedCells;
    
  }
  
  
  public void empty() {
      borrowedCells = null;
      ownedCells = null;
      inMemory = false;
  }
   
  private void writeVIndicesFDLs(String baseFileName) {

    FileWriter fw = null;
    try {
        String fdlFileName = new String(baseFileName + ".owned.tri.xfdl");
        String splitVIndexFileName = new String(baseFileName + ".owned.tri");
        fw = new FileWriter(fdlFileName);

        fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        fw.write("<!DOCTYPE FileDescriptor SYSTEM \"/home/graphics/sdb/config/dtd/fdl.dtd\">\n");
        fw.write("<FileDescriptor fileName= \"" + splitVIndexFileName + 
                 "\"  fileType=\"binary\" recordSize=\"12\">\n");
        
        // With no owned cells, the upper bound written is -1.
        fw.write("<Bounds lower= \"0\"    upper= \"" + (numOwnedCells - 1) + "\"/>\n");
        fw.write("<Field fieldName= \"v0\"   fieldType= \"int\"/>\n");
        fw.write("<Field fieldName= \"v1\"   fieldType= \"int\"/>\n");
        fw.write("<Field fieldName= \"v2\"   fieldType= \"int\"/>\n");
        fw.write("</FileDescriptor>\n");
        fw.close();
        
        fdlFileName = new String(baseFileName + ".borrowed.tri.xfdl");
        splitVIndexFileName = new String(baseFileName + ".borrowed.tri");
        fw = new FileWriter(fdlFileName);

        fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        fw.write("<!DOCTYPE FileDescriptor SYSTEM \"/home/graphics/sdb/config/dtd/fdl.dtd\">\n");
        fw.write("<FileDescriptor fileName= \"" + splitVIndexFileName + 
                 "\"  fileType=\"binary\" recordSize=\"12\">\n");
        
        fw.write("<Bounds lower= \"0\"    upper= \"" + (numBorrowedCells - 1) + "\"/>\n");
        fw.write("<Field fieldName= \"v0\"   fieldType= \"int\"/>\n");
        fw.write("<Field fieldName= \"v1\"   fieldType= \"int\"/>\n");
        fw.write("<Field fieldName= \"v2\"   fieldType= \"int\"/>\n");
        fw.write("</FileDescriptor>\n");
        fw.close();
        
                   
    } catch (IOException e) {
        new FileError(1, "Couldn't write fdl file:" + e.getMessage());
    } finally {
        // Closes the writer that a failed write left open; closing a closed one does nothing.
        try { if (fw != null) fw.close(); } catch (IOException e) { }
    }
  }

  private String ownedCellsTempFileName(String vIndicesFDLName, IndexSpaceID partitionID) {
    String tempName = new String(vIndicesFDLName);

    StringBuffer suffix = new StringBuffer();
    int d = partitionID.dim();
    for(int i = 0; i < d; i++){
        suffix.append(partitionID.getCoord(i));
    }

    // replaceAll takes a regular expression, and both patterns here are plain letters. With
    // partition (1, 2), "mesh.xfdl" becomes "mesh.12.owned.temp".
    tempName = tempName.replaceAll("xfdl", new String(suffix) + ".owned.temp");
    tempName = tempName.replaceAll("xml", suffix + ".owned.temp");
    return new String(tempName);
  }
  

  private String borrowedCellsTempFileName(String vIndicesFDLName, IndexSpaceID partitionID) {
    String tempName = new String(vIndicesFDLName);

    StringBuffer suffix = new StringBuffer();
    int d = partitionID.dim();
    for(int i = 0; i < d; i++){
        suffix.append(partitionID.getCoord(i));
    }

    tempName = tempName.replaceAll("xfdl", new String(suffix) + ".borrowed.temp");
    tempName = tempName.replaceAll("xml", suffix + ".borrowed.temp");
    return new String(tempName);
  }
  
    private void writePointInfoFDL(String baseFileName, int numPoints){
        FileWriter fw = null;
        try {
            
            String fdlFileName = new String(baseFileName + ".data.xfdl");
            String splitDataFileName = new String(baseFileName + ".data");
            fw = new FileWriter(fdlFileName);

            // This projection and the {2} projection below must match pointRS and dataRS in
            // writeCells. Otherwise the fdl record sizes and fields will not describe the files
            // actually written.
            RecordDescriptor pointsRD = pointInfoRD.project(new RecordSpec(new int[]{0, 1}));
            int numFields = pointsRD.size();

            fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            fw.write("<!DOCTYPE FileDescriptor SYSTEM \"/home/graphics/sdb/config/dtd/fdl.dtd\">\n");
            fw.write("<FileDescriptor fileName= \"" + splitDataFileName + 
                     "\"  fileType=\"binary\" recordSize=\"" + pointsRD.byteSize() + "\">\n");

            fw.write("<Bounds lower= \"0\"    upper= \"" + (numPoints - 1) + "\"/>\n");
            
            int i;
            for(i = 0; i < numFields; i++) {
                AttributeDescriptor attr = pointsRD.getAttribute(i);
                fw.write("<Field fieldName= \"" + attr.name() + "\"   fieldType= \"" + attr.getTypeName() + "\"/>\n");
            }
            fw.write("</FileDescriptor>\n");
            fw.close();
            
            fdlFileName = new String(baseFileName + ".attr.xfdl");
            splitDataFileName = new String(baseFileName + ".attr");
            fw = new FileWriter(fdlFileName);
            
            RecordDescriptor attrRD = pointInfoRD.project(new RecordSpec(new int[]{2}));
            numFields = attrRD.size();
            
            fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            fw.write("<!DOCTYPE FileDescriptor SYSTEM \"/home/graphics/sdb/config/dtd/fdl.dtd\">\n");
            fw.write("<FileDescriptor fileName= \"" + splitDataFileName + 
                     "\"  fileType=\"binary\" recordSize=\"" + attrRD.byteSize() + "\">\n");

            fw.write("<Bounds lower= \"0\"    upper= \"" + (numPoints - 1) + "\"/>\n");
            
            for(i = 0; i < numFields; i++) {
                AttributeDescriptor attr = attrRD.getAttribute(i);
                fw.write("<Field fieldName= \"" + attr.name() + "\"   fieldType= \"" + attr.getTypeName() + "\"/>\n");
            }
            fw.write("</FileDescriptor>\n");
            fw.close();
            
        } catch (IOException e) {
            new FileError(1, "Couldn't write fdl file: " + e.getMessage());
        } finally {
            try { if (fw != null) fw.close(); } catch (IOException e) { }
        }
    }
    
    @Override
    public String toString() {
        return toString("");
    }

   
    @Override
    public String toString(String indent) {
        String indent2 = indent + Globals.toStringIndent;
        // Both lists are null after empty(), so this works only while the cells are in memory.
        int  numOwnedCells = ownedCells.size();
        int  numBorrowedCells = borrowedCells.size();
        StringBuffer result = new StringBuffer(indent + "{ FileSplitterCellGroup: contains ");
        result.append(numOwnedCells);
        result.append(" owned triangles and ");
        result.append(numBorrowedCells);
        result.append("  borrowed triangles.\n");

        result.append("bounds=");
        result.append(bounds);
        result.append("\n");
        
        int i;
        result.append("Owned Triangles:");
        for (i = 0; i <  numOwnedCells; i++) {
            result.append(((Cell ) ownedCells.get(i)).toString(indent2));
            result.append("\n");
        }
        
        result.append("\nBorrowed Triangles:");
        for (i = 0; i <  numBorrowedCells; i++) {
            result.append(((Cell ) borrowedCells.get(i)).toString(indent2));
            result.append("\n");
        }
        result.append(indent + "}");
        return new String(result);
    }
}
