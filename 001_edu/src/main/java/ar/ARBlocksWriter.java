/*
 * Reads a multiresolution description file named by -f into an MRHeirarchy, builds an ARDataSource
 * tree from it, and writes that tree's leaf blocks to disk through dumpBlocks. The tree is pruned
 * at the -e tolerance when one is given. parseArguments fills the static fields that main then
 * reads, so it has to run before they are checked.
 */
package ar;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ARBlocksWriter
{
	private static String input;
	private static String output;
	private static ARFloatError tolerance;
	
	private static void parseArguments( String[] args ) 
	{
		// Each option consumes the following argument, and the trailing i++ skips it. For "-f
		// in.xml -e 0.5", i=0 sets input, i=2 sets tolerance to 0.5. Unknown arguments are
		// ignored.
		for ( int i = 0; i < args.length; i++ ) {
			if ( args[i].equals("-f") ) {
				if ( i + 1 < args.length )
					input = args[i+1];
				else 
					System.err.println("Missing arg for -f option.");
				i++;
			}
			else if ( args[i].equals("-e") ) {
				if ( i + 1 < args.length ) {
					// A non-numeric value makes parseFloat throw NumberFormatException, which is
					// not caught here and ends the run.
					float e = Float.parseFloat(args[i+1]);
					tolerance = new ARFloatError(e);
				}
				else 
					System.err.println("Missing arg for -e option.");
				i++;
			}
			else if ( args[i].equals("-h") || args[i].equals("-?") ) {
				printUsage();
				System.exit(0);
			}
		}
	}
	
	private static void printUsage() 
	{
		System.err.println(
				"USAGE\n" + 
				" java ar.ARBuilder [OPTIONS]\n" + 
				"    -f IN_FILE\n" + 
				"        The MR representation used to build the tree (required).\n" + 
				"    -e VALUE\n" + 
				"        The error tolerance for the tree. Full tree built if unspecified.\n" + 
				"    -h -?\n" + 
				"        Prints this message."
				);
	}
	
	
	@SuppressWarnings("unused")
	public static void main( String[] args ) 
	{
		String[] data = new String[3];
		String[] error = new String[3];
		data[0] = "data_0.fdl";
		data[1] = "data_1.fdl";
		data[2] = "data_2.fdl";
		error[1] = "error_1_2.fdl";
		error[2] = "error_2_3.fdl";
		
		parseArguments(args);
		
		// Only -f is required; a missing tolerance is allowed.
		if ( input == null ) { 
			System.err.println("Missing file input argument.");
			printUsage();
			System.exit(1); 
		}
		
		MRHeirarchy mr = new MRHeirarchy();
		// On a SAXException the message is printed and the run ends.
		try { MRDLReader.readMRDLfile(mr, input); }
		catch ( SAXException s ) { System.err.println(s.getMessage()); System.exit(1); }
		catch ( IOException e ) { System.err.println(e.getMessage()); }
		
		ARDataSource ar1 = new ARDataSource(mr);
		// tolerance is still null when -e was not given, and the full tree's blocks are written.
		ar1.dumpBlocks(tolerance);
	}
}
