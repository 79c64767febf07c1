package edu.lormedex.sdb.common;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base class of the XML description readers (XFDL, XDDL, XTDL, XLDL).
 * The constructor parses the whole file into a DOM document, then calls
 * setDefaults() and processDoc(), so a subclass does all its work while
 * the superclass constructor runs; its fields must therefore not have
 * initializers that would overwrite what processDoc() stored.
 * <p>
 * The parser does not validate and does not load external DTDs: written
 * descriptors name DTD files that need not exist.
 */
public abstract class XMLReader {

    /** The parsed document. */
    protected Document doc;

    /** When true, subclasses report their progress on standard output. */
    protected boolean verbose;

    /** Name of the element a subclass is keyed on (informational). */
    protected String keyElement;

    public XMLReader(String infile) {
        this(infile, false);
    }

    public XMLReader(String infile, boolean verbose) {
        this.verbose = verbose;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new File(infile));
            doc.getDocumentElement().normalize();
        } catch (Exception e) {
            // Fatal: raised as an SDBException after the message is logged.
            new XMLReaderError(0, "Unable to read XML file " + infile + ": " + e);
            return;
        }
        setDefaults();
        processDoc();
    }

    /** Resets the subclass state before the document is processed. */
    protected abstract void setDefaults();

    /** Walks the document; called once by the constructor. */
    protected abstract boolean processDoc();

    /**
     * Returns the text held by a node (for an attribute node its value);
     * an absent node gives "".
     */
    protected String makeChildrenText(Node n) {
        if (n == null) return "";
        String text = n.getTextContent();
        return (text == null) ? "" : text;
    }

    /** The node's text as an Integer; absent or empty text gives 0. */
    protected Integer makeChildrenInteger(Node n) {
        return Integer.valueOf(sToi(makeChildrenText(n)));
    }

    /** The node's text as a Float; absent or empty text gives 0. */
    protected Float makeChildrenFloat(Node n) {
        String s = makeChildrenText(n).trim();
        if (s.equals("")) return Float.valueOf(0.0f);
        try {
            return Float.valueOf(s);
        } catch (NumberFormatException e) {
            new XMLReaderError(1, "Not a number: " + s);
            return Float.valueOf(0.0f);
        }
    }

    /** Converts a string to an int; "" (or null) gives 0. */
    protected int sToi(String s) {
        if (s == null || s.trim().equals("")) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            new XMLReaderError(1, "Not an integer: " + s);
            return 0;
        }
    }

    /**
     * Parses whitespace separated integers, e.g. "2 1 0".
     * @return the values, or null if the string is empty or holds a non-integer.
     */
    protected int[] processArrayOfInt(String s) {
        if (s == null) return null;
        StringTokenizer st = new StringTokenizer(s);
        int[] result = new int[st.countTokens()];
        if (result.length == 0) return null;
        try {
            for (int i = 0; i < result.length; i++)
                result[i] = Integer.parseInt(st.nextToken());
        } catch (NumberFormatException e) {
            new XMLReaderError(1, "Not a list of integers: " + s);
            return null;
        }
        return result;
    }

    /** Converts a list of Integers (or other Numbers) to an int array. */
    protected static int[] vectorToIntArray(List v) {
        int[] array = new int[v.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = ((Number) v.get(i)).intValue();
        return array;
    }

    /** Converts a list of Floats (or other Numbers) to a float array. */
    protected static float[] vectorToFloatArray(List v) {
        float[] array = new float[v.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = ((Number) v.get(i)).floatValue();
        return array;
    }
}
