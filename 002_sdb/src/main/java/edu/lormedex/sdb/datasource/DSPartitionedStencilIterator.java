package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.SDBIterator;

/**
 * Iterates over the active partitions of a DSPartitionedStencil.
 * At each step, the records of the current partition are loaded from the
 * underlying data source into this block, which shares from BasicBlock the
 * getVector, getValues, and getData functionality.
 *  
 */
public class DSPartitionedStencilIterator extends BasicBlock implements SDBIterator {
    
    
// ---- INSTANCE VARIABLES -----------------------------------------------------------------
    
    /** The stencil for this iterator */
    DSPartitionedStencil stencil;
    
    /** The underlying datasource */
    DataSource source;
    
    /** validity flag */
    boolean valid;
    
    /** The number partitions in the stencil */
    int numStencilPartitions = 0;
    
    /** Holds the partition coordinate index (ordinal) of the current record block */
    int currentPartition = 0;
    
    /** This is the buffer that contains the bounds for each partition requested by the stencil.*/
    ISBounds partitionBounds;
    
    
// ---- CONSTRUCTORS ----------------------------------------------------------------------    

    
    /** Constructor.  Initializes the DSPartitionedStencilIterator */
    public DSPartitionedStencilIterator(DSPartitionedStencil stencil, DataSource  ds) {
        // The block is sized to one partition, so each subblock load fills a full partition's
        // records.
        super(new ISBounds(stencil.getPartitionDimensions()), ds.getRecordDescriptor());
        this.stencil = stencil;
        this.source = ds;
        // A single bounds object is reused for every step.
        this.partitionBounds = new ISBounds(stencil.dim());
    }
    
    
// ---- METHODS ---------------------------------------------------------------------------
    
    public DSPartitionedStencil getStencil() {
        return stencil;
    }
    
    public void init() {
    
        // Set the counter for the stencil to the first partition.
        currentPartition = 0;
        // The count is captured here; set or clear calls on the stencil afterwards go unseen until
        // init or end runs again.
        numStencilPartitions = stencil.size();
        if(!source.isActivated())  source.activate();
        if(numStencilPartitions > 0) {
            // Starting at index 0 lets later next calls walk getIndexedOffset's cache forward one
            // partition at a time.
            stencil.getIndexedBounds(partitionBounds, 0);
            source.subblock(this, partitionBounds);
            valid = true;
        }
        else {
            valid = false;
        }
    }
    
    
    public boolean next() {
    
        // Once past the last partition, every further call keeps returning false.
        ++currentPartition;
        if (currentPartition < numStencilPartitions) {
            stencil.getIndexedBounds(partitionBounds, currentPartition);
            source.subblock(this, partitionBounds);
            return true;
        }
        else {
            valid = false;
            return false;
        }
    }
    
    public boolean valid() {
        return valid;
    }
    
    /** Moves the iterator to the last partition of the stencil. */
    public void end() {
        
        // Activate the underlying data source and load the
        // records of the last partition of the stencil.
        source.activate();
        // Unlike init, this activates the source even if it is already active.
        numStencilPartitions = stencil.size();
        if(numStencilPartitions > 0) {
            currentPartition = numStencilPartitions - 1;
            stencil.getIndexedBounds(partitionBounds, currentPartition);
            source.subblock(this, partitionBounds);
            valid = true;
        }
        else {
            valid = false;
        }
    }

}
