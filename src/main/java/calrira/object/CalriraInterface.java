package calrira.object;

import calrira.function.FunctionSignature;

import java.util.Enumeration;

/**
 * An interface that represents a CalriraInterface -- a set of method signatures.
 */
public interface CalriraInterface {

    /**
     *  Get the name of this interface 
     */
    public String getName();

    /**
     * Get the method signatures in this CalriraInterface.
     */
    public Enumeration<FunctionSignature> getSignatures();
}
