package edu.lormedex.sdb.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Enumerates the blocks of a given shape that tile a space, in random order. The blocks at the
 * space's upper edge are clipped to it. Besides the current block, the iterator shows a window of
 * the blocks it will enumerate: the enumeration is cut into windows of windowSize blocks, and the
 * window holding the current block can be read ahead, as BlockListCache does to fill its pages.
 */
public class RandomBlockIterator extends ISBoundsIterator {

    /** The blocks in the order of enumeration. */
    protected ISBounds[] enumeration;
    /** Index of the current block in the enumeration. */
    protected int position;
    protected int windowSize = 0;
    /** Index in the enumeration of the first block of the current window. */
    protected int windowStart;
    protected ISBounds iteratorBounds;

    /**
     * @param blockShape bounds whose dimensions are the shape of the blocks
     * @param space the space the blocks tile
     * @param ds the source to be read; the blocks are laid out in its axis ordering before they
     * are shuffled
     */
    public RandomBlockIterator(ISBounds blockShape, ISBounds space, PhysicalDataSource ds) {
        super(space, blockShape.getDimensions(new int[space.dim()]), ds.getAxisOrdering());
        iteratorBounds = blockShape.copyToOrigin();
        ArrayList<ISBounds> blocks = new ArrayList<ISBounds>();
        for (super.init(); super.valid(); super.next()) {
            blocks.add(copyBounds());
        }
        Collections.shuffle(blocks, new Random());
        enumeration = blocks.toArray(new ISBounds[blocks.size()]);
        init();
    }

    /** Sets the number of blocks in a window; 0 closes the window. */
    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
        windowStart = (windowSize > 0) ? position - position % windowSize : position;
    }

    /** The shape of the blocks, at the origin. */
    public ISBounds getIteratorBounds() {
        return iteratorBounds.copy();
    }

    /** True while there is a current block and a window size has been set. */
    public boolean isWindowOpen() {
        return valid && windowSize > 0;
    }

    /** The blocks of the current window; the last window may be shorter than windowSize. */
    public ISBounds[] getEnumWindow() {
        int n = Math.max(0, Math.min(windowSize, enumeration.length - windowStart));
        ISBounds[] window = new ISBounds[n];
        for (int i = 0; i < n; i++)
            window[i] = getWindowElement(i);
        return window;
    }

    /** The index of the current block in the current window. */
    public int getEnumWindowIndex() {
        return position - windowStart;
    }

    /** Block i of the current window, or null past the end of the enumeration. */
    public ISBounds getWindowElement(int i) {
        int p = windowStart + i;
        if (i < 0 || i >= windowSize || p >= enumeration.length) return null;
        return enumeration[p].copy();
    }

    public void init() {
        // The constructor of ISBoundsIterator calls this before the enumeration exists.
        if (enumeration == null) {
            super.init();
            return;
        }
        position = 0;
        windowStart = 0;
        move();
    }

    public boolean next() {
        if (!valid) return false;
        position++;
        if (windowSize > 0 && position >= windowStart + windowSize)
            windowStart = position;
        return move();
    }

    public void end() {
        position = enumeration.length - 1;
        windowStart = (windowSize > 0) ? position - position % windowSize : position;
        move();
    }

    /** Makes the block at position the current one. */
    private boolean move() {
        valid = position >= 0 && position < enumeration.length;
        if (valid) set(enumeration[position]);
        return valid;
    }
}
