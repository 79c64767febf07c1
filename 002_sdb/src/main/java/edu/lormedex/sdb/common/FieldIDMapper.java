package edu.lormedex.sdb.common;

import java.util.Arrays;

/**
 * This class stores and manages the correspondence between the IDS
 * used by client components and the collapsed data aggregate.
 * Component field IDs are client field IDs. Composite field IDs
 * belong to the collapsed IDs for the return record spec that
 * is formed when the components are collapsed.
 */
public class FieldIDMapper {
    /**
     * Component field IDs; paired by position with compositeFields.
     */
    protected int[] componentFields;
    /**
     * Composite IDs, paired by position with componentFields. After sort() the component IDs are
     * ascending and each composite stays with its component. Both arrays are null when a cross or
     * component map finds no matching pairs.
     */
    protected int[] compositeFields;

    /**
     * Creates a FieldIDMapper with the given field IDS.
     * @param componentFIDs This array contains field IDs for the
     * clients.
     * @param compositeFIDs This array contains field IDs for the
     * collapsed data aggregate.
     */
    public FieldIDMapper(int[] componentFIDs, int[] compositeFIDs) {
        // check that the sizes match.
        int size = componentFIDs.length;
        if (size != compositeFIDs.length) {
            new IllegalArgumentError(1, "The sizes of the arrays don't match.");
        }
        else {
            // Cloned, so later changes to the caller's arrays do not affect this mapper.
            componentFields = (int[])componentFIDs.clone();
            compositeFields = (int[])compositeFIDs.clone();
            sort();
        }
    }


    /**
     * Builds an identity mapping for numFields fields: 0→0, 1→1, and so on.
     */
    public FieldIDMapper(int numFields) {
        componentFields = identityArray(numFields);
        compositeFields = identityArray(numFields);
    }

    /**
     * Chains the two maps through src's component IDs matched against dst's composite IDs. The
     * result pairs dst's component with src's composite. For example, src (cpn 5, cps 0) and dst
     * (cpn 7, cps 5) give (cpn 7, cps 0).
     */
    public static FieldIDMapper createCrossMap(FieldIDMapper src, FieldIDMapper dst) {
        int[] cpnFids1=src.getComponentFields();
        int[] cpsFids1=src.getCompositeFields();
        int size1=cpsFids1.length;
        int[] cpnFids2=dst.getComponentFields();
        int[] cpsFids2=dst.getCompositeFields();
        int size2=cpsFids2.length;
        int[] cpsFids3 = new int[size2];
        int[] cpnFids3 = new int[size2];
        int size3=0;

        for (int i=0; i<size1; i++) {
        for (int j=0; j<size2; j++) {
            if (cpnFids1[i] == cpsFids2[j]) {
                cpsFids3[size3] = cpsFids1[i];
                cpnFids3[size3] = cpnFids2[j];
                size3++;
            }
        }
        }

        // The identity arrays built here are always replaced below.
        FieldIDMapper cross = new FieldIDMapper(size3);

        // With no matches both arrays are null. size() then reports 0 and the getters return null.
        if (size3 == 0) {
            cross.componentFields = null;
            cross.compositeFields = null;
        } else {
            cross.componentFields = new int[size3];
            cross.compositeFields = new int[size3];
            for (int j = 0; j < size3; j++) {
                cross.componentFields[j] = cpnFids3[j];
                cross.compositeFields[j] = cpsFids3[j];
            }
            cross.sort();
        }
        return cross;
    }

    /**
     * Matches the two maps on their composite IDs. The result pairs src's component with dst's
     * component as composite. For example, src (cpn 4, cps 1) and dst (cpn 9, cps 1) give (cpn 4,
     * cps 9).
     */
    public static FieldIDMapper createComponentMap(FieldIDMapper src, FieldIDMapper dst) {
        int[] cpnFids1=src.getComponentFields();
        int[] cpsFids1=src.getCompositeFields();
        int size1=cpsFids1.length;
        int[] cpnFids2=dst.getComponentFields();
        int[] cpsFids2=dst.getCompositeFields();
        int size2=cpsFids2.length;
        int[] cpsFids3 = new int[size2];
        int[] cpnFids3 = new int[size2];

        int size3=0;
        for (int i = 0; i < size1; i++) {
            for (int j = 0; j < size2; j++) {
                if (cpsFids1[i] == cpsFids2[j]) {
                    cpsFids3[size3] = cpnFids2[j];
                    cpnFids3[size3] = cpnFids1[i];
                    size3++;
                }
            }
        }
        FieldIDMapper newMap = new FieldIDMapper(size3);
        if(size3 == 0) {
            newMap.componentFields = null;
            newMap.compositeFields = null;
        }
        else {
            newMap.componentFields = new int[size3];
            newMap.compositeFields = new int[size3];
            for (int j = 0; j < size3; j++) {
                newMap.componentFields[j] = cpnFids3[j];
                newMap.compositeFields[j] = cpsFids3[j];
            }
            newMap.sort();
        }
        return newMap;
    }

    /**
     * Uses RecordSpec.getFieldNumbers() to build the FieldIDMapper.
     * @param recSpec RecordSpec to be paired with this FieldIDMapper.
     */
    public FieldIDMapper(RecordSpec recSpec) {
        this.componentFields = recSpec.getFieldNumbers();
        // Composites are positions 0..n-1 in field order. The sort below may reorder the pairs by
        // component.
        this.compositeFields = FieldIDMapper.identityArray(recSpec.size());
        this.sort();
    }

    /**
     * Creates a FieldIDMapper whose composite IDs are the identity
     * array.
     *
     * @param source The component field IDs.
     */
    public FieldIDMapper(int[] source) {
        this.componentFields = (int[])source.clone();
        this.compositeFields = FieldIDMapper.identityArray(source.length);
        this.sort();
    }

    /**
     * Composites come from cpsSpec. Each takes the component paired with the same composite in fm,
     * and the last match wins. Composites with no match keep component 0.
     */
    public FieldIDMapper(FieldIDMapper fm, RecordSpec cpsSpec){
        int[] fmcpsFIDs = fm.getCompositeFields();
        int[] fmcpnFIDs = fm.getComponentFields();
        int size=fmcpsFIDs.length;
        int size1 = cpsSpec.size();
        componentFields = new int[size1];
        compositeFields = cpsSpec.getFieldNumbers();

        for (int i=0; i<size1; i++) {
            for (int j=0; j<size; j++) {
                if (compositeFields[i]==fmcpsFIDs[j])
                    componentFields[i]=fmcpnFIDs[j];
            }
        }
        this.sort();
    }


    /**
     * Build an array whose contents are the row indices of the array,
     * eg. [ 0, 1, 2, ... ];
     */
    protected final static int[] identityArray(int len) {
        int[] temp = new int[len];
        identity(temp);
        return temp;
    }
    /**
     * Given an array we set it to the identity array.
     */
    protected final static void identity(int[] array) {
        for (int i=0; i<array.length; i++) array[i] = i;
    }

    // Object methods
    public Object clone() {
        // Goes through the array constructor, so the clone owns copies of both arrays.
        return new FieldIDMapper(componentFields, compositeFields);
    }

    /**
     * Sorts the pairs by component by packing each pair into one int, component*mult+composite,
     * then sorting and unpacking. For example, (3,7) with mult 10000 becomes 30007. This holds
     * only while composites lie in [0, mult) and the packed value fits in an int. Arrays already
     * in order return untouched.
     */
    private void sort() {
        int size = componentFields.length;
        boolean sorted = true;
        for (int i=1; i<size && sorted ; i++) {
            if (componentFields[i] < componentFields[i-1]) sorted = false;
        }
        if (sorted) return;
        int mult = 10000;
        // Keeps mult above size-1, so identity composites still fit below mult for large mappers.
        if (size > mult) mult = size * 100;
        // Now sort the arrays
        for (int i=0; i<size; i++) {
            componentFields[i] = componentFields[i]*mult + compositeFields[i];
        }
        Arrays.sort(componentFields);
        for (int i=0; i<size; i++) {
            compositeFields[i] = componentFields[i]%mult;
            componentFields[i] = componentFields[i]/mult;
        }
    }

    /**
     * Combine 2 fieldIDMappers into one
     * @param fmap1, fmap2
     */

    public FieldIDMapper combine(FieldIDMapper fmap1, FieldIDMapper fmap2) {
        // Reads only the two arguments, never this mapper. The pairs are concatenated, and the
        // constructor clones and re-sorts them.
        int cpsID1[] =fmap1.getCompositeFields();
        int cpnID1[] =fmap1.getComponentFields();
        int cpsID2[] =fmap2.getCompositeFields();
        int cpnID2[] =fmap2.getComponentFields();
        int size1= cpsID1.length;
        int size2 =cpsID2.length;
        int size = size1+ size2;
        int allcpsID[] = new int [size];
        int allcpnID[] = new int[size];

        for (int i=0; i<size1; i++) {
            allcpsID[i]=cpsID1[i];
            allcpnID[i]=cpnID1[i];
        }

        for (int i=size1; i<size; i++) {
            allcpsID[i]=cpsID2[i-size1];
            allcpnID[i]=cpnID2[i-size1];
        }
        return new FieldIDMapper(allcpnID, allcpsID);
    }

    public boolean isIdentityMapper() {
        // An empty mapper counts as identity.
        for (int i=0; i<componentFields.length; i++) {
            if (compositeFields[i] != componentFields[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy, so callers cannot change the mapper's order or pairing.
     */
    public int[] getComponentFields() {
        if (componentFields == null) return null;
        return (int[])componentFields.clone();
    }

    public int[] getCompositeFields() {
        if (compositeFields == null) return null;
        return (int[])compositeFields.clone();
    }

    public int[] getSources() {
        if (componentFields == null) return null;
        return (int[])componentFields.clone();
    }

    public int[] getDestinations() {
        if (compositeFields == null) return null;
        return (int[])compositeFields.clone();
    }

    /**
     * Returns the max component id of fields in this
     * mapper.
     */
    public int getMaxCpnID() {
        // Starts at 0, so an empty mapper or one with only negative IDs reports 0.
        int max = 0;
        for (int i=0; i<componentFields.length; i++) {
            max = Math.max(max, componentFields[i]);
        }
        return max;
    }
    /**
     * Returns the max composite id of fields in this
     * mapper.
     */
    public int getMaxCpsID() {
        int max = 0;
        for (int i=0; i<compositeFields.length; i++) {
            max = Math.max(max, compositeFields[i]);
        }
        return max;
    }

    /**
     * @return The number of fields in this mapper.
     */
    public int size() {
        if (compositeFields == null) return 0;
        return compositeFields.length;
    }

    public int toComponent(int compositeIndex) {
        // Linear search; the first matching pair wins. -1 is returned when the ID is absent.
        for (int i = 0; i<compositeFields.length; i++) {
            if (compositeFields[i] == compositeIndex) 
                return componentFields[i];
        }
        new IllegalArgumentError(1, "Composite Index not found in FieldIDMapper");
        return (-1);
    }

    public int toComposite(int componentIndex) {
        for (int i = 0; i<componentFields.length; i++) {
            if (componentFields[i] == componentIndex) 
                return compositeFields[i];
        }
        new IllegalArgumentError(1, "Component Index not found in FieldIDMapper");
        return (-1);
    }

    /**
     * @param destinationIndex The index in the destination record.
     * @return The corresponding index in the source record.
     */
    public final int toSource(int destinationIndex) {
        return toComponent(destinationIndex);
    }

    /**
     * @param sourceIndex The index in the source record.
     * @return -1 if the Id is not one of the fields to be transferred
     *         else returns the index of the corresponding id in the
     *         aggregate.
     */
    public final int toDestination(int sourceIndex) {
        return toComposite(sourceIndex);
    }

    /**
     * This function obtains all the components on record spec that
     * correspond to the fields on RecordSpec spec1, by following the
     * rules on this which correspond to those on the source record
     * spec.
     */
    public RecordSpec toComponent( RecordSpec spec1 ){
        int size = compositeFields.length;
        int size1 = spec1.size();
        int fnum[] = spec1.getFieldNumbers();
        int fields[] = new int[size1];

        for (int i=0; i<size1; i++) {
            for (int j=0; j<size; j++) {
                // Fields with no matching composite stay 0 in the resulting spec.
                if (fnum[i]==compositeFields[j])
                    fields[i]=componentFields[j];
            }
        }

        return new RecordSpec(fields);
    }

    public boolean equals(Object obj) {
        if (obj != null && !(obj instanceof FieldIDMapper)) return false;
        FieldIDMapper fidm = (FieldIDMapper)obj;
        if (fidm == null) return isIdentityMapper();
        return (Arrays.equals(componentFields, fidm.getComponentFields()) &&
                Arrays.equals(compositeFields, fidm.getCompositeFields()));
    }

    /**
     * Pairwise comparison, O(n²). Empty and one-element arrays count as distinct.
     */
    private boolean checkIDArray(int [] idArray){
        int len = idArray.length-1;
        for(int i=0; i< len; i++){
            int id = idArray[i];
            for (int j=i+1; j<=len; j++){
                if(id == idArray[j]) {
                    return false;
                }
            }
        }
        return true;
    }

    public void checkComponentID(){
        if(!checkIDArray(componentFields)) {
            new IllegalArgumentError(1, "ComponentField IDs are not distinct.");
        }
        return;
    }

    public void checkCompositeID(){
        if(!checkIDArray(compositeFields)) {
            new IllegalArgumentError(1, "CompositeField IDs are not distinct.");
        }
        return;
    }

    public String toString() {
        String cpnNumber = new String();
        String cpsNumber = new String();

        for (int i = 0; i < componentFields.length; i++) {
            cpnNumber =  cpnNumber + " " + componentFields[i];
            cpsNumber =  cpsNumber + " " + compositeFields[i];
        }
        return "\n Component :[" + cpnNumber +"]\n" + " Composite :[" + cpsNumber + "]";
    }

    public static void main(String [] args){
        int [] arr1len6 = {0,1,2,3,4,5};
        int [] arr2len6 = {1,2,3,4,5,0};
        int [] arrDupl = {0,1,2,3,3};

        FieldIDMapper goodFID = new FieldIDMapper(arr1len6, arr2len6);
        goodFID.checkCompositeID();
        goodFID.checkComponentID();
        System.out.println("check good composite/component arrays passed test. ");

        FieldIDMapper badFID = new FieldIDMapper(arrDupl, arrDupl);
        try{
            badFID.checkCompositeID();
        }
        catch(Exception ex) {
            System.out.println(ex.getMessage());
        }
        try{
            badFID.checkComponentID();
        }
        catch(Exception ex) {
            System.out.println(ex.getMessage());
        }

        // Pairs (1,0)…(5,4),(0,5) are sorted by component, so the composites print as 5 0 1 2 3 4.
        FieldIDMapper unsorted = new FieldIDMapper(arr2len6, arr1len6);
        System.out.println("Component array was unsorted. It should be sorted now.");
        System.out.println(unsorted);
        return;
    }
}
