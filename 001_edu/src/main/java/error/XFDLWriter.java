/*
 * Writes an FDL descriptor out as an XML document. writeFDL turns the descriptor's settings into
 * attributes of a FileDescriptor element, then adds one empty Bounds element per axis and one
 * Field element per record field, and then closes every open element. The target is chosen with
 * setOutputFile. The PrintWriter is opened lazily on the first output, and the XML declaration and
 * DOCTYPE are written just before the first tag. tagList works as a stack of open elements, so end
 * tags come out innermost first. close() flushes those end tags and clears the state so another
 * file can be set.
 */
package error;

import edu.lormedex.sdb.datasource.AxisOrdering;
import edu.lormedex.sdb.datasource.FDLDescriptor;
import edu.lormedex.sdb.datasource.ISBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

public class XFDLWriter
{
    /**
     * Target file; while null, every write request is silently dropped.
     */
    File outputFile = null;
    /**
     * Stays null until something is first written to outputFile; writeTag treats null as "nothing
     * written yet".
     */
    PrintWriter outputWriter = null;
    /**
     * Names of open non-empty elements in the order they were opened; the last entry is the
     * innermost one.
     */
    LinkedList tagList = new LinkedList();

    /**
     * Return a reference to the currently opened file, or null
     *
     * @return  The reference, or null.
     */
    public File getOutputFile()
    {
        return outputFile;
    }

    /**
     * Return the file name of the currently opened file, or null.  The name is
     * returned as an absolute path.
     *
     * @return  The String filename, or null
     */
    public String getOutputFileName()
    {
        if (outputFile == null)
            return null;

        return outputFile.getAbsolutePath();
    }

    /**
     * Close the current output file, and flush out any pending tags
     */
    public void close()
    {
        try {
            // End tags are written before the writer is closed. Any exception is swallowed, and
            // the finally block always resets the state.
            if (tagList.size() != 0)
                closeAllTags();

            if (outputWriter != null)
                outputWriter.close();
        }
        catch (Exception ex) {
        }
        finally {
            // With the writer null again, the next writeTag to a newly set file emits the header
            // again.
            outputWriter = null;
            outputFile = null;
            return;
        }
    }

    private void writeHeader()
    throws IOException
    {
        spew("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", true);
        spew("<!DOCTYPE FileDescriptor PUBLIC \"-//SDB//DTD//EN\"  \"fdl.dtd\">",
            true);
    }

    private void pushTag(String tagName)
    {
        tagList.add(tagName);
    }

    private String popTag()
    {
        return (String)tagList.removeLast();
    }

    private void spew(String text, boolean newLine)
    throws IOException
    {
        if (outputFile == null)
            return;

        if (outputWriter == null)
            outputWriter = new PrintWriter(new FileOutputStream(outputFile));

        if (newLine == false)
            outputWriter.print(text);
        else
            outputWriter.println(text);
    }

    private void writeTag(String tagName, Properties tagAttrib, String tagData,
                          boolean isEmpty)
    throws IOException
    {
        if (tagName == null)
            return;

        if (outputFile == null)
            return;

        if (outputWriter == null)
            writeHeader();

        spew("<" + tagName + " ", false);
        if (tagAttrib != null) {
            // Attributes come out in the Properties enumeration order, which need not match the
            // order they were set in.
            Enumeration attribNames = tagAttrib.propertyNames();
            while (attribNames.hasMoreElements()) {
                String keyName = attribNames.nextElement().toString();
                String keyValue = tagAttrib.getProperty(keyName);
                spew(keyName + "=\"" + escapeAttr(keyValue) + "\" ", false);
            }
        }
        if (isEmpty == false) {
            // A non-empty element stays open and is pushed, so closeLastTag or closeAllTags must
            // later emit its end tag; tagData is printed as given on its own line.
            spew(">", true);
            if (tagData != null)
                outputWriter.println(tagData);
            pushTag(tagName);
        }
        else {
            spew("/>", true);
        }
    }

    private String escapeAttr(String value)
    {
        StringBuffer sb = new StringBuffer();
        // Replaces the four characters that would break a double-quoted attribute, e.g. a"b&c
        // becomes a&quot;b&amp;c.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '"')
                sb.append("&quot;");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private void closeLastTag()
    throws IOException
    {
        spew("</" + popTag() + ">", true);
    }

    private void closeAllTags()
    throws IOException
    {
        // The size check keeps closeLastTag from calling removeLast on an empty list, which would
        // throw.
        while (tagList.size() > 0)
            closeLastTag();
    }

    /**
     * Set the name of the output file.
     *
     * @param out       The File reference to open.
     */
    public void setOutputFile(File out)
    throws IOException
    {
        if (out == null)
            return;

        // A directory can only be rejected here, because the file itself is not opened until the
        // first write.
        if (out.isDirectory())
            throw new IOException(out.getAbsolutePath() + " is a directory.");

        // shuffle between files
        if (outputFile != null)
            close();

        outputFile = out;
    }

    /**
     * Set the name of the output file.
     *
     * @param out       The File name to open.
     */
    public void setOutputFile(String out)
    throws IOException
    {
        File outF = new File(out);
        setOutputFile(outF);
    }

    public void writeFDL(FDLDescriptor aFDL)
    {
        Properties documentElementAttribs = new Properties();
        setProp(documentElementAttribs, "fileName",
            aFDL.getDataFileURL());
        setProp(documentElementAttribs, "fileType",
            aFDL.getDataFileType());
        setProp(documentElementAttribs, "recordSize", aFDL.getRecordSize());

        AxisOrdering ordering = aFDL.getAxisOrdering();
        if (ordering != null) {
            // Each axis is prepended, so the most significant axis comes first. For example, if
            // axes 0, 1, 2 are returned for i = 0, 1, 2, order becomes "2 1 0 ".
            String order = "";
            for (int i = 0; i < ordering.dim(); i++) {
                order = ordering.getNthLeastSignificantAxis(i) + " " + order;
            }
            setProp(documentElementAttribs, "axisOrdering", order);
        }
        setProp(documentElementAttribs, "fileOffset",
            aFDL.getFileOffset());
        // Layout codes other than 0 or 1 leave the fieldLayout attribute out.
        if (aFDL.getFieldLayout() == 0)
        {
            setProp(documentElementAttribs, "fieldLayout", "byPoint");
        }
        else if (aFDL.getFieldLayout() == 1)
        {
            setProp(documentElementAttribs, "fieldLayout",
                    "byAttribute");
        }

        if (aFDL.getByteOrder() == ByteOrder.BIG_ENDIAN) {
            setProp(documentElementAttribs, "byteOrder",
                "big");
        }
        else if (aFDL.getByteOrder() == ByteOrder.LITTLE_ENDIAN) {
            setProp(documentElementAttribs, "byteOrder",
                "little");
        }

        try {
            // Opens the root element and pushes it; the Bounds and Field elements below are
            // written inside it.
            writeTag("FileDescriptor", documentElementAttribs, null, false);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot write descriptor to " + getOutputFileName(), e);
        }

        ISBounds bounds = aFDL.getBounds();
        int[] lowerArr = (int[]) bounds.getLowerArray().clone();
        int[] upperArr = (int[]) bounds.getUpperArray().clone();

        // One Bounds per axis; upperArr must be at least as long as lowerArr, since both are read
        // at the same index.
        for (int i = 0; i < lowerArr.length; i++) {
            Properties props = new Properties();
            setProp(props, "lower", lowerArr[i]);
            setProp(props, "upper", upperArr[i]);
            try {
                writeTag("Bounds", props, null, true);
            }
            catch (IOException e) {
                // noop
            }
        }

        String[] fieldNames = aFDL.getRecordDescriptor().getFieldNames();
        String[] fieldTypes = aFDL.getRecordDescriptor().getFieldTypes();

        // Names and types are paired by index, so fieldTypes must have at least as many entries as
        // fieldNames.
        for (int i = 0; i < fieldNames.length; i++) {
            Properties props = new Properties();
            setProp(props, "fieldName", fieldNames[i]);
            setProp(props, "fieldType", fieldTypes[i]);
            try {
                writeTag("Field", props, null, true);
            }
            catch (IOException e) {
                // noop
            }
        }

        try {
            // Closes FileDescriptor; the writer itself stays open until close() is called.
            closeAllTags();
        }
        catch (Exception e) {
            // noop
        }
    }

    private void setProp(Properties props, String keyName, String keyValue)
    {
        // Null or blank strings leave the attribute out entirely.
        if (keyValue != null && keyValue.trim().length() > 0)
            props.setProperty(keyName, keyValue);
    }

    private void setProp(Properties props, String keyName, long keyValue)
    {
        // Numeric values are always set, including 0 and negative values.
        props.setProperty(keyName, String.valueOf(keyValue));
    }

}
