/*
 * Checks the Calrira command line and its Java embedding API. main feeds a string to standard
 * input, runs Calrira.main with the given arguments, and returns what it printed. mainOf does the
 * capture for any class's static main through reflection and strips carriage returns so expected
 * strings use "\n". Fixture files are written under a TemporaryFolder in a chosen charset.
 * Standard input and System.out are restored in finally blocks.
 */
package calrira.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import calrira.Interpreter;
import calrira.errors.UnexpectedTypeException;
import calrira.errors.UnknownUnitException;
import calrira.expr.Expression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line of Calrira.main and the Java embedding API. */
public class CalriraTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String text, String charset) throws Exception {
        File f = new File(folder.getRoot(), name);
        // Creates parent folders, so names such as "lib/lib.cal" work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(charset));
        return f;
    }

    /** Runs Calrira.main with the given standard input and returns what it printed. */
    private static String main(String stdin, String... args) throws Exception {
        InputStream oldIn = System.in;
        Interpreter.setStandardInput(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try {
            return mainOf(Calrira.class, args);
        } finally {
            Interpreter.setStandardInput(oldIn);
        }
    }

    @Test
    public void expressionsAndFilesFromTheCommandLine() throws Exception {
        // Each -e expression prints its value, and the assignment prints 3 as well.
        assertEquals("3\n9\n", main("", "-e", "a = 3", "-e", "a^2"));
        File prog = write("prog.cal", "println[ARGS]\nlength[ARGS]\n", "UTF-8");
        // The words after the program file become ARGS. With -f no extra words follow, so ARGS is
        // empty.
        assertEquals("[x, y]\n2\n", main("", prog.getPath(), "x", "y"));
        assertEquals("[]\n0\n", main("", "-f", prog.getPath()));
    }

    @Test
    public void standardInputIsReadLineByLine() throws Exception {
        // Standard input is read line by line. "2 m +" is incomplete on its own line and reports
        // an error, and "3 m" is then evaluated alone. The last result is repeated at the end.
        String out = main("1+1\n2 m +\n3 m\n");
        assertTrue(out, out.contains("\n2\n"));
        assertTrue(out, out.contains("Error in evaluation"));
        assertTrue(out, out.endsWith("3 m (length)\nLast result was 3 m (length)\n"));
        // -k reads standard input after the -e expressions.
        assertTrue(main("5*5\n", "-e", "1+1", "-k").endsWith("Last result was 25\n"));
        // input[] reads the line after it, not one the program's reader took ahead.
        assertTrue(main("x = input[\"n?\"]\n42\neval[x] * 2\n").endsWith("\n84\nLast result was 84\n"));
    }

    @Test
    public void unitsIncludesAndEncodingOptions() throws Exception {
        // The units file makes yard the base of length and defines foot as a third of a yard, so 2
        // yard is 6 foot.
        File units = write("u.txt", "length =!= yard\nfoot := 1/3 yard\n", "UTF-8");
        assertEquals("6\n", main("", "-u", units.getPath(), "-e", "2 yard -> foot"));
        // -nu loads no units, so m is an undefined symbol.
        assertEquals("4\nm (undefined symbol)\n", main("", "-nu", "-e", "2+2", "-e", "m"));
        write("lib/lib.cal", "double[x] := 2 x\n", "UTF-8");
        File user = write("use.cal", "use lib.cal\ndouble[21]\n", "UTF-8");
        // -I adds the lib folder to the places searched by "use".
        assertEquals("42\n", main("", "-I", new File(folder.getRoot(), "lib").getPath(), user.getPath()));
        File latin = write("latin.cal", "\"caf\u00e9\"\n", "ISO-8859-1");
        assertEquals("caf\u00e9\n", main("", "--encoding=ISO-8859-1", latin.getPath()));
        // A file that "use" includes is read in the including file's encoding.
        write("latinlib.cal", "t = \"na\u00efve\"\n", "ISO-8859-1");
        File latinUse = write("latinuse.cal", "use latinlib.cal\nt\n", "ISO-8859-1");
        assertEquals("na\u00efve\n", main("", "--encoding=ISO-8859-1", latinUse.getPath()));
    }

    @Test
    public void syntaxErrorsStopAProgramUnlessIgnored() throws Exception {
        // The error on the second line stops the whole program from running, so not even the first
        // println prints. --ignore-errors runs the lines that do parse.
        File bad = write("bad.cal", "println[1]\n)(\nprintln[2]\n", "UTF-8");
        String out = main("", bad.getPath());
        assertTrue(out, out.contains("line 2"));
        assertTrue(out, out.endsWith("Program will not be run.\n"));
        assertTrue(main("", "--ignore-errors", bad.getPath()).endsWith("\n2\n"));
    }

    @Test
    public void sandboxDeniesReadingFiles() throws Exception {
        File f = write("data.txt", "secret", "UTF-8");
        String out = main("", "--sandbox", "-e", "read[\"file:" + f.getPath() + "\"]");
        // Under --sandbox the read is denied, and nothing is printed.
        assertEquals("", out);
        Interpreter in = new Interpreter();
        // A first evaluation runs before security is switched on, and switching it off again
        // restores file reading on the same interpreter.
        in.eval("1");
        in.calrira.setRestrictiveSecurity(true);
        in.fails("read[\"file:" + f.getPath() + "\"]", "security policy");
        in.calrira.setRestrictiveSecurity(false);
        in.check("secret", "read[\"file:" + f.getPath() + "\"]");
    }

    @Test
    public void embeddingApi() throws Exception {
        Interpreter in = new Interpreter();
        Calrira c = in.calrira;
        // The value takes the given unit, so 1.5 km reads back as 1500.0 in metres. A null or
        // empty unit leaves the number dimensionless.
        c.setVariable("d", 1.5, "km");
        c.setVariable("n", 7, null);
        c.setVariable("big", new java.math.BigInteger("12345678901234567890"), "");
        c.setVariable("s", "text");
        c.setVariable("b", true);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, including the time of day, so the date is midnight UTC and
        // lies exactly one day after the literal.
        cal.clear();
        cal.set(2000, Calendar.JANUARY, 2);
        c.setVariable("when", cal);
        c.setVariable("list", new java.util.ArrayList<String>(java.util.List.of("a", "b")));
        assertEquals(1500.0, c.getVariableAsDouble("d", "m"), 0);
        assertEquals("1500.0 m (length)", c.parseString("d"));
        // 12345678901234567890 + 7, computed exactly.
        assertEquals("12345678901234567897", c.parseString("big + n"));
        assertEquals("text true", c.parseString("s + \" \" + b"));
        assertEquals("1 day", c.parseString("when - #2000-01-01 00:00 UTC# -> \"day\""));
        assertEquals("2", c.parseString("list.size[]"));
        assertEquals(7, c.getVariableAsUnit("n").getScale().doubleValue(), 0);
        Expression e = c.getVariableAsExpression("s");
        assertEquals("text", ((calrira.expr.StringExpression) e).getString());
        assertNull(c.getVariableAsExpression("nothing"));
        try {
            // Kilometres cannot be read in seconds, so the type exception is expected.
            c.getVariableAsDouble("d", "s");
            fail();
        } catch (UnexpectedTypeException ex) {
        }
        try {
            // An unknown unit name is rejected when the variable is set.
            c.setVariable("x", 1, "nounit");
            fail();
        } catch (UnknownUnitException ex) {
        }
        c.parseStrings(new String[] {"n + 1"});
        // parseStrings prints each result to the interpreter's output.
        assertEquals("8\n", in.output());
        assertEquals("Add", c.parseStringToExpression("a + 1").getExpressionType());
        c.parseFilename(write("p.cal", "println[d -> m]\n", "UTF-8").getPath());
        // The program file sees variables set earlier, here d in metres.
        assertTrue(in.output().startsWith("1500"));
    }

    /** Runs a class's main() and returns what it printed. */
    private static String mainOf(Class<?> c, String... args) throws Exception {
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true));
            c.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(oldOut);
        }
        // Removing "\r" makes the output compare the same whatever the platform line separator.
        return out.toString().replace("\r", "");
    }

    @Test
    public void smallEntryPointsRun() throws Exception {
        // EditDistance prints 3 twice for kitten and sitting.
        assertEquals("3\n3\n", mainOf(calrira.text.EditDistance.class, "kitten", "sitting"));
        assertTrue(mainOf(calrira.text.StringInterpolator.class).contains("\nbracketed: 1two\n"));
        assertTrue(mainOf(calrira.date.CalendarDate.class).startsWith("Calculated  Correct\n2448989\n"));
        assertTrue(mainOf(calrira.function.Partitions.class).startsWith("24061467864032622473692149727991\n"));
    }

    /** A units file that cannot be opened still leaves the functions loaded. */
    @Test
    public void missingUnitsFileKeepsFunctions() throws Exception {
        Interpreter in = new Interpreter();
        // The missing units file is set before the first evaluation, and evaluation still works
        // afterwards.
        in.calrira.setUnitsFile(new File(folder.getRoot(), "none.txt").getPath());
        in.check("4", "sqrt[16]");
    }
}
