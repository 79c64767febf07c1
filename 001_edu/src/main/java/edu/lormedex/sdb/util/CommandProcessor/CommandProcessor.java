package edu.lormedex.sdb.util.CommandProcessor;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

/** This class encapsulates the command processing facilities for a set of
 * commands.
 */

public class CommandProcessor
{
  // Instance variables
  private StreamTokenizer       tok               = null;    // parser thingie
  /**
   * Once set it is never cleared, so number parsing stays on for every later reader.
   */
  private boolean               numberParse       = false;   // true the first time
                                                             // a command with a
                                                             // numeric arg is defined
  private Reader                rdr;                         // incoming character stream
  private boolean               ownsReader        = false;   // true when rdr was opened here from a file name
  private Vector<CommandSpec>           legalCmds;                 // Information about each command defined
  private char                  commentStart      = '#';     // start of a comment
  private String                commentStartStr   = "#";     // commentStart as a string
  private CommandAction         commentAction     = null;    // action for comments
  private CommandAction         eofAction         = null;    // action for EOF
  
  /** Construct a command processor.  Note that you must call newReader before
   * using the command processor to process commands.
   */
  public CommandProcessor()
  {
    legalCmds = new Vector<CommandSpec>();
  }
  
  /** Construct a command processor from a file.
   */
  public CommandProcessor(String filename) throws IOException
  {
    this();
    
    // attempt to open the file
    if (!newReader(filename))
      {
        // newReader(String) reports every failure as false, so a null name is told apart here only
        // to choose the exception type.
        if (filename == null)
          { throw new NullPointerException("CommandProcessor: bad String"); }
        else
          { throw new IOException("CommandProcessor can't open:" + filename); }
      }
  }
  
  /** Construct a command processor attached to an incoming character stream
   */
  public CommandProcessor(Reader rdr)
  {
    this();
    newReader(rdr);
  }
  
  /** Construct a command processor attached to an incoming byte stream
   */
  public CommandProcessor(InputStream input)
  {
    this(new InputStreamReader(input));
  }
  
  /** Specify an incoming character stream for commands.
   */
  public void newReader(Reader rdr)
  {
    closeOwnedReader();
    this.rdr = rdr;
    // A new tokenizer discards any pushed-back token or pending state from the previous reader.
    tok = new StreamTokenizer(rdr);
    initTokenizer();
  }
  
  /** Specify an incoming byte stream for commands.
   */
  public void newReader(InputStream input)
  {
    newReader(new InputStreamReader(input));
  }
  
  /** Attempt to specify an incoming character stream for commands,
   * by opening the file (whose name is specified by <i>filename</i>)
   * @return true if file was opened, false otherwise
   */
  public boolean  newReader(String filename)
  {
    Reader rdr = null;
    try
    {
      // Construt a Java reader for a file.
      rdr = new BufferedReader(new InputStreamReader(
      new FileInputStream(filename)));   
    }
    catch (Exception e)
    {
      // The cause is dropped; the caller sees only false.
      return false;
    }
    
    // got it
    newReader(rdr);
    ownsReader = true;
    return true;
  }

  /** Close the current reader if it was opened from a file name by this processor.
   */
  private void closeOwnedReader()
  {
    if (ownsReader && rdr != null)
      {
        try { rdr.close(); }
        catch (IOException e) { }
      }
    ownsReader = false;
  }
  
  /** read all of the commands from the reader stream.
   * beginning with the current line.
   */
  public void processAllCommands() throws IOException
  {
    readAllCommands();
  }

  /** Sets the comment character for the processor.  The comment character
   * is defined at a lexical level, e.g. comments can appear almost anywhere.
   * Note that this changes the tokenizer, so you must invoke newReader before
   * defining commands afterwards.
   */
  public void commentChar(char cChar)
  {
    commentStart = cChar;
    // nextCommand compares the first token with this string to spot comment lines, so it must
    // track commentStart.
    commentStartStr = new String(new char[] {cChar});
    // With no reader yet this does nothing; newReader applies the syntax later.
    initTokenizer();
  }

  /** Sets the comment action for the command processor.  The default comment character
   * is #, and the default action is to do nothing (ignore the comment entirely).
   * Setting a comment action such as printing the result on a stream allows the
   * command processor pass comments on.  Note that this resets the state of the
   * tokenizer, so subsequent calls to newReader are required before defining commands.
   */
  public void setCommentAction(CommandAction comAction)
  {
    commentAction = comAction;
    // With an action set, the comment char becomes ordinary, so readLine sees it instead of the
    // tokenizer skipping the rest of the line.
    initTokenizer();
  }

  /** Sets the action to take if the command processor encounters an end of
   * file condition.  You can use this to perform other file and interrupt
   * processing on an EOF detection.  If you do not specify an action, the
   * command processor will cease processing when it reaches an EOF.
   */
    public void setEOFAction(CommandAction comAction)
    {
	eofAction = comAction;
    }

  /** read all of the commands from the reader stream.
   * beginning with the current line.
   */
  public void readAllCommands() throws IOException
  {
    // The loop ends only when nextCommand or the EOF action returns false; command, parameter and
    // I/O errors are printed and reading goes on with the input that follows.
    boolean more = true;
    
    while (more)
      {
        try {
          more = nextCommand();
        }
        catch (CommandException  badCmd)
          { System.err.println("***Command Error: " + badCmd.getMessage()); }
        catch (ParameterException badParm)
          { System.err.println("***Param Error:" + badParm.getMessage()); }
        catch (EOFException ioex)
          {
	    // An EOFException counts as end of input: the EOF action decides whether to continue, and
	    // with none the loop stops.
	    if (eofAction != null)
	      { more = eofAction.execute(new Vector()); }
	    else
	      { more = false; }
            System.err.println("***Unexpected EOF: " + ioex.getMessage());
          }
        catch (IOException ioex)
          { System.err.println("***IOException: " + ioex.getMessage()); }
	
      }
    
  }
  
  /** Get rest of line as a String.
   * quotes and the comment character (e.g. '#') are treated as content.
   * returns null on error.
   */
  public String getLine()
  {
    StringBuffer line = new StringBuffer();
    // resetSyntax makes every char ordinary, so quotes, digits, blanks and the comment char are
    // appended verbatim one at a time.
    tok.resetSyntax();
    tok.eolIsSignificant(true);
    try
    {
      while (tok.nextToken() != StreamTokenizer.TT_EOL
             && tok.ttype != StreamTokenizer.TT_EOF)
      {
        char ch = (char) tok.ttype;
        if (ch == '\n')
          System.err.println("getLine: got cr");
        line.append((char)tok.ttype);
      }
    }
    catch (IOException ioex)
    {
      System.err.println("getLine got io ex");
      // A failure after some characters were read returns the partial line; null only when nothing
      // was read.
      if (line.length() == 0)
        line = null;
    }
    // Restores the command syntax before returning, on error too.
    initTokenizer();
    if (line == null)
      return null;
    return new String(line);
  }

  /** Parse a command line provided as a <code>String</code>.
   * @return true if processing should continue, false if quit
   */
  public boolean parseCommand(String command) throws IOException
  {
    // Replaces the tokenizer; later nextCommand calls read this string, not the earlier reader. A
    // string with no trailing newline reaches end of input, so the result is false (or the EOF
    // action's result) even after the command runs.
    tok = new StreamTokenizer(new StringReader(command));
    initTokenizer();
    return nextCommand();
  }
  
  /** get the next command; return true if should continue (non-quit command)
   */
  public boolean nextCommand() throws IOException
  {
    Arguments  myArgs = new Arguments();
    Vector     args    = null;
    boolean   retVal  = true;
    CommandSpec  cmd    = null;
    // At end of input readLine returns false, but the tokens it collected are still processed
    // below before the EOF rule at the end applies.
    boolean   moreData = readLine(myArgs);
    
    // only process non-null commands
    if (myArgs.size() > 0)
      {
        Object firstToken = myArgs.get(0);
                                        
        // reject non-"String" first tokens
        if (!(firstToken instanceof String))
          {
            throw(new CommandException("first token not a String: " +
                                       firstToken));
          }
        else if (((String)myArgs.get(0)).equals(commentStartStr) &&
		 commentAction != null)
	  {
	    commentAction.execute(myArgs.getArgs());
          }
        else
          {
            // got "command word" -- pre-filter command actions by partial
            // match of first word
            Vector cmds = findCommands((String)(String)firstToken);
            
            // check how many full word matches exist from *beginning* of cmd
            // eliminate if no matches.
            checkMultiWordCmds(cmds, myArgs);
            
            if (cmds.size() == 0)
              { // no matches
                throw(new CommandException("Invalid command: " + firstToken));
              }
            else
              {
                // only get parms for multi-word command names
                selectCmd(cmds, myArgs);
                
                // now we have a bunch of commands that either 1 has all of the
                // parms for, or one that has some of its parms.
                if (cmds.size() > 1)
                  {
                    // try to remove any possible ambiguities based on parm type
                    cmds = checkAmbiguity(cmds);
                  }
                
                // if there is a viable CommandSpec,
                // convert args and do action.
                if (cmds.size() >= 1)
                  {
                    // just in case, use first possible match to get action
                    cmd = (CommandSpec)cmds.get(0);
                    
                    // convert parms to requested types
                    args = convertArgs(cmd, myArgs);
                    
                    // now actually do the command (note if there are other matches,
                    // we can guess that there would be something that takes fewer
                    // args, but it's just not given yet).
                    retVal = cmd.action.execute(args);
                    
                    // if there were ambiguous matches, print out a message saying
                    // just which one was used.  We can use the first vector element
                    // since any possible choices have already been eliminated based
                    // on type compatibilities.
                    if (cmds.size() > 1)
                      {
                        String msg = "Ambiguous command invocation: "
                          + ". Used: " + cmd +
                          "\nOther matches";
                        
                        for (int i=1; i < cmds.size(); i++)
                          {
                            msg += ": " + cmds.get(i);
                          }
                        System.err.println("***Command Error: " + msg);
                      }
                    
                  }
                else if (cmds.size() == 0)
                  {
                    throw(new CommandException("Bad args for command: " +
                                               firstToken));
                  }
              }
          }
      }
    
    // End of input is handled after the last line's command has run.
    if (!moreData)
      {
	closeOwnedReader();
	if (eofAction != null)
	  { retVal = eofAction.execute(new Vector()); }
	else
     	  { retVal = false; }
      }
    return retVal;
  }
  
  
  /** Define a command to be processed.
   * @param cmd the text of the command.  Contains one or several keywords.
   * Just do not include ANY tokenizer characters, such as '#', '"', etc.
   * <br>
   * In addition, multiple commands can be registered, as long as they differ in
   * their first argument.  However, partial command terminations <b> are not
   * checked for validity</b>.  In short, you can register both <br>
   * cmd "foo bar baz"<br> and<br>
   * "foo bar baz 2" <br>
   * but<br>
   * "foo bar two words"<br> and<br>
   * "foo bar" have undefined results, as <br>
   * The terminology associated with this is that any command that is a prefix
   * causes a command name collision.
   * <p>
   * This is an unlikely command sequence.
   * <p>
   * @param parms a string defining the types of arguments this command
   * expects.  The actual actions are taken by the handler associated with a
   * command and so there is a certain amount of danger involved in making
   * sure the parms you specify here correspond to what you expect when
   * interpreting the arguments.  However, you can do type conversions
   * within the parm list of your action.
   * <p>
   * As far as this class is concerned, only some very abstract parmchars
   * are needed to define the types of parms: Integer, Float, String, etc.
   * <dl>
   * <dt> <b>i</b> <dd> Integer
   * <dt> <b>f</b> <dd> Float(single precision)
   * <dt> <b>d</b> <dd> Double(double precision)
   * <dt> <b>s</b> <dd> String
   * <dt> <b>.</b> <dd> The argument is passed to the action unchanged
   *
   * <dt> <b>n</b> <dd> A number (integer or float)
   * <dt> <b>?</b> <dd> "Don't care" -- any parm is allowed
   * </dl>
   *<br>
   * any of these can have a <b>*</b> appended to them, meaning that more than 1
   * parmchar of that type may occur at the end of the command and will be accepted.
   * e.g. "f*" means 0 or more floats ok.
   * for example, "ii*" means that any number of integers may appear at the end of
   * the command.
   * <p>
   *
   * @param act the action to take when the command is seen.
   * @see CommandAction
   */
  public void	defineCommand(String cmd, String parms, CommandAction act)  throws CommandDefException {

        CommandSpec newSpec = new CommandSpec(cmd, parms, act);
        
        // Commands are tried in the order defined here.
        legalCmds.add(newSpec);
        
        if (!numberParse && newSpec.hasNumberArg())
          {
            numberParse = true;
            // With no tokenizer yet, initTokenizer applies number parsing when a reader is
            // attached.
            if (tok != null)
              tok.parseNumbers();
          }
  }
 
 /**
  * Does nothing until a reader exists. Each later call overrides the class of the chars it names,
  * so the comment and quote chars must be set after wordChars(33, 126) to take them out of the
  * word range.
  */
 private void initTokenizer()
  {
    if (tok != null)  {
      // setup tokenizer environment
      
      tok.resetSyntax();  // no builtin symbols for the time being
      
      if (numberParse)
        {
          tok.parseNumbers();
        }
      
      // word chars is anything non-white space
      tok.wordChars(33, 126);
      
      // Control chars and space separate tokens; chars above 126 stay ordinary and readLine turns
      // each into a one-character String.
      tok.whitespaceChars(0, 32);
      // Without a comment action the tokenizer drops the rest of the line itself; otherwise the
      // char stays visible to readLine.
      if (commentStart != 0 && commentAction == null)
        { tok.commentChar(commentStart); }
      else
        { tok.ordinaryChar(commentStart); }
      
      tok.quoteChar('\'');
      tok.quoteChar('\"');
      
      // EOL tokens are how readLine finds the end of a command.
      tok.eolIsSignificant(true);
    }
  }
  
  
  /** read in a command line. Starts with the next non-white character.
   * appends all of the tokens in the line to args
   */
  private boolean readLine(Arguments args) throws IOException
  {
    boolean more     = true;
    boolean eof      = false;
    
    // startCount lets selectCmd call this to append arguments; an EOL ends reading only after at
    // least one new token, so blank lines are skipped.
    int  startCount = args.size();
    
    while (more)
      {
        
        if (tok.nextToken() == StreamTokenizer.TT_WORD)
          {
            args.add(new String(tok.sval));
          }
        else if (tok.ttype == StreamTokenizer.TT_NUMBER)
          {
            
            // Whole values become Integer and others Float: 3.0 gives Integer 3, 2.5 gives Float
            // 2.5, and 3000000000 overflows the int cast, fails the test and becomes a Float.
            if (tok.nval == (int)tok.nval)
              {
                args.add(new Integer( (int)tok.nval));
              }
            else
              {
                args.add(new Float((float)tok.nval));
              }
          }
        else if (tok.ttype == '"' ||
                 tok.ttype == '\'')
          {
            // Quoted text is always a String, even '5', so it never satisfies an 'i' parm.
            args.add(new String(tok.sval));
          }
        else if (tok.ttype == StreamTokenizer.TT_EOL)
          {
            if (args.size() > startCount)
              more = false;
          }
        else if (tok.ttype == StreamTokenizer.TT_EOF)
          {
            more = false;
            eof  = true;
          }
        else if (commentAction != null &&
                 tok.ttype == commentStart)
          {
            // if there was no wordcount, this is a comment by itself, so
	    // generate a vector entry with the special prefix
            if (args.size() == 0) {
	      args.add(commentStartStr);
	      String line = getLine();
              args.add(line);
	      more = false;
	    }
	    else {
	      tok.pushBack();
	      more = false;
	    }
          }
        else
          {
            char  [] charArray  = {(char) tok.ttype};
            args.add(new String(charArray));
          }
      }
    
    // Returns false at end of input even when tokens were read; callers still use what was
    // appended to args.
    return (!eof && args.size() > 0);
  }
  
  
  /** Now we have a bunch of commands that have all the parms that have
   * been read in.  Some may be ambiguous, so check the accumulated #
   * of argument conversions needed, and find the minimum.  All commands
   * with this many # argument conversions are possible invocation
   * candidates and all others are omitted
   */
  private Vector checkAmbiguity(Vector cmds)
  {
    // Only candidates with the smallest numPromote survive; ties all remain, in definition order.
    int minPromote = 999999;
    CommandSpec cmd;
    int i;
    
    for (i=0; i < cmds.size(); i++)
      {
        cmd = (CommandSpec)cmds.get(i);
        if (cmd.numPromote < minPromote)  minPromote = cmd.numPromote;
      }
    
    for (i=cmds.size()-1; i >= 0; i--)
      {
        if (((CommandSpec)cmds.get(i)).numPromote > minPromote)
          cmds.removeElementAt(i);
      }
    
    return(cmds);
  }
  
  /** find all commands with that have a particular command
   * word associated with them.  Filter any command that has a
   * deisgnated parm character as the first parm (or none at all).
   * these types of commands includes multi-word commands as well.
   * partial match only of words required at this point..
   */
  private Vector<CommandSpec> findCommands(String word)
  {
    Vector<CommandSpec> allCmds = new Vector<CommandSpec>();
    CommandSpec cmd;
    
    for (int i=0; i < legalCmds.size(); i++)
      {
        cmd = legalCmds.get(i);
        if (cmd.partialMatch(word))
          {
            // The CommandSpec objects are shared by every parse, and init is called on each
            // candidate before selectCmd and checkAmbiguity read status, numMatch and numPromote.
            cmd.init();
            allCmds.add(cmd);
          }
      }
    
    return(allCmds);
  }
  
  /**
   * Always throws ParameterException and never returns normally.
   */
  private void typeErrorString(String cmd, int num, String expectedType)
  {
    throw new ParameterException("Command: " + cmd + " --> Bad type for argument: " +
                                 num + " " + expectedType + " needed.");
  }
  
  // now we have a vector of cmds that have matched their first word partially,
  // and the args that were found.
  private void checkMultiWordCmds(Vector cmds, Arguments args)
      throws IOException
  {
    // Keeps only the longest command names whose words all match: with "Three" and "Three words
    // now" defined, input "Three words now 1 2 3" keeps only the three-word spec. If none match
    // fully, maxNumWords stays 1 and only one-word specs remain.
    int maxNumWords = 1;
    
    // find out how many words the command names have; remove those
    // with fewer words than the max we already know have succeeded.
    for (int i=0; i < cmds.size(); i++)
      {
        CommandSpec cmd = (CommandSpec) cmds.get(i);
        if (cmd.numCmdWords() >= maxNumWords)  // check other cmds too
          {
            if (cmd.fullMatch(args))
              maxNumWords = cmd.numCmdWords();
          }
      }
    
    // remove cmds that don't have correct max number
    for (int i=cmds.size()-1; i >= 0; i--)
      {
        CommandSpec cmd = (CommandSpec) cmds.get(i);
        
        if (cmd.numCmdWords() != maxNumWords)
          {
            cmds.removeElementAt(i);
          }
      }
    
    // over write 0 arg with max arg and remove words that
    // are no longer needed for this
    if (maxNumWords > 1)
      {
        // All survivors now have maxNumWords words, so the first one's name serves; e.g. ["Two",
        // "words", 1, 2] becomes [name, 1, 2].
        CommandSpec cmd = (CommandSpec) cmds.get(0);
        
        args.setElementAt(cmd.getCommand(), 0);
        
        for (int i=0; i < cmd.numCmdWords() - 1; i++)
          {
            args.removeElementAt(1);
          }
      }
  }
  
  /** find out which command is invoked, given the arguments we've accepted
   * so far.  Remove any that aren't satisfied.
   */
  private void selectCmd(Vector cmds, Arguments args)
      throws IOException
  {
    Vector  outArgs = new Vector();
    CommandSpec cmd = null;
    
    int   argNum;
    boolean    done = false, completeMatch = false;
    boolean    moreData;
    
    // insert command in output
    outArgs.add(args.get(0));
    
    argNum = 0;
    while (!done)
      {
        
        completeMatch = false;
        for (int i=0; i < cmds.size(); i++)
          {
            cmd = (CommandSpec) cmds.get(i);
            
            if (argNum == 0)
              { // start out by setting everything ok for command word
                // A spec with no required parms is already complete on the command word alone.
                if (cmd.numReqParms == 0)
                  {
                    completeMatch  = true;
                    cmd.status    = '+';
                  }
              }
            else
              { // all further parms set status if not already bad
                
                // '+' means complete and '-' means rejected; a rejected spec is not checked again,
                // and any other status stays pending.
                if (cmd.status != '-')
                  {
                    char argType = args.getType(argNum);
                    
                    // Parm index is argNum - 1 because index 0 is the command word.
                    cmd.status = cmd.checkArg(argNum - 1, argType);
                    if (cmd.status == '+') completeMatch = true;
                  }
              }
            
          }    // for looking at all commands with current parms
        
        // now remove commands that don't match
        for (int i=cmds.size()-1; i >= 0; i--)
          {
            cmd = (CommandSpec) cmds.get(i);
            if (cmd.status == '-')  cmds.removeElementAt(i);
          }
        
        // After the last token read so far, with no complete candidate yet, another line is read,
        // so required parms may span lines.
        if (argNum == args.size() - 1)
          {
            if (completeMatch || cmds.size() == 0)
              {
                // we have a full matching command but still some possible ambiguous
                // cmds OR, no commands left
                // done
                done = true;
              }
            else
              {
                // if not a multi-word command, may need to get more args
                moreData = readLine(args);
                
                if (!moreData)
                  {
                    // At EOF the incomplete candidates stay pending and are removed below, which
                    // leads to "Bad args" in nextCommand.
                    System.err.println("CommandProcessor: EOF while reading arguments for command: " +
                                       cmd.getCommand() + ". Missing " +
                                       (cmd.numReqParms - cmd.numMatch) +
                                       " arguments.");
                    done = true;
                  }
              }
          }
        
        argNum++;
      }    // for looking at all raw args we have so far
    
    // now check to see how many parms we were able to satisfy with
    // the given comands that are left, and throw out those that were
    // unable to match as many as possible since we may have stopped
    // early due to lack of arguments.
    int maxNumMatch = 0;
    // Only complete ('+') candidates remain; of these, the ones that matched the most arguments
    // win.
    for (int i=cmds.size()-1; i >= 0; i--)
      {
        cmd = (CommandSpec) cmds.get(i);
        
        if (cmd.status != '+')
          {
            cmds.removeElementAt(i);
          }
        else if (cmd.numMatch > maxNumMatch)
          {
            maxNumMatch = cmd.numMatch;
          }
      }
    
    for (int i=cmds.size()-1; i >= 0; i--)
      {
        cmd = (CommandSpec) cmds.get(i);
        
        if (cmd.numMatch < maxNumMatch)
          {
            cmds.removeElementAt(i);
          }
      }
    
  }
  
  /** return the command with all arguments converted either up or down to
   * the appropriate command type.  An argument that cannot be converted
   * causes a ParameterException.
   * A '?' parm type means the argument is not passed on.
   * @param cmd the CommandSpec to invoke
   * @param inArgs the Arguments specified on the command line.
   */
  private Vector convertArgs(CommandSpec cmd, Arguments inArgs)
      throws IOException
  {
    Vector  outArgs = new Vector();
    
    // insert command name in output
    outArgs.add(inArgs.get(0));
    
    // Parm index is argIndex - 1 because index 0 is the command word.
    for (int argIndex=1; argIndex < inArgs.size(); argIndex++)
      {
        Object thisObj = inArgs.get(argIndex);
        
        if (inArgs.size() > 0)
          {
            switch (cmd.parmType(argIndex - 1))
              {
              case '.':
            	outArgs.add(thisObj);
                break;
              
              // A '?' argument is left out, so the action's vector can be shorter than the input.
              case '?':
              break;
            case 'f':
            case 'n':
              // 'n' converts like 'f': an Integer becomes a Float, so the action always gets a
              // Float.
              if (thisObj instanceof Float) {
                outArgs.add(thisObj);
              }
              else if (thisObj instanceof Integer) {
                outArgs.add(new Float(((Integer)thisObj).floatValue()));
              }
              else {
                typeErrorString(cmd.getCommand(), argIndex, "Float");
              }
              break;
              
              case 'd':
              if (thisObj instanceof Double) {
                outArgs.add(thisObj);
              }
              else if (thisObj instanceof Float) {
                outArgs.add(new Double(((Float)thisObj).floatValue()));
              }
              else if (thisObj instanceof Integer) {
                outArgs.add(new Double(((Integer)thisObj).doubleValue()));
              }
              else {
                typeErrorString(cmd.getCommand(), argIndex, "Double");
              }
              break;
              
            case 'i':
              if (thisObj instanceof Integer) { // exact
                outArgs.add(thisObj);
              }
              else if (thisObj instanceof Number) { // make sure it fits
                // A Float is accepted only if it is whole: 2.0 becomes Integer 2, 2.5 raises
                // ParameterException.
                float f = ((Number)thisObj).floatValue();
                if ((int)f == f)
                  outArgs.add(new Integer((int) f));
                else
                  typeErrorString(cmd.getCommand(), argIndex, "Integer");
              }
              else {
                typeErrorString(cmd.getCommand(), argIndex, "Integer");
              }
              break;
              
            case 's':
              // Numbers are not turned into Strings, so an unquoted 5 fails an 's' parm.
              if (thisObj instanceof String) {
                outArgs.add(thisObj);
              }
              else {
                typeErrorString(cmd.getCommand(), argIndex, "String");
              }
              break;
                
              default:
                System.err.println("***** CommandProcessor: Argument type error: " +
                                   cmd.parms.charAt(argIndex));
                break;
              }
          }
      }
    
    return outArgs;
  }
  

  public static void  main(String[]  args) throws IOException
  {
    System.out.println("CommandProcessor.main");
    CommandProcessor cmp = new CommandProcessor(new InputStreamReader(System.in));
    
    cmp.defineCommand("+", "ii*", new CommandAction());
    cmp.defineCommand("ad", "dd*", new CommandAction());
    cmp.defineCommand("af", "ff*", new CommandAction());

    
    cmp.defineCommand("Two words", "ii", new CommandAction());
    cmp.defineCommand("Three words now", "iii", new CommandAction());
    cmp.defineCommand("Three", "iii", new CommandAction());
    
    cmp.defineCommand("  Add   spaces ", "i", new CommandAction());
    cmp.defineCommand("Add", "si", new CommandAction());
    if(cmp.rdr == null)
    	cmp.rdr = null;
    cmp.parseCommand("Add string");
  }
  
}
