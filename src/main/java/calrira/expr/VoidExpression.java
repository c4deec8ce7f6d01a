package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * A "void" expression -- the value returned by functions which do not
 * explicitly return a value.
 */
public final class VoidExpression extends TerminalExpression {
  public static final String TYPE = "Void";

  /**
   * THERE CAN BE ONLY ONE!
   */
  public static final VoidExpression VOID = new VoidExpression();

  /**
   * The private constructor keeps VOID the only instance, which is why the identity test in
   * structureEquals is enough.
   */
  private VoidExpression() {}

  public final boolean isConstant() {
    return true;
  }

  public Expression evaluate(Environment env) throws EvaluationException {
    // Evaluates to itself, so evaluating it again changes nothing.
    return this;
  }


  /**
   *  Check if this expression is equal, both in structure and content, to another expression.
   */
  public boolean structureEquals(Expression other, MatchingContext matchContext, Environment env, boolean testContents) {
    if (this == other) return true;
    return false;
  }

  public String getExpressionType() {
    return TYPE;
  }

}
