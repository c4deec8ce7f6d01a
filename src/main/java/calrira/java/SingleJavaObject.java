package calrira.java;

import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.TerminalExpression;
import calrira.format.FormatOptions;
import calrira.function.FunctionSource;
import calrira.symbolic.MatchingContext;

/**
 * This is an Expression representing a single Java object, giving access to
 * its methods and fields.
 */
public class SingleJavaObject extends TerminalExpression implements JavaObject
{
   //*****************
   //*  Private variables
   //*****************

   /**
    * Stores the object that this Expression refers to.
    */
   private Object obj;

   /**
    * Stores the list of methods for this Java Object
    */
   private FunctionSource functionSrc;

   /**
    * Stores the set of fields for this Java Object
    */
   private JavaObjectFieldSource contextFrame;



   public SingleJavaObject(Object obj)
   {
      this.obj = obj;
      // obj must not be null, because getClass() on null throws NullPointerException.
      functionSrc = JavaObjectFunctionSource.getFunctionSource(obj.getClass());
      contextFrame = new JavaObjectFieldSource(obj, this);
   }



   public FunctionSource getFunctionSource(Environment env)
   {
      return functionSrc;
   }

   public ContextFrame getContextFrame(Environment env)
   {
      return contextFrame;
   }


   public Object getObject()
   {
      return obj;
   }

   /**
    * Only the exact runtime class name matches. Superclass and interface names return false.
    */
   public boolean isA(String type)
   {
      // Matches the exact class name of the wrapped object.
      return type.equals(getObject().getClass().getName());
   }


   public boolean isConstant()
   {
      // Make sure to say false here so that variables which are bound to a
      // SingleJavaObject will retrieve this element and not simply evaluate as a
      // constant.
      return false;
   }


   public Expression evaluate(Environment env) throws EvaluationException
   {
      return this;
   }

   public String toString(Environment env,
                          int precedence,
                          FormatOptions options)
   {
      return "JavaObject:" + getObject().getClass().getName();
   }

   public boolean structureEquals(Expression e, MatchingContext context,
      Environment env, boolean isWildAtTop)
   {
      if (this == e)
         return true;

      if (e instanceof SingleJavaObject)
      {
         // Structural equality means the same wrapped object by identity, not equals().
         return obj == ((SingleJavaObject)e).obj;
      }
      else
      {
         return false;
      }
   }

   public String getExpressionType()
   {
      // The type string includes the runtime class, so objects of different classes report
      // different types.
      return "SingleJavaObject:" + obj.getClass().getName();
   }


   public int hashCode()
   {
      // Hashing follows the wrapped object's own hashCode().
      return obj.hashCode();
   }

   public boolean equals(Object o)
   {
      if (o instanceof SingleJavaObject)
         return obj.equals(((SingleJavaObject)o).obj);
      return obj.equals(o);
   }

   public void iHaveOverriddenHashCodeAndEqualsDummyMethod()
   { }

} //// end class SingleJavaObject
