package calrira.function;

import calrira.errors.ConformanceException;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.expr.UnitExpression;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A helper class for all functions which take a single argument and
 * operate on numeric arguments (e.g. perform exponentiation or trignometry).
 */
public abstract class SingleArgNumericFunction extends AbstractFunctionDefinition {

   private Unit inUnit;

   private Unit outUnit;

   private String inUnitName;

   private String outUnitName;

   private boolean initialized;

   public SingleArgNumericFunction(String inUnitName, String outUnitName,
      boolean isDeterministic) {
      super(1, isDeterministic);
      this.inUnitName = inUnitName;
      this.outUnitName = outUnitName;
      initialized = false;
   }

   /**
    * Handles single- and multi-dimensional units transparently.
    * This will also run the unit name dereferencing.  If it is ever
    * desired to reuse the implementation code for this function in other
    * random input/output unit situations, this code may need to be factored out
    * into a doEvaluation which just calls doMathEvaluation.
    *
    * @param e the expression containing the arguments
    * @return the value of the function
    * @exception EvaluationException if error during evaluation
    * @exception NumericException if error during numeric computation.
    */
   @Override
  public Expression doEvaluation(Environment env, Expression e)
       throws EvaluationException, NumericException {
      if (!initialized)
         initializeUnits(env);

      Expression res;

      Expression orig = e.getChild(0);

      if (isMappable()) {
         if (orig instanceof ListExpression) {
            ListExpression argList = (ListExpression) orig;

            int numElements = argList.getChildCount();
            BasicListExpression list = new BasicListExpression(numElements);

            for (int i = 0; i < numElements; i++) {
               Expression elem = argList.getChild(i);

               Expression result = doSingleEvaluation(env, elem); 
               list.appendChild(result);
            }

            return list;
         } else if (orig instanceof EnumeratingExpression<?>) {
            EnumeratingExpression<?> argEnum = (EnumeratingExpression<?>) orig;

            BasicListExpression list = new BasicListExpression(0);
            CalriraEnumeration<?> enumeration = null;

            try {
               enumeration = argEnum.getEnumeration(env);

               Expression currentElem;
               while ((currentElem = enumeration.getNext(env)) != null) {
                  Expression result = doSingleEvaluation(env, currentElem); 
                  list.appendChild(result);
               }
            } finally {
               if (enumeration != null)
                  enumeration.dispose();
            }

            return list;
         }
      }

      res = doSingleEvaluation(env, orig);

      return res;
   }

   /**
    * Handles single- and multi-dimensional units transparently for a single
    * argument, dividing by the input unit and multiplying by the output unit
    * if they are defined.
    *
    * @param orig the argument to the function
    * @return the value of the function
    * @exception EvaluationException if error during evaluation
    * @exception NumericException if error during numeric computation.
    */
   private Expression doSingleEvaluation(Environment env, Expression orig)
       throws EvaluationException, NumericException {
      Expression res;

      if (!(orig instanceof UnitExpression)) {
         throw new InvalidArgumentException(
            "SingleArgNumericFunction: Bad argument: " + env.format(orig),
            orig);
      }

      Unit u = ((UnitExpression) orig).getUnit();
      if (inUnit != null) {
         u = UnitMath.divide(u, inUnit);
      }

      if (!UnitMath.isDimensionless(u)) {
         if (!env.getSymbolicMode()) {
            throw new EvaluationConformanceException("Not of type " + inUnitName,
               new ConformanceException("Conformance Exception",
                  u.getDimensionList()), orig, env);
         }
         res = this; // Return ourselves.
      } else {
         Numeric num = u.getScale();
         Numeric outNum = doFunction(env, num);

         if (outUnit != null)
            res = BasicUnitExpression.construct(UnitMath.multiply(DimensionlessUnitExpression.construct(outNum), outUnit));
         else
            res = DimensionlessUnitExpression.construct(outNum);
      }

      return res;
   }

   /**
    * If the function defines units to convert to and from, this will find an
    * installed units manager and initialize the unit names to units.
    */
   private void initializeUnits(Environment env) throws EvaluationException {
      // Check to see if this is the type of function that wants a unit of a
      // certain dimension.  If so, find that unit and save that information.

      if (inUnitName != null && inUnit == null) {
         inUnit = env.getUnitManager().getUnit(inUnitName);
         if (inUnit == null)
            throw new InvalidArgumentException("Can't find " + inUnitName, null);
      }

      if (outUnitName != null && outUnit == null) {
         outUnit = env.getUnitManager().getUnit(outUnitName);
         if (outUnit == null)
            throw new InvalidArgumentException("Can't find " + outUnitName, null);
      }

      initialized = true;
   }

   /**
    * If not overridden, isMappable defaults to false.
    * @return true if this function can be mapped over lists if the argument is
    * a list. (Defaults to false.)
    */
   public boolean isMappable() {
      return false;
   }

   /**
    * @param env the current environment
    * @param n the argument to the function
    */
   protected abstract Numeric doFunction(Environment env, Numeric n)
       throws EvaluationException, NumericException;


}
