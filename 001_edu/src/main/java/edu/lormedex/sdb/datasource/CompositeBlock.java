/*
 * Stores a block of records as a set of BasicBlock components and forwards each per-field access
 * to the component that holds that field. The constructor picks one of two layouts: one component
 * per attribute, or one component per storage type, where all attributes of that type share a
 * single values array. For each component, the matching idMapper entry lists which composite field
 * numbers it holds. locateAttribute scans those lists to turn a composite field number into a
 * component index plus a field index inside that component. Getters, setters, datum builders, rod
 * setup and subblock copies all use that lookup and then delegate to the chosen BasicBlock.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.AttributeDescriptor;
import edu.lormedex.sdb.common.ByteValues;
import edu.lormedex.sdb.common.Datum;
import edu.lormedex.sdb.common.DoubleValues;
import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.FloatValues;
import edu.lormedex.sdb.common.IntValues;
import edu.lormedex.sdb.common.InternalFaultError;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.RecordSpec;
import edu.lormedex.sdb.common.SDBError;
import edu.lormedex.sdb.common.ShortValues;
import edu.lormedex.sdb.common.Values;

import java.nio.ByteBuffer;

public class CompositeBlock extends DataBlock {

    /**
     * Component blocks; position k here pairs with idMapper[k], which records the composite fields
     * that block holds.
     */
    private BasicBlock[] basicBlocks;
    /**
     * For each component, component field j maps to composite field getCompositeFields()[j];
     * locateAttribute searches these arrays.
     */
    private FieldIDMapper[] idMapper;
    /**
     * Field initializers run after super(...) returns and before the constructor body, so this
     * count matches the descriptor handed to the superclass and is ready before attrOrder or
     * pointOrder runs.
     */
    private int numOfAttributes = getNumAttributes();
    /**
     * Datum that datum(IndexSpaceID) refills and returns, so every caller of that method gets the
     * same object back.
     */
    private Datum nullDatum;
    private int numBasicBlocks;
    
    /**
     * Result of locateAttribute: bb indexes basicBlocks and idMapper, attr is the field index
     * inside that component.
     */
    private class FieldInfo {
        public int bb;
        public int attr;
        
        public FieldInfo() {
            bb = 0;
            attr = 0;
        }
    }

    /**
     * Two-argument form always builds the one-component-per-attribute layout.
     */
    public CompositeBlock(ISBounds isb, RecordDescriptor recordDesc) {
        this(isb, recordDesc, true); 
    }
    /**
     *
     * @param isb
     * @param recordDesc
     * @param attrOrder true for one basic block per attribute, false to group
     *            attributes by storage type
     */
    public CompositeBlock(ISBounds isb, RecordDescriptor recordDesc, boolean attrOrder) {
        super(isb, recordDesc);
        // The value given to setDataOrder is 1 for the per-attribute layout and 0 for the
        // per-storage-type layout, so the superclass can tell them apart.
        if (attrOrder) {
            setDataOrder(1);
            attrOrder(isb);
        
        } else {
            setDataOrder(0);
            pointOrder(isb);
        }
        // Created after the layout is built, so the datum covers the full record descriptor.
        nullDatum = createDatum();
   }

    /**
     * Builds one single-attribute BasicBlock per attribute; each one's only field, component field
     * 0, maps to composite field i, so locateAttribute(i) gives bb = i, attr = 0.
     */
    private void attrOrder(ISBounds isb) {
        numBasicBlocks=getNumAttributes();
        basicBlocks = new BasicBlock[numBasicBlocks];
        idMapper = new FieldIDMapper[numBasicBlocks];
        // The one-element arrays are refilled on every pass rather than reallocated; each mapper
        // and descriptor is built from the values current on that pass.
        int componentFIDs[] = { 0 };
        int[] compositeFIDs = new int[1];
        AttributeDescriptor[] bbAttrDesc = new AttributeDescriptor[1];
        for (int i = 0; i < numBasicBlocks; i++) {
            compositeFIDs[0] = i;
            idMapper[i] = new FieldIDMapper(componentFIDs, compositeFIDs);
            bbAttrDesc[0] = recordDesc.getAttribute(i);
            basicBlocks[i] = new BasicBlock(isb, new RecordDescriptor(
                    bbAttrDesc));
        }
    }

    /**
     * Builds one basic block per used storage type, holding all attributes
     * of that type in a single shared values array.
     * 
     * @param isb
     */

    private void pointOrder(ISBounds isb) {
        // Each storage-type group stores every point of every attribute of that type, so its
        // shared array holds volume times field count entries; for example, volume 100 with 3
        // float attributes gives FloatValues(300).
        int size = bounds.volume();
        int numOfStorageType = recordDesc.getNumUsedTypes();
        basicBlocks = new BasicBlock[numOfStorageType];
        idMapper = new FieldIDMapper[numOfStorageType];
        this.numBasicBlocks = numOfStorageType;
        for (int i = 0; i < numOfStorageType; i++ ) {
            // getUsedType(i) and getUsedTypeCount(i) describe the i-th storage type in use, which
            // fixes the order of basicBlocks in this layout.
            int storageType = recordDesc.getUsedType(i);
            int numFieldsOfType = recordDesc.getUsedTypeCount(i);
            int[] compositeFIDs = new int[numFieldsOfType];
            int[] componentFIDs = new int[numFieldsOfType];
            AttributeDescriptor[] attriDesc = new AttributeDescriptor[numFieldsOfType]; 
            Values valueOfCompact;
            // The codes chosen here match the setDatum switch: 9 uses doubles, 8 floats, 7 ints, 5
            // shorts and 2 bytes.
            if (storageType == 9) {
                valueOfCompact = new DoubleValues(size * numFieldsOfType);
            }
            else if (storageType == 8) {
                valueOfCompact = new FloatValues(size * numFieldsOfType);
            }
            else if (storageType == 7) {
                valueOfCompact = new IntValues(size * numFieldsOfType);
            }
            else if (storageType == 5) {
                valueOfCompact = new ShortValues(size * numFieldsOfType);
            }
            else if (storageType == 2) {
                valueOfCompact = new ByteValues(size * numFieldsOfType);
            }
            else {
                valueOfCompact = new FloatValues();
                new InternalFaultError(1,
                                       "Unknown storageType.");
            }
            // Collects the attributes of this storage type in declaration order; componentIndex is
            // each one's position inside the group. For example, if the float group comes first
            // and attributes 0 and 2 are floats, that group maps component 0 to 0 and component 1
            // to 2, so locateAttribute(2) gives bb 0, attr 1.
            int componentIndex = 0;
            for (int j = 0; j < numOfAttributes; j++ ) {
                if (storageType == recordDesc.getStorageType(j)) {
                    compositeFIDs[componentIndex] = j;
                    componentFIDs[componentIndex] = componentIndex;
                    attriDesc[componentIndex] = recordDesc.getAttribute(j);
                    componentIndex++;
                }
            }
            
            idMapper[i] = new FieldIDMapper(componentFIDs, compositeFIDs);
            // The group's BasicBlock gets both the descriptor for its attributes and the shared
            // values array sized above.
            basicBlocks[i] = new BasicBlock(isb, new RecordDescriptor(
                    attriDesc), valueOfCompact);
            
        }
        nullDatum = createDatum();        
    }

    /**
     * 
     * @param isb
     * @param recordDesc
     * @param rs
     */
    public CompositeBlock(ISBounds isb, RecordDescriptor recordDesc,
            RecordSpec rs) {
        // Projects the descriptor through the record spec, then builds the per-attribute layout
        // over only the selected fields.
        this(isb, recordDesc.project(rs));
    }
    
    public CompositeBlock(ISBounds isb, RecordDescriptor recordDesc,
            FieldIDMapper fm) {
        // Same as the RecordSpec form, but the projection is driven by a field mapper.
        this(isb, recordDesc.project(fm));
    }

    /**
     * Linear scan over components in basicBlocks order, returning the first component whose
     * composite list contains fieldID. Each call allocates a new FieldInfo, so callers may keep
     * the result.
     */
    public FieldInfo locateAttribute(int fieldID) {
        FieldInfo fieldLocation = new FieldInfo();

        int numOfMapper = idMapper.length;
        for (int i = 0; i < numOfMapper; i++) {
            int[] compositeFid = idMapper[i].getCompositeFields();
            int componentFidNum = compositeFid.length;
            for (int j = 0; j < componentFidNum; j++) {
                if (compositeFid[j] == fieldID) {
                    fieldLocation.bb = i;
                    fieldLocation.attr = j;
                    return fieldLocation;
                }
            }
        }
        new InternalFaultError(1,
                "undefined FieldID.");
        return fieldLocation;
    }

   /**
    * An index outside basicBlocks falls back to component 0, or to null when there are no
    * components.
    */
   public BasicBlock getBasicBlock(int bbID) {
        try {
            return basicBlocks[bbID];
        } catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                    "getValues: invalid attribute index: " + bbID);
            if (getNumBasicBlock() == 0) {
                return null;
            }
            return basicBlocks[0];
        }
    }

    /**
     * @return the number of basic blocks
     */
    public int getNumBasicBlock() {
        return basicBlocks.length;
    }

    /**
     * Combines the caller's source-to-composite mapper with each component's own mapper, so each
     * BasicBlock reads from the rod only the fields it holds, under its own local field numbers.
     */
    protected void setrod(ByteBuffer rod, int rodSize, int iniDataArrayOffset,
            int dataArrayStep, FieldIDMapper mp,
            RecordDescriptor sourceRecordDesc) {
        int numBasicB = basicBlocks.length;
        FieldIDMapper[] mp1 = new FieldIDMapper[numBasicB];

        for (int i = 0; i < numBasicB; i++ ) {
            mp1[i] = FieldIDMapper.createComponentMap(mp, idMapper[i]);
            basicBlocks[i].setRod(rod, rodSize, iniDataArrayOffset,
                    dataArrayStep, mp1[i], sourceRecordDesc);
        }
    }

    /**
     * Turns the record spec into a mapper that sends source field srcFields[j] to composite field
     * j; for example, spec {4, 1} maps source 4 to 0 and source 1 to 1. That mapper is then split
     * per component the same way as the mapper overload.
     */
    protected void setrod(ByteBuffer rod, int rodSize, int iniDataArrayOffset,
            int dataArrayStep, RecordSpec recSpec,
            RecordDescriptor sourceRecordDesc) {

        int numBasicB = basicBlocks.length;
        FieldIDMapper[] mp1 = new FieldIDMapper[numBasicB];
        int[] srcFields = recSpec.getFieldNumbers();
        int[] dstFields = new int[srcFields.length];
        for (int j =0; j <srcFields.length; j++)
            dstFields[j]=j;
        FieldIDMapper mp = new FieldIDMapper(srcFields, dstFields);

        for (int i = 0; i < numBasicB; i++ ) {

            mp1[i] = FieldIDMapper.createComponentMap(mp, idMapper[i]);
            basicBlocks[i].setRod(rod, rodSize, iniDataArrayOffset,
                    dataArrayStep, mp1[i], sourceRecordDesc);
        }

    }

    /**
     * Uses an identity mapper over every source field, so source field k feeds composite field k,
     * and then splits it per component.
     */
    protected void setrod(ByteBuffer rod, int rodSize, int iniDataArrayOffset,
            int dataArrayStep, RecordDescriptor sourceRecordDesc) {

        int numBasicB = basicBlocks.length;
        FieldIDMapper[] mp1 = new FieldIDMapper[numBasicB];
        int numOfFields = sourceRecordDesc.size();
        int[] Fields = new int[numOfFields];
        for (int j =0; j <numOfFields; j++)
            Fields[j]=j;
        FieldIDMapper mp = new FieldIDMapper(Fields, Fields);

        for (int i = 0; i < numBasicB; i++ ) {

            mp1[i] = FieldIDMapper.createComponentMap(mp, idMapper[i]);
            basicBlocks[i].setRod(rod, rodSize, iniDataArrayOffset,
                    dataArrayStep, mp1[i], sourceRecordDesc);
        }

    }

    /**
     * Only the component holding attributeID is updated, and it is addressed by its local field
     * index.
     */
    protected void setAttributeOrderRod(ByteBuffer rod, int rodSize,
            int iniDataArrayOffset, int dataArrayStep, int attributeID,
            int attributeByteSize, int storageType) {
        FieldInfo attributeLocation = locateAttribute(attributeID);
        basicBlocks[attributeLocation.bb].setAttributeOrderRod(rod, rodSize,
                iniDataArrayOffset, dataArrayStep, attributeLocation.attr,
                attributeByteSize, storageType);
    }

    /**
     * Every setField overload converts the composite fieldID to (component, local field) and
     * writes the value at the one-dimensional index in that component.
     */
    public final void setField(int index, float floatData, int fieldID) {
        FieldInfo attributeLocation = locateAttribute(fieldID);
        basicBlocks[attributeLocation.bb].setField(index, floatData,
                attributeLocation.attr);
    }

    public final void setField(int index, int intData, int fieldID) {
        FieldInfo attributeLocation = locateAttribute(fieldID);
        basicBlocks[attributeLocation.bb].setField(index, intData,
                attributeLocation.attr);
    }

    public final void setField(int index, double doubleData, int fieldID) {
        FieldInfo attributeLocation = locateAttribute(fieldID);
        basicBlocks[attributeLocation.bb].setField(index, doubleData,
                attributeLocation.attr);
    }

    public final void setField(int index, short shortData, int fieldID) {
        FieldInfo attributeLocation = locateAttribute(fieldID);
        basicBlocks[attributeLocation.bb].setField(index, shortData,
                attributeLocation.attr);
    }

    @Override
    public Values getValues(int attr) {
        FieldInfo fieldLoc = locateAttribute(attr);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getValues(fieldLoc.attr);
    }

    @Override
    public double getDouble(IndexSpaceID did, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getDouble(did, fieldLoc.attr);
    }

    @Override
    public float getFloat(IndexSpaceID did, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getFloat(did, fieldLoc.attr);
    }

    @Override
    public int getInt(IndexSpaceID did, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getInt(did, fieldLoc.attr);
    }

    @Override
    public short getShort(IndexSpaceID did, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getShort(did, fieldLoc.attr);
    }

    @Override
    public byte getByte(IndexSpaceID did, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getByte(did, fieldLoc.attr);
    }

    /**
     * The *Attribute getters just forward to the typed getters above.
     */
    public final double getDoubleAttribute(IndexSpaceID did, int fieldNumber) {
        return getDouble(did, fieldNumber);
    }

    public final float getFloatAttribute(IndexSpaceID did, int fieldNumber) {
        return getFloat(did, fieldNumber);

    }

    public final int getIntAttribute(IndexSpaceID did, int fieldNumber) {
        return getInt(did, fieldNumber);

    }

    public final short getShortAttribute(IndexSpaceID did, int fieldNumber) {
        return getShort(did, fieldNumber);
    }

    public final byte getByteAttribute(IndexSpaceID did, int fieldNumber) {
        return getByte(did, fieldNumber);
    }

    /**
     * Takes a precomputed {component index, local field index} pair and skips the locateAttribute
     * scan.
     */
    float getFloatAttribute(IndexSpaceID did, int[] componentFieldLoc) {
        return basicBlocks[componentFieldLoc[0]].getFloat(did,
                componentFieldLoc[1]);
    }

    /**
     * Reads by flattened one-dimensional index instead of an IndexSpaceID.
     */
    public float getIndexedFloatAttribute(int OneDIndex, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getIndexedFloat(OneDIndex, fieldLoc.attr);        
    }

    public short getIndexedShortAttribute(int OneDIndex, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getIndexedShort(OneDIndex, fieldLoc.attr);        
    }

    public int getIndexedIntAttribute(int OneDIndex, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getIndexedInt(OneDIndex, fieldLoc.attr);        
    }

    public double getIndexedDoubleAttribute(int OneDIndex, int fieldNumber) {
        FieldInfo fieldLoc = locateAttribute(fieldNumber);
        BasicBlock block = basicBlocks[fieldLoc.bb];
        return block.getIndexedDouble(OneDIndex, fieldLoc.attr);        
    }
    /**
     * The private FieldInfo overloads skip the field lookup; the bulk copy methods resolve each
     * field once with fieldLocate and then call these for every point.
     */
    private float getIndexedFloatAttribute(int OneDIndex, FieldInfo fieldLoc) {
        return basicBlocks[fieldLoc.bb].getIndexedFloat(OneDIndex, fieldLoc.attr);        
    }
    
    private short getIndexedShortAttribute(int OneDIndex, FieldInfo fieldLoc) {
        return basicBlocks[fieldLoc.bb].getIndexedShort(OneDIndex, fieldLoc.attr);        
    }
    private int getIndexedIntAttribute(int OneDIndex, FieldInfo fieldLoc) {
        return basicBlocks[fieldLoc.bb].getIndexedInt(OneDIndex, fieldLoc.attr);        
    }
    private double getIndexedDoubleAttribute(int OneDIndex, FieldInfo fieldLoc) {
        return basicBlocks[fieldLoc.bb].getIndexedDouble(OneDIndex, fieldLoc.attr);        
    }
    
    /**
     * Copies the requested fields of every point into dstArray, which must hold volume times spec
     * size entries. For example, with fields A, B and volume 3, point order gives A0 B0 A1 B1 A2
     * B2, and field order gives A0 A1 A2 B0 B1 B2.
     */
    public void getShortAttributes(short[] dstArray, RecordSpec recordSpec,
                                   boolean pointOrder) {
        int numAttri = recordSpec.size();
        int numberOfDatums = this.volume();
        int index = 0;
        FieldInfo[] fieldLoc = fieldLocate(recordSpec);
        
        if (pointOrder) {
            for (int i = 0; i < numberOfDatums; i++) {
                for (int j = 0; j < numAttri; j++)
                    dstArray[index++] = getIndexedShortAttribute(i, fieldLoc[j]);
            }

        }
        else {
            for (int j = 0; j < numAttri; j++) {
                for (int i = 0; i < numberOfDatums; i++)
                    dstArray[index++] = getIndexedShortAttribute(i, fieldLoc[j]);
            }
        }
    }
    /**
     * Resolves each field of the spec once, so the bulk copy loops avoid one scan per element.
     */
    private FieldInfo[] fieldLocate(RecordSpec recordSpec) {
        int numAttri = recordSpec.size();
        FieldInfo[] fieldLoc = new FieldInfo[numAttri];
        for (int i = 0; i < numAttri; i++) {
            fieldLoc[i] = locateAttribute(recordSpec.getFieldNumber(i));
        }
        return fieldLoc;
    }
    
    
    /**
     * Same traversal as getShortAttributes, but reads values as doubles.
     */
    public void getDoubleAttributes(double[] dstArray, RecordSpec recordSpec,
                                   boolean pointOrder) {
        int numAttri = recordSpec.size();
        int numberOfDatums = this.volume();
        int index = 0;
        FieldInfo[] fieldLoc = fieldLocate(recordSpec);
        
        if (pointOrder) {
            for (int i = 0; i < numberOfDatums; i++) {
                for (int j = 0; j < numAttri; j++)
                    dstArray[index++] = getIndexedDoubleAttribute(i, fieldLoc[j]);
            }

        }
        else {
            for (int j = 0; j < numAttri; j++) {
                for (int i = 0; i < numberOfDatums; i++)
                    dstArray[index++] = getIndexedDoubleAttribute(i, fieldLoc[j]);
            }
        }
    }
    /**
     * Same traversal as getShortAttributes, but reads values as floats.
     */
    public void getFloatAttributes(float[] dstArray, RecordSpec recordSpec,
                                   boolean pointOrder) {
        int numAttri = recordSpec.size();
        int numberOfDatums = this.volume();
        int index = 0;
        FieldInfo[] fieldLoc = fieldLocate(recordSpec);
        
        if (pointOrder) {
            for (int i = 0; i < numberOfDatums; i++) {
                for (int j = 0; j < numAttri; j++)
                    dstArray[index++] = getIndexedFloatAttribute(i, fieldLoc[j]);
            }

        }
        else {
            for (int j = 0; j < numAttri; j++) {
                for (int i = 0; i < numberOfDatums; i++)
                    dstArray[index++] = getIndexedFloatAttribute(i, fieldLoc[j]);
            }
        }
    }
    /**
     * Same traversal as getShortAttributes, but reads values as ints.
     */
    public void getIntAttributes(int[] dstArray, RecordSpec recordSpec,
                                   boolean pointOrder) {
        int numAttri = recordSpec.size();
        int numberOfDatums = this.volume();
        int index = 0;
        FieldInfo[] fieldLoc = fieldLocate(recordSpec);
        
        if (pointOrder) {
            for (int i = 0; i < numberOfDatums; i++) {
                for (int j = 0; j < numAttri; j++)
                    dstArray[index++] = getIndexedIntAttribute(i, fieldLoc[j]);
            }

        }
        else {
            for (int j = 0; j < numAttri; j++) {
                for (int i = 0; i < numberOfDatums; i++)
                    dstArray[index++] = getIndexedIntAttribute(i, fieldLoc[j]);
            }
        }
    }
 

    /**
     * Fills and returns the shared datum of this block; the returned object
     * is reused by later calls.
     */
    @Override
    public Datum datum(IndexSpaceID did) {
        // Because the shared datum is overwritten, a caller that needs an earlier result must copy
        // it before the next call.
        datum(nullDatum, did);
        return nullDatum;
    }

    @Override
    public void datum(Datum datum, IndexSpaceID did) {
        // The point id is flattened once to a one-dimensional offset, and each attribute is then
        // read at that offset in its own component.
        int NtoOneOffset = computeOffset(did);

        for (int i = 0; i < numOfAttributes; i++ ) {
            FieldInfo fieldLoc = locateAttribute(i);
            BasicBlock block = basicBlocks[fieldLoc.bb];
            // Every attribute is read with getIndexedFloat and stored with setFloat, whatever its
            // storage type.
            datum.setFloat(i,
                    (float) block.getIndexedFloat(NtoOneOffset, fieldLoc.attr));
        }
    }

    @Override
    public void datum(Datum datum, int[] coords) {

        // Same as the IndexSpaceID form, but the offset is computed from raw coordinates.
        int NtoOneOffset = computeOffset(coords);
        for (int i = 0; i < numOfAttributes; i++ ) {
            FieldInfo fieldLoc = locateAttribute(i);
            BasicBlock block = basicBlocks[fieldLoc.bb];
            datum.setFloat(i,
                    (float)  (block.getIndexedFloat(NtoOneOffset, fieldLoc.attr)));
        }
    }

    @Override
    public Datum datum(IndexSpaceID did, RecordSpec spec) {
        // A new datum sized by the full record descriptor; the spec's fields fill positions 0 to
        // spec size - 1.
        Datum returnDatum = getRecordDescriptor().createDatum();
        datum(returnDatum, did, spec);
        return returnDatum;
    }

    @Override
    public void datum(Datum dtm, IndexSpaceID did, FieldIDMapper mp) {
        // Reads the mapper's component fields from this block and writes each one into the datum
        // at the paired composite position.
        int oneDIndex = computeOffset(did);
        int[] cpnID = mp.getComponentFields();
        int[] cpsID = mp.getCompositeFields();
        int len = cpnID.length;
        for (int i = 0; i < len; i++ ) {
            FieldInfo fieldLoc = locateAttribute(cpnID[i]);
            BasicBlock block = basicBlocks[fieldLoc.bb];
            dtm.setFloat(cpsID[i],
                    (float) (block.getIndexedFloat(oneDIndex, fieldLoc.attr)));
        }
    }

    @Override
    public void datum(Datum dtm, IndexSpaceID did, RecordSpec recSpec) {
        // Field attributeIDs[i] of this block lands at datum position i, so the datum's layout
        // follows the order of the spec.
        int oneDIndex = computeOffset(did);
        int[] attributeIDs = recSpec.getFieldNumbers();
        int len = recSpec.size();
        for (int i = 0; i < len; i++ ) {
            FieldInfo fieldLoc = locateAttribute(attributeIDs[i]);
            BasicBlock block = basicBlocks[fieldLoc.bb];
            dtm.setFloat(i,
                    (float) (block.getIndexedFloat(oneDIndex, fieldLoc.attr)));
        }

    }

    /**
     * @param isid
     * @param d
     *            Used to set the value at the given index space id
     */
    @Override
    public void setDatum(IndexSpaceID isid, Datum d) {
        BasicBlock blk = null;
        FieldInfo fieldLoc = null;

        // Unlike the datum readers, writing picks the Datum getter that matches each attribute's
        // storage type, so the values keep their native width.
        int NtoOneOffset = computeOffset(isid);

        for (int i = 0; i < numOfAttributes; i++ ) {
            fieldLoc = locateAttribute(i);
            blk = basicBlocks[fieldLoc.bb];
            int storageType = recordDesc.getStorageType(i);
            switch (storageType) {
            case 2:
                blk.setField(NtoOneOffset, d.getByte(i), fieldLoc.attr);
                break;
            case 5:
                blk.setField(NtoOneOffset, d.getShort(i), fieldLoc.attr);
                break;
            case 7:
                blk.setField(NtoOneOffset, d.getInt(i), fieldLoc.attr);
                break;
            case 8:
                blk.setField(NtoOneOffset, d.getFloat(i), fieldLoc.attr);
                break;
            case 9:
                blk.setField(NtoOneOffset, d.getDouble(i), fieldLoc.attr);
                break;
            default:
                new InternalFaultError(
                        0,
                        "Unsupported storage type code in BinaryFileDataSource.readValue:"
                                + storageType);
            }

        }
    }

    @Override
    public DataBlock subblock(ISBounds db) {
        // The new block uses the same descriptor and the per-attribute layout; a null mapper makes
        // the copy cover every attribute under the same number.
        CompositeBlock returnBlock = new CompositeBlock(db, recordDesc);
        ISBounds dstBounds = returnBlock.getBounds();
        subblock(returnBlock, dstBounds, db, (FieldIDMapper) null);
        return returnBlock;
    }

    @Override
    public void subblock(DataBlock dstBlock, ISBounds dstBounds,
            ISBounds srcBounds) {
        if (dstBlock instanceof CompositeBlock)
            subblock((CompositeBlock) dstBlock, dstBounds, srcBounds);
        else
            new InternalFaultError(1,
                    "Subblock from CompositeBlock to BasicBlock is not implemented .");
    }

    /**
     * Pairs component i with the destination's component i, so both blocks must have the same
     * number and order of components holding the same fields.
     */
    private void subblock(CompositeBlock dstBlock, ISBounds dstBounds,
            ISBounds srcBounds) {

        int numBlocks = basicBlocks.length;
        for (int i = 0; i < numBlocks; i++ ) {
            basicBlocks[i].subblock(dstBlock.basicBlocks[i], dstBounds,
                    srcBounds);
        }
    }

    @Override
    public void subblock(DataBlock dstBlock, ISBounds dstBounds,
            ISBounds srcBounds, FieldIDMapper mp) {
        if (dstBlock instanceof CompositeBlock)
            subblock((CompositeBlock) dstBlock, dstBounds, srcBounds, mp);
        else
            new InternalFaultError(1,
                    "Subblock from CompositeBlock to BasicBlock is not implemented .");

    }

    private void subblock(CompositeBlock dstBlock, ISBounds dstBounds,
            ISBounds srcBounds, FieldIDMapper mp) {
        // With no mapper given, one is built from the attribute count, so every attribute is
        // copied.
        if (mp == null) {
            mp = new FieldIDMapper(this.getNumAttributes());
        }

        int[] componentFields = mp.getComponentFields();
        int[] compositeFields = mp.getCompositeFields();
        int size = mp.size();
        int cpn[] = new int[1];
        int cps[] = new int[1];

        // Each mapped field is copied on its own: it is located in both blocks, and a one-entry
        // mapper between the two local indices drives the copy. This works even when the two
        // blocks use different layouts.
        for (int i = 0; i < size; i++ ) {
            FieldInfo srcLoc = locateAttribute(componentFields[i]);
            FieldInfo dstLoc = dstBlock.locateAttribute(compositeFields[i]);
            cpn[0] = srcLoc.attr;
            cps[0] = dstLoc.attr;
            FieldIDMapper idmapper = new FieldIDMapper(cpn, cps);
            BasicBlock srcBlk = basicBlocks[srcLoc.bb];
            BasicBlock dstBlk = dstBlock.basicBlocks[dstLoc.bb];
            srcBlk.subblock(dstBlk, dstBounds, srcBounds, idmapper);
        }
    }

    @Override
    public DataBlock subblock(ISBounds srcBounds, RecordSpec rs) {
        // A null spec selects every attribute.
        if (rs == null) {
            rs = new RecordSpec(this.getNumAttributes());
        }
        int[] componentFields = rs.getFieldNumbers();
        RecordDescriptor recdescriptor = getRecordDescriptor();
        // The new block's descriptor lists only the selected attributes, in spec order, and its
        // bounds are the requested source region.
        AttributeDescriptor[] attriDesc = new AttributeDescriptor[componentFields.length];
        for (int i = 0; i < componentFields.length; i++ ) {
            attriDesc[i] = recdescriptor.getAttribute(componentFields[i]);
        }
        RecordDescriptor rdescriptor = new RecordDescriptor(attriDesc);
        CompositeBlock cBlock = new CompositeBlock(srcBounds, rdescriptor);

        subblock(cBlock, cBlock.getBounds(), srcBounds, rs);
        return cBlock;
    }

    @Override
    public void subblock(DataBlock dstBlock, ISBounds dstBounds,
            ISBounds srcBounds, RecordSpec spec) {
        if (dstBlock instanceof CompositeBlock)
            subblock((CompositeBlock) dstBlock, dstBounds, srcBounds, spec);
        else
            new InternalFaultError(1,
                    "Subblock from CompositeBlock to BasicBlock is not implemented .");
    }

    private void subblock(CompositeBlock dstBlock, ISBounds dstBounds,
            ISBounds srcBounds, RecordSpec spec) {
        // A null spec selects every attribute. Source field componentFields[i] is written to
        // destination field i, so the destination must be laid out in spec order.
        if (spec == null) {
            spec = new RecordSpec(this.getNumAttributes());
        }
        int[] componentFields = spec.getFieldNumbers();
        int size = spec.size();
        int cpn[] = new int[1];
        int cps[] = new int[1];

        for (int i = 0; i < size; i++ ) {
            FieldInfo srcLoc = locateAttribute(componentFields[i]);
            FieldInfo dstLoc = dstBlock.locateAttribute(i);
            cpn[0] = srcLoc.attr;
            cps[0] = dstLoc.attr;
            FieldIDMapper idmapper = new FieldIDMapper(cpn, cps);
            BasicBlock srcBlk = basicBlocks[srcLoc.bb];
            BasicBlock dstBlk = dstBlock.basicBlocks[dstLoc.bb];
            srcBlk.subblock(dstBlk, dstBounds, srcBounds, idmapper);
            
        }
    }

    /**
     * Each bulk setter replaces the whole column of one composite attribute inside its owning
     * component, addressed by local field index.
     */
    @Override
    public void setDoubles(int attr, double[] newValues) {
        FieldInfo where = locateAttribute(attr);
        basicBlocks[where.bb].setDoubles(where.attr,newValues);
    }

    @Override
    public void setFloats(int attr, float[] newValues) {
        FieldInfo where = locateAttribute(attr);
        basicBlocks[where.bb].setFloats(where.attr,newValues);        
    }

    @Override
    public void setInts(int attr, int[] newValues) {
        FieldInfo where = locateAttribute(attr);
        basicBlocks[where.bb].setInts(where.attr,newValues);        
    }

    @Override
    public void setShorts(int attr, short[] newValues) {
        FieldInfo where = locateAttribute(attr);
        basicBlocks[where.bb].setShorts(where.attr,newValues);        
        
    }

    @Override
    public void setBytes(int attr, byte[] newValues) {
        FieldInfo where = locateAttribute(attr);
        basicBlocks[where.bb].setBytes(where.attr,newValues);        
        
    }

    @Override
    public void setValues(int attr, Values newValues) {
        FieldInfo where = locateAttribute(attr);
        basicBlocks[where.bb].setValues(where.attr,newValues);        
    }

}
