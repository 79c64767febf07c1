package ar;

import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import error.Coords;
import error.DataSetWriter;
import error.UniformCoords;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The heart of the ARTree system. The data source holds a reference to the root 
 * node of an ARTree. It also holds references to the data sources which serve
 * as the source for all of the interpolants contained in its tree's nodes.
 * It is not necessary to hold on to all of the data sources used to describe 
 * the entire tree, however. Instead, this ARDataSource will hold many of the same 
 * pointers.
 * <p>
 * A data source can be constructed from an MR hierarchy object containing all 
 * of the description data sources.
 * <p>
 * In addition, two descriptor values describe the grid. 
 * <br>  <code>bounds</code> - describe the grid numerically
 * <br>  <code>fdl</code> - (FDLDescriptor) meta data describing the layout of the data
 */
public class ARDataSource 
{
	protected ARNode root;
	private int resolutions;
	/**
	 * Set only by the MRHeirarchy constructor; it stays 0 otherwise.
	 */
	private int errorOffset;
	private ISBounds bounds;
	private DataSource[] dataSources;
	private DataSource[] errorSources;
	private String[] dataFDLNames;
	private String[] errorFDLNames;
	
	private FDLDescriptor fdl;
	
	/** Coordinate system */
	private Coords coords = new UniformCoords();
	
	public ARNode getRoot() { return root; }
	public void setRoot( ARNode root ) { this.root = root; }
	
	public DataSource[] getDataSources() { return dataSources; }
	public DataSource getDataSource( int index ) { return dataSources[index]; }
	/**
	 * index must be below resolutions. The arrays are null until setResolutions or a filling
	 * constructor has run.
	 */
	public void setDataSource( DataSource d, int index ) { dataSources[index] = d; }
	
	public DataSource[] getErrorSources() { return errorSources; }	
	public String[] getDataFDLNames() { return dataFDLNames; }
	public void setDataFDLNames( String s, int index ) { dataFDLNames[index] = s; } 
	public String[] getErrorFDLNames() { return errorFDLNames; }
	public void setErrorFDLNames( String s, int index ) { errorFDLNames[index] = s; }
	
	public int getResolutions() { return resolutions; }
	/**
	 * Replaces all four arrays, which discards any entries set earlier, so call this before the
	 * setters.
	 */
	public void setResolutions( int resolutions ) { 
		this.resolutions = resolutions;
		dataFDLNames = new String[resolutions];
		dataSources = new DataSource[resolutions];
		errorFDLNames = new String[resolutions];
		errorSources = new DataSource[resolutions];
	}
	
	public ISBounds getBounds() { return bounds; }
	public void setBounds( ISBounds i ) { bounds = i; }
	
	
	
	/** Dumps the contents of the tree for debugging. */
	public void dump() { 
		if ( root == null )
			System.err.println("empty");
		else
			root.dumpAll("");
	}
	
	// A shell constructor, expects that ARDescriptor phase or another completes it
	public ARDataSource()
	{
		
	}
	
	public ARDataSource( MRHeirarchy mr ) 
	{
		dataSources = mr.getData();
		errorSources = mr.getError();
		dataFDLNames = mr.getDataFDLNames();
		errorFDLNames = mr.getErrorFDLNames();
		resolutions = dataSources.length;
		errorOffset = mr.getErrorOffset();
		
		// Scale the bounds by 2
		bounds = dataSources[0].copyBounds();
		bounds.setLower(bounds.getLower().scale(2));
		bounds.setUpper(bounds.getUpper().scale(2));
		
		root = new ARNode(bounds);
		root.buildTree(resolutions-1, errorOffset, dataSources, errorSources);
		
		// Kept as the template that dumpBlock clones for each block. The shell constructor leaves
		// it null.
		fdl = FDLDescriptor.create(dataFDLNames[0]);
	}
	
	public ARDataSource( String[] dataNames, String[] errorNames )
	{
		resolutions = dataNames.length;
		dataSources = new DataSource[resolutions];
		errorSources = new DataSource[resolutions];
		
		dataFDLNames = dataNames;
		errorFDLNames = errorNames;
		
		for ( int i = 0; i < dataNames.length; i++ ) {
			dataSources[i] = DataSource.create("data_"+i, dataNames[i]);
			dataSources[i].activate();
		}
		
		// Starts at 1, so errorSources[0] stays null and errorNames[0] is ignored.
		for ( int i = 1; i < errorNames.length; i++ ) {
			errorSources[i] = DataSource.create("error_"+i, errorNames[i]);
			errorSources[i].activate();
		}
		
		// Scale the bounds by 2
		bounds = dataSources[0].copyBounds();
		bounds.setLower(bounds.getLower().scale(2));
		bounds.setUpper(bounds.getUpper().scale(2));
		
		root = new ARNode(bounds);
		root.buildTree(resolutions-1, dataSources, errorSources);
		
		fdl = FDLDescriptor.create(dataFDLNames[0]);
	}
	
	/**
	 * Compresses error terms and dumps the resulting optimized blocks to output 
	 * files considering a given error tolerance. 
	 * <p>
	 * In brief, once an ARTree is built:
	 * <br>  1) prune() the tree with respect to an error tolerance. This marks all
	 * nodes needed to be pruned for the given tolerance. 
	 * <br>  2) condense() the tree. This precedes a traversal of the tree, merging
	 * all nodes which have been marked for removal with their merged parent.
	 * <br>  3) getLeafBlocks() adds all leaf node blocks in an ordered manner to 
	 * be written to files.
	 * 
	 * @param tolerance the global error tolerance, or null for the full tree
	 */
	public void dumpBlocks( ARError tolerance ) 
	{
		final String parentDir = "ARBlocks";
		// mkdir fails if ARBlocks already exists, so a repeat run stops here until that directory
		// is removed.
		if ( !new File(parentDir).mkdir() ) {
			System.err.println("Error creating directory for subblocks.");
			return;
		}
		
		List<ARNodeBlock> blocks = new ArrayList<ARNodeBlock>();
		
		// A null tolerance keeps the full tree.
		if ( tolerance != null )
			root.prune(tolerance);
		root.condense();
		root.getLeafBlocks(blocks);
		
		// Zero-pads the directory numbers to the width of the block count. For 120 blocks the
		// width is 3 and the format is "ARBlocks/b%03d/", which gives b001 to b120.
		int spots = Integer.toString(blocks.size()).length();
		int blockNum = 1; // Keep blocks counting naturally from 1
		String dirFormat = String.format("%s/b%%0%dd/", parentDir, spots);
 		for ( ARNodeBlock b : blocks ) {
 			String blockDir = String.format(dirFormat, blockNum);
 			if ( !new File(blockDir).mkdir() ) {
 				System.err.println("Error creating directory for subblock.");
 				return;
 			}
 			dumpBlock(blockDir, b);
 			blockNum++;
		}
	}
	
	private void dumpBlock( String path, ARNodeBlock b )
	{
		final String dname = "data.bin";
		final String pname = "points.grid";
		
		// Write the data file using a DataSetWriter
		// Here set dims to equal dimensions of block (already read in elsewhere)
		// But must create new fdl to model that for ARSDIO
		FDLDescriptor fd = (FDLDescriptor) fdl.clone();
		// The cloned descriptor takes this block's bounds, so the shared fdl is left unchanged.
		fd.setBounds(b.getBounds());
		// A relative name, so the descriptor points at data.bin in the same block directory.
		fd.setDataFileURL(dname);
		
		try {
			DataSetWriter dw = new DataSetWriter(path + dname, fd);
			try {
				dw.suppressFDL(true); // Don't print another FDL
				DataBlock data = subblock(b);
				dw.write(data);
			} finally {
				dw.close();
			}
		}
		catch ( IOException e ) {
			System.err.println("Error writing data file: " + e.getMessage());
		}
		
		// Write the points file using ARSDIO format
		ISBounds points = b.getBounds();
		int res = b.getResolution();
		
		try {
			// Creating the PrintWriter truncates any existing points.grid.
			PrintWriter pw = new PrintWriter( new File(path+pname));
			try {
			pw.println("DATASET RECTILINEAR_GRID");

			pw.print("DIMENSIONS ");
			// Dimensions are written from the highest index down, so in 3D the order is Z, Y, X.
			for ( int i = points.dim()-1; i >= 0; i-- ) {
				pw.print(points.getDimension(i));
				if ( i > 0 ) pw.print(" ");
			}
			pw.println();
			
			// The sections come out as X, Y, Z, in the order of DIMENSIONS, so in 3D index 2 is
			// labelled X and index 0 Z. A block with more than three dimensions makes charAt throw,
			// and the catch below reports it.
			String labels = "ZYX";
			for ( int i = points.dim()-1; i >= 0; i-- ) {
				int start = points.getLower(i);
				int end = points.getUpper(i);
				pw.printf("%c_COORDINATES %d int\n", labels.charAt(i), points.getDimension(i));
				// The upper bound is inclusive.
				for ( int j = start; j <= end; j++ ) {
					// Convert each coordinate to base value
					int base = coords.lowResToBase1d(res, j);
					pw.print(base);
					if ( j != end ) pw.print(" ");
				}
				pw.println();
			}

			} finally {
				pw.close();
			}
		}
		catch ( Exception e ) {
			System.err.println("Error writing points file: " + e.getMessage());
		}
	}
	
	private DataBlock subblock( ARNodeBlock b )
	{
		int res = b.getResolution();
		// The block's resolution indexes dataSources, so it must lie between 0 and resolutions-1.
		return dataSources[res].subblock(b.getBounds());
	}

}
