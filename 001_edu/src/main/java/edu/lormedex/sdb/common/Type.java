/*
 * A named type whose identity is its name: equals compares names only, so a StorageType and a
 * plain Type with the same name are equal.
 */
package edu.lormedex.sdb.common;

public class Type {
    protected String name;

    protected Type(String name) {
        this.name = name;
    }

    protected Type() {
        name = new String("");
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Type))
            return false;
        Type t = (Type) obj;
        return name.equals(t.name);
    }

    public String toString() {
        StringBuffer result;

        result = new StringBuffer("<< ");
        result.append(name);
        result.append(": ");
        return new String(result);
    }

}
