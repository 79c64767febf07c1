/*
 * Builds and reshapes an octree of adaptive-resolution blocks over a box in base index space.
 * buildTree works down from a given level: it maps the node's box onto that level's error source,
 * stores the largest error in a block, cuts the box into up to eight children with split and
 * recurses, so every branch ends at level 0. The static resOffset is read by split and base2err
 * and shared by every node, so it should be set through the four-argument buildTree before
 * building. prune, traverse and getLeafBlocks use each block's error to decide how deep to go,
 * while subtree clips and condense merges.
 */
package ar;

import edu.lormedex.sdb.datasource.DataBlock;
import edu.lormedex.sdb.datasource.DataSource;
import edu.lormedex.sdb.datasource.ISBounds;
import edu.lormedex.sdb.datasource.IndexSpaceID;

import java.util.List;

public class ARNode extends OctreeNode {
    /*
     * Offset added to the resolution level when mapping node bounds
     * into the error data and when sizing blocks during a split.
     */
    private static int resOffset = 0;
    
    /**
     * Box in base index coordinates, which base2res scales down by 2^(res+1) to get a block's
     * bounds at level res.
     */
    protected ISBounds bounds;
    /**
     * Stays null until buildTree or setBlock fills it; dump, traverse, prune and getLeafBlocks(l,
     * e) check for null before using it.
     */
    protected ARNodeBlock block;
    
    // Min and max resolutions of blocks in this subtree
    protected int minResolution, maxResolution;
    
    /**
     * Leaves bounds null, so setBounds must be called before buildTree, split or dump.
     */
    public ARNode() {
        super();
        
        bounds = null;
        block = null;
    }
    
    /**
     * Keeps its own copy of b because split builds every child from the parent's box and then
     * moves the child's corners, which must not move the parent's.
     */
    protected ARNode(ISBounds b) {
        super();
        
        bounds = b.copy();
        block = null;
        
        minResolution = 0;
        maxResolution = 0;
    }
    
    /**
     * Deep copy: each non-null child is copied recursively, and bounds and block are copied; the
     * resolution range is reset to 0 rather than copied, so condense must run again on the copy.
     */
    protected ARNode(ARNode n) {
        super();
        
        for(int i = 0; i < children.length; i++) {
            if(n.children[i] != null) {
                children[i] = new ARNode((ARNode) n.children[i]);
            }
        }
        
        bounds = n.bounds.copy();
        block = n.block.copy();
        
        minResolution = 0;
        maxResolution = 0;
        
        resOffset = resOffset;
    }
    
    public ARNode copy() {
        return new ARNode(this);
    }
    
    public ISBounds getBounds() {
        return bounds;
    }
    
    public void setBounds(ISBounds b) {
        bounds = b.copy();
    }
    
    public ARNodeBlock getBlock() {
        return block;
    }
    
    public void setBlock(ARNodeBlock block) {
        this.block = block;
    }
    
    /**
     * Smallest block resolution in this subtree, found by comparing this node's block with each
     * child's own minimum.
     */
    private int findMinResolution() {
        if(isLeaf()) { return block.getResolution(); }
        
        int min = block.getResolution();
        
        for(ARNode n:(ARNode[]) children) {
            int tmp = n.findMinResolution();
            if(tmp<min) { min = tmp; }
        }
        
        return min;
    }
    
    public void dump() { dump(""); }
    
    public void dump(String prefix) {
        System.err.println(prefix+"AR Node");
        System.err.println(prefix+"Bounds: "+bounds.toString());
        
        if(block != null) { block.dump(prefix); }
        else { System.err.println(prefix+"(no data)"); }
    }
    
    /**
     * Prints this node, then each non-null child indented two more spaces, or (none) for a leaf.
     */
    public void dumpAll(String prefix) {
        int childCount = 0;

        dump(prefix);
        
        System.err.println(prefix+"Children:");
        for(OctreeNode n:children) {
            if(n != null) {
                n.dumpAll(prefix+"  ");
                childCount++;
            }
        }
        
        if(childCount == 0) { System.err.println(prefix+"  (none)"); }
    }
    
    /**
     * Replaces the children with up to eight boxes cut from this node's box at one point per axis;
     * bit i of a child's index picks the upper part along axis i. At res 0 only child 0 is made,
     * holding the whole box.
     */
    public void split(int res) {
        // Cut points stay on multiples of this size: res 1 with resOffset 0 gives 2*2^1 = 4.
        int minBlockDimSize = 2*pow(2, res+resOffset);
        
        if(res == 0) {
            children[0] = new ARNode(bounds);
            return;
        }
        
        IndexSpaceID low = bounds.copyLower();
        IndexSpaceID up = bounds.copyUpper();
        
        for(int i = 0; i<children.length; i++) {
            children[i] = new ARNode(bounds);
        }
        
        // Only the first three axes are cut, matching the eight child slots.
        for(int i = 0; i<3; i++) {            
            int size = up.getCoord(i)-low.getCoord(i);
            
            // diff is the largest multiple of minBlockDimSize not above half of size: size 14 with
            // block 4 gives ((14/4)/2)*4 = 4, and size 20 gives 8.
            int diff = ((size/minBlockDimSize)/2)*minBlockDimSize;
            // A box narrower than two blocks is cut one block in when wider than one block,
            // otherwise at its full size, leaving the upper part empty: size 3 with block 4 gives
            // diff 3.
            if(diff == 0) {
                if(size > minBlockDimSize) { diff = minBlockDimSize; }
                else { diff = size; }
            }
            
            for(int j = 0; j<children.length; j++) {
                // Children with bit i set take the upper part, starting at low+diff.
                if((j&pow(2,i))!=0) {
                    ((ARNode) children[j]).getBounds().setLower(i, low.getCoord(i)+diff);
                }
                
                // children.length-j-1 is 7-j, whose bit i is set exactly when j's is not, so the
                // other four children end at low+diff.
                if(((children.length-j-1)&pow(2,i))!=0) {
                    ((ARNode) children[j]).getBounds().setUpper(i, low.getCoord(i)+diff);
                }
            }
            
        }
        
        // Drops any child with no extent along some axis, such as the empty upper part when diff
        // equals size.
        for(int i = 0; i<children.length; i++) {
            if(children[i] != null) {
                ARNode n = (ARNode) children[i];
                ISBounds b = n.getBounds();
                
                for(int d = 0; d < b.dim(); d++) {
                    if(b.getLower(d)>=b.getUpper(d)) {
                        children[i] = null;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Sets the shared resOffset before building; the three-argument form uses whatever offset was
     * last set.
     */
    public void buildTree(int res, int offset, DataSource[] data, DataSource[] error) {
        resOffset = offset;
        buildTree(res, data, error);
    }
    
    /**
     * Fills this node's block for level res and builds its children; when the error source for res
     * does not overlap the box it retries this same node at res-1. data and error are indexed by
     * level, and error[0] is never read because level 0 returns before any lookup.
     */
    public void buildTree(int res, DataSource[] data, DataSource[] error) {
        // Level 0 gets zero error and no children, ending the branch.
        if(res == 0) { // Base case
            ISBounds b = base2res(bounds, res);
            
            ARFloatError e = new ARFloatError(0.0f);
            
            block = new ARNodeBlock(res, e, b);
            
            return;
        }
        
        ISBounds errorRegion = base2err(bounds, res);
        
        if(!errorRegion.intersects(error[res].getBounds())) {
            buildTree(res-1, data, error);
        } else {
            errorRegion.intersectWith(error[res].getBounds());
            
            // A clipped region with no volume holds no error values, so the node moves on to the
            // next level instead.
            if(errorRegion.volume()>0) {
                float maxErrorValue = -1.0f;
                try {
                    DataBlock d = error[res].subblock(errorRegion);
                    float[] vals = d.getFloats();
                    // Seeds the maximum with the first value; an empty result throws, which lands
                    // in the catch below.
                    maxErrorValue = vals[0];
                    for(int i = 0; i<vals.length; i++) {
                        if(maxErrorValue<vals[i]) { maxErrorValue = vals[i]; }
                    }
                } catch(Exception e) {
                    System.err.println(errorRegion.toString()+" "+errorRegion.volume());
                    e.printStackTrace();
                    System.exit(1);
                }
                
                ARFloatError e = new ARFloatError(maxErrorValue);
                ISBounds b = base2res(bounds, res);
                
                // Clips the block to the data available at this level.
                b.intersectWith(data[res].getBounds());
                
                block = new ARNodeBlock(res, e, b);
                
                // A region with equal corners is a single error cell, so the split and the
                // children use the next lower level, since this level has only the one value
                // already stored here.
                if(errorRegion.getLower().equals(errorRegion.getUpper())) { res--; }
                
                split(res);
                
                // Each child is built at the same level as the split, so it can still be refined
                // at that level with its own smaller error region.
                for(int i = 0; i<children.length; i++) {
                    if(children[i] != null) {
                        ((ARNode) children[i]).buildTree(res, data, error);
                    }
                }
            } else {
                buildTree(res-1, data, error);
            }
        }
    }
    
    /**
     * Returns a copy of the subtree clipped to b, or null when b misses this node. The copy's
     * block is cut to the clipped box scaled to the block's resolution, and each child slot takes
     * that child's own clipped subtree, so children outside b become null. Progress is printed to
     * standard error.
     */
    public ARNode subtree(ISBounds b) {
        ISBounds vol;
        
        System.err.print(bounds.toString()+" "+b.toString());
        
        if((vol = bounds.intersection(b)) != null) {
            System.err.println(" INTERSECT!");
            
            ARNode node = this.copy();
            
            node.bounds.intersectWith(b);
            
            // subBlock gives null when the scaled box does not lie inside the block's bounds.
            node.block = block.subBlock(base2res(node.bounds, block.getResolution()));
            
            for(int i = 0; i<children.length; i++) {
                if(children[i] != null) {
                    node.children[i] = ((ARNode) children[i]).subtree(b);
                }
            }
            
            return node;
        } else {
            System.err.println(" MISS!");
            return null;
        }
    }
    
    /**
     * Prints nodes depth first, not descending below any node whose block is within tolerance of
     * e.
     */
    public void traverse(ARError e, String prefix) {
        dump(prefix);
        if(block != null && block.withinTolerance(e)) { return; }
        
        for(int i = 0; i<children.length; i++) {
            if(children[i] != null) {
                ((ARNode) children[i]).traverse(e, prefix+"  ");
            }
        }
    }
    
    /**
     * Prunes a deep copy, leaving this tree unchanged.
     */
    public ARNode pruneCopy(ARError e) {
        ARNode res = this.copy();
        return res.prune(e);
    }
    
    /**
     * Works in place and returns this: below the first block on each path that is within tolerance
     * of e, all children are dropped.
     */
    public ARNode prune(ARError e) {
        if(block != null && block.withinTolerance(e)) {
            clearChildren();
        } else {
            for(int i = 0; i<children.length; i++) {
                if(children[i] != null) {
                    children[i] = ((ARNode) children[i]).prune(e);
                }
            }
        }
        
        return this;
    }
    
    /**
     * Bottom-up pass that records each subtree's resolution range and folds children back into
     * their parent where they add no detail; a leaf takes its range from its block, so it must
     * have one.
     */
    public void condense() {
        if(isLeaf()) {
            minResolution = block.getResolution();
            maxResolution = minResolution;
        } else {
            minResolution = Integer.MAX_VALUE;
            maxResolution = Integer.MIN_VALUE;
            int missing = 0;
            int nonleafs = 0;
            
            for(int i = 0; i<children.length; i++) {
                if(children[i] != null) {
                    ARNode n = ((ARNode) children[i]);
                    n.condense();
                    
                    if(n.minResolution<minResolution) { minResolution = n.minResolution; }
                    if(n.maxResolution>maxResolution) { maxResolution = n.maxResolution; }
                    
                    if(!n.isLeaf()) { nonleafs++; }
                } else {
                    missing++;
                }
            }
            
            // Merging is tried only when every block below has the same resolution.
            if(maxResolution == minResolution) {
                // All eight children present and all leaves: they become one block from child 0's
                // lower corner to child 7's upper corner, the two opposite corners of the split.
                if(missing == 0 && nonleafs == 0) {
                    ARError err = ((ARNode) children[0]).getBlock().getError();
                    
                    // Walks the eight errors, moving the kept error to a child's whenever the kept
                    // one is within tolerance of it.
                    for(int i = 0; i<children.length; i++) {
                        ARNode n = ((ARNode) children[i]);
                        if(err.withinTolerance(n.getBlock().getError())) {
                            err = n.getBlock().getError();
                        }
                    }
                    
                    ARNodeBlock lb = ((ARNode) children[0]).getBlock();
                    ARNodeBlock ub = ((ARNode) children[7]).getBlock();
                    
                    ISBounds b = new ISBounds(lb.getBounds().getLower(), ub.getBounds().getUpper());
                    
                    setBlock(new ARNodeBlock(minResolution, err, b));
                    clearChildren();
                } else {
                    // Otherwise a child 0 whose box equals this node's, as split makes at res 0,
                    // hands its block to this node and the children are dropped.
                    if(children[0] != null) {
                        ARNode n = ((ARNode) children[0]);
                        if(n.getBounds().equals(bounds)) {
                            setBlock(n.getBlock());
                            clearChildren();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Appends the block of every leaf, visiting children in index order.
     */
    public void getLeafBlocks(List<ARNodeBlock> l) {
        if(isLeaf()) {
            l.add(block);
        } else {
            for(int i = 0; i<children.length; i++) {
                if(children[i] != null) {
                    ((ARNode) children[i]).getLeafBlocks(l);
                }
            }
        }
    }
    
    /**
     * Appends the first block on each path that is within tolerance of e; a path whose blocks
     * never meet it adds nothing.
     */
    public void getLeafBlocks(List<ARNodeBlock> l, ARError e) {
        if(block != null && block.withinTolerance(e)) {
            l.add(block);
        } else {
            for(int i = 0; i<children.length; i++) {
                if(children[i] != null) {
                    ((ARNode) children[i]).getLeafBlocks(l, e);
                }
            }
        }
    }
    
    /**
     * Scales a base-space box to level n by integer division by 2^(n+1): 0..14 at level 1 becomes
     * 0/4 = 0 and 14/4 = 3.
     */
    private ISBounds base2res(ISBounds b, int n) {
        ISBounds ret = b.copy();
        
        for(int d = 0; d<3; d++) {
            ret.setLower(d, b.getLower(d)/pow(2, n+1));
            ret.setUpper(d, b.getUpper(d)/pow(2, n+1));
        }
        
        return ret;
    }
    
    /**
     * Like base2res but shifted by resOffset and with an inclusive upper corner, taking one off
     * before dividing: 0..14 at level 2 with offset 0 gives 0/8 = 0 and 13/8 = 1, two cells per
     * axis.
     */
    private ISBounds base2err(ISBounds b, int n) {
        ISBounds ret = b.copy();
        
        for(int d = 0; d<3; d++) {
            ret.setLower(d, b.getLower(d)/pow(2, n+1+resOffset));
            ret.setUpper(d, (b.getUpper(d)-1)/pow(2, n+1+resOffset));
        }
        
        return ret;
    }
    
    /**
     * Integer power by repeated multiplication; an exponent of 0 or less gives 1.
     */
    private int pow(int n, int e) {
        int result = 1;
        for(int i = 0; i<e; i++) { result *= n; }
        return result;
    }
    
    
    /**
     * Builds a tree over 0..14 on each axis from three data levels and error levels 1 and 2, then
     * prints it.
     */
    public static void main(String[] args) {
        int[] low = {0,0,0};
        int[] up = {14,14,14};
        
        DataSource[] data = new DataSource[3];
        DataSource[] error = new DataSource[3];
        
        data[0] = DataSource.create("data_0", "data_0.fdl");
        data[1] = DataSource.create("data_1", "data_1.fdl");
        data[2] = DataSource.create("data_2", "data_2.fdl");
        
        for(DataSource d:data) {
            d.activate();
        }
        
        error[1] = DataSource.create("error_1_2", "error_1_2.fdl");
        error[2] = DataSource.create("error_2_3", "error_2_3.fdl");
        
        // Starts at 1 because error[0] is left null, and buildTree never reads it.
        for(int i = 1; i<error.length; i++) {
            error[i].activate();
        }
        
        ISBounds b = new ISBounds(low, up);
        
        ARNode root = new ARNode(b);
        
        root.buildTree(2, data, error);
        
        root.dumpAll("");
    }
}
