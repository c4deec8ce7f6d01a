package calrira.java;

import calrira.expr.ContextFrame;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidChildException;
import calrira.format.FormatOptions;
import calrira.function.FunctionSource;
import calrira.symbolic.MatchingContext;

import java.util.Vector;

/**
 * This is an Expression representing a single Java Vector.
 *
 */
public class JavaVector implements JavaObject, EnumeratingExpression
{
  //*****************
  //*  Private variables
  //*****************

  /**
   * Stores the Vector that this object refers to.
   */
  private Vector vec;

  /**
   * Stores the list of methods for this Vector
   */
  private FunctionSource functionSrc;

  /**
   * Stores the list of fields for this Vector
   */
  private JavaObjectFieldSource contextFrame;

  public static final String TYPE = "JavaVector";

  public JavaVector( Vector vec )
  {
     this.vec = vec;
     // The method table is shared through the per-class cache, while the field frame is built for
     // this instance.
     functionSrc = JavaObjectFunctionSource.getFunctionSource(vec.getClass());
     contextFrame = new JavaObjectFieldSource(vec, this);
  }


  public Object getObject()
  {
     return vec;
  }


  public int getChildCount()
  {
     return vec.size();
  }

  public Expression getChild(int num) throws InvalidChildException
  {
     int len = vec.size();

     // The bounds are checked against the current size, because the Vector may change between
     // calls.
     if (num < 0 || num >= len)
     {
        throw new InvalidChildException("JavaVector: Bad child " +
                                        num + ", length is " + len, this);
     }

     // Map the Object to an Expression.
     return JavaMapper.map(vec.elementAt(num));
  }


  public Expression evaluate( Environment env ) throws EvaluationException
  {
     return this;
  }

  /**
   * Return a non-type-safe enumeration implementation for the underlying
   * Vector.
   */
  public CalriraEnumeration getEnumeration(Environment env)
  {
     // Each call starts a new enumeration at index 0, so separate loops do not share a position.
     return new NonTypeSafeEnumeration();
  }

  public boolean isConstant()
  {
     // Make sure to say false here so that variables which are bound to a
     // JavaVector will retrieve this element and not simply evaluate as a
     // constant.
     return false;
  }

  public boolean isA(String type)
  {
     // This answers to both names regardless of the runtime subclass, unlike SingleJavaObject,
     // which matches the exact class name.
     return (type.equals("java.util.Vector") || type.equals("array"));
  }

  public FunctionSource getFunctionSource(Environment env)
  {
     return functionSrc;
  }

  public ContextFrame getContextFrame(Environment env)
  {
     return contextFrame;
  }


  public String toString(Environment env, int precedence, FormatOptions options)
  {
     return "JavaVector:" + getObject().getClass().getName() + "[" +
        vec.size() + "]";
  }

  public boolean structureEquals(Expression e, MatchingContext context,
                                 Environment env, boolean isWildAtTop)
  {
     if (this == e)
        return true;

     if (e instanceof JavaVector)
     {
        // Two wrappers are structurally equal only when they wrap the very same Vector, not equal
        // contents.
        return vec == ((JavaVector)e).vec;
     }
     else
     {
        return false;
     }
  }

  public String getExpressionType()
  {
     return TYPE;
  }


  public int hashCode()
  {
     // This follows the wrapped Vector's content-based hash, so the value changes when the
     // elements change.
     return vec.hashCode();
  }

  public boolean equals(Object o)
  {
     if (o instanceof JavaVector)
     {
        return vec.equals(((JavaVector)o).vec);
     }
     return vec.equals(o);
  }

  public void iHaveOverriddenHashCodeAndEqualsDummyMethod()
  { }

  private class NonTypeSafeEnumeration implements CalriraEnumeration
  {
     int index = 0;

     public Expression getNext(Environment env) throws EvaluationException
     {
        // The size is re-read on each step, so elements appended during iteration are returned. A
        // null return marks the end.
        if (index >= vec.size())
        {
           return null;
        }
        else
        {
           return JavaMapper.map(vec.elementAt(index++));
        }
     }

     public void dispose()
     { }
  }

} //// end class JavaVector
