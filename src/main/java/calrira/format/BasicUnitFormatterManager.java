package calrira.format;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.expr.UnitExpression;
import calrira.function.BuiltinFunctionSource;
import calrira.units.DimensionList;
import calrira.units.DimensionListMath;
import calrira.units.UnitMath;

import java.util.Vector;

/**
 * A simple implementation of UnitFormatterManager built on Vectors.
 */
public class BasicUnitFormatterManager implements UnitFormatterManager {
   /**
    * One entry per dimension list, compared with DimensionListMath.equals. Lookup is a linear
    * scan, so cost grows with the number of registered formatters.
    */
   private Vector<Pair> dimensionMap;

   public BasicUnitFormatterManager() {
      dimensionMap = new Vector<Pair> ();
   }

   
   /** Gets the expression to use to format the specified dimension list.  */
   public Expression getFormatter(DimensionList dimensions) {
      int size = dimensionMap.size();

      for (int i=0; i<size; i++) {
         Pair p = dimensionMap.elementAt(i);
         if (DimensionListMath.equals(dimensions, p.getDimensionList()))
            return p.getExpression();
      }

      // Null means no formatter is registered for these dimensions. PreferredExpressionFormatter
      // then falls back to plain unit formatting.
      return null;
   }

   /** Sets the specified expression to format the specified dimension list.
       The environment is used to evaluate string expressions when testing
       conformance. */
   public void setFormatter(DimensionList dimensions, Expression expr, Environment env) 
         throws ConformanceException {
      int size = dimensionMap.size();

      // Checked before anything changes, so a rejected expression leaves any existing entry for
      // these dimensions in place.
      testConformance(dimensions, expr, env);

      // Check to see if we already have an entry with that dimension set and
      // replace the expression.
      for (int i=0; i<size; i++) {
         Pair p = dimensionMap.elementAt(i);
         if (DimensionListMath.equals(dimensions, p.getDimensionList())) {
            // Replaced in place rather than appended, which keeps at most one entry per dimension
            // list.
            dimensionMap.setElementAt(new Pair(dimensions, expr), i);
            return;
         }
      }

      // We don't already have a matching dimension list, so add a new entry
      // to the table.
      dimensionMap.addElement(new Pair(dimensions, expr));
   }


   /**
    * Tests whether the specified expression conforms with the specified
    * DimensionList so it can be used to format that dimension list.
    */
   private void testConformance(DimensionList dimensions, Expression expr, Environment env) 
         throws ConformanceException {
      // Only unit, string and list expressions are checked. Any other expression type is accepted
      // without a check.
      if (expr instanceof UnitExpression) {
         DimensionList exprDims = ((UnitExpression)expr).getUnit().getDimensionList();
         if (!DimensionListMath.equals(dimensions, exprDims)) {
            throw new ConformanceException("Formatting error: unit does not have appropriate dimensions for formatter.",
                                           dimensions);
         }
      } else if (expr instanceof StringExpression) {
         String str = ((StringExpression)expr).getString();
         try {
            DimensionList exprDims = BuiltinFunctionSource.getUnitValue(env.eval(str).evaluate(env)).getDimensionList(); 
            if (!DimensionListMath.equals(dimensions, exprDims)) {
               throw new ConformanceException("Formatting error: unit \"" + str + 
                                              "\" does not have appropriate dimensions.",
                                              dimensions);
            }
         } catch (ConformanceException ce) {
            // Rethrown so a real dimension mismatch is not swallowed by the general catch below.
            // Any other failure to evaluate the string only prints a warning, and the formatter is
            // still stored.
            throw ce;
         } catch (Exception e) {
            env.outputln("BasicUnitFormatterManager:  Warning: cannot find unit '" +
                         str + "' -- you may get errors when displaying units of " +
                         "this type later.");
         }
      } else if (expr instanceof ListExpression) {
         ListExpression lex = (ListExpression) expr;
         int numItems = lex.getChildCount();
         for (int i=0; i<numItems; i++) {
            try {
               try {
                  // Recursive, so lists nested inside lists are checked element by element too.
                  testConformance(dimensions, lex.getChild(i), env);
               } catch (ConformanceException ce) {
                  // For the first and last elements, we can forgive the
                  // conformance exception if the unit has an integer value
                  // of zero.
                  if (i == 0 || i == numItems-1) {
                     // Only a UnitExpression can be excused. A zero given as a string or a nested
                     // list still fails.
                     Expression subExpr = lex.getChild(i);
                     if (subExpr instanceof UnitExpression) {
                        // If a unit is zero, we ignore a conformance
                        // error, and act as if nothing happened.
                        try {
                           // A non-integer value throws NotAnIntegerException, which falls through
                           // to the rethrow. Only an exact integer zero is forgiven.
                           if (UnitMath.getIntegerValue(((UnitExpression)subExpr).getUnit()) == 0)
                              continue;
                        } catch (NotAnIntegerException nie) {
                        }
                     }
                  }
                  // Any other non-conforming element rejects the whole list.
                  throw ce;
               }
            } catch (InvalidChildException ice) {
               // A child that cannot be fetched is reported and skipped; it does not count as a
               // conformance failure.
               env.outputln("BasicUnitFormatterManager:  Weird InvalidChildException: " + ice);
               continue;
            }
         }
      }
   }


   /**
    * Utility class for pairing a DimensionList with an Expression.
    */
   private static class Pair {
      private DimensionList dimensionList;
      private Expression expr;

      public Pair(DimensionList d, Expression e) {
         dimensionList = d;
         expr = e;
      }

      public DimensionList getDimensionList() { return dimensionList; }
      public Expression getExpression() { return expr; }
   }
}
