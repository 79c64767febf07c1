package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.RecordDescriptor;
import edu.lormedex.sdb.common.SDBError;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * A stencil data structure that associates each active partition
 * with a DataBlock holding its values.
 * The storage type is determined by the RecordDescriptor.
 * 
 */
public class DSBlockStencil extends DSPartitionedStencil {
    
    
    
// ---- INSTANCE VARIABLES -----------------------------------------------------------------

    /** A stencil stored as a direct-indexed array, with the index generated as a linear encoding. */
    protected DataBlock[] inStencil;
    
    /** The size of the stencil, i.e. the number of "active" partitions in the stencil */
    protected int size = 0;
    
    /** The RecordDescriptor field for this stencil . */
    protected RecordDescriptor recordDescriptor;

    /** The last active index requested in the stencil. */
    protected int lastIndexRequested = -1;

    /** The last active offset mapped from the index. */
    protected int lastActiveOffset = -1;

    /** The number of bytes used in the returning array from getData(). */
    protected int dataBytesUsed=0;
    
    
    
// ---- CONSTRUCTORS -----------------------------------------------------------------------

    /**
     * Instantiate a DSBlockStencil.
     * 
     * @param partitioning  the partitioning of the index space
     * @param descriptor    the RecordDescriptor for this data source
     */
    public DSBlockStencil(RegularISPartitioning partitioning, 
                                               RecordDescriptor descriptor)  {
         // The superclass constructor stores the partitioning, so this.partitioning is set before
         // it is used below. The array has one slot per partition of the whole partitioning, and a
         // null slot means the partition is inactive. The volume must fit in an int.
         super(partitioning);  // sets internal ISPartitioning
         this.recordDescriptor = descriptor;
         inStencil = new DataBlock[(int)this.partitioning.volume()];
    }
    
    
//  ---- METHODS: DSBlockStencil-specific --------------------------------------------------

    /**
     * Bundles the values in the partitions into a byte array.
     * The partitions must be full-sized (same as partition dimensions) and
     * must completely tile the index space,
     * i.e. they must have no overlap and no unmapped space.
     * 
     * @param data the array to place the bundled values into.
     * @return the bundled array, a new one if data was too short
     */
    public byte[] getData(byte[] data) {
        
        // Each block contributes block.volume() bytes, and the capacity assumes every block has
        // partitionVolume() entries. For example, 3 active partitions of volume 8 need 24 bytes. A
        // null data argument throws on data.length.
        int requiredCapacity = size * (int)partitionVolume();
        if (data.length < requiredCapacity) {
            data = new byte[requiredCapacity];
        }

        int dataOffset = 0;
        // Blocks are packed in active order, which is ascending slot offset. This is not the order
        // in which set() was called.
        for (int i=0; i<size; ++i) {
            DataBlock block = getIndexedBlock(i);
            int volume = (int) block.volume();
            System.arraycopy(block.getValues().getBytes(), 0, data, dataOffset, volume);
            dataOffset += volume;
        }
    
        // This can be less than data.length when the caller's array was longer than needed.
        dataBytesUsed = dataOffset;
        return data;
    }
    
    /**
     * Returns the number of bytes used in the returning array
     * from the last call to getData(byte[]);
     */
    public int getDataBytesUsed() {
        return dataBytesUsed;
    }

    /**
     * Unbundles the values in the array and places the values in the partitions.
     * The partitions are assumed to have been created with space enough 
     * to add the values.
     * 
     * @param data the array of primitive type values.
     */
    public void setData(byte[] data) {
        
        // Reads in the same order getData writes, so getData's output round-trips through here.
        // System.arraycopy throws if data is shorter than the sum of the block volumes.
        int dataOffset = 0;
        for (int i=0; i<size; ++i) {
            DataBlock block = getIndexedBlock(i);
            int volume = (int) block.volume();
            System.arraycopy(data, dataOffset, block.getValues().getBytes(), 0, volume);
            dataOffset += volume;
        }
    }
    
    
    /**
     * Unbundles the short values in the array and places the values in the partitions.
     * The partitions are assumed to have been created with space enough 
     * to add the values.
     * 
     * @param data the array of short values packed into bytes.
     */
    public void setShortData(byte[] data) {

        // ByteBuffer.wrap is big-endian by default, so each short is read high byte first. The
        // view's position advances with every get, so no running offset is kept. It throws
        // BufferUnderflowException if too few shorts remain.
        ShortBuffer buffer = ByteBuffer.wrap(data).asShortBuffer();
        int datalength = data.length;
        for (int i=0; i < size; ++i) {
            DataBlock block = getIndexedBlock(i);
            int volume = (int) block.volume();
            buffer.get(block.getValues().getShorts(), 0, volume);
        }
    }


    public int getStorageType() {
        return recordDescriptor.getStorageType();
    }

    
    
//  ---- METHODS: DSPartitionedStencil abstract methods --------------------------------------
    
    /**
     * DSBlockStencil.set(IndexSpaceID) needs a block to set.
     */
    public boolean set(IndexSpaceID pid) {
        // Always returns false and changes nothing; use set(IndexSpaceID, DataBlock).
        return false;
    }

    /**
     * DSBlockStencil.setElement(IndexSpaceID) needs a block to set.
     */
    public boolean setElement(IndexSpaceID pid) {
        new SDBError(0, "Not Implemented");
        // Sets nothing.
        return false;
    }

    
//  ---- METHODS: DSBlockStencil-specific ----------------------------------------------------
    
    /**
     * Sets the partition (with the associated block) in the stencil to include the given 
     * index space location. 
     * @param index the location belonging in the partition being set
     * @param block the data block to associate with the partition.
     */
    public boolean set(IndexSpaceID index, DataBlock block) {
        // Every location inside a partition maps to the same slot. Returns true only when the slot
        // was empty. A duplicate keeps the earlier block and leaves size unchanged.
        int offset = (int) partitioning.containingOffset(index);
        boolean wasntSet = (inStencil[offset] == null);
        if(wasntSet) {
            inStencil[offset] = block;
            ++size;
            lastIndexRequested = -1;
            lastActiveOffset = -1;
        }
        return wasntSet;
    }
    
    /**
     * Sets the element (with the associated block) in the stencil at the given 
     * index. Note that the partitioning must be 1x1x...x1 in this case.
     * @param index where to set the block (stencil)
     * @param block the data block to associate with the partition.
     */
    public boolean setElement(IndexSpaceID index, DataBlock block) {
        
        try {
            // elementOffset addresses single elements, so this matches the slot array only for a
            // 1x1x...x1 partitioning. A duplicate keeps the old block and returns false.
            int offset = (int) partitioning.elementOffset(index);
            boolean empty = inStencil[offset] == null;
            if(empty) {
                inStencil[offset] = block;
                ++size;
                lastIndexRequested = -1;
                lastActiveOffset = -1;
            } else {
                System.out.println("    ***** DSBlockStencil.setElement(): element already set.");
            }
            return empty;
        }
        // trap and report index-out-of-bounds -- debugging help
        catch(ArrayIndexOutOfBoundsException exception) {
            // An out-of-range index lands here and returns false with size unchanged.
            exception.printStackTrace();
            new SDBError(2, "DSBlockStencil.setElement():" +
                               " Tried to set element with id=" + index + 
                               ", which caused an array out of bounds exception " +
                               "because the stencil partitioning=" + partitioning);
            return false;
        }
    }
   
    
    /**
     * Returns true if the location is in a block set in the is stencil.
     * @param index the location tested for inclusion in a set partion.
     */
    public boolean get(IndexSpaceID index) {
        int offset = (int) partitioning.containingOffset(index);
        // True when any block covers the containing partition.
        return (inStencil[offset] != null);
    }

    
    /**
     * Returns the data block associated with the partition containing the given index
     * space location, or null if no such partition is set. 
     * @param index  a location in the index space
     * @return the data block of the containing partition, or null
     */
    public DataBlock getDataBlock(IndexSpaceID index) {
        int offset = (int) partitioning.containingOffset(index);
        // Null when the containing partition is not set.
        return inStencil[offset];
    }
   
    
    
    
    /**
     * Fills the bounds with the bounds of the iTH active partition.
     * @param stencilBounds  the bounds to fill
     * @param index          the index of the partition to get bounds for
     * @return the bounds of the iTH active partition, or null if the
     *       index is not less than the stencil size.
     */
    public ISBounds getIndexedBounds(ISBounds stencilBounds, int index) {
        if(index < size) {
            // Fills the caller's bounds in place and returns that same object.
            long offset = getIndexedOffset(index);
            partitioning.getOffsetBounds(stencilBounds, offset);
            return stencilBounds;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the data block associated with the iTH active partition.
     * @param index  the index of the partition to get the data block of
     * @return the data block associated with the iTH active partition.
     */
    public DataBlock getIndexedBlock(int index) {
        // Callers such as getData rely on this guard, because getIndexedOffset has no upper bound
        // check of its own.
        if(index < size) {
            long offset = getIndexedOffset(index);
            return inStencil[(int) offset];
        }
        else {
            return null;
        }
    }


    /**
     * Combines getIndexedBounds and getIndexedBlock.
     * @param stencilBounds  the bounds to fill
     * @param index          the index of the partition to get bounds for
     * @returns null or the datablock for the partition
     */
    public DataBlock getIndexedBlockAndBounds(ISBounds stencilBounds, int index) {
        if(index < size) {
            long offset = getIndexedOffset(index);
            partitioning.getOffsetBounds(stencilBounds, offset);
            return inStencil[(int) offset];
        }
        else {
            return null;
        }
    }

    
    
//  ---- METHODS: internal support/utility methods ----------------------------------------
   
    
    /**
     * Maps the integer index to the offset (from partitioning) where the datablock is located.
     * This is done in a way that allows contiguous indexing over set blocks.
     * For efficiency, it saves the last index requested and resumes stepping
     * from there.Note that the index starts from zero.
     * 
     * @param index the value of indexing counting instantiated datablocks only. 
     *              Note that the index starts from zero.
     * @return the offset where the index-th datablock is located.
     */
    protected final long getIndexedOffset(int index) {
        
        // Cache rule: lastActiveOffset is the slot of the lastIndexRequested-th non-null entry,
        // and both start at -1. With slots [null, A, null, B], index 0 gives offset 1. Index 1
        // then resumes at offset 2, skips the null and gives 3. Stepping forward costs only the
        // gap, while going backward rescans from slot 0.
        int offset, startIndex;
        
        // If we've last requested a lower index, continue the search from there.
        if(index > lastIndexRequested) {
            offset = lastActiveOffset + 1;
            startIndex = lastIndexRequested + 1;
        }
        // If we've last requested the same index, start there.
        else if(index == lastIndexRequested) {
            offset = lastActiveOffset;
            // startIndex > index, so the loop is skipped and the cached offset is returned.
            startIndex = index + 1;
        }
        // Otherwise (index < lastIndexRequested),
        // search for this one from the beginning.
        else {
            offset = 0;
            startIndex = 0;
        }
        
        for (int i=startIndex; i<=index; ++i) {
            // step past the block found for the previous index
            if (i > startIndex) {
                ++offset;
            }
            // This is unbounded, so index must be below the number of non-null slots or the scan
            // runs off the array and throws.
            while(inStencil[offset] == null) {
                ++offset;
            }
        }
        // Only clear(), set(IndexSpaceID, DataBlock) and setElement reset this cache.
        lastIndexRequested = index;
        lastActiveOffset = offset;
        
        return offset;
    }
    
    
    /**
     * Stub that is only implemented to satisfy
     * the DSPartitionedStencil abstract interface.  
     * Should not be called in DSBlockStencil.
     * @param offset  not used
     */
    protected void setElementFromOffset(int offset) {
        // Adds nothing to the stencil.
        new SDBError(0, "Not Implemented");
    }

    
    //  ---- METHODS: DSStencil abstract methods  ----------------------------------------------
    
    /**
     * Returns the number of set partitions in this stencil.
     * Note that if the partitions happen to overlap, they 
     * will still be counted as distinct partitions. 
     * 
     * @return size the number of active partitions in the stencil
     */
    public int size() {
        // Counts successful set and setElement calls only; rejected duplicates are not counted.
        return size;
    }
    
    
    /**
     * Removes all partitions from this DSBlockStencil.
     * There are no active partitions as a result of this method.
     */
    public void clear() {
        Arrays.fill(inStencil, null);
        size = 0;
        // The cache must be reset too, otherwise lastActiveOffset would point at slots that are
        // now null.
        lastIndexRequested = -1;
        lastActiveOffset = -1;
    }
    
    
    /**
     * Return a string representation of this DSBlockStencil.
     */
    public String toString() {
        return toString("");
    }


    /**
     * Return a string representation of this DSBlockStencil
     * using indent as a prefix for each row.
     */
    public String toString(String indent) {
        String indent2 = indent + Globals.toStringIndent;
        int length = inStencil.length;
        StringBuffer result = new StringBuffer(indent + "{ DSBlockStencil:\n");
        result.append(super.toString(indent2) + "\n");
        result.append(indent2 + "Stencil size =" + size + "\n");
        result.append(indent2 + "array= ");
        // One digit per slot in offset order: 1 when a block is set, 0 when empty.
        for(int i=0; i < length; ++i) {
            if(inStencil[i] != null) {
                result.append("1 ");
            } else {
                result.append("0 ");
            }
        }
        result.append("\n");
        result.append(indent + "}");
        return new String(result);
    }
    
    
    
//  ---- Main method for testing ----------------------------------------------------
    
    /**
     * Entry point for testing; does nothing.
     * @param argv  command line arguments, not used
     */
    static public void main(String[] argv) {
        
    }
   

}
