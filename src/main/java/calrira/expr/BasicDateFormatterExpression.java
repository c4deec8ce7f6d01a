/*
 * Wraps a CalriraDateFormatter as a constant, self-evaluating leaf expression whose structural
 * match defers to the formatter's equals.
 */
package calrira.expr;

import calrira.date.CalriraDateFormatter;
import calrira.symbolic.MatchingContext;

/**
 * An expression that wraps a CalriraDateFormatter.
 */

public final class BasicDateFormatterExpression 
  extends TerminalExpression 
  implements DateFormatterExpression {

  private CalriraDateFormatter formatter;

  public BasicDateFormatterExpression(CalriraDateFormatter formatter) {
    super();
    this.formatter = formatter;
  }

  public final Expression evaluate(Environment env) {
    return this;
  }

  public final boolean isConstant() {
    return true;
  }

  public CalriraDateFormatter getFormatter() {
    return formatter;
  }

  public boolean structureEquals(Expression expr,
				 MatchingContext context,
				 Environment env,
				 boolean rollback) {
    // Identity matches first, then any DateFormatterExpression by formatter equality. Other
    // expressions never match, and nothing is bound in the context.
    return (this == expr) ? true :
      (expr instanceof DateFormatterExpression) ?
      formatter.equals(((DateFormatterExpression) expr).getFormatter()) :
      false;
  }


  public String getExpressionType() {
    return "DateFormatter";
  }

}
