package edu.lormedex.sdb.datasource;

import edu.lormedex.sdb.common.FieldIDMapper;
import edu.lormedex.sdb.common.RecordDescriptor;

/**
 * One component of a composite data source: the component itself, the
 * FieldIDMapper from its fields to the composite's fields (may be null,
 * meaning identity), and the ISIDMapper from its index space to the
 * composite's.
 */
public class ComponentInfo {
    private DataCollection component;
    private FieldIDMapper fieldIDMap;
    private ISIDMapper isidMap;
    /** the record descriptor of the component */
    RecordDescriptor rDesc;
    /** composite names of the component's fields, by component field number */
    private String[] attributeNames;

    public ComponentInfo(DataCollection c, FieldIDMapper fim, ISIDMapper m) {
        component = c;
        fieldIDMap = fim;
        isidMap = m;
        rDesc = c.getRecordDescriptor();
        attributeNames = new String[rDesc.size()];
    }

    public DataCollection getComponent() {
        return component;
    }

    public FieldIDMapper getFieldIDMap() {
        return fieldIDMap;
    }

    public ISIDMapper getISIDMap() {
        return isidMap;
    }

    public RecordDescriptor getRecordDescriptor() {
        return rDesc;
    }

    /**
     * True if id, a composite index, lies in the composite extent of this component.
     */
    public boolean contains(IndexSpaceID id) {
        return isidMap.getCompositeExtent().contains(id);
    }

    /** Names component field i in the composite. */
    public void setAttributeName(int i, String name) {
        attributeNames[i] = name;
    }

    public String getAttributeName(int i) {
        return attributeNames[i];
    }

    public boolean equals(Object o) {
        if (!(o instanceof ComponentInfo)) return false;
        ComponentInfo c = (ComponentInfo) o;
        return component.equals(c.component)
            && (fieldIDMap == null ? c.fieldIDMap == null : fieldIDMap.equals(c.fieldIDMap))
            && (isidMap == null ? c.isidMap == null : isidMap.equals(c.isidMap));
    }
}
