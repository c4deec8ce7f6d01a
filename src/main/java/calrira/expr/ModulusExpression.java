package calrira.expr;

import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * For use in Calrira's expression framework, this handles the
 * modulus operation between two expressions.
 */
public class ModulusExpression extends CachingExpression implements OperatorExpression {
   /** This is a keyword symbol representing the type of this syntactic element */
   public static final String TYPE = "mod";

   /**
    * The constructor takes two expressions, the dividend and the divisor.
    */
   public ModulusExpression(Expression a, Expression b) {
      super(2);  // Initialize superclass to have 2 children.
      appendChild(a);
      appendChild(b);
   }

   /**
    * For a ModulusExpression, both children must be UnitExpressions
    * of conformal units, including dimensionless numbers.  An exception
    * will be thrown if both are not conformal.
    */
   protected Expression doOperation(Environment env) throws EvaluationException {
      // Both children are evaluated before any type check, so side effects of both operands always
      // happen, even when the types are then rejected.
      Expression a = getChild(0).evaluate(env);
      Expression b = getChild(1).evaluate(env);


      // If both of them are units, check them for conformance and
      // take the modulus of their scales.
      if (a instanceof UnitExpression &&
      b instanceof UnitExpression) {
         Unit ua = ((UnitExpression)a).getUnit();
         Unit ub = ((UnitExpression)b).getUnit();

         try {
            // Units that are not conformal skip this block and reach the generic exception at the
            // end of the method.
            if (UnitMath.areConformal(ua, ub)) {
               // Conformal units share dimensions, so only the scales are reduced. For scales 7
               // and 3 the result has scale 1 and the dimensions of the first argument.
               Numeric newVal = NumericMath.mod(ua.getScale(), ub.getScale());

               // A dimensionless result is built as a plain dimensionless value instead of a unit
               // with an empty dimension list.
               if (UnitMath.isDimensionless(ua))
                  return DimensionlessUnitExpression.construct(newVal);

               return new CondensedUnitExpression(newVal, ua.getDimensionList());
            }
         } catch (NumericException e) {
            // Numeric failures are rethrown as InvalidArgumentException, so callers see one
            // exception type. The cause's text is kept in the message.
            throw new InvalidArgumentException("Arguments to modulus must be conformal units:\n " + e, this);
         }
      }

      // For all other cases of mod, throw an error.
      throw new InvalidArgumentException("Arguments to modulus must be conformal units.", this);
   }

   /**
    * Returns whether the passed-in expression is structurally
    * equivalent to this one.  Two expressions are structurally
    * equivalent if they represent exactly the same operation on
    * the same values and (optionally) the same unknowns.  This is much
    * stricter than mathematical equivalence.  For example,
    * 2*x-3 and -3 + 2*x are mathematically, but not structurally,
    * equivalent.  (One reduces to the other, but both are not
    * structurally equivalent to constant expressions.)
    */
   public boolean structureEquals(Expression e, MatchingContext context,
   Environment env, boolean isInExactContext) {
      if (this == e)
         return true;

      // This is an instanceof test, so a subclass of ModulusExpression can also match if its
      // children are equal.
      if (!(e instanceof ModulusExpression))
         return false;

      return childrenEqual(e, context, env, isInExactContext);
   }

   /**
    * Returns a keyword identifying what type of Expression
    * this is.  This is useful for Expressions which may
    * extend each other.  At a previous time, the type of an Expression
    * was determined by finding the exact class of the instance.
    * However, this means that Expressions cannot inherit from
    * each other.
    */
   public String getExpressionType() {
      return TYPE;
   }

   /**
    * Returns the symbol representing this binary operation.
    * This is primarily useful for debugging and toString()
    */
   public String getSymbol()  {
      return " mod ";
   }

   /**
    * Returns the precedence of this expression.  This is primarily useful
    * for inserting the appropriate amount of parentheses when printing
    * a parsed Expression.
    *
    * @return the precedence value of the modulus operator.
    */
   public int getPrecedence() {
      return PREC_MULTIPLY;
   }

   /**
    * Returns the associativity of this expression (left, right, none, etc.).
    * This is primarily useful
    * for inserting the appropriate amount of parentheses when printing
    * a parsed Expression.
    *
    * @return the associativity value of the modulus operator.
    */
   public int getAssociativity() {
      return ASSOC_LEFT;
   }
}
