/*
 * Reduces a list or an enumeration to the product of its elements by building a MultiplyExpression
 * over them and evaluating it. The multiply method picks a path by the operand's kind and returns
 * any other operand unchanged. Lists are multiplied in one step, while enumerations are drained
 * and multiplied in batches of a thousand. The initial value is used only when there are no
 * elements, and it never becomes a factor. Conformance and numeric failures are rethrown as
 * evaluation exceptions that carry the operand.
 */
package calrira.function;

import calrira.errors.ConformanceException;
import calrira.expr.BasicListExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.EvaluationNumericException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.MultiplyExpression;
import calrira.numeric.NumericException;

/**
 * This class multiplies the elements of a list or enumeration.
 **/
public class Productator {
    
    public static Expression multiply(Expression operand, Expression initial, Environment env)
      throws EvaluationException, InvalidChildException {
        Expression ans;
        
        if (operand instanceof ListExpression) {
            ans = multiplyList((ListExpression) operand, initial, env);
        } else if (operand instanceof EnumeratingExpression) {
            ans = multiplyEnum((EnumeratingExpression) operand, initial, env);
        } else
            ans = operand;
        
        return ans;
    }
    
    
    private static Expression multiplyList(ListExpression list, Expression initial, Environment env) 
      throws EvaluationException, InvalidChildException {
        int len = list.getChildCount();
        Expression ans = initial;
        
        switch (len) {
        case 0:
            break;
        // A single element is returned as it is, with no evaluation and no multiplication by
        // initial.
        case 1:
            ans = list.getChild(0);
            break;
        // For two or more elements, initial is ignored and the product of the children alone is
        // evaluated.
        default:
            try {
                ans = MultiplyExpression.construct(list, env);
                ans = ans.evaluate(env);
            } catch (ConformanceException ce) {
               throw new EvaluationConformanceException("Productator.multiplyList: error in product", ce, list, env);
            } catch (NumericException ne) {
               throw new EvaluationNumericException(ne.getMessage(), list);
            }
            break;
        }
        
        return ans;
    }
    
    private static Expression multiplyEnum(EnumeratingExpression enumerator, Expression initial, Environment env)
      throws EvaluationException, InvalidChildException {
        CalriraEnumeration enumeration = null;
        
        // Multiply the collected elements in batches of this size.
        final int PERFORM_CHILD_OPERATION_EVERY = 1000;
        
        try {
            enumeration = enumerator.getEnumeration(env);

            Expression child = null;

            int count = 0;

            Expression ans = null;
            BasicListExpression list = null;
            
            // Here is an example with 2500 elements. The first 1000 give the product P1. The next
            // list holds P1 plus 1000 more and gives P2. The final 500 together with P2 are
            // evaluated after the loop.
            while ((child = enumeration.getNext(env)) != null) {
                if (list == null) {
                    list = new BasicListExpression(1);
                    // The previous batch's product becomes the first factor of the new batch, so
                    // no partial result is lost.
                    if (ans != null) {
                        list.appendChild(ans);
                        ans = null;
                    }
                }

                list.appendChild(child);
                count++;

                // count counts only the enumerated children, not the carried product, so later
                // batches hold 1001 factors.
                if (count == PERFORM_CHILD_OPERATION_EVERY) {
                    ans = MultiplyExpression.construct(list, env).evaluate(env);
                    count = 0;
                    list = null;
                }
            }

            if (list != null) {
                ans = MultiplyExpression.construct(list, env).evaluate(env);
            }

            // Null here means the enumeration produced nothing, for example an empty selection.
            if (ans != null)
                return ans;
            else
                return initial;


        } catch (ConformanceException ce) {
            throw new EvaluationConformanceException("Productator.multiplyEnum: error in product", ce, enumerator, env);
        } catch (NumericException ne) {
            throw new EvaluationNumericException(ne.getMessage(), enumerator);
        } finally {
            // The enumeration is disposed whether the product succeeds or throws, but only if
            // getEnumeration itself returned one.
            if (enumeration != null) enumeration.dispose();
        }
    }    
}
