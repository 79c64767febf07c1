/*
 * Writes an FDLDescriptor to a file as XML: a FileDescriptor root element carrying the file-level
 * attributes, one empty Bounds element per axis, and one Field element per record field. Output is
 * lazy: the file is opened on the first write, the XML header goes out just before the first tag,
 * and open element names are kept on tagList so they can be closed innermost first. Callers set
 * the file first, call writeFDL, then call close, which flushes and closes the stream and detaches
 * the file.
 */
package selection;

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

/**
 * A utility class for generating the XDF descriptor for a data file.
 * This descriptor is necessary to use the data with any flavor of
 * DataSource.
 */

public class XFDLWriter
{

    /**
     * While this is null, spew and writeTag return at once, so writes are silently dropped.
     */
    File outputFile = null;
    /**
     * It stays null until the first write, and writeTag treats null as the cue to emit the XML
     * header first.
     */
    PrintWriter outputWriter = null;
    /**
     * Stack of open element names, with the innermost last.
     */
    LinkedList tagList = new LinkedList ();

    public File getOutputFile ()
    {
        return (outputFile);
    }


    public String getOutputFileName ()
    {
        if (outputFile == null) return (null);
        return (outputFile.getAbsolutePath ());
    }

    /**
     * Flushes all output. No further writes can occur. Close() is automatically
     * called on new calls to setOutputFile()
     * @see setOutputFile
     */
    public void close ()
    {
        try
        {
            // Any elements still open are closed before the stream is, and exceptions from either
            // step are swallowed.
            if (tagList.size () != 0)
            {
                closeAllTags ();
            }
            if (outputWriter != null)
                outputWriter.close ();
        } catch (Exception e)
        {

        } finally
        {
            // Both fields are reset even on failure, so later writes are dropped until
            // setOutputFile is called again.
            outputWriter = null;
            outputFile = null;
        }
    }

    private void writeHeader ()
            throws IOException
    {
        spew ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", true);
        spew ("<!DOCTYPE FileDescriptor PUBLIC \"-//SDB//DTD//EN\"  \"fdl.dtd\">", true);
    }

    private void pushTag (String tagName)
    {
        tagList.add (tagName);
    }


    private String popTag ()
    {
        return ((String) tagList.removeLast ());
    }

    private void spew (String text, boolean newLine)
            throws IOException
    {
        if (outputFile == null) return;
        if (outputWriter == null)
        {
            // FileOutputStream truncates an existing file, so each attached file is overwritten
            // rather than appended to.
            outputWriter = new PrintWriter (new FileOutputStream (outputFile));
        }
        if (!newLine)
            outputWriter.print (text);
        else
            outputWriter.println (text);
    }

    /**
     * An empty tag is written as "<Name a=\"v\" />" and is never pushed; a non-empty tag stays
     * open on tagList until closeLastTag or closeAllTags writes its end tag.
     */
    private void writeTag (String tagName, Properties tagAttrib, String tagData, boolean isEmpty)
            throws IOException
    {
        if (tagName == null) return;
        if (outputFile == null) return;
        if (outputWriter == null)
        {
            writeHeader ();
        }
        spew ("<" + tagName + " ", false);
        if (tagAttrib != null)
        {
            // Attribute order follows the Properties enumeration, which need not match the order
            // of setProp calls.
            Enumeration names = tagAttrib.propertyNames ();
            while (names.hasMoreElements ())
            {
                String keyName = names.nextElement ().toString ();
                String keyValue = tagAttrib.getProperty (keyName);
                spew (keyName + "=\"" + escapeAttr (keyValue) + "\" ", false);
            }
        }
        if (!isEmpty)
        {
            spew (">", true);
            if (tagData != null)
                outputWriter.println (tagData);

            pushTag (tagName);

        } else
        {
            spew ("/>", true);
        }

    }


    /**
     * Escapes the four characters that would break a double-quoted attribute, so a"b becomes
     * a&quot;b.
     */
    private String escapeAttr (String value)
    {
        StringBuffer sb = new StringBuffer ();
        for (int i = 0; i < value.length (); i++)
        {
            char c = value.charAt (i);
            if (c == '&')
                sb.append ("&amp;");
            else if (c == '<')
                sb.append ("&lt;");
            else if (c == '>')
                sb.append ("&gt;");
            else if (c == '"')
                sb.append ("&quot;");
            else
                sb.append (c);
        }
        return sb.toString ();
    }


    private void closeLastTag ()
            throws IOException
    {
        // The end tag always names the most recently pushed element, which keeps nesting balanced.
        spew ("</" + popTag () + ">", true);
    }


    private void closeAllTags ()
            throws IOException
    {
        while (tagList.size () > 0)
        {
            closeLastTag ();
        }
    }

    /**
     * Sets destination output file. The file is not written to until data is actually
     * written. Invoking this method when the file object is in active use will cause
     * the current output file to be closed and any pending writes to be flushed.
     * @param out the file 
     */
    public void setOutputFile (File out)
            throws IOException
    {
        // A null argument is ignored and leaves the current file attached.
        if (out == null) return;
        if (out.isDirectory ())
            throw new IOException (out.getAbsolutePath () + " is a directory.");
        // A file already attached is closed first, so its open elements are finished before
        // switching.
        if (outputFile != null)
        {
            close ();
        }
        outputFile = out;
    }

    /**
     * Sets destination output file. The file is not written to until data is actually
     * written. Invoking this method when the file object is in active use will cause
     * the current output file to be closed and any pending writes to be flushed.
     * @param out path to the output file
     */
    public void setOutputFile (String out)
            throws IOException
    {
        File outF = new File (out);
        setOutputFile (outF);
    }

    /**
     * Writes out a FDLDescriptor object.
     * @param fdl the data descriptor to use
     */
    public void writeFDL (FDLDescriptor fdl)
    {
        Properties documentElementAttribs = new Properties ();

        setProp (documentElementAttribs, "fileName", fdl.getDataFileURL ());
        setProp (documentElementAttribs, "fileType", fdl.getDataFileType ());
        setProp (documentElementAttribs, "recordSize", fdl.getRecordSize ());
        AxisOrdering ordering = fdl.getAxisOrdering ();
        if (ordering != null)
        {
            // Each axis is prepended, so the string lists the most significant axis first; if the
            // least significant axes are 0, 1 and 2 in turn, order grows "0 ", "1 0 ", "2 1 0 ".
            String order = "";
            for (int i = 0; i < ordering.dim (); i++)
            {
                order = String.valueOf (ordering.getNthLeastSignificantAxis (i)) + " " + order;
            }
            setProp (documentElementAttribs, "axisOrdering", order);
        }
        setProp (documentElementAttribs, "fileOffset", fdl.getFileOffset ());
        // Only layouts 0 and 1 are mapped; any other value leaves out the fieldLayout attribute,
        // and likewise byteOrder is written only for the two standard orders.
        if (fdl.getFieldLayout () == 0)
        {
            setProp (documentElementAttribs, "fieldLayout", "byPoint");
        } else if (fdl.getFieldLayout () == 1)
        {
            setProp (documentElementAttribs, "fieldLayout", "byAttribute");
        }

        if (fdl.getByteOrder () == ByteOrder.BIG_ENDIAN)
        {
            setProp (documentElementAttribs, "byteOrder", "big");
        } else if (fdl.getByteOrder () == ByteOrder.LITTLE_ENDIAN)
        {
            setProp (documentElementAttribs, "byteOrder", "little");
        }


        try
        {
            // Only a failure on the root element stops writeFDL, as a RuntimeException naming the
            // file; errors on later tags are ignored.
            writeTag ("FileDescriptor", documentElementAttribs, null, false);
        } catch (IOException ie)
        {
            throw new RuntimeException ("Cannot write descriptor to " + getOutputFileName (), ie);
        }
        ;

        ISBounds bounds = fdl.getBounds ();
        // lowerArr and upperArr are read in parallel, one Bounds element per entry of lowerArr.
        int lowerArr[] = (int[]) bounds.getLowerArray ().clone ();
        int upperArr[] = (int[]) bounds.getUpperArray ().clone ();
        for (int i = 0; i < lowerArr.length; i++)
        {
            Properties props = new Properties ();
            setProp (props, "lower", lowerArr[i]);
            setProp (props, "upper", upperArr[i]);
            try
            {
                writeTag ("Bounds", props, null, true);
            } catch (IOException ie)
            {
            }
            ;
        }

        String fieldNames[] = fdl.getRecordDescriptor ().getFieldNames ();
        String fieldTypes[] = fdl.getRecordDescriptor ().getFieldTypes ();
        for (int i = 0; i < fieldNames.length; i++)
        {
            Properties props = new Properties ();
            setProp (props, "fieldName", fieldNames[i]);
            setProp (props, "fieldType", fieldTypes[i]);
            try
            {
                // Each Field is written as a non-empty element and closed at once, so it has
                // separate start and end tags inside the still-open FileDescriptor.
                writeTag ("Field", props, null, false);
                closeLastTag ();
            } catch (IOException ie)
            {
            }
            ;
        }

        try
        {
            // This closes the FileDescriptor root, but the stream stays open until close is
            // called.
            closeAllTags ();
        } catch (Exception e)
        {
        }
    }


    /**
     * Null or blank values are skipped, so descriptor fields left unset produce no attribute at
     * all.
     */
    private void setProp (Properties props, String keyName, String keyValue)
    {
        if (!((keyValue == null) || (keyValue.trim ().length () <= 0)))

            props.setProperty (keyName, keyValue);

    }

    /**
     * Numeric values are always written, including zero.
     */
    private void setProp (Properties props, String keyName, long keyValue)
    {
        props.setProperty (keyName, String.valueOf (keyValue));
    }

}
