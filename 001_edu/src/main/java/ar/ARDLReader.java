/*
 * Parses an ARDL XML file with SAX, letting ARDLHandler fill an ARDataSource tag by tag, and main
 * prints the resulting tree.
 */
package ar;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ARDLReader
{
	public static void main(String[] args)
	{
		if ( args.length < 1 ) {
			System.err.println("missing filename arg.");
			System.exit(1);
		}
		
		// The empty constructor allocates no arrays. The handler's ar_descriptor tag must call
		// setResolutions before any source tag stores into them.
		ARDataSource ar1 = new ARDataSource();
		
		String filename = args[0];
		
		try {
			buildARDataSource(ar1, filename);
			ar1.dump();
		} catch (IOException e) {
			System.err.println("IO error!");
		} catch (SAXException s) {
			System.err.println("SAX error!");
		}
	}
	
	/**
	 * Fills arDS in place. A tag the handler does not recognize makes it throw SAXException, which
	 * stops the parse.
	 */
	public static void buildARDataSource( ARDataSource arDS, String xmlURI ) 
		throws IOException, SAXException
	{
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// Do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name is parser-specific. A reader that does not recognize it throws
		// SAXNotRecognizedException, a SAXException, before parsing begins.
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		ContentHandler ardlHandler = new ARDLHandler(arDS);
		reader.setContentHandler(ardlHandler);
		
		InputSource inputSource = new InputSource(xmlURI);
		reader.parse( inputSource );
	}

}
