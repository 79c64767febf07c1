package edu.lormedex.sdb.util.CommandProcessor;

/** CommandException - specialized exception signaling problems with
 * an actual command
 */
public class CommandException extends RuntimeException
{
  /**
   * Unchecked; readAllCommands catches it, prints the message and keeps reading.
   */
  private static final long serialVersionUID  = 0L; 
  /** Constructor, taking a string describing the problem.
   */
  public CommandException(String message)
  {
    // construct a parent class exception.
    super(message);
  }
  
  public CommandException()
  {
    super("Calculator Command exception");
  }
  
}
