package edu.lormedex.sdb.util.CommandProcessor;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

/** This class gets called when a command is encountered
	

 */
public class CommandAction
{
  protected PrintWriter writer = null;  // output stream

  public CommandAction()
  {
    // The default writer flushes on println, so messages appear on stderr at once.
    writer = new PrintWriter(new OutputStreamWriter(System.err), true);
  }
  
  /** Constructor, specings the output stream for messages.
   */
  public CommandAction(PrintWriter outfile)
  {
    writer = outfile;
  }
 
  /** Constructor, specings the output stream for messages.
   */
  public CommandAction(PrintStream outfile)
  {
    // This writer has no autoflush, so println output can stay buffered until the stream is
    // flushed.
    writer = new PrintWriter(outfile);
  }
 
  /** This method is called whenever the command to which it has been attached
   * is recognized.  The args vector consists of all args to the command, including
   * the command word itself.
   * @param args an ordered list of Integer, Float, Double, or String
   * arguments attached to the command, including the command word itself.  Examine
   * each using instanceof to determine the type of the parameter.
   * Any parms to be passed to this method should be
   * specified in the <i>parms</i> string of the <i>defineCommand</i> call that
   * defines this <i>CommandAction</i>.
   * @return true if processing should continue, false if quit
   */
  public boolean execute(Vector args)
  {
    // A null writer suppresses output. The base action always returns true, so processing goes on.
    if (writer != null)
      {
        writer.println("CommandAction.execute --");
        writer.println(args);
      }
    
    return(true);
  }
}
