package edu.lormedex.sdb.lattice;

import edu.lormedex.sdb.common.Datum;

/**
 * Gives the value of a lattice at a point inside one of its cells from the
 * values at the cell's vertices.
 **/
public abstract class Approximator
{
    /**
     * @param cell
     *            A cell that holds p.
     * @param p
     *            The point at which a value is wanted.
     * @return A new Datum with the approximated value of every attribute.
     **/
    public abstract Datum approximate(Cell cell, Point p);

    public String toString()
    {
        return getClass().getSimpleName();
    }
}
