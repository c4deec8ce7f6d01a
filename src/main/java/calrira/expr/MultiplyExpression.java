package calrira.expr;

import calrira.date.NegativeJulianDate;
import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FunctionCallExpression;
import calrira.numeric.NumericException;
import calrira.symbolic.AnythingPattern;
import calrira.symbolic.BasicMatchingContext;
import calrira.symbolic.MatchingContext;
import calrira.symbolic.SymbolicUtils;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * public class MultiplyExpression
 *
 * The product of its children.  Like AddExpression, a constructed product is
 * flat (no child is itself a product), all of its unit factors are folded into
 * one leading coefficient (child 0, left out when it is exactly 1), and the
 * other factors are sorted.  Division is multiplication by a reciprocal, and
 * negation multiplication by -1.  Lists are multiplied elementwise when
 * evaluated.
 *
 * Please be very careful about accuracy if you make changes
 * to this class.
 *
**/

public class MultiplyExpression extends CachingExpression implements OperatorExpression, HashingExpression {

   // Canonical name for this expression type
   public static final String TYPE = "Multiply";

   // A single-child multiply whose child matches anything.
   public static final MultiplyExpression SINGLE_CHILD_MULTIPLY;

   /**
    * Index of the first child not yet checked for nested products. Children before it are known
    * not to be MultiplyExpressions.
    */
   private int nextToFlatten = 0;

   /**
    * True only while the children are known to be sorted by canonicalize(). Any append or
    * flatten resets it.
    */
   private boolean canonicalized = false;

   static {
      SINGLE_CHILD_MULTIPLY = new MultiplyExpression(1);
      SINGLE_CHILD_MULTIPLY.appendChild(AnythingPattern.construct("x"));

      // Built through the private constructor because construct() would unwrap a one-child list
      // into its bare child; the flags keep the first comparison from rearranging it.
      SINGLE_CHILD_MULTIPLY.nextToFlatten = 1;
      SINGLE_CHILD_MULTIPLY.canonicalized = true;
   }

   private MultiplyExpression(int initialCapacity) {
      super(initialCapacity);
      nextToFlatten = 0;
   }


   /**
    * Negate an expression, that is, multiply it by -1.
    */
   public static final Expression negate(Expression x, Environment env)
         throws ConformanceException, NumericException, InvalidChildException {
      return construct(DimensionlessUnitExpression.NEGATIVE_ONE, x, env);
   }

   /**
    * Divide one expression by another:  a * b^-1.
    */
   public static final Expression divide(Expression a, Expression b, Environment env)
         throws ConformanceException, NumericException, InvalidChildException {
      // Division is expressed as multiplication by the reciprocal, so every construction rule
      // applies to it unchanged. A numeric unit b becomes its reciprocal unit directly.
      return construct(a, PowerExpression.reciprocal(b, env), env);
   }

   /**
    * Construct two-element product.
    */
   public static final Expression construct(Expression a, Expression b, Environment env)
         throws InvalidChildException, ConformanceException, NumericException {
      BasicListExpression temp = new BasicListExpression(2);
      temp.appendChild(a);
      temp.appendChild(b);

      return construct(temp, env);
   }

   /**
    * Construct product expression from list of operands.
    */
   public static final Expression construct(ListExpression op, Environment env)
         throws InvalidChildException, ConformanceException, NumericException {

      int numChildren = op.getChildCount();

      if (numChildren == 0)   // The empty product
         return DimensionlessUnitExpression.ONE;

      if (numChildren == 1)   // Simple optimization
         return op.getChild(0);

      Unit r = null;
      BasicListExpression others = null;

      for (int i = 0; i < numChildren; i++) {
         Expression child = op.getChild(i);

         if (child instanceof MultiplyExpression) {
            // Always flatten so we run into fewer edge cases, then collect the children of the
            // nested product directly.
            ((MultiplyExpression) child).flatten();

            int numInnerChildren = child.getChildCount();
            for (int j = 0; j < numInnerChildren; j++) {
               Expression innerChild = child.getChild(j);
               if (innerChild instanceof UnitExpression)
                  r = multiplyUnit(r, (UnitExpression) innerChild);
               else
                  others = append(others, innerChild);
            }
         } else if (child instanceof UnitExpression) {
            r = multiplyUnit(r, (UnitExpression) child);
         } else {
            others = append(others, child);
         }
      }

      if (others == null)   // Only units: the product is a unit.
         return BasicUnitExpression.construct(r);

      // A zero coefficient makes the whole product zero, so that AddExpression can fold 2 x - 2 x
      // into a unit. Lists are kept, since their product is a list of zeros, and so are defined
      // symbols, such as the unit in 0 m, whose dimensions the product keeps.
      if (r != null && isInteger(r, 0) && !keepsFactors(others, env))
         return BasicUnitExpression.construct(r);

      // The coefficient is kept unless it is exactly the dimensionless integer 1.
      boolean keepCoefficient = (r != null) && !isInteger(r, 1);

      numChildren = others.getChildCount();
      if (numChildren == 1 && !keepCoefficient)
         return others.getChild(0);

      if (numChildren > 1)
         SymbolicUtils.sortOperands(others, env);

      MultiplyExpression nested = new MultiplyExpression(numChildren + (keepCoefficient ? 1 : 0));
      if (keepCoefficient)
         nested.appendChild(BasicUnitExpression.construct(r));
      for (int i = 0; i < numChildren; i++)
         nested.appendChild(others.getChild(i));

      // The children were appended directly, flat and sorted, so no later pass should redo it.
      nested.nextToFlatten = nested.getChildCount();
      nested.canonicalized = true;

      return nested;
   }

   /** Multiplies a running unit (null for none yet) by the unit of an expression. */
   private static Unit multiplyUnit(Unit r, UnitExpression u) throws NumericException {
      return (r == null) ? u.getUnit() : UnitMath.multiply(r, u.getUnit());
   }

   /** Appends to a list, creating it if it is null. */
   private static BasicListExpression append(BasicListExpression list, Expression e) {
      if (list == null)
         list = new BasicListExpression(1);
      list.appendChild(e);
      return list;
   }

   /** Returns true if the unit is exactly the dimensionless integer i. */
   private static boolean isInteger(Unit r, int i) {
      try {
         return UnitMath.getIntegerValue(r) == i;
      } catch (NotAnIntegerException nai) {
         // Dimensioned or non-integer, e.g. 1.0 or 1 m, which must be kept.
         return false;
      }
   }

   /** Returns true if any of the factors is a list or a defined symbol, or a power of one. */
   private static boolean keepsFactors(ListExpression factors, Environment env) throws InvalidChildException {
      for (int i = factors.getChildCount() - 1; i >= 0; i--) {
         Expression f = factors.getChild(i);
         if (f instanceof PowerExpression)
            f = f.getChild(0);
         if (f instanceof ListExpression || (f instanceof SymbolExpression && env.isSymbolDefined(((SymbolExpression) f).getName())))
            return true;
      }
      return false;
   }

   /**
    * Returns true if an expression is a reciprocal of a list, [a, b]^-1, which
    * an elementwise division leaves after evaluation.
    */
   private static boolean isListReciprocal(Expression e) throws InvalidChildException {
      if (e instanceof PowerExpression && e.getChildCount() == 2 && e.getChild(0) instanceof ListExpression) {
         try {
            return BuiltinFunctionSource.getIntegerValue(e.getChild(1)) == -1;
         } catch (NotAnIntegerException nai) {
            return false;
         }
      }
      return false;
   }

   /**
    * Combines adjacent (sorted) symbolic factors with equal bases by adding
    * their exponents, so that x x^2 becomes x^3 and x x^-1 becomes 1.  Only
    * evaluated factors are passed in, so a base here is never a list.
    * Returns the passed-in list unchanged if nothing was combined or if it
    * contains patterns.
    */
   private static BasicListExpression combineFactors(BasicListExpression ops, Environment env)
         throws InvalidChildException, NumericException, ConformanceException {
      int count = ops.getChildCount();
      if (count < 2 || SymbolicUtils.containsPattern(ops))
         return ops;

      BasicListExpression result = new BasicListExpression(count);
      BasicMatchingContext context = new BasicMatchingContext();
      boolean changed = false;

      int i = 0;
      while (i < count) {
         Expression head = ops.getChild(i);
         Expression base = getBase(head);
         BasicListExpression exponents = null;
         int next = i + 1;

         if (isCombinableBase(base)) {
            // Gather the exponents of the run of factors with the same base.
            while (next < count && base.structureEquals(getBase(ops.getChild(next)), context, env, true)) {
               if (exponents == null)
                  exponents = append(null, getExponent(head));
               exponents.appendChild(getExponent(ops.getChild(next)));
               next++;
            }
         }

         if (exponents == null)
            result.appendChild(head);
         else {
            result.appendChild(PowerExpression.construct(base, AddExpression.construct(exponents, env), env));
            changed = true;
         }
         i = next;
      }

      return changed ? result : ops;
   }

   /** The base of a factor:  x for x^n, otherwise the factor itself. */
   private static Expression getBase(Expression e) throws InvalidChildException {
      return (e instanceof PowerExpression) ? e.getChild(0) : e;
   }

   /** The exponent of a factor:  n for x^n, otherwise 1. */
   private static Expression getExponent(Expression e) throws InvalidChildException {
      return (e instanceof PowerExpression) ? e.getChild(1) : DimensionlessUnitExpression.ONE;
   }

   /** Only symbolic bases (undefined symbols, function calls, sums) are combined. */
   private static boolean isCombinableBase(Expression base) {
      return base instanceof SymbolExpression || base instanceof FunctionCallExpression
            || base instanceof AddExpression;
   }

   protected Expression doOperation(Environment env) throws EvaluationException {
      int numChildren = getChildCount();

      if (nextToFlatten < numChildren) {
         flatten();
         numChildren = getChildCount();
      }

      Unit r = null;                         // Product of the unit factors
      ListExpression list = null;            // Elementwise product of the list factors
      ListExpression denominators = null;    // Elementwise product of the reciprocated lists
      BasicListExpression others = null;     // Everything else, kept symbolically

      try {
         for (int i = 0; i < numChildren; i++) {
            Expression temp;
            try {
               temp = getChild(i).evaluate(env);
            } catch (InvalidChildException ice) {
               throw new InvalidArgumentException("Error when evaluating MultiplyExpression " + env.format(this)
                     + ":\n   " + ice.toString(), this);
            }

            if (temp instanceof MultiplyExpression) {
               // An evaluated product gives up its factors, so that their powers meet the others.
               for (int j = 0; j < temp.getChildCount(); j++) {
                  if (temp.getChild(j) instanceof UnitExpression)
                     r = multiplyUnit(r, (UnitExpression) temp.getChild(j));
                  else
                     others = append(others, temp.getChild(j));
               }
            } else if (temp instanceof UnitExpression) {
               // Shortcut for the two-unit case
               if (numChildren == 2 && r != null && others == null)
                  return BasicUnitExpression.construct(multiplyUnit(r, (UnitExpression) temp));
               r = multiplyUnit(r, (UnitExpression) temp);
            } else if (temp instanceof ListExpression) {
               list = (list == null) ? (ListExpression) temp : ArrayUtils.multiply(list, (ListExpression) temp, true, env);
            } else if (isListReciprocal(temp)) {
               ListExpression d = (ListExpression) temp.getChild(0);
               denominators = (denominators == null) ? d : ArrayUtils.multiply(denominators, d, true, env);
            } else {
               // An opaque object which the operator cannot process, kept for a symbolic result.
               if (temp instanceof SymbolExpression && !env.getSymbolicMode())
                  env.outputln("Warning: undefined symbol \"" + ((SymbolExpression) temp).getName() + "\".");
               others = append(others, temp);
            }
         }

         if (list == null && denominators == null) {
            if (others == null)
               return (r == null) ? DimensionlessUnitExpression.ONE : BasicUnitExpression.construct(r);

            // -1 times a date is a negated date, which AddExpression sums with a date to a time.
            if (r != null && others.getChildCount() == 1 && others.getChild(0) instanceof DateExpression && isInteger(r, -1))
               return new BasicDateExpression(NegativeJulianDate.negate(((DateExpression) others.getChild(0)).getCalriraDate()));

            if (others.getChildCount() > 1) {
               SymbolicUtils.sortOperands(others, env);
               others = combineFactors(others, env);
            }
            if (r != null)
               others.insertBefore(0, BasicUnitExpression.construct(r));
            return construct(others, env);
         }

         // Lists take part:  the scalar factors multiply each element.
         Expression scalar = null;
         if (others != null) {
            if (r != null)
               others.insertBefore(0, BasicUnitExpression.construct(r));
            scalar = construct(others, env);
         } else if (r != null)
            scalar = BasicUnitExpression.construct(r);

         if (denominators != null) {
            if (list != null)
               list = ArrayUtils.divide(list, denominators, true, env);
            else {
               list = ArrayUtils.divideScalar((scalar == null) ? DimensionlessUnitExpression.ONE : scalar,
                     denominators, true, env);
               scalar = null;
            }
         }

         if (scalar != null)
            list = ArrayUtils.multiplyScalar(list, scalar, true, env);

         return list;
      } catch (ConformanceException ce) {
         throw new EvaluationConformanceException("Error when multiplying:  " + env.format(this), ce, this, env);
      } catch (NumericException ne) {
         throw new EvaluationNumericException(ne.getMessage(), this);
      }
   }

   /**
    * flatten() clears the expression's cache and flattens out all its
    * children so that a construct like (a (b c)) becomes (a b c).
    */
   private void flatten() throws InvalidChildException {
      int numChildren = getChildCount();
      if (nextToFlatten < numChildren) {
         canonicalized = false;
         clearCache();

         for (int i = nextToFlatten; i < getChildCount(); i++) {
            Expression temp = getChild(i);

            if (temp instanceof MultiplyExpression) {
               MultiplyExpression nested = (MultiplyExpression) temp;
               nested.flatten();  // Recur

               // The nested product is replaced in place by its own children.
               int nestedChildren = nested.getChildCount();
               replaceChild(i, nested.getChild(0));
               for (int j = 1; j < nestedChildren; j++)
                  insertBefore(i + j, nested.getChild(j));
            }
         }
         nextToFlatten = getChildCount();
      }
   }

   /**
    * This sorts the children after the coefficient in place.
    */
   private void canonicalize(Environment env) throws InvalidChildException {
      if (nextToFlatten < getChildCount())
         flatten();

      // A unit coefficient stays in front as child 0; only the factors after it are sorted.
      int numChildren = getChildCount();
      int start = (numChildren > 0 && getChild(0) instanceof UnitExpression) ? 1 : 0;
      BasicListExpression factors = new BasicListExpression(numChildren);
      for (int i = start; i < numChildren; i++)
         factors.appendChild(getChild(i));

      SymbolicUtils.sortOperands(factors, env);
      for (int i = start; i < numChildren; i++)
         replaceChild(i, factors.getChild(i - start));
      canonicalized = true;
   }

   public String getSymbol() {
      // Juxtaposition is multiplication, as in "3 m s^-1".
      return " ";
   }

   public int getPrecedence() {
      return PREC_MULTIPLY;
   }

   public int getAssociativity() {
      return ASSOC_LEFT;
   }

   public boolean structureEquals(Expression expr, MatchingContext c, Environment env, boolean hierarchy) {
      if (this == expr)
         return true;

      boolean ret = false;
      try {
         // Both products are flattened and sorted in place so that the permutation comparison
         // sees matching orders.
         if (!canonicalized || nextToFlatten < getChildCount())
            canonicalize(env);

         if (expr instanceof MultiplyExpression) {
            MultiplyExpression m2 = (MultiplyExpression) expr;
            if (!m2.canonicalized || m2.nextToFlatten < m2.getChildCount())
               m2.canonicalize(env);

            // Only another MultiplyExpression can match.
            ret = childrenEqualPermuted(m2, c, env, hierarchy);
         }
      } catch (InvalidChildException ice) {
         System.err.println("InvalidChildException in MultiplyExpression.structureEquals:\n  " + ice);
      }
      return ret;
   }

   public String getExpressionType() {
      return TYPE;
   }


   // We need to reimplement the hashCode and equals methods here, since we've customized our
   // structureEquals method for this class.

   public int hashCode() {
      // Children are combined with XOR, which ignores their order.
      int a = 0x5d2a39b7;  // Arbitrary seed, different from AddExpression's
      int numChildren = getChildCount();
      for (int i = 0; i < numChildren; i++) {
         try {
            Expression temp = getChild(i);
            if (temp instanceof HashingExpression)
               a = ((HashingExpression) temp).hashCode() ^ a;
            else
               System.err.println("MultiplyExpression:  child " + temp + " is not hashable.");
         } catch (InvalidChildException ice) {
            System.err.println("MultiplyExpression:  weird invalid child exception.");
         }
      }
      return a;
   }

   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (!(o instanceof MultiplyExpression))
         return false;

      MultiplyExpression m = (MultiplyExpression) o;
      int numChildren = getChildCount();
      if (numChildren != m.getChildCount())
         return false;

      for (int i = 0; i < numChildren; i++) {
         try {
            if (!getChild(i).equals(m.getChild(i)))
               return false;
         } catch (InvalidChildException ice) {
            System.err.println("MultiplyExpression.equals:  weird concurrent modification.\n   " + ice);
            return false;
         }
      }
      return true;
   }

   // Dummy method to make people notice that we've overridden these methods.
   public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {
   }
};
