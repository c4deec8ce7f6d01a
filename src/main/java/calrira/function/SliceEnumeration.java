package calrira.function;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.TerminalExpression;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.RealMath;
import calrira.symbolic.MatchingContext;

/**
 * An enumeration that only contains a portion of another <code>EnumeratingExpression</code>.
 */
public class SliceEnumeration extends TerminalExpression
   implements EnumeratingExpression {
   /**
    * The type of this expression.
    */
   public final static String TYPE = "SliceEnumeration";

   private EnumeratingExpression source;
   private CalriraInteger begin;
   private CalriraInteger end;

   /**
    * Creates a slice enumeration that contains the elements from the source
    * enumeration starting at position <code>begin</code> and ending just before position
    * <code>end</code>.
    */
   public SliceEnumeration(EnumeratingExpression source, CalriraInteger begin, CalriraInteger end) {
      this.source = source;
      if (begin == null) {
         this.begin = CalriraInt.ZERO;
      } else {
         this.begin = begin;
      }
      this.end = end;
   }

   /**
    * Just return this.
    */
   @Override
  public Expression evaluate(Environment env) {
      return this;
   }

   /**
    * This is never a constant.
    */
   @Override
  public boolean isConstant() {
      return false;
   }

   @Override
  public String getExpressionType() {
      return TYPE;
   }

   @Override
  public SliceEnumerator getEnumeration(Environment env) throws EvaluationException {
      return new SliceEnumerator(env);
   }

   /**
    * Returns true iff expr is exactly this object.
    */
   @Override
  public boolean structureEquals(Expression expr, MatchingContext context,
                            Environment env, boolean isPartialMatch) {
      return (this == expr);
   }

   /**
    * The actual enumeration for this object.
    */
   public class SliceEnumerator implements CalriraEnumeration {
      private CalriraEnumeration iter = null;
      CalriraInteger index = null;

      public SliceEnumerator(Environment env) throws EvaluationException {
         iter = source.getEnumeration(env);
         index = CalriraInt.ZERO;
         while (RealMath.compareInts(index, begin) < 0) {
            if (iter.getNext(env) == null) {
               dispose();
               break;
            } else
            index = RealMath.addInts(index, CalriraInt.ONE);
         }
      }

      @Override
      public Expression getNext(Environment env) throws EvaluationException {
         Expression ret = null;
         if (iter == null) {
            // Already disposed; nothing more to return.
         } else if ((end != null) && (RealMath.compareInts(index, end) >= 0)) {
            // we're at end
            dispose();
         } else {
            ret = iter.getNext(env);
            if (ret == null) {
               dispose();
            } else {
               index = RealMath.addInts(index, CalriraInt.ONE);
            }
         }

         return ret;
      }

      @Override
      public void dispose() {
         if (iter != null)
            iter.dispose();
         iter = null;
         index = null;
      }
   }
}
