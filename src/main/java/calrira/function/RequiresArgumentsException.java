package calrira.function;

import calrira.errors.CalriraException;

/** Exception indicating that required arguments were not supplied. */
public class RequiresArgumentsException extends CalriraException {
    /**
     * One shared instance; the private constructor allows no others. Its Java stack trace is the
     * one from class setup, not from where it is thrown.
     */
    public static final RequiresArgumentsException INSTANCE = new RequiresArgumentsException("RequiresArgumentsException");

    private RequiresArgumentsException(String s) {
        super(s);
    }
}
