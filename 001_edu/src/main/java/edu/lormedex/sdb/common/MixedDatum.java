/*
 * Holds one record of numeric attributes of mixed types, packed into a single byte array whose
 * layout comes from a RecordDescriptor giving each attribute's storage type and byte offset. Every
 * constructor first settles the descriptor, then allocates the byte array and wraps it in a
 * ByteBuffer. After that, typed setters and getters read and write the bytes in place, converting
 * between the caller's type and the stored type. On top of those accessors sit copying, raw byte
 * assignment, concatenation of several datums into one, and subsetting by a RecordSpec. Errors are
 * handled by constructing SDBError-family objects inside catch blocks and default branches rather
 * than by declaring exceptions.
 */
package edu.lormedex.sdb.common;

import java.nio.ByteBuffer;

public class MixedDatum extends Datum {

    /**
     * Describes the attributes; its storage type and byte offset for attribute i drive every typed
     * accessor below.
     */
    private RecordDescriptor recDesc = null;
    /**
     * Backing bytes for all attributes; its length is the record's byteSize.
     */
    private byte[] values = null;
    /**
     * Wraps values, so absolute puts and gets through it change the same array that assign,
     * setBytes and the copy methods touch directly; whenever values is replaced, buffer must be
     * rewrapped or the typed accessors would work on the old array.
     */
    private ByteBuffer buffer = null;

    /**
     * Keeps rd itself rather than a copy, and starts with rd.byteSize() zero bytes, so every
     * attribute reads as zero until it is set.
     */
    public MixedDatum(RecordDescriptor rd) {
        recDesc = rd;
        values = new byte[rd.byteSize()];
        buffer = ByteBuffer.wrap(values);
    }

    /**
     * Builds a type string of numvalues 'f' characters (3 gives "fff") and lets RecordDescriptor
     * parse it; the bytes start zeroed.
     */
    public MixedDatum(int numvalues) {
        /* construct a RecordDescriptor out of a string */
        StringBuffer types = new StringBuffer();

        for (int i = 0; i < numvalues; i++) {
            types.append("f");
        }

        this.recDesc = new RecordDescriptor(new String(types));
        values = new byte[recDesc.byteSize()];
        buffer = ByteBuffer.wrap(values);
    }

    /**
     * Same descriptor as the count constructor, with one 'f' per element, then each value goes
     * through setFloat so it is written in whatever storage the descriptor gives that slot.
     */
    public MixedDatum(float[] vals) {
        /* Construct a Datum and initialize its values */

        /* construct a RecordDescriptor out of a string */
        StringBuffer types = new StringBuffer();

        for (int i = 0; i < vals.length; i++) {
            types.append("f");
        }

        this.recDesc = new RecordDescriptor(new String(types));
        values = new byte[recDesc.byteSize()];
        buffer = ByteBuffer.wrap(values);

        /* Initialize the values */
        for (int i = 0; i < vals.length; i++) {
            this.setFloat(i, vals[i]);
        }
    }

    /**
     * Takes rd.byteSize() bytes from the source starting at startIndex; with byteSize 12 and
     * startIndex 24 it reads source indices 24 to 35. Nothing is caught here, so a source shorter
     * than startIndex plus byteSize ends the constructor with an ArrayIndexOutOfBoundsException.
     */
    public MixedDatum(RecordDescriptor rd, byte[] values, int startIndex) {
        recDesc = rd;
        this.values = new byte[rd.byteSize()];
        buffer = ByteBuffer.wrap(this.values);

        /* Read the input Datum */
        for (int i = 0; i < rd.byteSize(); i++) {
            this.values[i] = values[startIndex + i];
        }
    }

    /**
     * Uses the descriptor's character-and-count constructor instead of building a type string,
     * then stores each element through setInt.
     */
    public MixedDatum(int[] vals){
        recDesc = new RecordDescriptor('i', vals.length);
        this.values = new byte[recDesc.byteSize()];
        buffer = ByteBuffer.wrap(this.values);

        for(int i=0; i<vals.length; i++) {
           this.setInt(i,vals[i]);
        }

    }

    /**
     * Deep copy: both the descriptor and the byte array are duplicated, and the buffer wraps the
     * new array, so writes to either datum never reach the other.
     */
    public MixedDatum(MixedDatum d) {
        /* Copy constructor */
        recDesc = d.recDesc.copy();
        values = d.values.clone();
        buffer = ByteBuffer.wrap(values);
    }

    /* construct a MixedDatum from a generic Datum */
    public MixedDatum(Datum d) {
        // A MixedDatum argument is deep-copied as in the copy constructor; the other Datum kinds
        // get a uniform descriptor of one type character repeated d.size() times, filled element
        // by element through the matching typed getter and setter so no conversion happens.
        if(d instanceof MixedDatum) {
            /* Copy constructor */
            recDesc = ((MixedDatum)d).recDesc.copy();
            values = ((MixedDatum)d).values.clone();
            buffer = ByteBuffer.wrap(values);
        }else {
            if(d instanceof DoubleDatum) {
                recDesc = new RecordDescriptor('d', d.size());
                values = new byte[recDesc.byteSize()];
                buffer = ByteBuffer.wrap(values);
                /* initialize values */
                for(int i=0; i<d.size(); i++) {
                    this.setDouble(i,d.getDouble(i));
                }
            }
            else if(d instanceof FloatDatum) {
                recDesc = new RecordDescriptor('f', d.size());
                values = new byte[recDesc.byteSize()];
                buffer = ByteBuffer.wrap(values);
                /* initialize values */
                for(int i=0; i<d.size(); i++) {
                    this.setFloat(i,d.getFloat(i));
                }
            }
            else if(d instanceof IntDatum) {
                recDesc = new RecordDescriptor('i', d.size());
                values = new byte[recDesc.byteSize()];
                buffer = ByteBuffer.wrap(values);
                /* initialize values */
                for(int i=0; i<d.size(); i++) {
                    this.setInt(i,d.getInt(i));
                }
            }
            else if(d instanceof ShortDatum) {
                recDesc = new RecordDescriptor('s', d.size());
                values = new byte[recDesc.byteSize()];
                buffer = ByteBuffer.wrap(values);
                /* initialize values */
                for(int i=0; i<d.size(); i++) {
                    this.setShort(i,d.getShort(i));
                }
            }
            else if(d instanceof ByteDatum) {
                recDesc = new RecordDescriptor('b', d.size());
                values = new byte[recDesc.byteSize()];
                buffer = ByteBuffer.wrap(values);
                /* initialize values */
                for(int i=0; i<d.size(); i++) {
                    this.setByte(i,d.getByte(i));
                }
            }
        }
    }

    /**
     * The cast to Datum[] makes overload resolution pick the Datum[] constructor; without it this
     * call would resolve back to this constructor and recurse.
     */
    public MixedDatum(MixedDatum[] datums) {
        this((Datum[]) datums);
    }

    /* construct a MixedDatum from an array of Datum */
    public MixedDatum(Datum[] datums) {

        /* total byte count and attribute count */
        int totalSize = 0;
        // numAttr sizes the combined attribute list, and totalSize sizes the combined byte array.
        int numAttr = 0;

        // Entries that are already MixedDatum are used as they are, without copying, because they
        // are only read; other Datum kinds are converted first.
        MixedDatum[] mDatums = new MixedDatum[datums.length];

        /* convert to MixedDatums and determine total size */
        for (int i = 0; i < datums.length; i++) {
            // The conversion gives every part a RecordDescriptor and a raw byte array, so all of
            // them can be joined the same way.
            if(datums[i] instanceof MixedDatum) {
                mDatums[i] = (MixedDatum)datums[i];
            }else {
                mDatums[i] = new MixedDatum(datums[i]);
            }
            numAttr += mDatums[i].size();
            totalSize += mDatums[i].getRecordDescriptor().byteSize();
        }

        /* Create the new RecordDescriptor */
        AttributeDescriptor[] ad = new AttributeDescriptor[numAttr];
        // Attribute descriptors are taken in part order, and within each part in attribute order,
        // so the combined record lists the first part's attributes first; the descriptor objects
        // are shared, not copied.
        int attr = 0;
        for(int i = 0; i < mDatums.length; i++) {
            RecordDescriptor rd = mDatums[i].getRecordDescriptor();
            for(int j = 0; j < mDatums[i].size(); j++) {
                ad[attr++] = rd.getAttribute(j);
            }
        }

        /* Create the RecordDescriptor and the byte[] to hold values */
        recDesc = new RecordDescriptor(ad);
        // If the parts have byteSize 8 and 12, this array holds 20 bytes, and the second part's
        // bytes start at index 8, in the same order as the attribute list built above.
        values = new byte[totalSize];

        /* Copy the data into the new array */
        int valIndex = 0;
        // A raw byte copy, so each attribute keeps its stored type and bit pattern with no
        // conversion.
        for (int i = 0; i < mDatums.length; i++) {
            MixedDatum md = mDatums[i];
            for (int j = 0; j < md.byteSize(); j++) {
                values[valIndex++] = md.values[j];
            }
        }

        /* Initialize the buffer */
        buffer = ByteBuffer.wrap(values);
    }

    /**
     * Goes through the copy constructor, so the clone shares neither the descriptor nor the bytes
     * with this datum.
     */
    @Override public Object clone() {
        return new MixedDatum(this);
    }

    /*
     * copy the contents of this MixedDatum to the argument MixedDatum
     * i.e. a deep copy because assignment would result in a shallow copy
     *
     * This copy can only succeed if both values arrays are the same size
     */
    public void copyTo(MixedDatum d) {
        // Copies the raw bytes without comparing descriptors, so d reads them under its own
        // layout; d.values must be at least as long as this datum's values. A null d, or a null
        // values array on either side, lands in the NullPointerException branch.
        try {
            System.arraycopy(values, 0, d.values, 0, values.length);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Raised when d's array is shorter than this one.
            new SDBError(1, "Datum size mismatch.");
        }
        catch (NullPointerException e) {
            if (d == null) {
                new IllegalArgumentError(1,
                                         "Argument Datum was null or had no data.");
            }
            else {
                new InternalFaultError(1,
                                       "This Datum has no data.");
            }
        }
    }

    /* copy the contents of this MixedDatum to the argument Datum */
    @Override
    public void copyTo(Datum d) {
        // Loops over d.size() and picks the getter/setter pair from this datum's storage type at
        // each index, so the value leaves at its stored width and d's setter does any conversion.
        // Codes 2, 5, 7, 8 and 9 map to byte, short, int, float and double accessors.
        try {
            for(int i=0; i<d.size(); i++) {
                switch(recDesc.getAttribute(i).getStorageType()) {
                    case 2:
                        d.setByte(i,this.getByte(i));
                        break;
                    case 5:
                        d.setShort(i,this.getShort(i));
                        break;
                    case 7:
                        d.setInt(i,this.getInt(i));
                        break;
                    case 8:
                        d.setFloat(i,this.getFloat(i));
                        break;
                    case 9:
                        d.setDouble(i,this.getDouble(i));
                        break;
                    default:
                        new SDBError(2, "Unsupported type in MixedDatum copy");
                        // Other storage codes still pass the value on, going through the float
                        // accessors.
                        d.setFloat(i, this.getFloat(i));
                        break;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            new SDBError(1, "Datum size mismatch.");
        }
        catch (NullPointerException e) {
            if (d == null) {
                new IllegalArgumentError(1,
                                         "Argument Datum was null.");
            }
            else {
                new InternalFaultError(1,
                                       "This Datum has no data.");
            }
        }
    }

    /* assign values in 'data' to this Datum */
    public void assign(byte[] data) {
        // Reads the input from index 0.
        this.assign(data, 0);
    }

    /* assign values in 'data' to this Datum */
    /* begin reading 'data' at 'startIndex'  */
    public void assign(byte[] data, int startIndex) {
        // Overwrites every byte of this datum. If values has 8 bytes but data holds only 5 from
        // startIndex 0, bytes 0 to 4 are copied before index 5 fails, so a short input leaves a
        // partly updated datum.
        try {
            for(int i=0; i<values.length; i++) {
                values[i] = data[startIndex + i];
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            /* there wasn't enough data to fill this Datum */
            new IllegalArgumentError(2,
                                     "Tried to assign to a MixedDatum with too little input.");
        }
    }

    /**
     * The parameter values shadows the field, which is why the field is written as this.values.
     * Only the first numAttributes attributes are read, taken as one run of bytes starting at
     * offset 0.
     */
    public void assign(byte[] values, int startIndex, int numAttributes) {
        /* clamp numAttributes to this Datum's actual size */
        if (numAttributes > this.size()) {
            new IllegalArgumentError(2,
                                     "Too many attributes in assign method parameter.");
            // A count larger than the attribute total is cut back to size() after the error object
            // is built, so the copy goes ahead.
            numAttributes = this.size();
        }

        int copySize = 0;

        /* determine size of attributes to be used from 'data' */
        for (int i=0; i<numAttributes; i++) {
            // With attribute sizes 4, 2 and 8 and numAttributes 2, copySize is 6, so
            // this.values[0..5] receives the input's startIndex to startIndex+5.
            copySize += recDesc.getAttribute(i).byteSize();
        }

        try {
            /* read attributes from 'data' */
            for(int i=0; i<copySize; i++) {
                this.values[i] = values[startIndex + i];
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            /* there wasn't enough data to fill this Datums attributes */
            new IllegalArgumentError(1,
                                     "Tried to assign to a MixedDatum with too little input.");
        }
    }

    /* equality check for MixedDatums, not implemented for other Datum types */
    @Override public boolean equals(Object o) {
        // Any non-MixedDatum argument fails the cast, and a null one fails on d.values; both
        // exceptions are caught, and the result is false.
        try {
            MixedDatum d = (MixedDatum)o;

            /* MixedDatums of different length are not equal */
            if(d.values.length != values.length) {
                return false;
            }

            // Only raw bytes are compared, not descriptors, so two records with different
            // attribute types but identical bytes count as equal.
            for(int i=0; i<values.length; i++) {
                if(values[i] != d.values[i]) {
                    return false;
                }
            }
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    //Setters

    @Override
    public void setDouble(int i, double v){
        // The double is cast down to the slot's stored type before the absolute put; for a byte
        // slot, 300.7 becomes int 300 and then byte 44. Absolute puts leave the buffer's position
        // alone, so setters can run in any order.
        try {
            switch(recDesc.getStorageType(i)) {
                case 2:
                    // Storage code 2 holds one byte, 5 a short, 7 an int, 8 a float and 9 a
                    // double, matching the ByteBuffer call in each case.
                    buffer.put(recDesc.byteOffset(i), (byte) v);
                    break;
                case 5:
                    buffer.putShort(recDesc.byteOffset(i), (short) v);
                    break;
                case 7:
                    buffer.putInt(recDesc.byteOffset(i), (int) v);
                    break;
                case 8:
                    buffer.putFloat(recDesc.byteOffset(i), (float) v);
                    break;
                case 9:
                    buffer.putDouble(recDesc.byteOffset(i), v);
                    break;
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        catch (ArithmeticException aex) {
            new SDBError(1,
                         "Error casting double to byte");
        }
    }
    @Override
    public void setFloat(int i, float v){
        // Same dispatch as setDouble; a double slot widens the float exactly, while narrower slots
        // truncate it through the cast.
        try {
            switch(recDesc.getStorageType(i)) {
                case 2:
                    buffer.put(recDesc.byteOffset(i), (byte) v);
                    break;
                case 5:
                    buffer.putShort(recDesc.byteOffset(i), (short) v);
                    break;
                case 7:
                    buffer.putInt(recDesc.byteOffset(i), (int) v);
                    break;
                case 8:
                    buffer.putFloat(recDesc.byteOffset(i), v);
                    break;
                case 9:
                    buffer.putDouble(recDesc.byteOffset(i), v);
                    break;
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        catch (ArithmeticException aex) {
            new SDBError(1,
                         "Error casting float to byte");
        }
    }

    @Override
    public void setInt(int i, int v){
        try {
            // A float slot (code 8) rounds large ints: 16777217 is stored as 16777216.
            switch(recDesc.getStorageType(i)) {
                case 2:
                    buffer.put(recDesc.byteOffset(i), (byte) v);
                    break;
                case 5:
                    buffer.putShort(recDesc.byteOffset(i), (short) v);
                    break;
                case 7:
                    buffer.putInt(recDesc.byteOffset(i), v);
                    break;
                case 8:
                    buffer.putFloat(recDesc.byteOffset(i), v);
                    break;
                case 9:
                    buffer.putDouble(recDesc.byteOffset(i), v);
                    break;
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        catch (ArithmeticException aex) {
            new SDBError(1,
                         "Error casting int to byte");
        }
    }

    @Override
    public void setShort(int i, short v){
        try {
            // Narrower slots keep only the low bits: short 300 in a byte slot becomes 44.
            switch(recDesc.getStorageType(i)) {
                case 2:
                    buffer.put(recDesc.byteOffset(i), (byte) v);
                    break;
                case 5:
                    buffer.putShort(recDesc.byteOffset(i), v);
                    break;
                case 7:
                    buffer.putInt(recDesc.byteOffset(i), (int) v);
                    break;
                case 8:
                    buffer.putFloat(recDesc.byteOffset(i), (float) v);
                    break;
                case 9:
                    buffer.putDouble(recDesc.byteOffset(i), (double) v);
                    break;
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
    }

    @Override
    public void setByte(int i, byte v){
        try {
            // A byte fits every slot type, so each wider case only sign-extends it: byte -1
            // becomes short -1, int -1, -1.0f or -1.0.
            switch(recDesc.getStorageType(i)) {
                case 2:
                    buffer.put(recDesc.byteOffset(i), v);
                    break;
                case 5:
                    buffer.putShort(recDesc.byteOffset(i), (short) v);
                    break;
                case 7:
                    buffer.putInt(recDesc.byteOffset(i), (int) v);
                    break;
                case 8:
                    buffer.putFloat(recDesc.byteOffset(i), (float) v);
                    break;
                case 9:
                    buffer.putDouble(recDesc.byteOffset(i), (double) v);
                    break;
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }

            if (recDesc.getStorageType(i) == 2) {
                buffer.put(recDesc.byteOffset(i), v);
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
    }

    //Getters, try casting non-specific types to larger types

    @Override
    public double getDouble(int i) {
        // Every stored type widens to double, so this getter never loses a value; it returns NaN
        // only when the switch falls through to default or the catch runs.
        try {
            switch(recDesc.getStorageType(i)) {
                case 2:
                    return buffer.get(recDesc.byteOffset(i));
                case 5:
                    return buffer.getShort(recDesc.byteOffset(i));
                case 7:
                    return buffer.getInt(recDesc.byteOffset(i));
                case 8:
                    return buffer.getFloat(recDesc.byteOffset(i));
                case 9:
                    return buffer.getDouble(recDesc.byteOffset(i));
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        return Double.NaN;
    }

    @Override
    public float getFloat(int i) {
        // An int slot may round (16777217 reads as 16777216.0f), and a double slot is narrowed to
        // float; NaN is the fallback.
        try {
            switch(recDesc.getStorageType(i)) {
                case 2:
                    return buffer.get(recDesc.byteOffset(i));
                case 5:
                    return buffer.getShort(recDesc.byteOffset(i));
                case 7:
                    return buffer.getInt(recDesc.byteOffset(i));
                case 8:
                    return buffer.getFloat(recDesc.byteOffset(i));
                case 9:
                    return (float) buffer.getDouble(recDesc.byteOffset(i));
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        return Float.NaN;
    }

    @Override
    public int getInt(int i) {
        try {
            // Float and double slots truncate toward zero, so -2.7 reads as -2; when no case
            // returns, the result is Integer.MAX_VALUE.
            switch(recDesc.getStorageType(i)) {
                case 2:
                    return buffer.get(recDesc.byteOffset(i));
                case 5:
                    return buffer.getShort(recDesc.byteOffset(i));
                case 7:
                    return buffer.getInt(recDesc.byteOffset(i));
                case 8:
                    return (int) buffer.getFloat(recDesc.byteOffset(i));
                case 9:
                    return (int) buffer.getDouble(recDesc.byteOffset(i));
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        // Integer.MAX_VALUE is also a value a slot can actually hold, so callers cannot tell it
        // apart from a stored value.
        return Integer.MAX_VALUE;
    }

    @Override
    public short getShort(int i) {
        try {
            // Wider slots keep only the low 16 bits, so int 70000 reads as 4464; the fallback is
            // Byte.MAX_VALUE, that is 127.
            switch(recDesc.getStorageType(i)) {
                case 2:
                    return buffer.get(recDesc.byteOffset(i));
                case 5:
                    return buffer.getShort(recDesc.byteOffset(i));
                case 7:
                    return (short) buffer.getInt(recDesc.byteOffset(i));
                case 8:
                    return (short) buffer.getFloat(recDesc.byteOffset(i));
                case 9:
                    return (short) buffer.getDouble(recDesc.byteOffset(i));
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        return Byte.MAX_VALUE;
    }

    @Override
    public byte getByte(int i) {
        try {
            // Wider slots are cut to a byte, so a float 200.0 reads as -56; the fallback is
            // Byte.MAX_VALUE, 127.
            switch(recDesc.getStorageType(i)) {
                case 2:
                    return buffer.get(recDesc.byteOffset(i));
                case 5:
                    return (byte) buffer.getShort(recDesc.byteOffset(i));
                case 7:
                    return (byte) buffer.getInt(recDesc.byteOffset(i));
                case 8:
                    return (byte) buffer.getFloat(recDesc.byteOffset(i));
                case 9:
                    return (byte) buffer.getDouble(recDesc.byteOffset(i));
                default:
                    new SDBError(2,
                                 "Unimplemented StorageType: " + recDesc.getStorageType(i));
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            new SDBError(1,
                         "Invalid attr index: " + i);
        }
        return Byte.MAX_VALUE;
    }

    @Override
    public void setBytes(byte[] newVals) {
        // Copies min(byteSize, newVals.length) raw bytes from index 0. With a shorter input, the
        // remaining bytes keep their old values; with a longer one, its extra elements are
        // skipped.
        int count = this.byteSize();

        if(newVals.length < count) {
            count = newVals.length;
            new SDBError(1,
                         "Datum.setBytes: extra array elements ignored.");
        }

        for(int i=0; i<count; i++) {
            values[i] = newVals[i];
        }
    }

    @Override
    public Values getValues() {
        // Passes this datum's own descriptor and byte array to MixedValues.
        return new MixedValues(recDesc, values);
    }

    /* subset a new Datum according to spec */
    @Override
    public Datum subset(RecordSpec spec) {
        /* get the RecordSpec's size */
        int specsize = spec.size();

        /* create new RecordDescriptor */
        AttributeDescriptor[] ad = new AttributeDescriptor[specsize];
        // The new descriptor lists the chosen attributes in spec order, so spec field numbers 2
        // then 0 reverse their order, and a repeated field number repeats the attribute.
        for(int i=0; i<specsize; i++) {
            ad[i] = recDesc.getAttribute(spec.getFieldNumber(i));
        }
        // The new datum starts zeroed and receives only the selected bytes below.
        RecordDescriptor newRD = new RecordDescriptor(ad);

        /* create new MixedDatum to be returned */
        MixedDatum newdatum = new MixedDatum(newRD);

        /* byte offsets for original record and new record */
        int[] thisOff = recDesc.byteOffsets();
        // Offsets are looked up once per record: thisOff finds each source attribute, newOff its
        // place in the packed subset.
        int[] newOff  = newRD.byteOffsets();

        /* copy the values specified by RecordSpec to the new Datum */
        for (int i=0; i<specsize; i++) {
            /* start index in original record */
            int srcStart = thisOff[spec.getFieldNumber(i)];
            /* start index in new record */
            int dstStart = newOff[i];
            /* number of iterations to perform */
            for(int j=0; j<newRD.attributeByteSizes()[i]; j++) {
                // Raw bytes are copied, so each attribute keeps its stored type; if thisOff is [0,
                // 4, 12] and spec picks field 2 first, its bytes come from index 12 and land at
                // newOff[0], which is 0.
                newdatum.values[dstStart + j] = this.values[srcStart + j];
            }
        }

        return newdatum;
    }

    /* subset data into argument MixedDatum */
    public void subset(MixedDatum d, RecordSpec spec) {
        /* get the RecordSpec's size */
        int specsize = spec.size();

        // Unlike the Datum overload, the accessor pair is chosen from d's storage type at position
        // i, so each value is read from this datum already converted to the destination's type; d
        // must have at least spec.size() attributes.
        try {
            /* copy values as specified by RecordSpec */
            for (int i=0; i<specsize; i++) {
	       int srcIndex = spec.getFieldNumber(i);
	       // Taken from the destination, so a source double copied into an int slot goes through
	       // getInt, which truncates.
	       int type = d.recDesc.getStorageType(i);
	       switch (type) {
		   case 2:
	              d.setByte(i, this.getByte(srcIndex));
                      break;
		   case 5:
                      d.setShort(i, this.getShort(srcIndex));
                      break;
		   case 7:
                      d.setInt(i, this.getInt(srcIndex));
                      break;
		   case 8:
                      d.setFloat(i, this.getFloat(srcIndex));
                      break;
                   case 9:
                      d.setDouble(i, this.getDouble(srcIndex));
                      break;
		   default:
		      new SDBError(2,
				   "Unsupported type: " + type);
		      break;
	       }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            new IllegalArgumentError(1,
                "Argument datum was not large enough for RecordSpec.");
        }
    }

    /* subset data into argument Datum */
    @Override
    public void subset(Datum d, RecordSpec spec) {
        /* get the RecordSpec's size */
        int specsize = spec.size();

        // The accessor pair follows this datum's storage type at the selected field, so values
        // leave at their stored width and d's own setters convert them.
        try {
            /* copy values as specified by RecordSpec */
            for(int i=0; i<specsize; i++) {
                int srcIndex = spec.getFieldNumber(i);
                int type = this.recDesc.getStorageType(srcIndex);
                switch (type) {
                    case 2:
                        d.setByte(i, this.getByte(srcIndex));
                        break;
                    case 5:
                        d.setShort(i, this.getShort(srcIndex));
                        break;
                    case 7:
                        d.setInt(i, this.getInt(srcIndex));
                        break;
                    case 8:
                        d.setFloat(i, this.getFloat(srcIndex));
                        break;
                    case 9:
                        d.setDouble(i, this.getDouble(srcIndex));
                        break;
                    default:
                        new SDBError(2,
                            "Unsupported type: " + type);
                        break;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            new IllegalArgumentError(1,
                "RecordSpec was too large.");
        }
    }

    @Override
    public String toString() {
        /* build a string of the raw bytes */
        int size = values.length;
        // Prints the raw signed bytes rather than attribute values, for example {1, -2, 3}; the
        // loop stops one short so the last byte goes in without a trailing comma.
        String result = new String("{");
        int i = 0;

        for (i = 0; i < size - 1; i++) {
            result = result + values[i] + ", ";
        }
        // Guards the empty case, where i is 0 and values[0] does not exist.
        if (size > 0)
            result = result + values[i];
        result = result + "}";

        return result;
    }

    @Override
    public int size() {
        // Counts attributes from the descriptor, while byteSize counts bytes.
        return this.recDesc.size();
    }

    @Override
    public int byteSize() {
        return values.length;
    }

    @Override
    public int getStorageType() {
        // Returns the fixed code 11 for the record as a whole; per-attribute storage codes come
        // from recDesc instead.
        return 11;
    }

    public RecordDescriptor getRecordDescriptor() {
        // Returns the descriptor object itself, the same one the Datum[] constructor reads
        // attributes from.
        return recDesc;
    }
}
