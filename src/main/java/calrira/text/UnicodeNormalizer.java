/*
 * Normalizes Unicode text through java.text.Normalizer, reached by reflection: a static block
 * looks up the class, its Form enum and the needed methods once, and normalize then calls them. If
 * any lookup fails, haveClasses stays false and normalize returns its input untouched.
 */
package calrira.text;

import calrira.expr.InvalidArgumentException;

import java.lang.reflect.Method;

public class UnicodeNormalizer {
    /** Is true if all of the java classes have been found. */
    public static boolean haveClasses = false;
    
    private static Class normalizerClass;
    private static Class normalizerFormClass;
    
    /** The method Normalizer.Form.valueOf(String). */
    private static Method valueOfMethod;
    
    private static Method normalizeMethod;
    private static Method isNormalizedMethod;
    
    static {
        try {
            Class charSequenceClass = Class.forName("java.lang.CharSequence");
            
            normalizerClass = Class.forName("java.text.Normalizer");   
            normalizerFormClass = Class.forName("java.text.Normalizer$Form");
            
            valueOfMethod = normalizerFormClass.getMethod("valueOf", new Class[] {String.class});
            
            Class[] normalizeArgTypes = { charSequenceClass, normalizerFormClass };
            
            normalizeMethod = normalizerClass.getMethod("normalize", normalizeArgTypes);
            isNormalizedMethod = normalizerClass.getMethod("isNormalized", normalizeArgTypes);
            
            haveClasses = true;
        } catch (Exception e) {
          haveClasses = false;
        }
    }
    
    
    /**
     * form must be a Normalizer.Form constant name such as NFC, NFD, NFKC or NFKD; Form.valueOf
     * rejects any other name, which becomes InvalidArgumentException. Errors after that point are
     * only printed, and the input is returned as given.
     */
    public static String normalize(String string, String form) throws InvalidArgumentException {
        if (haveClasses) {
            Object result;
            
            Object normalizerForm;

            try {
                normalizerForm = valueOfMethod.invoke(null, new Object[] { form });
            } catch (Exception e) {
                throw new InvalidArgumentException("UnicodeNormalizer: Could not find normalization method \"" + form + "\".", null);
            }


            Object[] objects = { string, normalizerForm };
            
            try {
                result = isNormalizedMethod.invoke(null, objects);
            
                // Normalization is skipped when isNormalized already reports true, so already
                // normalized text comes back as the same string object.
                if (!Boolean.TRUE.equals(result)) {
                    result = normalizeMethod.invoke(null, objects);
                    string = (String) result;
                }
            } catch (Exception e) {
                System.err.println("UnicodeNormalizer:  got error:\n  " + e);
            }
        }
    
        return string;
    }
   
}
