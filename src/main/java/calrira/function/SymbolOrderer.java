package calrira.function;

import calrira.errors.NotComparableException;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.MultiplyExpression;
import calrira.expr.PowerExpression;
import calrira.expr.StringExpression;
import calrira.expr.SymbolExpression;
import calrira.expr.ThreeWayComparison;
import calrira.expr.UnitExpression;
import calrira.numeric.OverlapException;
import calrira.units.DimensionList;

/**
 * An Orderer that puts the operands of symbolic expressions into a canonical
 * order.  This is a total order over expressions: it gives 0 only for
 * expressions of the same structure.  Units come first, then symbols, then
 * other expressions grouped by type.  Terms that differ only in a leading
 * unit coefficient (e.g. x, 2 x and 3 x) sort next to each other, and so do
 * powers of the same base (x, x^2), so that they can be combined.
 */
public class SymbolOrderer implements Orderer {

   /**
    * The shared instance.  The orderer is stateless.
    */
   public static final SymbolOrderer INSTANCE = new SymbolOrderer();

   private SymbolOrderer() {
   }

   /**
    * Compares two expressions; the data argument is not used.
    */
   public int compare(Expression a, Expression b, Environment env, Expression data)
      throws EvaluationException {
      return staticCompare(a, b, env);
   }

   /**
    * Compares two expressions, returning -1, 0 or 1.  A term is first compared
    * by its factors without their leading unit coefficient, then by that
    * coefficient (1 if there is none).
    */
   public static int staticCompare(Expression a, Expression b, Environment env)
      throws EvaluationException {
      if (a == b)
         return 0;

      int aStart = coefficientCount(a);
      int bStart = coefficientCount(b);
      int aCount = factorCount(a);
      int bCount = factorCount(b);

      // Non-coefficient factors, position by position; a proper prefix sorts first.
      for (int i = 0; i < aCount - aStart && i < bCount - bStart; i++) {
         int c = compareFactors(factor(a, aStart + i), factor(b, bStart + i), env);
         if (c != 0)
            return c;
      }
      int c = ThreeWayComparison.compareInts(aCount - aStart, bCount - bStart);
      if (c != 0)
         return c;

      // Same factors, so the coefficients decide.
      Expression aCoeff = (aStart == 1) ? a.getChild(0) : DimensionlessUnitExpression.ONE;
      Expression bCoeff = (bStart == 1) ? b.getChild(0) : DimensionlessUnitExpression.ONE;
      c = compareFactors(aCoeff, bCoeff, env);
      if (c != 0)
         return c;

      // A product of one factor against that factor alone: the product goes second.
      return ThreeWayComparison.compareInts(aCount - aStart == 1 && isProduct(a) ? 1 : 0,
                                            bCount - bStart == 1 && isProduct(b) ? 1 : 0);
   }

   private static boolean isProduct(Expression e) {
      return e instanceof MultiplyExpression && e.getChildCount() >= 2;
   }

   // The number of factors of a term: a product's children, or the term itself.
   private static int factorCount(Expression e) {
      return isProduct(e) ? e.getChildCount() : 1;
   }

   // 1 if the term is a product led by a unit coefficient, else 0.
   private static int coefficientCount(Expression e) throws EvaluationException {
      return (isProduct(e) && e.getChild(0) instanceof UnitExpression) ? 1 : 0;
   }

   private static Expression factor(Expression e, int i) throws EvaluationException {
      return isProduct(e) ? e.getChild(i) : e;
   }

   /**
    * Compares two single factors.  A power is compared by its base first and
    * then by its exponent, a factor that is not a power having the exponent 1.
    */
   private static int compareFactors(Expression a, Expression b, Environment env)
      throws EvaluationException {
      boolean aPower = a instanceof PowerExpression;
      boolean bPower = b instanceof PowerExpression;
      if (aPower || bPower) {
         int c = staticCompare(aPower ? a.getChild(0) : a, bPower ? b.getChild(0) : b, env);
         if (c != 0)
            return c;
         c = staticCompare(aPower ? a.getChild(1) : DimensionlessUnitExpression.ONE,
                           bPower ? b.getChild(1) : DimensionlessUnitExpression.ONE, env);
         if (c != 0)
            return c;
         // x against x^1: the plain factor goes first.
         return ThreeWayComparison.compareInts(aPower ? 1 : 0, bPower ? 1 : 0);
      }

      int c = ThreeWayComparison.compareInts(rank(a), rank(b));
      if (c != 0)
         return c;

      if (a instanceof UnitExpression)
         return compareUnits((UnitExpression) a, (UnitExpression) b, env);

      c = ThreeWayComparison.compareStrings(a.getExpressionType(), b.getExpressionType());
      if (c != 0)
         return c;

      // Same type: the name or value of the node, then its children.
      if (a instanceof SymbolExpression && b instanceof SymbolExpression)
         c = ThreeWayComparison.compareStrings(((SymbolExpression) a).getName(),
                                               ((SymbolExpression) b).getName());
      else if (a instanceof FunctionCallExpression && b instanceof FunctionCallExpression)
         c = ThreeWayComparison.compareStrings(((FunctionCallExpression) a).getName(),
                                               ((FunctionCallExpression) b).getName());
      else if (a instanceof StringExpression && b instanceof StringExpression)
         c = ThreeWayComparison.compareStrings(((StringExpression) a).getString(),
                                               ((StringExpression) b).getString());
      if (c != 0)
         return c;

      int aCount = a.getChildCount();
      int bCount = b.getChildCount();
      for (int i = 0; i < aCount && i < bCount; i++) {
         c = staticCompare(a.getChild(i), b.getChild(i), env);
         if (c != 0)
            return c;
      }
      c = ThreeWayComparison.compareInts(aCount, bCount);
      if (c != 0 || aCount > 0)
         return c;

      // Other leaves with nothing else to tell them apart: by their printed form.
      return ThreeWayComparison.compareStrings(env.format(a), env.format(b));
   }

   // Units first, then symbols, then everything else.
   private static int rank(Expression e) {
      if (e instanceof UnitExpression)
         return 0;
      if (e instanceof SymbolExpression)
         return 1;
      return 2;
   }

   /**
    * Units are grouped by dimensions and then ordered by value.  Values that
    * cannot be ordered (e.g. complex numbers) are ordered by their printed form.
    */
   private static int compareUnits(UnitExpression a, UnitExpression b, Environment env) {
      DimensionList ad = a.getUnit().getDimensionList();
      DimensionList bd = b.getUnit().getDimensionList();
      int high = Math.max(ad.getHighestIndex(), bd.getHighestIndex());
      for (int i = 0; i <= high; i++) {
         int c = compareExponents(ad, bd, i);
         if (c != 0)
            return c;
      }

      try {
         int c = ThreeWayComparison.compareUnits(a.getUnit(), b.getUnit());
         if (c != 0)
            return c;
      } catch (NotComparableException nce) {
         // Fall through to the printed form.
      } catch (OverlapException oe) {
         // Fall through to the printed form.
      }
      return ThreeWayComparison.compareStrings(env.format(a), env.format(b));
   }

   // Compares the exponents of dimension i; every list reads 0/1 past its highest index.
   private static int compareExponents(DimensionList a, DimensionList b, int i) {
      return Long.signum((long) a.getExponentNumeratorByIndex(i) * b.getExponentDenominatorByIndex(i)
                         - (long) b.getExponentNumeratorByIndex(i) * a.getExponentDenominatorByIndex(i));
   }
}
