package edu.lormedex.sdb.util.CommandProcessor;

/** CommandDefException - specialized exception signaling problems with
 * definition of a command in the CommandProcessor
 */
public class CommandDefException extends RuntimeException
{
  /**
   * Unchecked, so callers of defineCommand are not forced to catch it.
   */
  private static final long serialVersionUID  = 0L; 
  private String    command;    // invalid command
  private String    parmSpec;   // invalid parm spec
  private CommandAction action; // invalid action
  
  /** Constructor, taking a string describing the problem.
   */
  public CommandDefException(String message, String cmd,
                             String parms, CommandAction act)
  {
    // construct a parent class exception.
    super(message);
    // Keeps the offending command, parm spec and action; the shorter constructors leave all three
    // null.
    command     = cmd;
    parmSpec    = parms;
    action      = act;
  }
  
  public CommandDefException(String message)
  {
    // construct a parent class exception.
    super(message);
    command     = null;
    parmSpec    = null;
    action      = null;
  }
  
  public CommandDefException()
  {
    super("Calculator CommandDef exception");
    command     = null;
    parmSpec    = null;
    action      = null;
  }
  
  public String command()
  {
    return(command);
  }
  
  public String parmSpec()
  {
    return(parmSpec);
  }
  
  public CommandAction getAction()
  {
    return(action);
  }
  
}
