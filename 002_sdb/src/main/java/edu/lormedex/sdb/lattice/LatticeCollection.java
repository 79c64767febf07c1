/*
 * Keeps Lattice objects in insertion order in a Vector and finds them by index or by name. A
 * cursor shared by next() and rewind() walks through them one at a time. merge copies in lattices
 * from another collection, skipping any whose name is already here.
 */
package edu.lormedex.sdb.lattice;

import java.util.Vector;

public class LatticeCollection
{
    private Vector latticeList;
    private int next;
    
    
    public LatticeCollection()
    {
        latticeList = new Vector();
        next = 0;
    }
    
    /**
     * The cursor is incremented before the check, so after rewind the first call returns index 0;
     * past the end it returns null but keeps counting up.
     */
    public Lattice next()
    {
        next++;
        if (next <= latticeList.size())
            return getElementAt(next - 1);
        else
            return (Lattice) null;
    }
    
    /**
     * Only the upper bound is checked, so a negative index reaches Vector.elementAt, which throws.
     */
    public Lattice getElementAt(int i)
    {
        if (i < latticeList.size())
            return (Lattice) latticeList.elementAt(i);
        else
            return (Lattice) null;
    }
    
    public Lattice get(int i)
    {
        return getElementAt(i);
    }
    
    public void add(Lattice lattice)
    {
        // Refusing null keeps every stored element non-null, which the name searches rely on when
        // they call getName.
        if (lattice != null)
            latticeList.addElement(lattice);
        else
            System.err.println("Request to add a null data source to collection is being disregarded ");
    }
    
    public void rewind()
    {
        next = 0;
    }
    
    /**
     * Returns the first matching index, or -1 when no name matches.
     */
    public int indexOfName(String s)
    {
        Lattice lattice;

        for (int i = 0; i < latticeList.size(); i++)
        {
            lattice = (Lattice) latticeList.elementAt(i);
            if (lattice.getName().equals(s))
                return i;
        }

        return -1;
    }
    
    public boolean nameExists(String S)
    {
        int n = latticeList.size();
        for (int i = 0; i < n; i++)
            if (S.equals(getElementAt(i).getName()))
                return true;
         return false;
    }
    
    
    public int indexOf(String s)
    {
        return indexOfName(s);
    }
    
    public Lattice getLattice(String s)
	{
        int size = latticeList.size();
        for (int i = 0; i < size; i++)
          {
            Lattice lattice = (Lattice) latticeList.elementAt(i);
            if (lattice.getName().equals(s))
               return lattice;
          }
        return (Lattice) null;
    }

	public Lattice get(String s)
	{
		 return getLattice(s);
	}
     
    public int size()
    {
        return latticeList.size();
    }
    
    public void merge(LatticeCollection latticeCollection)
    {
        Lattice lattice;

        // Duplicate names inside the incoming collection are also dropped, because each added
        // lattice is seen by nameExists for later entries.
        for (int i = 0; i < latticeCollection.size(); i++)
        {
            lattice = latticeCollection.get(i);
            if (nameExists(lattice.getName()))
                System.out.println("Lattice : " + lattice.getName() + " already exists.  " + "Ignoring subsequent definition: ");
            else
                add(lattice);
        }
    }
    
    public String toString()
    {
        // For lattices "a" and "b" this gives "Size of Lattice collection: 2", then "0. a" and "1.
        // b" on separate lines.
        String s = "Size of Lattice collection: " + size();
        for (int i = 0; i < size(); i++)
            s += "\n" + i + ". " + ((Lattice) latticeList.elementAt(i)).getName();
        return s;
    }
    
}
