package calrira.expr;

import calrira.numeric.CalriraInteger;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.RealMath;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * The "div" operator returns the floor of the quotient of two conformal units as a dimensionless
 * number.
 */
public class DivExpression
   extends CachingExpression
   implements OperatorExpression
{
   public static final String TYPE = "div";

   
   /**
    * Constructs a div expression.
    * @param firstChild The first child (leftChild)
    * @param secondChild The second child (rightChild)
    */
   public DivExpression(Expression firstChild, Expression secondChild) {
      super(2);
      appendChild(firstChild);
      appendChild(secondChild);
   }


   /**
    * Does the work for div.
    *
    * @param env The Environment in which to evaluate this expression.
    * @exception InvalidArgumentException Thrown if the arguments to
    *    div are not conformal units.
    */
   protected Expression doOperation(Environment env)
      throws EvaluationException
   {
      Expression newExpr1 = getChild(0).evaluate(env);
      Expression newExpr2 = getChild(1).evaluate(env);

      if (newExpr1 instanceof UnitExpression &&
          newExpr2 instanceof UnitExpression) {
         
         UnitExpression ue1 = (UnitExpression) newExpr1;
         UnitExpression ue2 = (UnitExpression) newExpr2;

         Unit unit1 = ue1.getUnit();
         Unit unit2 = ue2.getUnit();
         
         // Conformal units have the same dimensions, so their scales can be divided directly and
         // the result has no dimensions.
         if (UnitMath.areConformal(unit1, unit2)) {
            Numeric n1 = unit1.getScale();
            Numeric n2 = unit2.getScale();

            // Integer scales use integer floor division; other scales divide first and then take
            // the floor. For example, 7.5 div 2 gives floor(3.75) = 3.
            if (n1.isCalriraInteger() && n2.isCalriraInteger()) {
               return DimensionlessUnitExpression.construct
                  (RealMath.divFloor((CalriraInteger) n1, (CalriraInteger) n2));
            } else {
               try {
                  return DimensionlessUnitExpression.construct
                     (NumericMath.floor(NumericMath.divide(n1, n2)));
               } catch (NumericException e) {
                  // Numeric failures in division or floor are reported as invalid arguments.
                  throw new InvalidArgumentException("Error in div: " + e, this);
               }
            }            
         }
      }

      // Reached both for non-unit arguments and for units that are not conformal.
      throw new InvalidArgumentException("Arguments to div must be conformal units.", this);
   }


   /**
    * Checks to see if two expressions are equal if the variables are put
    * into a one-to-one correspondence.
    * @param e The expression to check structural equality with.
    * @param context The current MatchingContext telling what variables have
    *   been matched to what.
    * @param freeCheck If true, this is doing a first pass to check to
    *    be sure that free/non-free variables are equal.
    * @return True if the expressions are structurally equal.
    */
      public boolean structureEquals(Expression e, MatchingContext context, Environment env,
                                     boolean freeCheck)
      {
         if (this == e)
            return true;
         
         // Any DivExpression whose children are structurally equal matches.
         return (  e instanceof DivExpression
                && childrenEqual(e, context, env, freeCheck));
      }


      /**
       * Returns "div".
       */
      public String getExpressionType() {
         return DivExpression.TYPE;
      }

   public String getSymbol() {
      return " div ";
   }

   public int getPrecedence() { return PREC_MULTIPLY; }

   public int getAssociativity() { return ASSOC_LEFT; }
}
