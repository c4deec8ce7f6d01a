package calrira.object;

import calrira.parser.ParsingException;

/**
 * This exception is thrown when a class references an interface that
 * has not been declared.
 */
public class UnknownInterfaceException extends ParsingException {

    public UnknownInterfaceException(CalriraClass klass, String name) {
        // Thrown as a parse error; the message names both the defining class and the undeclared
        // interface.
        super("When defining class " + klass.getName() + ", interface \"" + name + "\" was referenced but not declared.");
    }
}
