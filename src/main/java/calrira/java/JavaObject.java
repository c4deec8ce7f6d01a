package calrira.java;

import calrira.expr.Expression;
import calrira.expr.HashingExpression;
import calrira.expr.SelfDisplayingExpression;
import calrira.object.CalriraObject;

/**
 * This is a special kind of expression that wraps a Java object.
 */

public interface JavaObject extends CalriraObject, Expression, SelfDisplayingExpression, HashingExpression
  {

   /**
    * Returns the Java object inside this Calrira expression
    */

   public Object getObject();

  } // JavaObject
