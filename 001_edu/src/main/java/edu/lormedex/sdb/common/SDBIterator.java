package edu.lormedex.sdb.common;

/**
 * A SDBIterator allows data structures within Granite to be iterated over.
 * <p>
 * For complex structures, indexing number-by-number is inefficient as it
 * requires traversing large portions of structure repeatedly. SDBIterators
 * reduce these problems.
 * <p>
 * SDBIterators are not synchronized with the structures they iterate over and
 * so may be invalidated spontaneously by changes in those structures.
 */
public interface SDBIterator {

    /**
     * Initializes the Iterator to its first element. Should be called before
     * next() and valid() are first called.
     */
    public void init();

    /**
     * Advances the Iterator. If the Iterator could be advanced one element
     * forward, true is returned; otherwise, the Iterator has no next element
     * and false is returned.
     */
    public boolean next();

    /**
     * Determines if the Iterator is valid; that is, whether it has not yet
     * passed the last element of the structure.
     * <p>
     * If valid() is false, then the value of the Iterator will show past the
     * last element in the structure. Attempting to access this value may result
     * in a JAVA exception, and modifying it may alter the data structure in
     * currently undefined ways.
     *
     * @return true if the Iterator has not passed the last element in the
     * structure.
     */
    public boolean valid();

    /**
     * Deactivates the Iterator, causing it to cease being valid and allowing
     * modifications to the underlying data structure.
     */
    public void end();

}
