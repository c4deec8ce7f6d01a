package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * An AssignmentExpression a = b.  The left side is required to be
 * an AssignableExpression.
 */

public class AssignmentExpression implements Expression, OperatorExpression {
  
  /**
   * Only AssignableExpression is accepted as the left side, so any target built here has an assign
   * method.
   */
  private AssignableExpression left;
  private Expression right;

  public static final String TYPE = "Assignment";

  public AssignmentExpression(AssignableExpression left, Expression right) {
    super();
    this.left = left;
    this.right = right;
  }

  public Expression evaluate(Environment env) throws EvaluationException {
    // The right side is evaluated once, before assigning, and that evaluated value is both stored
    // and returned, so a = (b = c) gives a the value of c.
    Expression result = right.evaluate(env);
    try {
      left.assign(result, env);
    } catch (CannotAssignException cnae) {
      // Use this AssignmentExpression as the expression in the CannotAssignException
      throw new CannotAssignException(cnae.getMessage(), this);
    }
    return result;
  }

  public int getChildCount() {
    return 2;
  }

  public Expression getChild(int num) throws InvalidChildException {
    Expression result;
    switch(num) {
    case 0: result = left; break;
    case 1: result = right; break;
    default:
      throw new InvalidChildException("AssignmentExpression: bad child " + num, this);
    }
    return result;
  }


  public boolean isConstant() {return false;}

  /**
   * Determine if an Expression is structurally equal to (and not
   * just the same as) this expression.
   */
  
  public boolean structureEquals(Expression expr,
				 MatchingContext context,
				 Environment env,
				 boolean rollback)  {
    boolean result = true;
    if (this != expr) {
      if (expr instanceof AssignmentExpression) {
	AssignmentExpression other = (AssignmentExpression) expr;
	int n = 0;
	if (rollback) {
	  // With rollback set, any bindings made while matching the two children are undone in the
	  // finally block when the match fails or throws.
	  n = context.beginMatch();
	}
	try {
	  if (!( left.structureEquals(other.left, context, env, rollback)
		 && right.structureEquals(other.right, context, env, rollback))) {
	    result = false;
	  } else if (rollback) {
	    // Keeps the bindings, so the rollback below only closes this frame.
	    context.saveMatches();
	  }
	} finally {
	  if (rollback) {
	    context.rollbackMatch(n);
	  }
	}
      } else {
	result = false;
      }
	
    }
    return result;
  }
    
  public String getExpressionType() {
    return TYPE;
  }

  public String getSymbol() {
    return " = ";
  }


  public int getPrecedence() {
    return PREC_ASSIGN;
  }


  public int getAssociativity() {
    return ASSOC_LEFT;
  }

}
