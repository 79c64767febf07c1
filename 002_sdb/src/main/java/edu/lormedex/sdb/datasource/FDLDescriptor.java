/*
 * Holds the description of a data file taken from an FDL XML file: bounds, data file name and
 * type, field names and types, field layout, axis ordering, byte order, offset, chunk and block
 * dimensions, metadata and a sparse block map. create finds the description file, has XFDLReader
 * build the object and records the file's directory as the root. getDataFileURL later resolves a
 * bare data file name against that root. Bounds are copied on the way in and out, and invalid
 * input is passed to SDBError or IllegalArgumentError constructors instead of being stored.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.IllegalArgumentError;
import edu.lormedex.sdb.common.MetadataCollection;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.SDBError;

import java.io.File;
import java.nio.ByteOrder;
import java.util.Collections;

/**
 * FDLDescriptor is a class for encapsulating descriptive information contained in an FDL XML file.
 */
public class FDLDescriptor
    implements Cloneable {

    // Looks for the file as given or with one of the typical extensions appended,
    // then reads it as .xfdl.
    public static FDLDescriptor create(String fdlFileName) {
        FDLDescriptor fdld = null;
        String[] typicalExtensions = {".xfdl", ".fdl", ".xml"};
        String fdlLoc = null;
        String newName = new String(fdlFileName);
        File test = null;
        // A name that already ends in .xfdl, .fdl or .xml is tried as given first.
        for (int i = 0; i < typicalExtensions.length && test == null; i++) {
            if (newName.endsWith(typicalExtensions[i])) {
                test = new File(newName);
            }
        }
        if (test == null || !test.exists()) {
            // Otherwise each extension is appended in turn until a file exists, e.g. grid tries
            // grid.xfdl, grid.fdl and grid.xml, and the bare name is used if none exists. A name
            // like grid.xfdl that does not exist becomes grid.xfdl.xfdl, and so on.
            for (int i = 0; (test == null || !test.exists()) && i < typicalExtensions.length; i++) {
                newName = fdlFileName + typicalExtensions[i];
                test = new File(newName);
            }
            if (test == null || !test.exists()) {
                newName = fdlFileName;
                test = new File(newName);
            }
        }
        if (test.exists()) {
            XFDLReader reader = null;
            // Any file found is parsed as .xfdl whatever its extension; the catch returns fdld,
            // which is still null at that point.
            try {
                reader = new XFDLReader(newName);
            } catch (Exception ex) {
                new SDBError(0, "Unable to open file as .xfdl: " + newName);
                return fdld;
            }
            // The absolute directory that contains the description file becomes the root used by
            // checkDataFileName.
            fdlLoc = test.getAbsoluteFile().getParentFile().getAbsolutePath();
            fdld = reader.getFDLDescriptor();
            fdld.fdlFileRoot = fdlLoc;
        } else {
            // When no candidate file exists, fdld stays null as the result.
            new IllegalArgumentError(0, "Couldn't find fdl file = "
                + fdlFileName);
        }
        return fdld;
    }

    /**
     * Defaults are no bounds or axis ordering, empty field lists, layout 0, big-endian byte order,
     * and an empty data file name of type unknown.
     */
    public FDLDescriptor() {
        bounds = null;
        dataFileURL = "";
        dataFileType = "unknown";
        fieldNames = new java.util.Vector();
        fieldTypes = new java.util.Vector();
        fieldLayout = 0;
        axisOrdering = null;
        endianness = ByteOrder.BIG_ENDIAN;
    }

    public FDLDescriptor(RecordDescriptor rd, ISBounds bnds, AxisOrdering axes) {

        // Bounds are copied and the field names and types are copied into new vectors, but the
        // axis ordering is kept by reference.
        bounds = bnds.copy();

        dataFileURL = "";
        dataFileType = "unknown";

        fieldNames = new java.util.Vector();
        Collections.addAll(fieldNames, rd.getFieldNames());

        fieldTypes = new java.util.Vector();
        Collections.addAll(fieldTypes, rd.getFieldTypes());

        fieldLayout = 0;
        axisOrdering = axes;
        endianness = ByteOrder.BIG_ENDIAN;

    }

    public Object clone() {
        // axisOrdering and bounds are cloned; the field vectors, metadata, block dimensions and
        // sparse map are assigned by reference, so the copy shares them with the original.
        FDLDescriptor fdlCopy = new FDLDescriptor();
        fdlCopy.axisOrdering = axisOrdering == null ? null : (AxisOrdering) axisOrdering.clone();
        fdlCopy.bounds = bounds == null ? null : (ISBounds) bounds.clone();
        fdlCopy.dataFileType = dataFileType;
        fdlCopy.endianness = endianness;
        fdlCopy.fdlFileRoot = fdlFileRoot;
        fdlCopy.fieldLayout = fieldLayout;
        fdlCopy.fieldNames = fieldNames;
        fdlCopy.fieldTypes = fieldTypes;
        fdlCopy.fileOffset = fileOffset;
        fdlCopy.recordSize = recordSize;
        fdlCopy.dataFileURL = dataFileURL;
        fdlCopy.metadata = metadata;
        fdlCopy.blockDimensions = blockDimensions;
        fdlCopy.sparseBlockMap = sparseBlockMap;
        fdlCopy.chomboDesiredAttribute = chomboDesiredAttribute;
        return fdlCopy;
    }

    public String getRootDirectory() {
        return fdlFileRoot;
    }

    public void setRootDirectory(String newRoot) {
        fdlFileRoot = newRoot;
    }

    public RecordDescriptor getRecordDescriptor() {
        AttributeDescriptor[] attrDescs;
        // Pairs the i-th type with the i-th name; the count comes from fieldNames, so fieldTypes
        // needs at least as many entries.
        int elements = fieldNames.size();
        attrDescs = new AttributeDescriptor[elements];
        for (int i = 0; i < elements; i++) {
            attrDescs[i] = new AttributeDescriptor((String) fieldTypes.elementAt(i),
                (String) fieldNames.elementAt(i));
        }
        RecordDescriptor recordDesc = new RecordDescriptor(attrDescs);
        return recordDesc;
    }

    public void setBounds(ISBounds bounds) {
        if (bounds != null) {
            // A copy is stored, so later changes to the caller's bounds do not reach this
            // descriptor.
            this.bounds = bounds.copy();
        } else {
            // A null argument never replaces the stored bounds.
            new IllegalArgumentError(1, "FDLDescriptor.setBounds() was passed a null reference");
        }
    }

    public ISBounds getBounds() {
        if (bounds != null) {
            // Callers get a copy, or null when no bounds are set.
            return bounds.copy();
        } else {
            return null;
        }
    }

    public void setDataFileURL(String dfURL) {
        if (dfURL != null) {
            dataFileURL = dfURL;
        } else {
            new IllegalArgumentError(1, "FDLDescriptor.setDataFileURL() was passed a null reference");
        }
    }

    private String checkDataFileName(String fileName) {
        // A name that exists as given is returned unchanged. Otherwise, if a root is known and the
        // name has no path separator, root/name is tried and returned when it exists; e.g.
        // data.bin with root /work/grid becomes /work/grid/data.bin.
        File tester = new File(fileName);
        if (!tester.exists() && fdlFileRoot != null) {
            if (fileName.indexOf(File.separatorChar) < 0) {
                String fdlRootedName = fdlFileRoot + File.separator + fileName;
                tester = new File(fdlRootedName);
                if (tester.exists()) {
                    return fdlRootedName;
                }
            }
        }
        return fileName;
    }

    public String getDataFileURL() {
        // Resolved against the root directory, unlike getDataFileString, which returns the stored
        // text.
        return checkDataFileName(dataFileURL);
    }

    public String getDataFileString() {
        return dataFileURL;
    }

    public void setDataFileType(String dfType) {
        if (dfType != null) {
            dataFileType = dfType;
        } else {
            new IllegalArgumentError(1, "FDLDescriptor.setDataFileType() was passed a null reference");
        }
    }

    public String getDataFileType() {
        return dataFileType;
    }

    public void setRecordSize(int rs) {
        recordSize = rs;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public int getDim() {
        // Requires bounds to be set; the no-argument constructor leaves them null.
        return bounds.dim();
    }

    public void addFieldName(String n) {
        fieldNames.addElement(n);
    }

    public void addFieldType(String t) {
        fieldTypes.addElement(t);
    }

    public void setFieldLayout(int fieldLayout) {
    	this.fieldLayout = fieldLayout;
    }

	public void setFileFormat(boolean chunkedFileFormat) {
		this.chunkedFileFormat = chunkedFileFormat;
	}

	public void setChunkDimensions(IndexSpaceID id) {
        chunkDimensions = new IntegerIndexSpaceID(id);
    }

    public int getFieldLayout() {
    	return fieldLayout;
    }

    public boolean isChunkedFileFormat() {
        return chunkedFileFormat;
    }

    public IndexSpaceID getChunkDimensions() {
        return chunkDimensions;
    }

    public int getNumberOfFields() {
        return fieldNames.size();
    }

    public void setAxisOrdering(AxisOrdering axisOrdering) {
        this.axisOrdering = axisOrdering;
    }

    public AxisOrdering getAxisOrdering() {
        return axisOrdering;
    }

    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    public long getFileOffset() {
        return fileOffset;
    }

    public ByteOrder getByteOrder() {
    	return endianness;
    }

    public void setByteOrder(ByteOrder endianness) {
    	this.endianness = endianness;
    }

    public boolean isBigEndian() {
        // Only BIG_ENDIAN counts as big-endian; any other order, including null, gives false.
        if (endianness == ByteOrder.BIG_ENDIAN) {
            return true;
        } else {
            return false;
        }
    }

    public void setChomboDesiredAttribute(int attr) {
        chomboDesiredAttribute = attr;
    }

    public int getChomboDesiredAttribute() {
        return chomboDesiredAttribute;
    }

    public void setBlockDimensions(IndexSpaceID id) {
        blockDimensions = new IntegerIndexSpaceID(id);
    }

    public IndexSpaceID getBlockDimensions() {
        return blockDimensions;
    }

    public void setMetadata(MetadataCollection metadata) {
        this.metadata = metadata;
    }

    public MetadataCollection getMetadata() {
        return metadata;
    }

    public void setSparseBlockMap(String[] map) {
        sparseBlockMap = map;
    }

    public String[] getSparseBlockMap() {
        return sparseBlockMap;
    }

    public String toString() {
        String result = "{ URL: " + dataFileURL + ", Type: " + dataFileType;
        result += " RecordSize: " + getRecordSize();
        if (bounds != null) {
            result += ",\nBounds: " + bounds.toString();
        }
        // The field layout is printed under the label PointOrder.
        result += ",\nRecordDesciptor: " + getRecordDescriptor().toString();
        result += ",\nPointOrder: " + getFieldLayout();
        if (axisOrdering != null) {
            result += ",\nAxisOrdering: " + getAxisOrdering().toString() + "}";
        }
        return result;
    }

    /**
     * Directory of the description file; null until create or setRootDirectory sets it.
     */
    protected String fdlFileRoot = null;

    protected ISBounds bounds;

    protected IndexSpaceID chunkDimensions;

    protected String dataFileURL;

    protected String dataFileType;

    protected int recordSize;

    /**
     * Integer field layout code, 0 by default.
     */
    private int fieldLayout;

    private boolean chunkedFileFormat;

    /**
     * Parallel to fieldTypes: entry i of each describes the same field.
     */
    protected java.util.Vector fieldNames;

    protected java.util.Vector fieldTypes;

    protected AxisOrdering axisOrdering;

    protected long fileOffset;

    protected int chomboDesiredAttribute;

    protected IndexSpaceID blockDimensions;

    protected MetadataCollection metadata;

    protected String[] sparseBlockMap;

    /* assume for now all files are big endian  */
    protected ByteOrder endianness = ByteOrder.BIG_ENDIAN;
}
