package calrira.object;

import calrira.expr.ListExpression;
import calrira.function.FunctionSignature;

import java.util.Enumeration;

/**
 * This is a helper class to check Interfaces for validity
 */
public class InterfaceChecker {

    /**
     * Verify that the specified CalriraClass properly and fully implements
     * the CalriraInterface.  Throws the result as an InterfaceNotImplemented exception
     * if a single method is missing or does not meet the declared.
     *
     * @param klass The given class
     * @param intf the given interface
     */
    public static void verifyImplements(CalriraClass klass, CalriraInterface intf) 
        throws InterfaceNotImplementedException {
        // Every missing method is collected into one exception rather than stopping at the first.
        InterfaceNotImplementedException d = null;
        Enumeration<FunctionSignature> iter = intf.getSignatures();
        // A null signature list means there is nothing to verify.
        if (iter == null) return;
        while (iter.hasMoreElements()) {
            FunctionSignature interfaceSig = iter.nextElement();
            String name = interfaceSig.getName();
            ListExpression interfaceParms = interfaceSig.getArgumentList();

            // Now go through functions provided by the class and see if
            // there is an exact name and argument match, by number.  Ignore types.
            Enumeration<FunctionSignature> classIter = klass.getMethods();
            // A class with no method list is missing every interface method.
            if (classIter == null) {
                if (d == null)
                    d = new InterfaceNotImplementedException(klass, intf);
                d.addMissingMethod(interfaceSig);
            } else {
                boolean found = false;
                
                while (classIter.hasMoreElements()) {
                    FunctionSignature classSig = classIter.nextElement();
                    // A method matches only when its name is equal and its argument count is
                    // equal; types are not compared.
                    if ((classSig.getName().equals(name)) &&
                        isAdequate(classSig.getArgumentList(), interfaceParms)) {
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    if (d == null)
                        d = new InterfaceNotImplementedException(klass, intf);
                    d.addMissingMethod(interfaceSig);
                }
            }
        }
        
        if (d != null)
            throw d;
    }


    /**
     * This method returns true if the classList has the same length as
     * the interfaceList.  This is the criterion for a class method to be sufficiently
     * similar to an interface method for the purposes of verifying interface
     * compliance.
     */
    private static boolean isAdequate(ListExpression classList, ListExpression interfaceList) {
        // Only equal counts pass. An interface f[x,y] is not met by a class f[x,y,z] or by f[x].
        int classLen = classList.getChildCount();
        int intfLen = interfaceList.getChildCount();

        if (intfLen > classLen) return false;

        return (intfLen == classLen);
    }
    
}
