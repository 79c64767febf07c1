/*
 * Keeps DataSources in insertion order in a Vector and finds them by position or by name, with a
 * cursor for one-at-a-time traversal through next() and rewind(). Name lookups scan from the start
 * and return the first match.
 */
package edu.lormedex.sdb.datasource;

import java.util.Vector;

public class DataSourceCollection { 

  private Vector dsList = new Vector();
  private int next = 0;

  /**
   * Returns a reference to next DataSource in collection; returns null if
   * sequential traversal was already finished..
   */

  public DataSource next() {

    // The cursor is advanced before the check. For example, with two entries, successive calls
    // return entry 0, then entry 1, then null (the cursor is now 3), until rewind() resets it.
    next++;
    if (next <= dsList.size())
      return getElementAt(next - 1);

    return (DataSource) null;
  }


  public DataSource getElementAt(int i) {
    // An index at or past the end gives null rather than throwing.
    if ( i < dsList.size())
      return (DataSource) dsList.elementAt(i);
    else
      return (DataSource) null;
  }

  public DataSource get(int i) { return getElementAt(i); }


  public void add(DataSource ds) {
    // Nulls are refused here, so the name lookups below can call getName() on every stored
    // element.
    if ( ds != null )
      dsList.addElement(ds);
    else
      System.err.println("Request to add a null data source to collection is being disregarded ");
  }
  
  /**
   * Rewinds such that next DataSource returned is first one in collection
   */
  public void rewind() {
    next=0;
  }
  
  public int indexOfName(String s) {


    for (int i=0;i<dsList.size();i++){

      DataSource ds=(DataSource)dsList.elementAt(i);
      
      if (ds.getName().equals(s))
	return i;
    }
    return -1;

  }

  public boolean nameExists(String s) {
    int size = dsList.size();
      for ( int i=0;i<size;i++) {
	  // The argument is the receiver of equals(), so s must not be null.
	  if ( s.equals(getElementAt(i).getName()) )
	      return true;
      }
      return false;
  }
  
  public int indexOf(String s) { return indexOfName( s ); }
  
  public DataSource getDataSource(String s) {
    int size = dsList.size();
    for ( int i=0;i<size;i++) {
	DataSource ds = (DataSource) dsList.elementAt(i);
	if ( ds.getName().equals( s ))
	    return ds;
    }
    return (DataSource)null;
  }

  public DataSource get(String s) { return getDataSource(s); }
  
  public int size() { return dsList.size(); }

  /**
   * Add all DataSources from supplied DataSourceCollection wherein names don't
   * match names of those already in this DataSourceCollection
   */
  public void merge(DataSourceCollection dsColl) {
    for (int i=0; i<dsColl.size(); i++) {
      DataSource ds = dsColl.get(i);
      // A name seen earlier always wins, including duplicates within dsColl itself: the first copy
      // is added, so the second is then found and skipped.
      if ( nameExists( ds.getName() ))
	System.out.println("DataSource : " + ds.getName() +
			   " already exists.  Ignoring subsequent definition: ");
      else
	add(ds);
    }    
  }
  

    public String toString() {
	String s =  "Size of datasource collection: " + size();
	for (int i=0;i<size();i++)
	    s += "\n" + i + ". " + ((DataSource)dsList.elementAt(i)).getName();
		return s;
    }
}
