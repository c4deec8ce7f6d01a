package calrira;

import calrira.errors.CalriraEvaluationException;
import calrira.io.OutputManager;
import calrira.parser.Calrira;

import java.io.OutputStream;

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

    /** Evaluates source text with a fresh interpreter. */
    public static String run(String source) throws CalriraEvaluationException {
        return new Interpreter().eval(source);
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
