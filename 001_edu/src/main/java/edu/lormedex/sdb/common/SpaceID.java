/*
 * Abstract coordinate identifier; subclasses supply dimension and cloning, and the default
 * setCoord methods ignore their arguments.
 */
package edu.lormedex.sdb.common;

public abstract class SpaceID implements Cloneable {
    public void setCoord(int axisnumber, int value) {
    }

    public void setCoord(int axisnumber, float value) {
    }

    abstract public int dim();

    abstract public Object clone();

}
