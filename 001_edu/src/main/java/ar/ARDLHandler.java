package ar;

import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** 
 * A ContentHandler for an ARDLReader parsing an ARDL file. Creates an
 * ARDataSource structure according to the tags processed during parsing.
 * <p>
 * The reader will handle tags from left to right. During parsing, it keeps track 
 * of the current node and current block as these may be altered with new tags.
 * Thus their positions determines where children and their subsequent data are 
 * placed correctly within the tree. 
 * <p>
 * For example,
 * <pre>
 * &lt;tree resolutions="2"&gt;
 *     &lt;node&gt;
 *         &lt;block&gt;
 *             &lt;error value="0.25"/&gt;
 *             ...
 *         &lt;/block&gt;
 *         ...
 *         &lt;node&gt;
 *             ...
 *         &lt;/node&gt;
 *     &lt;/node&gt;
 * &lt;/tree&gt;
 * 
 * However,
 * &lt;tree resolutions="2"&gt;
 *     &lt;node&gt;
 *         &lt;node&gt;  
 *             &lt;block&gt;
 *                 &lt;error value="0.25"/&gt;
 *                 ...
 *             &lt;/block&gt;
 *             ...  
 *         &lt;/node&gt;
 *    &lt;/node&gt;
 * &lt;/tree&gt;
 * </pre>
 * Describe different trees, the former has the error value in the outer-most 
 * node while the latter has it in the inner-most.
 * <p>
 * Tags that carry no data require no action, parsing will stop if any
 * other tags are parsed that this reader does not recognize.
 * 
 */
public class ARDLHandler implements ContentHandler 
{
	private Locator locator;
	
	private ARDataSource ar;
	/**
	 * Innermost open node. Nested node tags descend into it and closing tags climb back out, so
	 * tag order alone decides where children go.
	 */
	private ARNode currentNode;
	private ARNodeBlock currentBlock;
	
	public ARDLHandler( ARDataSource toBuild ) 
	{
		ar = toBuild;
		currentNode = null;
		currentBlock = null;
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
		if ( localName.equals("ar_descriptor") ) {
			// ar_descriptor must come before any source, because setResolutions allocates the
			// arrays that source indexes into. A missing attribute makes parseInt throw.
			int resolutions = Integer.parseInt(atts.getValue("resolutions"));
			ar.setResolutions(resolutions);
		}
		else if ( localName.equals("source") ) {
			int res = Integer.parseInt(atts.getValue("resolution"));
			String path = atts.getValue("desc");
			// The desc path serves as both the source name and its descriptor location.
			DataSource ds = DataSource.create(path, path);
			ds.activate();
			ar.setDataSource(ds, res);
			ar.setDataFDLNames(path, res);
			// no error source?
		}
		else if ( localName.equals("tree") ) {
			// Does nothing
		}
		else if ( localName.equals("node") ) {
			ARNode node = new ARNode();
			// The first node becomes the root. Every later node attaches to the node that is still
			// open.
			if ( currentNode == null )
				ar.setRoot(node);
			else 
				currentNode.addChild(node);
			
			currentNode = node;
		}
		else if ( localName.equals("block") ) {
			int res = Integer.parseInt(atts.getValue("resolution"));
			currentBlock = new ARNodeBlock(res);
			// A block must be nested in a node, because currentNode is dereferenced here.
			currentNode.setBlock(currentBlock);
		}
		else if ( localName.equals("bounds") ) {
			// lower and upper are comma-separated integers with no spaces, for example "0,0,0".
			// upper needs at least as many values as lower, since lower's length drives the loop.
			String[] lCoordString = atts.getValue("lower").split(",");
			String[] uCoordString = atts.getValue("upper").split(",");
			int[] lCoord = new int[lCoordString.length];
			int[] uCoord = new int[uCoordString.length];
			for ( int i = 0; i < lCoord.length; i++ ) {
				lCoord[i] = Integer.parseInt(lCoordString[i]);
				uCoord[i] = Integer.parseInt(uCoordString[i]);
			}
			 
			ISBounds b = new ISBounds(lCoord, uCoord);
			// Bounds attach to the innermost open element: the block, otherwise the node,
			// otherwise the whole source.
			if ( currentBlock != null )
				currentBlock.setBounds(b);
			else if ( currentNode != null )
				currentNode.setBounds(b);
			else 
				ar.setBounds(b);
		}
		else if ( localName.equals("error") ) {
			ARError e = new ARFloatError(Float.parseFloat(atts.getValue("value")));
			// An error tag must sit inside a block, because currentBlock is dereferenced.
			currentBlock.setError(e);
		}
		else 
			throw new SAXException();
	}
	
	public void endElement( String uri, String localName, String qName )
		throws SAXException 
	{
		if ( localName.equals("ar_descriptor") ) {
			
		}
		else if ( localName.equals("source") ) {
			
		}
		else if ( localName.equals("tree") ) {
			
		}
		else if ( localName.equals("node") ) {
			// Climbing back to the parent lets the next sibling node attach at the correct level.
			currentNode = (ARNode) currentNode.getParent();
		}
		else if ( localName.equals("block") ) {
			// Cleared so that later bounds go to the node instead of a closed block.
			currentBlock = null;
		}
		else if ( localName.equals("bounds") ) {
			
		}
		else if ( localName.equals("error") ) {
			
		}
		else
			throw new SAXException();
	}
	
	public void characters( char[] ch, int start, int length ) 
		throws SAXException {}
	public void ignorableWhitespace( char[] ch, int start, int length ) 
		throws SAXException {}
	
	public void processingInstruction( String target, String data ) 
		throws SAXException {}
	public void skippedEntity( String name ) throws SAXException {}

}
