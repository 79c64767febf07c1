package edu.lormedex.sdb.common;

import java.util.LinkedHashMap;

/**
 * The Metadata sets of one data set, kept by name in the order they were first added.
 */
public class MetadataCollection {

    private LinkedHashMap<String, Metadata> entries = new LinkedHashMap<String, Metadata>();

    /**
     * @return the set with the given name, or null if there is none.
     */
    public Metadata getMetadata(String name) {
        return entries.get(name);
    }

    /**
     * Stores m under its name, replacing a set of the same name.
     */
    public void update(Metadata m) {
        entries.put(m.getName(), m);
    }

    public int size() {
        return entries.size();
    }

    public String toString() {
        return entries.values().toString();
    }
}
