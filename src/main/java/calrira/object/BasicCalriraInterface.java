package calrira.object;

import calrira.function.FunctionSignature;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An implementation of a CalriraInterface class -- provides a name
 * and list of signatures for the methods that the object must implement.
 */

public class BasicCalriraInterface implements CalriraInterface {
    private String name;
    private Vector<FunctionSignature> signatures;

    /** Construct a new (Empty) interface */
    public BasicCalriraInterface(String name) {
        this.name = name;
        signatures = new Vector<FunctionSignature>();
    }
    
    /** 
     * Add the signature of a method that a class must implement to
     * claim to implement this interface.
     */
    public void addSignature(FunctionSignature fs) {
        // Signatures are kept in insertion order, and duplicates are not filtered out.
        signatures.addElement(fs);
    }

    public String getName() {
        return name;
    }
    
    public Enumeration<FunctionSignature> getSignatures() {
        return signatures.elements();
    }
}
