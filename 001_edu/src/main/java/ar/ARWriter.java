/*
 * Writes an adaptive-resolution tree as indented XML: writeAR emits the root element with the
 * level count, one source element per data descriptor name with its index as resolution, then a
 * tree element holding the overall bounds and nested node elements, each with bounds, block and
 * child nodes. Output opens lazily on the first write, to the chosen file or else standard output,
 * and the header goes out then. Open elements sit on a stack so closing tags and indentation
 * match. setOutputFile should come before writeAR, and close after it to finish the output.
 */
package ar;

import edu.lormedex.sdb.datasource.ISBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

/*
 * Writes an AR descriptor as XML.
 */

public class ARWriter {
    /**
     * Null means output goes to standard output.
     */
    File outputFile = null;
    /**
     * Created on the first write, so null also means no header has been written yet to the current
     * output.
     */
    PrintWriter outputWriter = null;
    
    /**
     * Stack of open element names; each non-empty tag pushes one and closeLastTag pops it.
     */
    LinkedList<String> tagList = new LinkedList<String>();
    
    /**
     * Four spaces per open element, prefixed to each new tag line.
     */
    private String tabs = "";

    public File getOutputFile() {
        return outputFile;
    }

    public String getOutputFilename() {
        if(outputFile == null) { return null; }
        return outputFile.getAbsolutePath();
    }
    
    /**
     * Ignores null and rejects directories; any previous output is finished with close first,
     * closing its open tags.
     */
    public void setOutputFile(File out) throws IOException {
        if(out == null) { return; }
        
        if(out.isDirectory()) {
            throw new IOException(out.getAbsolutePath()+" is a directory.");
        }
        
        if(outputFile != null || outputWriter != null) { close(); }
        
        outputFile = out;
    }
    
    public void setOutputFile(String out) throws IOException {
        File outF = new File(out);
        
        setOutputFile(outF);
    }
    
    /**
     * Closes any still-open tags, then closes a file writer or only flushes standard output so
     * System.out stays usable; writer and file are reset even on error, so the next write starts a
     * new output with a fresh header.
     */
    public void close() {
        try {
            if(tagList.size() != 0) { closeAllTags(); }
            
            if(outputWriter != null) { if(outputFile != null) { outputWriter.close(); } else { outputWriter.flush(); } }
        } catch(Exception e) {
            return;
        } finally {
            outputWriter = null;
            outputFile = null;
        }
    }
    
    private void writeHeader() throws IOException {
        spew("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", true);
        spew("<!DOCTYPE ar_descriptor PUBLIC \"-//SDB//DTD//EN\"  \"ardl.dtd\">", true);
    }
    
    private void pushTag(String tagName) {
        tagList.add(tagName);
        tabs += "    ";
    }
    
    /**
     * Must only be called with a tag open; the indent loses the four spaces its push added.
     */
    private String popTag() {
        tabs = tabs.substring(4);
        return tagList.removeLast();
    }

    /**
     * FileOutputStream replaces any existing contents of the file, and the UTF-8 writer matches
     * the encoding the header declares.
     */
    private void spew(String text, boolean newLine) throws IOException {
        if(outputWriter == null) {
            if(outputFile != null) {
                outputWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
            } else { outputWriter = new PrintWriter(System.out); }
        }
        
        if(!newLine) { outputWriter.print(text); }
        else { outputWriter.println(text); }
    }
    
    private void writeTag(String tagName, Properties tagAttrib, String tagData, boolean isEmpty) throws IOException {
        if(tagName == null) { return; }
        
        // The header is written only before the first tag of each output.
        if(outputWriter == null) { writeHeader(); }
        
        spew(tabs+"<"+tagName, false);
        
        if(tagAttrib != null) {
            // Attributes appear in the Properties enumeration order, which need not be the order
            // they were set.
            Enumeration e = tagAttrib.propertyNames();
            
            while(e.hasMoreElements()) {
                String keyName = e.nextElement().toString();
                String keyValue = tagAttrib.getProperty(keyName);
                
                spew(" "+keyName+"=\""+escapeAttr(keyValue)+"\"", false);
            }
        }
        
        // Non-empty tags stay open and are pushed, so each needs a matching closeLastTag; empty
        // tags close themselves.
        if(!isEmpty) {
            spew(">", true);

            if(tagData != null) { spew(tagData, true); }
            
            pushTag(tagName);
        } else {
            spew("/>", true);
        }
    }

    private String escapeAttr(String s) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped
        // again; values are double-quoted, so apostrophes need no escape.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private void closeLastTag() throws IOException {
        String tag = popTag();
        
        spew(tabs+"</"+tag+">", true);
    }
    
    private void closeAllTags() throws IOException {
        while(tagList.size() > 0) {
            closeLastTag();
        }
    }
    
    /**
     * A null value leaves the attribute out altogether.
     */
    private void setProp(Properties props, String keyName, String keyValue) {
        if(keyValue != null) {
            props.setProperty(keyName, keyValue);
        }
    }
    
    /**
     * Also receives int values such as resolutions.
     */
    private void setProp(Properties props, String keyName, long keyValue) {
        props.setProperty(keyName, String.valueOf(keyValue));
    }
    
    private void setProp(Properties props, String keyName, float keyValue) {
        props.setProperty(keyName, String.valueOf(keyValue));
    }
    
    private void writeBounds(ISBounds b) {
        Properties boundsProps = new Properties();
        
        int[] coords = b.getLowerArray();
        
        setProp(boundsProps, "lower", new String(""+coords[0]+","+coords[1]+","+coords[2]));
        
        coords = b.getUpperArray();
        
        setProp(boundsProps, "upper", new String(""+coords[0]+","+coords[1]+","+coords[2]));
        
        try {
            writeTag("bounds", boundsProps, null, true);
        } catch (IOException i) {}
    }
    
    private void writeError(ARError e) {
        Properties errorProps = new Properties();
        
        setProp(errorProps, "type", e.typeString());
        setProp(errorProps, "value", e.valueString());
        
        try {
            writeTag("error", errorProps, null, true);
        } catch (IOException i) {}
    }
    
    /**
     * The block element stays open around its bounds and error, then is closed here.
     */
    private void writeBlock(ARNodeBlock b) {
        Properties blockProps = new Properties();
        
        setProp(blockProps, "resolution", b.getResolution());
        
        try {
            writeTag("block", blockProps, null, false);
        } catch (IOException e) {}
        
        writeBounds(b.getBounds());
        
        writeError(b.getError());
        
        try {
            closeLastTag();
        } catch (IOException e) {}
    }
    
    /**
     * Null children return at once, so empty octree slots write nothing and node elements nest as
     * the tree does.
     */
    private void writeNode(ARNode n) {
        if(n == null) { return; }
        
        Properties nodeProps = new Properties();
        
        try { writeTag("node", nodeProps, null, false); }
        catch (IOException e) {}
        
        writeBounds(n.getBounds());
        
        writeBlock(n.getBlock());
        
        OctreeNode[] children = n.getChildren();
        
        for(int i = 0; i<children.length; i++) {
            writeNode((ARNode) children[i]);
        }
        
        try { closeLastTag(); }
        catch (IOException e) {}
    }
    
    public void writeAR(ARDataSource d) {
        Properties arProps = new Properties();
        
        setProp(arProps, "resolutions", d.getResolutions());
        
        // Only a failure on the root element is rethrown; later write errors are dropped.
        try { writeTag("ar_descriptor", arProps, null, false); } catch (IOException e) { throw new RuntimeException(e); }
        
        String[] sources = d.getDataFDLNames();
        
        for(int i = 0; i<sources.length; i++) {
            Properties sourceProps = new Properties();
            
            setProp(sourceProps, "desc", sources[i]);
            setProp(sourceProps, "resolution", i);
            
            try { writeTag("source", sourceProps, null, true); } catch (IOException e) {}
        }
        
        try { writeTag("tree", null, null, false); } catch (IOException e) {}
        
        writeBounds(d.getBounds());
        
        writeNode(d.getRoot());
        
        // Closes tree first, then ar_descriptor.
        try { closeLastTag(); closeLastTag(); } catch (IOException e) {}
    }
}
