/*
 * Models a do-while loop whose children are the body, the condition and, if given, a label string.
 * Evaluation runs the body at least once, then repeats while the condition is true, handling next
 * and break signals thrown from the body.
 */
package calrira.expr;

import calrira.symbolic.MatchingContext;

public class DoLoop extends NonTerminalExpression {

   public static final String TYPE = "do";

   private String label;

   public DoLoop(Expression body, Expression condition) {
      super(2);
      appendChild(body);
      appendChild(condition);
      label = null;
   }

   public DoLoop(Expression body, Expression condition, String label) {
      // The capacity holds a label child only when a label is given, so an unlabeled loop keeps
      // exactly two children.
      super(label == null ? 2 : 3);
      appendChild(body);
      appendChild(condition);
      this.label = label;
      if (label != null)
         appendChild(new BasicStringExpression(label));
   }

   /**
    * A loop is never constant.
    */
   public boolean isConstant() {
      return false;
   }

   /**
    * Yes -- this can't match anything else.
    */
   public boolean structureEquals(Expression e, MatchingContext matchContext,
                                  Environment env, boolean fullSimplify) {
      // Matching uses identity alone, so a structurally identical loop still fails to match.
      return (this == e);
   }


   public Expression evaluate(Environment env) throws EvaluationException {
      Expression body, condition;
      try {
         body = getChild(0);
         condition = getChild(1);
      }
      catch (InvalidChildException ice) {
         // We should never get here
         throw new InvalidArgumentException("DoLoop: bad child", this);
      }

      while (true) {
         // Unlabeled or matching-label next/break apply to this loop;
         // others are passed on to an enclosing loop.
         try {
            body.evaluate(env);
         }
         catch (NextException ne) {
            String nl = ne.getLabel();
            // A labeled next meant for another loop propagates. Otherwise the rest of the body is
            // skipped and the condition below is still tested.
            if ((nl != null) && !nl.equals(label))
               throw ne;
         }
         catch (BreakException be) {
            String bl = be.getLabel();
            if (bl != null) {
               if (!bl.equals(label))
                  throw be;
               else
                  return VoidExpression.VOID; // Eat exception and break
            }
            else
               return VoidExpression.VOID; // Eat exception and break
         }

         // The condition is tested after the body, so the body always runs at least once.
         if (Truth.isTrue(env, condition.evaluate(env)))
            continue;
         else
            return VoidExpression.VOID;

      }
   }

   public String getExpressionType() {
      return TYPE;
   }

}
