package ar;

import edu.lormedex.sdb.datasource.DataSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** 
 * A ContentHandler for an MRDLReader parsing an MRDL (Multi-resolution Data
 * Language) file. Fills an MRHeirarchy with the data and error sources that 
 * the file names, together with their descriptor file names.
 * <p>
 * For example,
 * <pre>
 * &lt;mr_descriptor levels="3" errorOffset="1"&gt;
 *     &lt;data resolution="0" desc="vol.fdl"/&gt;
 *     &lt;data resolution="1" desc="vol.raw.d1.fdl"/&gt;
 *     &lt;data resolution="2" desc="vol.raw.d2.fdl"/&gt;
 *     &lt;error resolution="1" desc="vol.raw.maxabs.d1.e2.fdl"/&gt;
 *     &lt;error resolution="2" desc="vol.raw.maxabs.d2.e3.fdl"/&gt;
 * &lt;/mr_descriptor&gt;
 * </pre>
 * Level 0 is the original data. The error source at level r holds the error of
 * reconstructing the original from level r, over cells of level r+errorOffset; 
 * level 0 has no error source. The desc paths are relative to the working 
 * directory.
 * <p>
 * Parsing stops if any tag is parsed that this reader does not recognize.
 */
public class MRDLHandler implements ContentHandler 
{
	private Locator locator;
	
	private MRHeirarchy mr;
	
	public MRDLHandler( MRHeirarchy toFill ) 
	{
		mr = toFill;
	}
	
	public void setDocumentLocator( Locator locator ) 
	{
		this.locator = locator;
	}
	
	public void startDocument() throws SAXException {}
	public void endDocument() throws SAXException {}
	
	public void startPrefixMapping( String prefix, String uri ) 
		throws SAXException {}
	public void endPrefixMapping( String prefix ) throws SAXException {}
	
	public void startElement( String uri, String localName, String qName, Attributes atts )
		throws SAXException 
	{
		if ( localName.equals("mr_descriptor") ) {
			// mr_descriptor must come first, because setLevels allocates the arrays that data
			// and error index into. A missing levels attribute makes parseInt throw.
			mr.setLevels(Integer.parseInt(atts.getValue("levels")));
			String offset = atts.getValue("errorOffset");
			if ( offset != null )
				mr.setErrorOffset(Integer.parseInt(offset));
		}
		else if ( localName.equals("data") ) {
			int res = Integer.parseInt(atts.getValue("resolution"));
			String path = atts.getValue("desc");
			// The desc path serves as both the source name and its descriptor location.
			mr.setData(open(path), res);
			mr.setDataFDLNames(path, res);
		}
		else if ( localName.equals("error") ) {
			int res = Integer.parseInt(atts.getValue("resolution"));
			String path = atts.getValue("desc");
			mr.setError(open(path), res);
			mr.setErrorFDLNames(path, res);
		}
		else 
			throw new SAXException("Unknown MRDL element: " + qName);
	}
	
	private DataSource open( String path )
	{
		DataSource ds = DataSource.create(path, path);
		ds.activate();
		return ds;
	}
	
	public void endElement( String uri, String localName, String qName )
		throws SAXException {}
	
	public void characters( char[] ch, int start, int length ) 
		throws SAXException {}
	public void ignorableWhitespace( char[] ch, int start, int length ) 
		throws SAXException {}
	
	public void processingInstruction( String target, String data ) 
		throws SAXException {}
	public void skippedEntity( String name ) throws SAXException {}

}
