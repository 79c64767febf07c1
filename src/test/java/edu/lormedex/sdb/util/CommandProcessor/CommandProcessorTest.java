/*
 * Tests CommandProcessor, which maps each command name and type-code string to a CommandAction.
 * parseCommand and readAllCommands match input against those specs and call execute with a Vector
 * holding the normalised name followed by the converted arguments. A Recorder action collects
 * those vectors, so each test checks their toString and the classes of their elements. CommandSpec
 * is also checked directly for its normalised name, required-parameter count, per-position types
 * and checkArg result codes.
 */
package edu.lormedex.sdb.util.CommandProcessor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class CommandProcessorTest {

    /** Records the argument vector of every executed command. */
    static class Recorder extends CommandAction {
        /**
         * The vectors are stored exactly as passed to execute, and execute always returns true.
         */
        final List<Vector> seen = new ArrayList<>();
        /**
         * The writer is null because Recorder never prints anything.
         */
        Recorder() { super((PrintWriter) null); }
        @Override
        public boolean execute(Vector args) { seen.add(args); return true; }
    }

    /**
     * Builds the same command set as main, so the tests can parse the forms that main accepts.
     */
    private static CommandProcessor mainCommands(Recorder r) {
        CommandProcessor cmp = new CommandProcessor();
        // the command set of CommandProcessor.main
        cmp.defineCommand("+", "ii*", r);
        cmp.defineCommand("ad", "dd*", r);
        cmp.defineCommand("af", "ff*", r);
        cmp.defineCommand("Two words", "ii", r);
        cmp.defineCommand("Three words now", "iii", r);
        cmp.defineCommand("Three", "iii", r);
        // Leading, trailing and repeated spaces in a name are collapsed, so this command is
        // invoked as "Add spaces".
        cmp.defineCommand("  Add   spaces ", "i", r);
        cmp.defineCommand("Add", "si", r);
        return cmp;
    }

    @Test
    void mainRejectsItsIncompleteAddCommand() {
        // CommandProcessor.main parses "Add string", which lacks the int of "Add" (si)
        CommandException e = assertThrows(CommandException.class,
            () -> CommandProcessor.main(new String[0]));
        assertEquals("Bad args for command: Add", e.getMessage());
    }

    @Test
    void specTablesAndCheckCodes() {
        // A starred type repeats the last code, so "ii*" has one required int and then any number
        // of further ints.
        CommandSpec cs = new CommandSpec(" a  b ", "ii*", null);
        assertEquals("a b(ii*)", cs.toString());
        assertEquals(1, cs.numReqParms);
        // Positions 0, 3 and 9 of "ii*" are all 'i' because of the repeat; position 1 of the plain
        // "i" is past the end, giving '?'.
        assertEquals("iii?", "" + cs.parmType(0) + cs.parmType(3) + cs.parmType(9)
                     + new CommandSpec("x", "i", null).parmType(1));
        assertEquals(2, new CommandSpec("x", "ii+", null).numReqParms);
        CommandSpec two = new CommandSpec("x", "fi", null);
        // An int given where a float is expected is reported as '0' and counted in numPromote; '+'
        // marks an exact match and '-' a mismatch.
        assertEquals('0', two.checkArg(0, 'i'));      // promoted, one more required
        assertEquals('+', two.checkArg(1, 'i'));
        assertEquals(1, two.numPromote);
        assertEquals('-', new CommandSpec("x", "is", null).checkArg(0, 's'));
        // '?' is not a type code that can follow a parameter, so defining the spec fails.
        assertThrows(CommandDefException.class, () -> new CommandSpec("x", "i?", null));
    }

    @Test
    void parsesTypedArgumentsAndMultiWordNames() throws IOException {
        Recorder r = new Recorder();
        CommandProcessor cmp = mainCommands(r);
        // The int literal 2 becomes Double 2.0 for a "d" parameter; likewise 1 becomes Float 1.0
        // for "af".
        cmp.parseCommand("ad 1.5 2");
        cmp.parseCommand("af 1 2.5");
        cmp.parseCommand("+ 1 2 3");
        cmp.parseCommand("Three words now 1 2 3");
        cmp.parseCommand("Three 4 5 6");
        // "Add spaces"(i) and "Add"(si) both fit this line; the recorded vector shows that the
        // multi-word name is chosen.
        cmp.parseCommand("Add spaces 7");
        // Single quotes group "a b" into one string argument.
        cmp.parseCommand("Add 'a b' 8");
        assertEquals("[[ad, 1.5, 2.0], [af, 1.0, 2.5], [+, 1, 2, 3], [Three words now, 1, 2, 3], "
                     + "[Three, 4, 5, 6], [Add spaces, 7], [Add, a b, 8]]", r.seen.toString());
        assertEquals(Double.class, r.seen.get(0).get(2).getClass());
        assertEquals(Float.class, r.seen.get(1).get(1).getClass());
        assertEquals(Integer.class, r.seen.get(2).get(1).getClass());
    }

    @Test
    void readsArgumentsAcrossLinesAndComments() throws IOException {
        Recorder r = new Recorder();
        Recorder comments = new Recorder();
        CommandProcessor cmp = mainCommands(r);
        // The comment line is skipped, the blank line is ignored, and the line " 2" supplies the
        // missing second int of "Two words"; the trailing "# note" is dropped.
        cmp.newReader(new StringReader("# skipped\nTwo words 1\n\n 2\n+ 5 # note\n"));
        cmp.readAllCommands();
        assertEquals("[[Two words, 1, 2], [+, 5]]", r.seen.toString());

        // Once a comment action is set, comment lines go to it as [#, text], with the text after
        // '#' kept as is, including its leading space and quotes.
        cmp.setCommentAction(comments);
        cmp.newReader(new StringReader("# kept 'as is'\n+ 9\n"));
        cmp.readAllCommands();
        assertEquals("[[#,  kept 'as is']]", comments.seen.toString());
        // Index 2, because the first two commands came from the earlier reader.
        assertEquals("[+, 9]", r.seen.get(2).toString());
    }

    @Test
    void choosesLeastPromotedSpecAndReportsAmbiguity() throws IOException {
        Recorder r = new Recorder();
        CommandProcessor cmp = new CommandProcessor();
        // With specs "f" and "i" for p, "p 2" matches "i" with no promotion and is chosen over
        // "f", while "p 2.5" fits only "f".
        cmp.defineCommand("p", "f", r);
        cmp.defineCommand("p", "i", r);
        // Two identical specs make any call of q ambiguous.
        cmp.defineCommand("q", "s", r);
        cmp.defineCommand("q", "s", r);
        cmp.parseCommand("p 2");
        cmp.parseCommand("p 2.5");
        assertEquals(Integer.class, r.seen.get(0).get(1).getClass());
        assertEquals(Float.class, r.seen.get(1).get(1).getClass());
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try { cmp.parseCommand("q x"); }               // reported, not thrown
        finally { System.setErr(old); }
        assertTrue(err.toString().startsWith("***Command Error: Ambiguous command invocation"), err.toString());
        // The count of three shows that the ambiguous call still ran one action, after the two p
        // calls.
        assertEquals(3, r.seen.size());                // the first match ran
    }

    @Test
    void reportsCommandAndParameterErrors() throws IOException {
        Recorder r = new Recorder();
        CommandProcessor cmp = mainCommands(r);
        // "nope" names no command, "+ x" fails the required int, "+ 1 x" fails later while
        // converting an optional argument, and "3 4" has no command named "3".
        assertEquals("Invalid command: nope",
            assertThrows(CommandException.class, () -> cmp.parseCommand("nope 1")).getMessage());
        assertEquals("Bad args for command: +",
            assertThrows(CommandException.class, () -> cmp.parseCommand("+ x")).getMessage());
        // once the required parms matched, a bad optional one fails in conversion
        assertEquals("Command: + --> Bad type for argument: 2 Integer needed.",
            assertThrows(ParameterException.class, () -> cmp.parseCommand("+ 1 x")).getMessage());
        assertThrows(CommandException.class, () -> cmp.parseCommand("3 4"));
        // None of the failed lines reached execute.
        assertTrue(r.seen.isEmpty());
        // a command line with its newline continues; the end of input stops
        assertTrue(cmp.parseCommand("+ 1\n"));
        assertFalse(cmp.parseCommand("+ 1"));
    }
}
