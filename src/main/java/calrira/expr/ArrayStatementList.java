/*
 * Copies a StatementList's children into a fixed-size array once, then serves them by index and
 * evaluates them in order as a statement block. Reads and writes are bounds-checked against that
 * array, whose length never changes. Equality and hashing delegate to ArrayUtils over the
 * children, while structural matching requires the very same instance.
 */
package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 *  The ArrayStatementList is an array-backed list of statements used for
 *  optimization.
 *
 */

public final class ArrayStatementList implements ListExpression<Expression>, Statements {
   /**
    * An array of our elements
    */
   private final Expression[] elements;

   /**
    * Convert a StatementList to an ArrayStatementList
    */
   public ArrayStatementList(StatementList list) {
      int size = list.getChildCount();

      elements = new Expression[size];

      // If fetching a child fails, copying stops and the remaining slots stay null.
      for (int i = 0; i < size; i++) {
         try {
            elements[i] = list.getChild(i);
         } catch (InvalidChildException ice) {
            System.out.println("Invalid child exception when creating ArrayStatementList");
            break;
         }
      }
   }

   /**
    * Each statement is evaluated in index order with the same environment; the value of the last
    * one is returned, or VOID when the list is empty.
    */
   public Expression evaluate(Environment env) throws EvaluationException {
      Expression ret = VoidExpression.VOID;
      int count = elements.length;
      for (int i = 0; i < count; i++)
         ret = elements[i].evaluate(env);
      return ret;
   }

   public int getChildCount() {
      return elements.length;
   }

   /**
    * Valid indices run from 0 to length - 1; with three elements, asking for child 3 throws with a
    * message naming 2 as the highest index.
    */
   public Expression getChild(int which) throws InvalidChildException {
      if ((which < 0) || (which >= elements.length))
         throw new InvalidChildException("ArrayStatementList asked for child " + which + ", highest index is "
               + (elements.length - 1), this);

      return elements[which];
   }

   /**
    * Replaces an element in place; because the array is fixed, this can never add a statement.
    */
   public void setChild(int which, Expression child, Environment env) throws CannotAssignException {
      if ((which < 0) || (which >= elements.length))
         throw new CannotAssignException("ArrayStatementList.setChild asked for child " + which + ", highest index is "
               + (elements.length - 1), this);

      elements[which] = child;
   }

   public boolean isConstant() {
      return false;
   }

   /**
    * An ArrayStatementList is structurally equal to another expression only if
    * it is pointer equal.
    */
   public boolean structureEquals(Expression expr, MatchingContext c, Environment env, boolean hierarchy) {
      return (this == expr);
   } // structureEquals

   public String getExpressionType() {
      return "Statements";
   }

   public int hashCode() {
      return ArrayUtils.hashCode(this);
   }

   /**
    * Any ListExpression can compare equal, not only another ArrayStatementList.
    */
   public boolean equals(Object o) {
      if (!(o instanceof ListExpression))
         return false;
      return ArrayUtils.equals(this, (ListExpression) o);
   }

   public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {
   }

   @Override
   public CalriraEnumeration getEnumeration(Environment env) throws EvaluationException {
      return new ListEnumerator<Expression>(this);
   }

} // class ArrayStatementList
