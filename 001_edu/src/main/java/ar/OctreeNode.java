package ar;

/**
 * Eight child slots, indexed z*4+y*2+x: bit 0 is x, bit 1 is y, bit 2 is z.
 */
public abstract class OctreeNode {
    protected OctreeNode[] children;
    /**
     * Kept only by addChild and removeChild. Direct array writes and clearChildren leave it
     * unchanged, and isLeaf checks the slots, not this count.
     */
    protected int numChildren;
    protected OctreeNode parent;
    
    /*
     * Create a new node with no parent and no children.
     */
    public OctreeNode() {
        children = new OctreeNode[8];
        
        for(int i = 0; i<children.length; i++) { children[i] = null; }
        
        numChildren = 0;
        
        parent = null;
    }
    
    /*
     * Create a new node that is a child of n and has no children.
     * n is permitted to be null.
     */
    public OctreeNode(OctreeNode n) {
        this();
        
        parent = n;
    }
    
    /*
     * Sets this node's parent.
     * This node is NOT added to the new parent's list of children.
     * To add to the new parent's list, use addChild().
     */
    public void setParent(OctreeNode n) {
        parent = n;
    }

    /*
     * Add a child to this node at position (px, py, pz).
     */
    public void addChild(OctreeNode n, int px, int py, int pz) {
        addChild(n, (pz*4)+(py*2)+px); 
    }

    /*
     * Adds the child at the numChildren place, if there is room.
     */
    public void addChild(OctreeNode n) {
        // The slot used is the current count, not the first empty slot.
        if(numChildren < 8) {
            addChild(n, numChildren);
        }
    }
    
    /*
     * Set or add a child node at position p.
     */
    public void addChild(OctreeNode n, int p) {
        // The count rises only when the slot was empty. A replaced child keeps its parent link.
        n.setParent(this);
        if(children[p] == null) { numChildren++; }
        children[p] = n;
    }

    /*
     * Unlink the (px, py, pz)th child from this node.
     */
    public void removeChild(int px, int py, int pz) {
        removeChild((pz*4)+(py*2)+px); 
    }
    
    /*
     * Remove child p from this node.
     */
    public void removeChild(int p) {
        numChildren--;
        children[p].setParent(null);
        children[p] = null;
    }
    
    /*
     * Get the parent of this node.
     */
    public OctreeNode getParent() {
        return parent;
    }

    /*
     * Get the pth child.
     */
    public OctreeNode getChild(int p) {
        return children[p];
    }
    
    /*
     * Gets the (px,py,pz)th child.
     */
    public OctreeNode getChild(int px, int py, int pz) {
        return children[(pz*4)+(py*2)+px];
    }

    /*
     * Get the array of children.
     */
    public OctreeNode[] getChildren() {
        return children;
    }
    
    /*
     * Get the number of children.
     */
    public int getNumChildren() {
        return numChildren;
    }
    
    /*
     * Check to see if this node has no children, i.e. is a leaf node.
     */
    public boolean isLeaf() {
        for(int i = 0; i<children.length; i++) {
            if(children[i] != null) { return false; }
        }
        
        return true;
    }
    
    /*
     * Clears all children from the array.
     */
    public void clearChildren() {
        // Children's parent links and numChildren are left as they were.
        for(int i = 0; i<children.length; i++) {
            children[i] = null;
        }
    }
    
    public abstract void dump(String prefix);
    
    public abstract void dumpAll(String prefix);
}
