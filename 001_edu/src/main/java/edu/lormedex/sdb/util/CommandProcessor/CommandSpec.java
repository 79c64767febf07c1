package edu.lormedex.sdb.util.CommandProcessor;

import java.util.Vector;

/**
 * Keeps track of a command definition. Deals with the various word definitions
 * in addition to the parameter processing. Then stats on how well this spec
 * matches the current command.
 * 
 * Number parameters are only broadly typed, but retain the widened type
 * depending on the parameters.
 * <dl>
 * <dt>n</dt><dd>represents a float or int argument.</dd>
 * <dt>f</dt><dd>floating point only argument.</dd>
 * <dt>i</dt><dd>integer only argument.</dd>
 * <dt>d</dt><dd>double argument.</dd>
 * <dt>s</dt><dd>string argument.</dd>
 * </dl>
 * <p>
 * An explicit '.' in a parameter definition will match an argument of any type.
 * <br>
 * A trailing '+' or '*' on the list of parameters specifies optional parameters
 * in the parameter list.<br>
 * The parms other than the trailing characters of '+' or '*' are called the 
 * required parameters, followed by either optional or variable parameter sets.
 * <br>
 * A parameter type of '?' is reported for positions where no parameter is
 * expected at all.
 */
class CommandSpec {
	/** Command action to be performed */
	CommandAction action;
	/** Parameters required by the command known as: n,f,i,d,s,.   */
	String parms;
	/** Status code of the command. Initialized as '0' at creation. */
	char status;
	/** Indicates the number of arguments matched against parameter types.  */
	int numMatch;
	/** Counts how often argument types had to be promoted to fit the parms spec. */
	int numPromote;
	/** Indicates the number of required parameters as opposed to optional
	 * parameters. */
	int numReqParms;
	/** Indicates whether a spec has a variable number of arguments, leading
	 * with a single set of required arguments.
	 */
	char varArgs;
	/** Vector of command words, space separated elements, indicating name */
	Vector<String> cmdWords;
	
	/**
	 * Create a command spec with a command/token structure, as well as the 
	 * parameter specification.
	 */
	public CommandSpec(String cmd, String parmSpec, CommandAction act) {
		boolean goodCmd = true;
		// Every spec character must be one of these. A null spec skips the loop and means no
		// parameters.
		String goodSpec = new String(".sndif*+");
		char lastChar = ' ';
		int i = 0;
		
		// check for valid parameter spec string
		for (i = 0; (goodCmd && parmSpec != null && i < parmSpec.length()); i++) {
			goodCmd = goodCmd && (goodSpec.indexOf(parmSpec.charAt(i)) >= 0);
		}
		
		if (! goodCmd) {
			throw new CommandDefException("Parameter spec bad: " + parmSpec);
		}

		cmdWords = new Vector<String>();
		
		// install the command words into the command spec
		// chop command name up into words
		int space = 0;
		// Trimming after each cut drops repeated spaces, so " a  b " gives the words "a" and "b".
		// A blank command gives no words.
		cmd = cmd.trim();
		space = cmd.indexOf(' ');
		while (space >= 0) {
			cmdWords.add(cmd.substring(0, space));
			cmd = cmd.substring(space).trim();
			space = cmd.indexOf(' ');
		}
		if (cmd.length() > 0) {
			cmdWords.add(cmd);
		}

		action = act;
		varArgs = ' ';

		// A trailing '*' or '+' is stripped into varArgs. For example, "ii*" gives parms "ii" and
		// varArgs '*'.
		if ((parmSpec != null) && (parmSpec.length() != 0)) {
			lastChar = parmSpec.charAt(parmSpec.length()-1);
			if ((lastChar == '*') || (lastChar == '+')) {
				parms = parmSpec.substring(0, parmSpec.length() - 1);
				varArgs = lastChar;
			}
			else {
				// all parms required
				parms = parmSpec;
			}
		} else {
			// no parms
			parms = new String();
		}
		
		// With '*', the last type may occur zero times, so it is not required: "ii*" needs 1
		// argument and "ii+" needs 2.
		numReqParms = parms.length();
		if (varArgs == '*') {
			// one variable length set of parms
			numReqParms--;
		}
		
		// checkArg accumulates into these counters, so init must run before matching each new
		// command.
		init();
	}
	
	/** Initialize all variables to prepare to match a new command */
	public void init() {
		status = '0';
		numMatch = 0;
		numPromote = 0;
	}
	
	/**
	 * Return a string representation of a commandspec. Done as the command
	 * followed by the parms spec.
	 */
	public String toString() {
		// A ' ' value means no trailing marker. Otherwise it is appended again, so the spec prints
		// as it was given, e.g. "name(ii*)".
		if (varArgs == ' ') {
			return(getCommand() + "(" + parms + ")");
		} else {
			return(getCommand() + "(" + parms + varArgs + ")");
		}
	}

	/** Return the full command string built from the command words. */
	public String getCommand() {
		String cmd = new String();

		for (int i = 0; i < cmdWords.size(); i++) {
			cmd = cmd + cmdWords.get(i).toString() + ' ';
		}
		return(cmd.trim());
	}
	
	public String getCommandWord(int i) {
		return(cmdWords.get(i));
	}
	
	/** Return the number of command token words in this command spec. */
	public int numCmdWords() {
		return(cmdWords.size());
	}
	
	/**
	 * The '.' wildcard does not count as a number argument.
	 */
	public boolean hasNumberArg() {
		return((parms.length() > 0) && 
			   ((parms.indexOf('n') >= 0) ||
					(parms.indexOf('f') >= 0) ||
					(parms.indexOf('d') >= 0) ||
					(parms.indexOf('i') >= 0)));
	}
	
	/** Only compare the first word of the command against an argument. */
	public boolean partialMatch(String word) {
		// This throws if the spec was built from a blank command, which leaves no words.
		return(word.equals(cmdWords.get(0)));
	}
	
	/** Check if the whole command matches this commandspec. */
	public boolean fullMatch(Arguments args) {
		boolean match = true;
		
		// args must hold at least numCmdWords() entries. Extra entries are not compared.
		for (int i = 0; match && (i < this.numCmdWords()); i++) {
			match = args.get(i).toString().equals(cmdWords.get(i));
		}
		
		return(match);
	}
	
	/**
	 * Return the type of the parameter indicated.
	 * If the index is greater than the required parameter list length, then
	 * indicate the variable length parameters if indicated or unable to match.
	 */
	public char parmType(int i) {
		char ret;
		
		// Past the declared list, the last type repeats when varArgs is set. So "ii*" gives
		// "iiiii" for positions 0 to 4, "i" gives "i????" and "" gives "?????".
		if (i < parms.length()) {
			ret = parms.charAt(i);
		} else if ((varArgs != ' ') && (parms.length() > 0)) {
			// looking for a variable parameter
			ret = parms.charAt(parms.length()-1);
		} else {
			// unable to match parameter types
			ret = '?';
		}
		
		return(ret);
	}
	
	/**
	 * Check if the argument type is a valid type for the parameter list in
	 * the parameter number indicated.
	 */
	public char checkArg(int parmNum, char argType) {
		boolean match = false;
		char parmType = parmType(parmNum);
		char retCode;
		
		switch(parmType)
		{
		// An exact int or float fit still counts as a promotion, so an 'n' spec scores below one
		// naming the exact type.
		case 'n':
			// number accepts both floats and int
			match = (argType == 'f') || (argType == 'i');
			if (match) numPromote++;
			break;
		case 's':
			match = (argType == 's');
			break;
		case 'f':
			if (argType == 'f') {
				match = true;
			} else if (argType == 'i') {
				// promote the int argument to a float
				match = true;
				this.numPromote++;
			}
			break;
		case 'i':
			// only strict match here!
			match = (argType == 'i');
			break;
		case 'd':
			if (argType == 'd') {
				match = true;
			} else if ((argType == 'f') || (argType == 'i')) {
				// promote the int or float to double
				match = true;
				this.numPromote++;
			}
			break;
		// Two promotions are counted, so a wildcard ranks below any typed match.
		case '.':
			match = true;
			this.numPromote++;
			this.numPromote++;
			break;
		case '?':
			// no parms expected!
			match = false; 
			break;
		}
		
		if (match) numMatch++;
		
		// This test comes before the mismatch test, so once enough arguments have matched, even a
		// failed argument returns '+'. With numReqParms 0, the first call returns '+' even for
		// '?'. For "ii*" (1 required), the arguments i,i,s give '+', '+', '+'.
		if (this.numMatch >= this.numReqParms) {
			// got all the required parameters, maybe some optionals too
			retCode = '+';
		} else if (! match) {
			// no match, so get rid of this bad boy
			retCode = '-';
		} else if ((parmNum + 1) >= this.numReqParms) {
			// matched up through the required parms, no more required possible
			retCode = '+';
		} else {
			// more parms, but match looks good so far
			retCode = '0';
		}
		
		return(retCode);
	}
	
	/**
	 * The checks reuse cs1 and cs3 without init(), so match counts carry over from one run to the
	 * next.
	 */
	public static void main(String [] argv) {
		CommandSpec cs1 = new CommandSpec("name", "ii*", null);
		CommandSpec cs2 = new CommandSpec("name", "", null);
		CommandSpec cs3 = new CommandSpec("name", "i", null);
		CommandSpec cs4 = new CommandSpec("arb", "..", null);
		CommandSpec cs5 = new CommandSpec("arb", "..*", null);
		
		System.out.println("cs1 parms: " + cs1.parms.length());
		System.out.println("cs2 parms: " + cs2.parms.length());
		System.out.println("cs3 parms: " + cs3.parms.length());
		System.out.println("cs4 parms: " + cs4.parms.length());
		System.out.println("cs5 parms: " + cs5.parms.length());

		System.out.print("cs1: ");
		for (int i = 0; i < 5; i++) {
			System.out.print(cs1.parmType(i));
		}
		System.out.println();
		System.out.print("cs2: ");
		for (int i = 0; i < 5; i++) {
			System.out.print(cs2.parmType(i));
		}
		System.out.println();
		System.out.print("cs3: ");
		for (int i = 0; i < 5; i++) {
			System.out.print(cs3.parmType(i));
		}
		System.out.println();

		System.out.println("-----cs1 ii ---------------");
		System.out.print(cs1.checkArg(0, 'i'));
		System.out.print(cs1.checkArg(1, 'i'));
		System.out.println();
		System.out.println("+++++++++++++++++++++++++++");
		System.out.println("-----cs1 iii ---------------");
		System.out.print(cs1.checkArg(0, 'i'));
		System.out.print(cs1.checkArg(1, 'i'));
		System.out.print(cs1.checkArg(2, 'i'));
		System.out.println();
		System.out.println("+++++++++++++++++++++++++++");
		System.out.println("-----cs1 iis ---------------");
		System.out.print(cs1.checkArg(0, 'i'));
		System.out.print(cs1.checkArg(1, 'i'));
		System.out.print(cs1.checkArg(2, 's'));
		System.out.println();
		System.out.println("+++++++++++++++++++++++++++");
		System.out.println("-----cs2 i ---------------");
		System.out.print(cs2.checkArg(0, 'i'));
		System.out.println();
		System.out.println("+++++++++++++++++++++++++++");
		System.out.println("-----cs3 i ---------------");
		System.out.print(cs3.checkArg(0, 'i'));
		System.out.println();
		System.out.println("+++++++++++++++++++++++++++");		
		System.out.println("-----cs3 ii ---------------");
		System.out.print(cs3.checkArg(0, 'i'));
		System.out.print(cs3.checkArg(1, 'i'));
		System.out.println();
		System.out.println("+++++++++++++++++++++++++++");		
		
	}
}
