/*
 * Pairs the values of two enumerating expressions into two-element lists, substituting a fallback
 * expression for whichever side has run out. Each getEnumeration call builds a new EnumState that
 * obtains its own enumerations from both sources, so separate enumerations do not share progress.
 * getNext advances both sides together and returns null once both are exhausted. As an expression
 * it evaluates to itself and is structurally equal only to itself.
 */
package calrira.expr;

import calrira.symbolic.MatchingContext;

public class ZipEnumeratingExpression
  extends TerminalExpression
  implements EnumeratingExpression<ListExpression>
{
  public static final String TYPE = "ZipEnumeration";

  /**
   *  The enumerators
   */
  private EnumeratingExpression enumA;
  private EnumeratingExpression enumB;

  /**
   *  Values to be used when an enumeration runs out of values.
   */
  private Expression defaultA;
  private Expression defaultB;

  public ZipEnumeratingExpression(EnumeratingExpression enumA, EnumeratingExpression enumB,
                                  Expression defaultA, Expression defaultB, Environment env) {
    this.enumA = enumA;
    this.enumB = enumB;
    this.defaultA = defaultA;
    this.defaultB = defaultB;
  }

  /**
   *  This expression is never constant.
   */
  public boolean isConstant() {
    return false;
  }

  public Expression evaluate(Environment env) {
    // Just return this.
    return this;
  }

  public String getExpressionType() {
    return TYPE;
  }

  /**
   *  Check if this expression is equal, both in structure and content, to another expression.
   */
  public boolean structureEquals(Expression other, MatchingContext matchContext, Environment env, boolean testContents) {
    return other == this;
  }


  // Management of enumeration
  public CalriraEnumeration<ListExpression> getEnumeration(Environment env) throws EvaluationException {
    return new EnumState(env);
  }

  /**
   *  This class stores the state for an enumeration operation.
   */
  private class EnumState implements CalriraEnumeration<ListExpression> {
    private CalriraEnumeration enumerationA;
    private boolean aDone;

    private CalriraEnumeration enumerationB;
    private boolean bDone;

    public EnumState(Environment env) throws EvaluationException {
      enumerationA = enumA.getEnumeration(env);
      // A null enumeration counts as already exhausted, so that side yields its default from the
      // first pair.
      aDone = (enumerationA==null) ? true : false;

      enumerationB = enumB.getEnumeration(env);
      bDone = (enumerationB==null) ? true : false;
    }

    public ListExpression getNext(Environment env) throws EvaluationException {
      // Once both sides are done, neither underlying enumeration is asked again.
      if (aDone && bDone) return null;

      Expression objA, objB;

      if (aDone) objA = defaultA;
      else {
        objA = enumerationA.getNext(env);
        if (objA==null) {
          aDone = true;
          objA = defaultA;
        }
      }

      if (bDone) objB = defaultB;
      else {
        objB = enumerationB.getNext(env);
        if (objB==null) {
          bDone = true;
          objB = defaultB;
        }
      }

      // Checked again because this call may have just exhausted the last side: with A yielding 1,
      // 2 and B yielding x, calls return [1, x], [2, defaultB], then null, so a pair of two
      // defaults is never returned.
      if (aDone && bDone) return null;

      BasicListExpression ret = new BasicListExpression(2);
      ret.appendChild(objA);
      ret.appendChild(objB);
      return ret;
    }

    /**
     * Marks both sides finished so any later getNext returns null at once.
     */
    public void dispose() {
      aDone = true;
      bDone = true;
      enumerationA = null;
      enumerationB = null;
    }
  }
}
