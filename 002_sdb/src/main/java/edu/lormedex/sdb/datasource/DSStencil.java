package edu.lormedex.sdb.datasource;

/**
 * A DSStencil marks a set of regions (its elements) of an index space, the space bounds.
 * The active elements are numbered 0 to size()-1, and each number has the bounds of its region.
 */
public abstract class DSStencil {

    // ---- INSTANCE VARIABLES -----------------------------------------------------------------

    /** The bounds of the index space the stencil covers. */
    protected ISBounds spaceBounds;


    // ---- CONSTRUCTOR(S) ---------------------------------------------------------------------

    /**
     * Instantiates a DSStencil over the given space bounds.
     */
    public DSStencil(ISBounds spaceBounds) {
        this.spaceBounds = spaceBounds;
    }


    // ---- METHODS ----------------------------------------------------------------------------

    /** Returns the bounds of the space the stencil covers. */
    public ISBounds getSpaceBounds() {
        return spaceBounds;
    }

    /** Returns the dimensionality of the stencil's space. */
    public int dim() {
        return spaceBounds.dim();
    }

    /**
     * Returns new bounds of the iTH active element, or null if index is not
     * less than size().
     */
    public ISBounds getIndexedBounds(int index) {
        return getIndexedBounds(new ISBounds(dim()), index);
    }

    //  ---- abstract interface -----------------------------------------------------------------

    /** Returns the number of active elements. */
    public abstract int size();

    /**
     * Fills stencilBounds with the bounds of the iTH active element and returns it,
     * or returns null if index is not less than size().
     */
    public abstract ISBounds getIndexedBounds(ISBounds stencilBounds, int index);

    /** Sets the element containing the location; true if it was not set before. */
    public abstract boolean set(IndexSpaceID id);

    /** Sets the element with the given element coordinates; true if it was not set before. */
    public abstract boolean setElement(IndexSpaceID id);

    /** Returns true if the location lies in an active element. */
    public abstract boolean get(IndexSpaceID id);

    /** Removes all elements from the stencil. */
    public abstract void clear();
}
