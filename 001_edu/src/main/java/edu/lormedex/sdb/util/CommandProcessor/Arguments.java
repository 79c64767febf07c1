package edu.lormedex.sdb.util.CommandProcessor;

import java.util.Vector;

/** Argument container for command actions.

 */
class Arguments
{
  /**
   * types holds one type char per element of args, at the same index; add, setElementAt and
   * removeElementAt change both together so the two always stay the same length.
   */
  private StringBuffer  types;
  private Vector<Object> args = new Vector<Object>();
  
  public Arguments()
  {
    types = new StringBuffer();
  }

  /** Get the number of elements in the vector.
   */
  public int size()
  {
    return args.size();
  }
  
  /** Get an element at the specified index.
   */
    public Object get(int index)
    {
        return args.get(index);
    }
  
  /** Get the underlying vector.
   */
    public Vector getArgs()
    {
        return args;
    }
  
  /** Returns a printable representation of the type of the argument.
   * i, f, d, s, ?
   */
  public char getType(int index)
  {
    // An index past the end yields '?', the same as an unrecognized type, instead of throwing.
    if (index < types.length())
       { return types.charAt(index); }
    else
      { return('?'); }
  }
  
  /** Add a new element to the end of the vector.
   */
  public void add(Object newArg)
  {
    args.add(newArg);
    types.append(determineType(newArg));
  }

  /**
   * Maps an argument to its type char: Integer 'i', Float 'f', Double 'd', String 's', anything
   * else (including null) '?'.
   */
  private char determineType(Object arg)
  {
    char ret;
    
    if (arg instanceof Integer)
      { ret = 'i'; }
    else if (arg instanceof Float)
      { ret = 'f'; }
    else if (arg instanceof Double)
      { ret = 'd'; }
    else if (arg instanceof String)
      { ret = 's'; }
    else
      { ret = '?'; }
    
    return ret;
  }
  
  
  /** Replace the Object at the given index with arg.
   */
  public void setElementAt(Object arg, int i)
  {
    // An out-of-range index only prints to stderr; neither args nor types changes.
    if (i >= 0 && i < args.size())
      {
        args.setElementAt(arg, i);
        types.setCharAt(i, determineType(arg));
      }
    else
      { System.err.println("Arguments.setElementAt: Bad index: " + i); }
  }
 
  /** Delete the Object at the specified index.
   */
  public void removeElementAt(int i)
  {
    if (i >= 0 && i < args.size())
      {
        args.removeElementAt(i);
        types.deleteCharAt(i);
      }
    else
      { System.err.println("Arguments.removeElementAt: Bad index: " + i); }
  }
  
  /** return a printable representation of this Arguments object.
   */
  public String toString()
  {
    return new String("<" + types + ":" + args + ">");
  }
}
