/*
 * Builds an adaptive resolution tree from a multiresolution description file and writes the whole
 * tree with ARWriter, instead of writing separate blocks. main parses the options into the static
 * fields, reads the file into an MRHeirarchy and constructs an ARDataSource from it. It then
 * prunes the root when a tolerance was given, and finally writes and closes the output.
 */
package ar;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ARBuilder 
{
	private static String input;
	private static String output;
	private static ARFloatError tolerance;
	
	private static void parseArguments( String[] args ) 
	{
		for ( int i = 0; i < args.length; i++ ) {
			// When -o is absent, setOutputFile is never called and ARWriter keeps whatever
			// destination it starts with.
			if ( args[i].equals("-o") ) {
				if ( i + 1 < args.length )
					output = args[i+1];
				else 
					System.err.println("Missing arg for -o option.");
				// Skips the option's value. If the value was missing, i passes the end and the
				// loop stops.
				i++;
			}
			else if ( args[i].equals("-f") ) {
				if ( i + 1 < args.length )
					input = args[i+1];
				else 
					System.err.println("Missing arg for -f option.");
				i++;
			}
			else if ( args[i].equals("-e") ) {
				if ( i + 1 < args.length ) {
					// A non-numeric value throws NumberFormatException, which is not caught
					// anywhere in main.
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
				"    -o OUT_FILE\n" + 
				"        The output file for the ARDL information. STDOUT if unspecified.\n" + 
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
		
		if ( input == null ) { 
			System.err.println("Missing file input argument.");
			printUsage();
			System.exit(1); 
		}
		
		MRHeirarchy mr = new MRHeirarchy();
		// On a SAXException the message is printed and the run ends without building a tree.
		try { MRDLReader.readMRDLfile(mr, input); }
		catch ( SAXException s ) { System.err.println(s.getMessage()); System.exit(1); }
		catch ( IOException e ) { System.err.println(e.getMessage()); }
		
		ARDataSource ar1 = new ARDataSource(mr);
		// The tree is pruned at the tolerance as dumpBlocks does; without -e it is written whole.
		if ( tolerance != null )
			ar1.getRoot().prune(tolerance);
		// An IOException from creating, directing, writing or closing the writer is printed here,
		// and main then returns normally.
		try { 
			ARWriter out = new ARWriter();
			try {
				if ( output != null )
					out.setOutputFile(output);
				out.writeAR(ar1); 
			}
			finally {
				// Runs even if writeAR throws.
				out.close();
			}
		}
		catch ( IOException e ) { System.err.println(e.getMessage()); }
		
		
	}
}
