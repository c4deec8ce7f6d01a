/*
 * Builds the lazy filtered enumeration for select and remove, choosing the filter by the
 * selector's runtime type. A string selector gives substring filtering, a regex gives pattern
 * filtering, and a function definition gives filtering by that function. Each filter is passed,
 * together with the original list, through ExpressionUtils.toParentType before it is returned.
 */
package calrira.function;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionUtils;
import calrira.expr.InvalidArgumentException;
import calrira.expr.RegexpExpression;
import calrira.expr.StringExpression;

/** Chooses the kind of select to perform based on the type of the second argument. */
public class SelectFunction {
   /**
    * selectIfTrue is forwarded unchanged to whichever filter is built; true keeps accepted
    * elements.
    */
   public static Expression select(Expression list, Expression selector,
      Expression data, Environment env, boolean selectIfTrue)
       throws EvaluationException {
      if (selector instanceof StringExpression) {
         String substring = ((StringExpression) selector).getString();
         // When the list is not enumerating, control falls through to the checks below instead of
         // failing here.
         if (list instanceof EnumeratingExpression)
            return ExpressionUtils.toParentType(new SelectExpressionSubstring(
               (EnumeratingExpression) list, substring, data, selectIfTrue),
               (EnumeratingExpression) list, env);
      }

      if (selector instanceof RegexpExpression) {
         RegexpExpression re = (RegexpExpression) selector;
         if (list instanceof EnumeratingExpression)
            return ExpressionUtils.toParentType(new SelectExpressionRegex(
               (EnumeratingExpression) list, re, data, selectIfTrue),
               (EnumeratingExpression) list, env);
      }

      // A string or regex selector paired with a non-enumerating list also reaches this check.
      if (!(selector instanceof FunctionDefinition)) {
         throw new InvalidArgumentException(
            "Second argument to select/remove must be an anonymous function or a regular expression.", selector);
      }

      FunctionDefinition f = (FunctionDefinition) selector;

      // Anonymous function or user-defined function

      if (!(list instanceof EnumeratingExpression)) {
         // A non-list first argument gets this message only when the selector is a function.
         throw new InvalidArgumentException("First argument to select must be "
            + "a list or enumeration.", list);
      }

      // Unlike the string and regex filters, the function filter also receives env at
      // construction.
      return ExpressionUtils.toParentType(new SelectExpressionFunction<>(
         (EnumeratingExpression) list, f, data, selectIfTrue, env),
         (EnumeratingExpression) list, env);
   }
}
