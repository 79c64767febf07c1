/*
 * Holds one block of the adaptive tree: the level it was taken from, its error, and its box in
 * that level's coordinates. ARNode creates blocks in buildTree and condense, cuts them with
 * subBlock, and compares them with a requested error through withinTolerance.
 */
package ar;

import edu.lormedex.sdb.datasource.ISBounds;

public class ARNodeBlock {
    protected int resolution;
    protected ARError error;
    protected ISBounds bounds;
    
    public ARNodeBlock(int res) {
        resolution = res;
        error = null;
        bounds = null;
    }

    public ARNodeBlock(int res, ARError e, ISBounds b) {
        resolution = res;
        error = e;
        bounds = b;
    }
    
    /**
     * Copies the bounds but shares the error object with b.
     */
    public ARNodeBlock(ARNodeBlock b) {
        resolution = b.resolution;
        error = b.error;
        bounds = b.bounds.copy();
    }
    
    public ARNodeBlock copy() {
        return new ARNodeBlock(this);
    }
    
    /**
     * Returns null when b is not inside this block's bounds; otherwise a copy whose bounds become
     * a copy of b unless b equals them.
     */
    public ARNodeBlock subBlock(ISBounds b) {        
        if(!bounds.contains(b)) { 
            return null;
        }
        
        ARNodeBlock block;
        
        block = copy();
        
        if(!b.equals(bounds)) { block.bounds = b.copy(); }
                
        return block;
    }
    
    public int getResolution() {
        return resolution;
    }
    
    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
    
    public ARError getError() {
        return error;
    }
    
    public void setError(ARError error) {
        this.error = error;
    }
    
    public ISBounds getBounds() {
        return bounds;
    }

    public void setBounds(ISBounds b) {
        bounds = b;
    }
    
    /**
     * Delegates to the stored error, so a block made with the one-argument constructor has nothing
     * to compare until setError is called.
     */
    public boolean withinTolerance(ARError e) {
        return error.withinTolerance(e);
    }
    
    public void dump(String prefix) {
        System.err.println(prefix+"AST Node Block");
        System.err.println(prefix+"Data at "+resolution+" with error "+error.valueString()+" ("+error.typeString()+")");
        System.err.println(prefix+bounds.toString());
    }
}
