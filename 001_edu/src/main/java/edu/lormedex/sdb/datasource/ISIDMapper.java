/*
 * Converts coordinates and bounds between a component index space and a composite one with the
 * same number of axes. When both bounds have the same shape, the mapping is a pure offset between
 * their lower corners. Otherwise each axis is scaled by a multiplier, the component extent over
 * the composite extent, computed in initialize. toComposite divides by the multiplier and
 * toComponent multiplies, truncating to int; bounds conversions shift the upper corner by half a
 * cell so the mapped region still reaches the end of the source. The assign methods replace either
 * side in place and recompute the lower corners and multipliers.
 */
package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.DimensionalityError;

/**
 * Maps index space ids between a component subset and a composite extent.
 * Each ISBounds should have the same number of dimensions.
 */

public class ISIDMapper {
    ISBounds componentSubset;
    ISBounds compositeExtent;
    
    int dimensionality;
    /**
     * Null marks the offset-only case, and every conversion branches on it.
     */
    double [] multipliers = null;

    /**
     * Lower corners read by initialize, used as the origin of each side in every conversion.
     */
    int [] compositeLB;
    int [] componentLB;


    /**
     * @param componentSubset bounds on the component side
     * @param compositeExtent bounds on the composite side; if null, the component subset is used
     */
    public ISIDMapper(ISBounds componentSubset, ISBounds compositeExtent) {
        // With no composite extent, both sides come from the same bounds, so conversions only copy
        // coordinates.
        int d = componentSubset.dim();
        dimensionality = d;

        this.componentSubset = new ISBounds(componentSubset);
        if (compositeExtent == null) {
            this.compositeExtent = new ISBounds(componentSubset);
        } else {
            this.compositeExtent = new ISBounds(compositeExtent);

            if (d != compositeExtent.dim()) new DimensionalityError(1,
                    "Component and Composite Bounds do not match.");
        }

        initialize(d);
    }


    public ISIDMapper(ISBounds bounds)  {
        this(bounds, null);
    }


    /**
     * Example: component 0..3 (4 cells) and composite 10..17 (8 cells) give a multiplier of 4 / 8
     * = 0.5 on that axis. The existing multiplier array is reused when its length already matches.
     */
    private void initialize(int dim) {
        compositeLB = compositeExtent.getLowerArray();
        componentLB = componentSubset.getLowerArray();

        if (componentSubset.equalShape(compositeExtent)) {
            multipliers = null;
        } else {
            if (multipliers == null || multipliers.length != dim) multipliers = new double[dim];

            for (int i = 0; i < dim; i++) {
                int[] compositeHB = compositeExtent.getUpperArray();
                int[] componentHB = componentSubset.getUpperArray();
                multipliers[i] = (double) (componentHB[i] - componentLB[i] + 1)
                                 / (compositeHB[i] - compositeLB[i] + 1);
            }
        }
    }

    /**
     * Must be followed by initialize, because the cached lower corners and multipliers depend on
     * both sides.
     */
    void assignComponentSubset(ISBounds componentSubset) {
        this.componentSubset.assign(componentSubset);
        initialize(dimensionality);

    }


    void assignCompositeExtent(ISBounds compositeExtent) {
        this.compositeExtent.assign(compositeExtent);
        initialize(dimensionality);
    }


    /**
     * With multiplier 0.5 as above, component 2 maps to 2 / 0.5 + 10 = 14. In the offset case with
     * lower corners 0 and 10, component 1 maps to 11.
     */
    public IndexSpaceID toComposite(IndexSpaceID componentID) {
        IndexSpaceID compositeID = componentID.copyID();

        if (multipliers == null) {
            for (int i = 0; i < dimensionality; i++) {
                int pos = componentID.getCoord(i) - componentLB[i] + compositeLB[i];
                compositeID.setCoord(i, pos);
            }
        } else {
            for (int i = 0; i < dimensionality; i++) {
                int pos = (int) ((componentID.getCoord(i) - componentLB[i])
                                 / multipliers[i]) + compositeLB[i];
                compositeID.setCoord(i, pos);
            }
        }

        return compositeID;
    }


    /**
     * Returns a new array; here the cast to int is applied after compositeLB has been added.
     */
    public int[] toComposite(int[] componentCoords) {
        int d = dimensionality;
        int[] compositeCoords = new int[d];
        
        for (int i = 0; i < d; i++) {
            if (multipliers == null) {
                compositeCoords[i] = componentCoords[i] - componentLB[i] + compositeLB[i];
            } else {
                compositeCoords[i] = (int) ((componentCoords[i] - componentLB[i]) / multipliers[i]
                                            + compositeLB[i]);
            }
        }

        return compositeCoords;
    }



    /**
     * Adds half a cell before scaling, so component 3 becomes 3.5 / 0.5 + 10 = 17, the composite
     * upper corner, where toComposite gives 16.
     */
    private IndexSpaceID toCompositeRoundUp(IndexSpaceID componentID) {
        IndexSpaceID compositeID = componentID.copyID();

        for (int i = 0; i < dimensionality; i++) {
            compositeID.setCoord(i, (int) ((componentID.getCoord(i) - componentLB[i] + 0.5)
                                           / multipliers[i]) + compositeLB[i]);
        }

        return compositeID;
    }


    /**
     * The lower corner maps with truncation, and when scaling, the upper corner maps with the
     * half-cell shift.
     */
    public ISBounds toComposite(ISBounds componentBounds) {
        IndexSpaceID lower = toComposite(componentBounds.getLower());
        IndexSpaceID upper;

        if (multipliers == null) {
            upper = toComposite(componentBounds.getUpper());
        } else {
            upper = toCompositeRoundUp(componentBounds.getUpper());
        }

        return new ISBounds(lower, upper);
    }




    /**
     * Composite 17 becomes (7 + 0.5) * 0.5 + 0 = 3.75, truncated to 3.
     */
    private IndexSpaceID toComponentRoundUp(IndexSpaceID compositeID) {
        IndexSpaceID componentID = compositeID.copyID();

        for (int i = 0; i < dimensionality; i++) {
            componentID.setCoord(i, (int) ((compositeID.getCoord(i) - compositeLB[i] + 0.5)
                                             * multipliers[i] + componentLB[i])
            );
        }

        return componentID;
    }


    public final IndexSpaceID toComponent(IndexSpaceID compositeID) {
        return toComponent(null, compositeID);
    }

    
    /**
     * Writes into componentID when its dimension matches, so repeated calls can reuse one object;
     * otherwise a copy of compositeID is filled. Example: composite 15 with multiplier 0.5 gives
     * (15 - 10) * 0.5 + 0 = 2.5, truncated to 2.
     */
    public IndexSpaceID toComponent(IndexSpaceID componentID, IndexSpaceID compositeID) {
        
        if (componentID == null || componentID.dim() != compositeID.dim()) componentID = compositeID.copyID();

        if (multipliers == null) {
            for (int i = 0; i < dimensionality; i++) {
                int pos = compositeID.getCoord(i) - compositeLB[i] + componentLB[i];
                componentID.setCoord(i, pos);
            }
        } else {
            for (int i = 0; i < dimensionality; i++) {
                int pos = (int) ((compositeID.getCoord(i) - compositeLB[i])
                                 * multipliers[i] + componentLB[i]);
                componentID.setCoord(i, pos);
            }
        }

        return componentID;
    }


    public final int[] toComponent(int[] compositeCoords) {
        return toComponent(null, compositeCoords);
    }

    
    /**
     * Fills componentCoords when its length matches and allocates a new array otherwise; the
     * formulas match the IndexSpaceID overload.
     */
    public int[] toComponent(int[] componentCoords, int[] compositeCoords) {
        if (componentCoords == null || componentCoords.length != compositeCoords.length ) componentCoords = new int[compositeCoords.length];
        
        if (multipliers == null) {
            for (int i = 0; i < dimensionality; i++) {
                componentCoords[i] = compositeCoords[i] - compositeLB[i] + componentLB[i];
            }
        } else {
            for (int i = 0; i < dimensionality; i++) {
                componentCoords[i] = (int) ((compositeCoords[i] - compositeLB[i])
                                            * multipliers[i] + componentLB[i]);
            }
        }

        return componentCoords;
    }



    /**
     * Mirrors toComposite(ISBounds): truncation for the lower corner, half-cell shift for the
     * upper corner when scaling.
     */
    public ISBounds toComponent(ISBounds compositeBounds) {
        IndexSpaceID lower = toComponent(compositeBounds.getLower());
        
        IndexSpaceID upper;
        
        if (multipliers == null) {
            upper = toComponent(compositeBounds.getUpper());
        } else {
            upper = toComponentRoundUp(compositeBounds.getUpper());
        }

        return new ISBounds(lower, upper);
    }


    /**
     * Returns a clone rather than the stored bounds.
     */
    public ISBounds getCompositeExtent() {
        return (ISBounds) compositeExtent.clone();
    }

    public ISBounds getComponentSubset() {
        return (ISBounds) componentSubset.clone();
    }

    /**
     * Requires equal bounds, not just equal shape; a mapper with null multipliers can still shift
     * coordinates.
     */
    public boolean isIdentityMapper() {
        return componentSubset.equals(compositeExtent);
    }

    /**
     * Tests only the composite side.
     */
    public boolean contains(IndexSpaceID id) {
        return compositeExtent.contains(id);
    }

    /**
     * Compares both sides through the getters, which return clones.
     */
    public boolean equals(ISIDMapper other) {
        return other.getComponentSubset().equals(componentSubset)  &&
               other.getCompositeExtent().equals(compositeExtent);
    }

    public String toString() {
        return componentSubset.toString() + " ---> " + compositeExtent.toString();
    }

    public static void main(String[] args) {
        timeTestArray();
        timeTestID();
    }


    /**
     * Times ten million reusing toComponent calls on an offset-only 4x4 mapping, where (11, 11)
     * maps to (1, 1).
     */
    private static void timeTestID() {
        ISBounds component = new ISBounds(new IntegerIndexSpaceID(0, 0),
                                          new IntegerIndexSpaceID(3, 3));

        ISBounds composite = new ISBounds(new IntegerIndexSpaceID(10, 10),
                                          new IntegerIndexSpaceID(13, 13));

        ISIDMapper mapper = new ISIDMapper(component, composite);
        IndexSpaceID componentId = new IntegerIndexSpaceID(1, 1);
        IndexSpaceID compositeId = new IntegerIndexSpaceID(11, 11);



        long start = System.currentTimeMillis();
        int count = 10000000;
        float time;
        for (int i = 0; i < count; i++) componentId = mapper.toComponent(componentId, compositeId);

        time = (System.currentTimeMillis() - start) / 1000.0f;
        System.out.println(componentId);
        System.out.println("Iterations: " + count + "   Secs: " + time);
    }


    /**
     * Same timing with int arrays; the first call allocates the result and later calls refill it.
     */
    private static void timeTestArray() {
        ISBounds component = new ISBounds(new IntegerIndexSpaceID(0, 0),
                                          new IntegerIndexSpaceID(3, 3));

        ISBounds composite = new ISBounds(new IntegerIndexSpaceID(10, 10),
                                          new IntegerIndexSpaceID(13, 13));

        ISIDMapper mapper = new ISIDMapper(component, composite);
        int[] componentPos = null;
        int[] compositePos = new int[] {11, 11};
        float time;
        int count;

        long start = System.currentTimeMillis();
        count = 10000000;
        for (int i = 0; i < count; i++) componentPos = mapper.toComponent(componentPos, compositePos);

        time = (System.currentTimeMillis() - start) / 1000.0f;
        System.out.println("[" + componentPos[0] + "," + componentPos[1] + "]");
        System.out.println("Iterations: " + count + "   Secs: " + time);
    }


}
