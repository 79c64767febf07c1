package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.SDBError;

/**
 * DSPartitionedStencil features an abstract interface that iterates over partitions 
 * and enumerates them.  Each stencil has an associated partitioning, 
 * which has the range of the entire stencil, as well as partition dimensions.
 * A stencil may contain any subset of vectors from the associated partitioning.
 * 
 */
public abstract class DSPartitionedStencil extends DSStencil {

    
    
    // ---- INSTANCE VARIABLES -----------------------------------------------------------------

    /** The partitioning used for this stencil -- assumed regular and cartesian. */
    protected RegularISPartitioning partitioning;
    
    
    // Numbers used as values in output streams use Java binary sign, big-endian format.

    /**
     * Output stream format bookkeeping: the total number of bytes of the 
     * partition list representation, header included.  This is set during
     * the conversion of the stencil to its byte representation.
     */
    protected int partitionListBytesLength = 0;

   
    /**
     * Output stream format bookkeeping: the number of bytes of the header
     * that precedes the partition values in the byte representation.
     */
    protected int headerLength = 4;
    
    
    /**
     * Filled once in the constructor; getPartitioningDimensions hands out copies.
     */
    protected int[] partitioningDimensionsArray;
    
    
    // ---- CONSTRUCTOR(S) ---------------------------------------------------------------------
    
    /** 
     * Instantiates a DSPartitionedStencil with the specified partitioning.
     */
    public DSPartitionedStencil(RegularISPartitioning partitioning) {
        // The space bounds of the whole partitioning become the stencil's bounds.
        super(partitioning.getSpaceBounds());
        // The array is sized to the partitioning's dimension count.
        partitioningDimensionsArray = partitioning.getPartitioningDimensions(new int[partitioning.dim()]);
        this.partitioning = partitioning;
    }
    
    
    // ---- METHODS ----------------------------------------------------------------------------
    
    
    /**
     * Converts the partition list to the output byte stream representation.
     * For efficiency, this representation bundles together
     * the offsets of all active partitions of the stencil.
     *   
     * Populates the byte array given bookkeeping about the 
     * size of the stencil and bytes needed for each value.  The active partition 
     * offsets are represented as ints 
     * of the number of bytes as determined by the total numbers of partitions in the 
     * stencil partitioning.
     * 
     * The number of bytes used for each value (NBUV) is 
     * determined by the full volume of the stencil partitioning.
     * int values are represented in Java binary format, with big-endian byte ordering.
     * 
     * Stencil partition list format: separators are implicitly known from the NBUV.
     *   
     *   Header
     *       size : 2  (low 16 bits of the int, 2 bytes)
     *      size  : 1  (its third byte, so counts up to 2^24 - 1 survive)
     *      NBUV  : 1  (int using 1 byte, at most 4)
     *      
     *   Partition values
     *      value1: NBUV bytes
     *      ...
     *      valueN: NBUV bytes  
     * 
     * @param bytes  a byte array to fill, or null; a new one is created
     *                  if it is null or too short.
     * @return the byte array representation of this stencil's partition list
     */
    public byte[] getPartitionListBytes(byte[] bytes) {
        
        // fill method locals
        int len = size();
        int partitioningDim = partitioning.dim();
        // 1 to 4 bytes, chosen from the partitioning volume.
        int bytesPerValue = chooseBytesPerValue();
        
        // For example, 3 active partitions with volume 300 use 2 bytes each, giving 3*2 + 4 = 10
        // bytes. This is recorded even when the caller's array is longer.
        partitionListBytesLength = (len*bytesPerValue + headerLength);
        
        // If no array provided, or byte array is too short, 
        // construct one just the right size.
        if(bytes == null || bytes.length < (len*bytesPerValue + headerLength)) {
            bytes = new byte[len*bytesPerValue
                                          + headerLength];
        }

        // Encode the low 16 bits of the number of partition offsets with 2 bytes, no sign
        bytes[0] = (byte)((len & 0xff00) >>> 8);
        bytes[1] = (byte)(len & 0xff);
         
        // Encode bytesPerValue in 1 byte, after the third byte of the count
        short value = (short)bytesPerValue;
        bytes[2] = (byte)((len & 0xff0000) >>> 16);
        bytes[3] = (byte)(value & 0xff);
        
        // For each set (non-null),
        // convert the partition offsets to bytes and put them in the array 
        for(int i = 0; i < len; ++i) {
            // Offsets come in ascending order, so the iterative getIndexedOffset only steps
            // forward. Bytes are written big-endian: offset 0x0102 in 2 bytes becomes 0x01, 0x02.
            int offset = (int) getIndexedOffset(i);
            for(int k=bytesPerValue-1; k >= 0; --k) {
                bytes[headerLength + bytesPerValue*i + k] = (byte)(offset & 0x000000ff);
                offset >>>= 8;
            }
        }

        
        return bytes;
    }
  
    /**
     * Clears the stencil and sets the partition list from the byte array representation.
     * @param bytes      a byte array encoding the set partitions for this stencil
     * @return the given byte array
     */
    public byte[] setPartitionListFromBytes(byte[] bytes) {
        
        // start from a cleared stencil
        clear(); 
        // The catch block prints these, so they need definite values. A -5 shows the field was
        // never reached.
        int i=-5, k=-5;
        int bytesPerValue = -5;
        int size = -5;
        try {

            // size contains how many elements there are in the stencil,
            // encoded with 3 bytes.
            // bytesPerValue is the storage size used for partition offset
            size = ((int)(bytes[2]&0xff)<<16)+((int)(bytes[0]&0xff)<<8)+(int)(bytes[1]&0xff);
            bytesPerValue = (int)(bytes[3]&0xff);

            // For each set byte sequence for a partition,
            // set the stencil accordingly,
            // starting after the header.
            for(i = 0; i < size; ++i) {
                int offset;

                // shift in the bytes for each value 
                offset = (int)(bytes[headerLength + 
                                          bytesPerValue*i + 0]&0xff);
                // Rebuilds the big-endian value. With 4 bytes and the top bit set, the int comes
                // out negative.
                for(k=1; k< bytesPerValue; ++k) {
                    offset <<= 8;
                    offset |= (int)(bytes[headerLength+bytesPerValue*i+k]&0xff);
                }
                
                // the offset is now back to its full value.
                // use this to set the offset on the stencil.
                setElementFromOffset(offset);
            }
        }  // end of try
        
        catch (ArrayIndexOutOfBoundsException e) {
            // Only index overruns are caught here. Partitions decoded before the failure stay set,
            // and the method still returns bytes.
            System.out.println("EXCEPTION: OOB in setPartitionListFromBytes:");
            System.out.println("                  size: " + size);
            System.out.println("     this.headerLength: " + headerLength);
            System.out.println("    this.bytesPerValue: " + bytesPerValue);
            System.out.println("                     i: " + i);
            System.out.println("                     k: " + k);
            System.out.println("this.headerLength + bytesPerValue * i + k: " + 
                    (headerLength + bytesPerValue * i + k));
            System.out.println("bytes.length: " + bytes.length);
            System.out.println();
            new SDBError(1, "Array out of bounds while setting stencil from byte array.");
        }

        return bytes;
    }
    
    /**
    * Once the partition list is calculated, return the length
    * in bytes used for representation.
    * @return the length in bytes of the representation
    */
    public int getPartitionListBytesLength() {
        return partitionListBytesLength;
    }
    
    /**
     * Returns the number of bytes needed to represent the volume
     * of the partitioning, assumed non negative.
     * @return the number of bytes per partition offset, 1 to 4
     */
    protected byte chooseBytesPerValue() {
        // The thresholds are on the volume, the count of partitions. Volume 200 gives 1 byte, 300
        // gives 2, 70000 gives 3. A volume whose int cast is negative gives 4.
        int number = (int) partitioning.volume();
        if((number & ~0x000000ff) == 0) return 1;
        if((number & ~0x0000ffff) == 0) return 2;
        if((number & ~0x00ffffff) == 0) return 3;
        return 4;
    }
    
    
   /**
    * Abstract interface for iterating over the partitions.
    * 
    * Iterating over the partitions is left as a class-specific method, 
    * since the iterators may prefer different implementation approaches 
    * for their iteration mechanism.  For example, they may step through 
    * partition  offsets sequentially or in given (partitioned) dimensions.
    * 
    * Note that partition offsets may be mapped to actual logical 
    * space by multiplying component-wise by the 
    * partition dimensions dimensions, while partition numbers are just 
    * the partition offsets in array coordinates.
    * 
    * Note that getIndexedOffset is expected to be used iteratively 
    * and thus the implementation is expected to be optimized so the 
    * index and the actual active stencil offset track together iteratively.
    * 
    * setElementFromOffset(int) sets an offset in the stencil.
    */
    
    /**
    * Returns the offset for set partition number i.
    * This implementation assumes the index and the offset are iteratively searched 
    * together.
    * @param i a valid index of a set partition
    * @return the offset of the partition.
    */
    protected abstract long getIndexedOffset(int i);

    /** Sets the stencil element for offset i */
    protected abstract void setElementFromOffset(int i);

    /** 
     * Removes all partitions from this stencil. 
     * There are no active partitions
     * as a result of this method.
     */
    public abstract void clear();
    
    /** 
     * Returns the coordinates of the partitions as an IntegerIndexSpaceID.
     * The partitioning is assumed to start at 0, and the "upper coords" are those
     * that specify the actual partitioning dimensions.
     * @returns the coordinates as an IntegerIndexSpaceID.
     */
    public IndexSpaceID getPartitionDimensions() {
        // Builds a new IntegerIndexSpaceID on every call.
        return new IntegerIndexSpaceID(partitioning.getPartitionDimensionsArray());
    }
    
    /**
     * Returns the coordinates (IndexSpaceID) of the active partitions, in index order:
     * entry i is the partition whose bounds getIndexedBounds gives for index i.
     */
    public Object[] getPartitionListArray() {
        int len = size();
        Object[] list = new Object[len];
        for (int i = 0; i < len; i++)
            list[i] = partitioning.getOffsetID(getIndexedOffset(i));
        return list;
    }
    
    public int[] getPartitionDimensionsArray() {
        return partitioning.getPartitionDimensionsArray();
    }
    
    public int[] getPartitioningDimensions() {
        // Returns a clone, so callers cannot change the stored array.
        return (int[])partitioningDimensionsArray.clone();
    }
    
    public final boolean inPartitioningBounds(IndexSpaceID pid) {
        return partitioning.inBounds(pid);
    }
    
    
    public final boolean inPartitioningBounds(int[] coords) {
        return partitioning.inBounds(coords);
    }
    
    
    /** 
     * Return the volume of the partitioning: the total number of vectors
     * which can be represented within the partitioning's space bounds.
     * @return the volume of the partitioning
     */
    public long volume() {
        return partitioning.volume();
    }  
            
    /** 
     * Return the volume of each partition: the total number of vectors
     * which are contained in any *one* partition in the partitioning.
     * @return the volume of each partition in the partitioning.
     */
    public long partitionVolume() {
        return partitioning.partitionVolume();
    }
    
    
    /** For debugging only. */
    ISPartitioning getPartitioning() {
        return partitioning;
    }
    
    public String toString() {
        return toString("");
    }
    
    public String toString(String indent) {
        String indent2 = indent + Globals.toStringIndent;
        StringBuffer result = new StringBuffer(indent + "{ DSPartitionedStencil:\n");
        result.append(partitioning.toString(indent2));
        result.append("\n");
        result.append(indent2 + "partitionListBytesLength=" + partitionListBytesLength + "\n");
        result.append(indent + "}");
        return new String(result);
    }
    
}
