package calrira.expr;

import calrira.symbolic.MatchingContext;

public class DoWhileLoop extends NonTerminalExpression {
   public static final String TYPE = "dowhile";

   private String label; // Label, or null
   
   /**
    * Constructs a DoWhileLoop expression.
    *
    * @param body      The body of the loop
    * @param condition The condition of the loop
    */
   public DoWhileLoop(Expression body, Expression condition) {
      super(2);
      appendChild(body);
      appendChild(condition);
      label = null;
   }


   /**
    * Constructs a labeled DoWhileLoop expression.
    * @param body      The body of the loop
    * @param condition The condition of the loop
    * @param label     The label of this loop (may be null)
    */
   public DoWhileLoop(Expression body, Expression condition, String label) {
      // The label is stored as a third child, so the child count is 2 unlabeled or 3 labeled.
      super(label == null ? 2 : 3);
      appendChild(body);
      appendChild(condition);
      this.label = label;

      if (label != null)
         appendChild(new BasicStringExpression(label));
   }

   
   /**
    * Evaluate the child of this node.
    *
    * @param env The Environment in which to evaluate this expression.
    * @return The newly evaluated form of the expression.
    */
   public Expression evaluate(Environment env)
         throws EvaluationException
   {
      Expression body;
      Expression condition;
      
      try {
         body = getChild(0);
         condition = getChild(1);
      } catch (InvalidChildException ice) {
         throw new InvalidArgumentException("DoWhileLoop: bad child", this);
      }

      // The body always runs once before the condition is checked. The loop ends when the
      // condition becomes false.
      while (true) {
         try {
            body.evaluate(env);
         } catch (NextException ne) {
            String label2 = ne.getLabel();

            // A next with no label, or with this loop's label, falls through to the condition
            // check. A next meant for another loop propagates, and so does any labeled next when
            // this loop has no label.
            if (label2 != null && !label2.equals(label)) {
               throw ne;  // let it propagate
            }
         } catch (BreakException be) {
            String label2 = be.getLabel();

            // A break with no label ends this loop. A break with another label propagates outward.
            if (label2 != null) {
               if (!label2.equals(label)) {
                  throw be;  // let it propagate.
               } else {
                  break;  // break out of loop.
               }
            }
            
            break;
         }
         
         if (!Truth.isTrue(env, condition.evaluate(env)))
            break;
      }

      // The loop always yields VOID.
      return VoidExpression.VOID;
   }


   public boolean isConstant() {
      return false;
   }

   public boolean structureEquals(Expression e, MatchingContext context, Environment env,
                                  boolean freeCheck)
   {
      // Only identical loops are structurally equal.
      if (this == e)
         return true;
      
      // Distinct loops are never equal, even when their children match.
      return  false;
   }



   /**
    * Returns "dowhile".
    */
   public String getExpressionType() {
      return DoWhileLoop.TYPE;
   }
}
