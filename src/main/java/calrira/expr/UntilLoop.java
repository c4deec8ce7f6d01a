package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * Runs the body until the condition becomes true. The condition is tested before each pass, so the
 * body may run zero times.
 */
public class UntilLoop extends NonTerminalExpression {
  public static final String TYPE = "until";

  private String label;

  public UntilLoop(Expression condition, Expression body) {
    super(2);
    appendChild(condition);
    appendChild(body);

    label = null;
  }

  public UntilLoop(Expression condition, Expression body, String label) {
    // A label is stored both in the field, which evaluation uses, and as a third child.
    super(label == null ? 2 : 3);
    appendChild(condition);
    appendChild(body);

    this.label = label;

    if (label != null)
      appendChild(new BasicStringExpression(label));
  }


  public Expression evaluate(Environment env) throws EvaluationException {
    Expression cond;
    Expression loop;

    try {
      cond = getChild(0);
      loop = getChild(1);
    } catch (InvalidChildException ice) {
      // Shouldn't be possible
      throw new InvalidArgumentException("UntilLoop: bad child", this);
    }

    for (;;) {
      Expression condition = cond.evaluate(env);
      // A true condition ends the loop before the body runs, and the loop yields VOID.
      if (Truth.isTrue(env, condition)) break;
      try {
        loop.evaluate(env);
      } catch (NextException ne) {
        String l = ne.getLabel();
        // An unlabeled next, or one naming this loop, goes on to the next condition test. Any
        // other label passes outward to an enclosing loop.
        if (l == null || l.equals(label) ) {
          // We handled it, so just continue
        }
        else {
          throw ne;  // Not for us -- re-throw
        }
      } catch (BreakException be) {
        String l = be.getLabel();
        // An unlabeled break, or one naming this loop, ends it. A break for another label passes
        // outward.
        if (l == null || l.equals(label) ) {
          // We handled it -- break from the loop.
          break;
        } else {
          throw be;  // Not for us
        }
      }
    }

    return VoidExpression.VOID;
  }

  // Since every loop is uncertain how many times it will be executed, this
  // is always false
  public boolean isConstant() {
    return false;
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
