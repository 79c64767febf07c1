/*
 * Parses an MRDL document with SAX, letting MRDLHandler fill an MRHeirarchy as elements arrive;
 * main runs this on a file named on the command line.
 */
package ar;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MRDLReader {
    /**
     * Exits with status 1 when no file is named; read or parse errors print a short message, and
     * the filled hierarchy is not used further.
     */
    public static void main(String[] args) {
        if(args.length < 1) { 
            System.err.println("missing filename arg.");
            System.exit(1);
        }
        
        MRHeirarchy mr = new MRHeirarchy();
        String filename = args[0];
        
        try {
            readMRDLfile(mr, filename);
        } catch(IOException e) {
            System.err.println("IO error!"); 
        } catch(SAXException s) {
            System.err.println("SAX error!"); 
        }
    }
    
    public static void readMRDLfile(MRHeirarchy mr, String xmlURI) throws IOException, SAXException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This parser-specific feature also stops fetching the DTD the document names; a parser
        // that does not recognise it makes setFeature throw a SAXException.
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        ContentHandler mrdlHandler = new MRDLHandler(mr);
        reader.setContentHandler(mrdlHandler);
        InputSource inputSource;
        // xmlURI is taken as a system identifier, so it may be a path or a URI.
        inputSource = new InputSource(xmlURI);
        reader.parse(inputSource);
    }
}
