/*
 * Tracks which partitions of a regular partitioning belong to a stencil, with one flag per
 * partition offset and a count of set flags, and gathers the data of the member partitions into
 * one byte array. The set methods mark partitions and clear the cached rank lookup. getData walks
 * the members in offset order by rank, and getIndexedOffset turns a rank into an offset by
 * scanning the flags. It reuses the last answer so that walking ranks upward takes one pass over
 * the array.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.Globals;
import edu.lormedex.sdb.common.RecordDescriptor;

import java.util.Arrays;

/**
 * An implementation of DSPartitionedStencil that uses a boolean array
 * for tracking membership.
 * 
 */
public class DSArrayStencil extends DSPartitionedStencil {
    
    /**
     * One flag per partition, indexed by the offsets that the partitioning returns from
     * containingOffset and elementOffset.
     */
    protected boolean[] inStencil;
    
    /** Number of active elements in the stencil. */
    protected int size = 0;
    
    /** Last index one found an active offset for. */
    protected int lastIndexRequested = -1;
    
    /** Last offset found to be active when one was requested. */
    protected int lastActiveOffset = -1;
    
    /** Number of valid bytes in last block passed into getData. */
    protected int dataBytesUsed = 0;
    
    /** Reusable block for copying data out of a DataSource. */
    protected DataBlock block;
    
    /**
     * Create a new, empty stencil over the given partitioning.
     * 
     * @param partitioning The partitioning to overlay.
     */
    public DSArrayStencil(RegularISPartitioning partitioning) {
        super(partitioning);
        
        // The array is sized to the partitioning's volume, so any offset the partitioning returns
        // must be below that volume.
        this.inStencil = new boolean[(int)this.partitioning.volume()];
    }
    
    public byte[] getData(byte[] data, PointOrderBFDS ds) {
        int dataOffset = 0;
        RecordDescriptor rd = ds.getRecordDescriptor();
        int bytesPerDatum = rd.byteSize();
        int partitionVolume = (int) this.partitionVolume();
        int bytesPerBlock = partitionVolume * bytesPerDatum;
        // Each member partition takes bytesPerBlock bytes, so for example 3 members of 25 points
        // at 8 bytes each need 3*25*8 = 600 bytes.
        int requiredArrayLength = this.size * bytesPerBlock;
        
        // A caller's array is reused when it is long enough and may be longer than needed, which
        // is why the count of valid bytes is kept in dataBytesUsed.
        if (data == null || data.length < requiredArrayLength)
            data = new byte[requiredArrayLength];
        
        for (int i=0; i<this.size; i++) {
            ISBounds blockBounds = getIndexedBounds(i);
            // Blocks are written back to back in rank order, so the block of member i starts at
            // i*bytesPerBlock.
            ds.server_subblock(data, blockBounds, dataOffset);
            dataOffset += bytesPerBlock;
        }
        
        this.dataBytesUsed = dataOffset;
        
        return data;
    }
    
    public byte[] getData(byte[] data, DataSource ds) {
        int dataOffset = 0;
        RecordDescriptor rd = ds.getRecordDescriptor();
        int bytesPerDatum = rd.byteSize();
        int partitionVolume = (int) this.partitionVolume();
        int bytesPerBlock = partitionVolume * bytesPerDatum;
        int requiredArrayLength = this.size * bytesPerBlock;
        
        // The scratch block is created on the first call and shaped to one partition, then reused
        // by later calls.
        if (block == null) {
            ISBounds blockBounds = new ISBounds(getPartitionDimensions());
            this.block = new BasicBlock(blockBounds, rd);
        }
        
        if (data == null || data.length < requiredArrayLength)
            data = new byte[requiredArrayLength];
        
        // The byte array is read once before the loop, so each copy sees the new block only if
        // subblock fills this same array.
        byte[] blockArray = this.block.getValues().getBytes();
        int blockArrayLength = blockArray.length;
        
        for (int i=0; i<this.size; i++) {
            ISBounds blockBounds = getIndexedBounds(i);
            ds.subblock(this.block, blockBounds);
            System.arraycopy(blockArray, 0, data, dataOffset, bytesPerBlock);
            dataOffset += bytesPerBlock;
        }
        
        this.dataBytesUsed = dataOffset;
        
        return data;
    }
    
    public int getDataBytesUsed() {
        return this.dataBytesUsed;
    }
    
    public boolean set(IndexSpaceID id) {
        int offset = (int) this.partitioning.containingOffset(id);
        // The flag is read before it is set so that marking an already marked partition leaves
        // size unchanged and returns false.
        boolean wasntSet = !this.inStencil[offset];
        
        if (wasntSet) {
            this.inStencil[offset] = true;
            this.size++;
            // Clearing the cache is needed because a new member below the cached offset would
            // shift the rank of every later member.
            this.lastIndexRequested = -1;
            this.lastActiveOffset = -1;
        }
        
        return wasntSet;
    }
    
    public boolean setElement(IndexSpaceID pid) {
        int offset = (int) this.partitioning.elementOffset(pid);
        boolean wasntSet = !this.inStencil[offset];
        
        if (wasntSet) {
            this.inStencil[offset] = true;
            this.size++;
            this.lastIndexRequested = -1;
            this.lastActiveOffset = -1;
        }
        
        return wasntSet;
    }
    
    public boolean get(IndexSpaceID id) {
        int offset = (int) this.partitioning.containingOffset(id);
        
        return this.inStencil[offset];
    }
    
    public ISBounds getIndexedBounds(ISBounds stencilBounds, int index) {
        // Ranks at or above size return null. Without this guard, getIndexedOffset would scan past
        // the end of the flag array.
        if (index < this.size) {
            long offset = getIndexedOffset(index);
            this.partitioning.getOffsetBounds(stencilBounds, offset);
            return stencilBounds;
        }
        else
            return null;
    }
    
    /**
     * Returns the offset of the member of the given zero-based rank. The search resumes after the
     * cached offset when the rank grows, returns the cached offset when the rank repeats, and
     * restarts from zero when the rank goes down. For flags 0 1 0 1 1, rank 0 gives offset 1; a
     * following request for rank 2 starts at offset 2 with startIndex 1 and stops at offset 4.
     */
    protected final long getIndexedOffset(int index) {
        int offset;
        int startIndex;
        
        if (index > this.lastIndexRequested) {
            offset = this.lastActiveOffset + 1;
            startIndex = this.lastIndexRequested + 1;
        }
        else if (index == this.lastIndexRequested) {
            offset = this.lastActiveOffset;
            startIndex = index + 1;
        }
        else {  // index < this.lastIndexRequested
            offset = 0;
            startIndex = 0;
        }
        
        // The rank must be below size, or the inner loop runs off the end of the array.
        for (int i=startIndex; i <= index; i++) {
            while (!this.inStencil[offset])
                offset++;
            // step past this active offset unless it is the one requested
            if (i < index)
                offset++;
        }
        
        this.lastIndexRequested = index;
        this.lastActiveOffset = offset;
        
        return offset;
    }
    
    /**
     * The flag is not checked first, so size stays correct only if the offset was not already set.
     */
    protected void setElementFromOffset(int offset) {
        this.inStencil[offset] = true;
        this.size++;
        this.lastIndexRequested = -1;
        this.lastActiveOffset = -1;
    }
    
    public int size() {
        return this.size;
    }
    
    public void clear() {
        Arrays.fill(this.inStencil, false);
        this.size = 0;
        this.lastIndexRequested = -1;
        this.lastActiveOffset = -1;
    }
    
    public String toString() {
        return toString("");
    }
    
    public String toString(String indent) {
        String indent2 = indent + Globals.toStringIndent;
        int length = this.inStencil.length;
        StringBuffer result =
            new StringBuffer(indent +  "{ DSArrayStencil:\n");
        result.append( super.toString(indent2) + "\n" );
        result.append(indent2 + "Stencil size =" +this.size+"\n");
        result.append(indent2 + "array= ");
        
        // One 0 or 1 is printed per partition offset.
        for (int i = 0; i < length; i++){
            if (this.inStencil[i]){
                result.append("1 ");
            }
            else {
                result.append("0 ");
            }
        }
        
        result.append("\n");
        result.append(indent + "}");
        return new String(result);
    }
    
    /**
     * A test/debug of the DSArrayStencil class to make sure it is
     * functioning correctly.
     *
     * @param argv Unused.
     */
    public static void main(String[] argv) {
        // Builds a 10 by 10 space, marks the partitions that hold (2,2) and (8,8), and prints the
        // membership of those two points and of two points in other partitions.
        ISBounds spaceBounds = new ISBounds(new int[] { 10, 10 });
        DSArrayStencil stencil =
            new DSArrayStencil(
                new RegularISPartitioning(
                    new IntegerIndexSpaceID(new int[] { 5, 5 }), spaceBounds
                )
            );
        
        stencil.set(new IntegerIndexSpaceID(2, 2));
        stencil.set(new IntegerIndexSpaceID(8, 8));
        System.out.println(
            "2,2 yields " + stencil.get(new IntegerIndexSpaceID(2, 2))
        );
        System.out.println(
            "2,8 yields " + stencil.get(new IntegerIndexSpaceID(2, 8))
        );
        System.out.println(
            "8,2 yields " + stencil.get(new IntegerIndexSpaceID(8, 2))
        );
        System.out.println(
            "8,8 yields " + stencil.get(new IntegerIndexSpaceID(8, 8))
        );
    }
    
}
