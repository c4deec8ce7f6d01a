package calrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import calrira.errors.CalriraEvaluationException;
import calrira.io.OutputManager;
import calrira.io.SystemInputManager;
import calrira.parser.Calrira;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Test helper: one interpreter, as the command line or the Java API makes it, whose printed
 * output is collected.
 */
public class Interpreter implements OutputManager {
    public final Calrira calrira = new Calrira();
    private final StringBuilder out = new StringBuilder();

    public Interpreter() {
        calrira.getEnvironment().setOutputManager(this);
    }

    /** Evaluates source text and returns its formatted result. */
    public String eval(String source) throws CalriraEvaluationException {
        return calrira.parseString(source);
    }

    /** Returns what has been printed so far, and forgets it. */
    public String output() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    /** Asserts that source text evaluates to the expected result. */
    public void check(String expected, String source) throws CalriraEvaluationException {
        assertEquals(source, expected, eval(source));
    }

    /** Asserts that evaluating source text fails with an error that mentions part. */
    public void fails(String source, String part) {
        try {
            fail(source + " gave " + eval(source));
        } catch (CalriraEvaluationException e) {
            assertTrue(e.toString(), e.toString().contains(part));
        }
    }

    /** Evaluates source text with a fresh interpreter. */
    public static String run(String source) throws CalriraEvaluationException {
        return new Interpreter().eval(source);
    }

    /**
     * Makes in the standard input. Calrira and input[] share SystemInputManager's one reader of
     * System.in, so the reader of the old stream is dropped.
     */
    public static void setStandardInput(InputStream in) throws Exception {
        Field reader = SystemInputManager.class.getDeclaredField("reader");
        reader.setAccessible(true);
        reader.set(null, null);
        System.setIn(in);
    }

    @Override
    public void output(String message) {
        out.append(message);
    }

    @Override
    public void outputln(String message) {
        out.append(message).append('\n');
    }

    @Override
    public OutputStream getRawOutputStream() {
        return System.out;
    }
}
