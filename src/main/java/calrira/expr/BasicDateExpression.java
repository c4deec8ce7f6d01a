/*
 * Wraps a CalriraDate as a constant leaf expression that evaluates to itself. Structural matching
 * compares dates with DateMath.compare and binds nothing. equals and hashCode both work from the
 * date's Julian value, so any DateExpression with a numerically equal Julian counts as equal.
 */
package calrira.expr;

import calrira.date.DateMath;
import calrira.date.CalriraDate;
import calrira.errors.NotRealException;
import calrira.numeric.NotImplementedException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;

public class BasicDateExpression extends TerminalExpression
         implements DateExpression {
  
  private CalriraDate date;

  public static final String TYPE = "Date";

  public BasicDateExpression(CalriraDate inDate) {
    super();
    date = inDate;
  }

  public CalriraDate getCalriraDate() {
    return date;
  }

  // This embedded date should serve quite well as a representation of
  // this date object.
  public Expression evaluate(Environment env) throws EvaluationException {
    return this;
  }

  public boolean isConstant() {return true;}

  // structureEquals should be the same as equals for a Date expression.

  public boolean structureEquals(Expression expr,
				 MatchingContext context,
				 Environment env,
				 boolean rollback) {
    boolean result = true;
    // Identity short-circuits. Any DateExpression, not only this class, matches when its date
    // compares equal. Context, env and rollback are unused because a date has no subexpressions.
    if (this != expr) {
      if ( expr instanceof DateExpression) {
	DateExpression other = (DateExpression) expr;
	if (DateMath.compare(other.getCalriraDate(), date) != 0) {
	  result = false;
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

  /**
   * Derived from the Julian value, the same quantity that equals compares.
   */
  public int hashCode() {
    return date.getJulian().hashCode();
  }

  public boolean equals(Object other) {
    boolean result = false;
    if (other instanceof DateExpression) {
      try {
	CalriraDate otherDate = ((DateExpression) other).getCalriraDate();
	// Julian values are compared numerically. If the comparison throws a not-real, not-implemented
	// or overlap exception, the exception is swallowed and the result stays false.
	if ( NumericMath.compare(otherDate.getJulian(), date.getJulian()) == 0) {
	  result = true;
	}
      } catch (NotRealException nre) {
      } catch (NotImplementedException nie) {
      } catch (OverlapException oe) {
      }
    }
    return result;
  }
  
  public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {
  }

}
