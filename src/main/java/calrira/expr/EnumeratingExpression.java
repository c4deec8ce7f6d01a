package calrira.expr;

/**
 * Definition of an enumeration of values.
 */
public interface EnumeratingExpression <T extends Expression> extends Expression {
   /**
    * Callers must handle a null result from getEnumeration. DictUtils treats it as an empty
    * enumeration.
    */
   public static final String TYPE = "Enumeration";

   /** This gets an enumeration for this object, or returns null if it cannot */
   public CalriraEnumeration<T> getEnumeration(Environment env) throws EvaluationException;
}
