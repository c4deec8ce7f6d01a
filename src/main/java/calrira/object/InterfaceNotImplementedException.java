package calrira.object;

import calrira.function.FunctionSignature;
import calrira.parser.ParsingException;

import java.util.Vector;

/**
 * This exception is thrown when a class does not implement all of the
 * methods of an interface it declares.
 */
public class InterfaceNotImplementedException extends ParsingException {
    private Vector<FunctionSignature> sigs;

    public InterfaceNotImplementedException(CalriraClass klass, CalriraInterface intf) {
        // The message ends with a heading; toString appends the signatures under it.
        super("Class " + klass.getName() + " does not properly implement interface \"" + intf.getName() + "\".\n" +
              "  Missing methods are:");
        sigs = new Vector<FunctionSignature>();
    }

    /**
     * Adds a FunctionSignature which is missing from this InterfaceNotImplementedException.
     * @param sig the signature of the missing method, which will be formatted
     *       by toString().
     */
    public void addMissingMethod(FunctionSignature sig) {
        sigs.addElement(sig);
     }


    /**
     * Overrides base method to return the error message with the missing methods
     */
    public String toString() {
        // With no missing methods recorded, toString returns only the base message. getMessage
        // never includes the list.
        int sz = sigs.size();
        if (sz == 0)
            return super.getMessage();

        StringBuffer sb = new StringBuffer(super.getMessage());
        for (int i = 0; i < sz; i++)
            sb.append("\n  " + String.valueOf(sigs.elementAt(i)));
        return new String(sb);
    }
}
