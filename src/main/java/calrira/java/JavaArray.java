package calrira.java;

import calrira.expr.ArrayUtils;
import calrira.expr.CannotAssignException;
import calrira.expr.ContextFrame;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListEnumerator;
import calrira.expr.ListExpression;
import calrira.format.FormatOptions;
import calrira.function.FunctionSource;
import calrira.symbolic.MatchingContext;

import java.lang.reflect.Array;

/** An expression that represents a Java array. */

public class JavaArray implements JavaObject, ListExpression, EnumeratingExpression {
	// The object we wrap.
	private Object obj;
	
	// Cached length so we don't keep calling Array.getLength().
	private int length;
	
	// The intial cached class of the components of this array.  Does not need to
	// synchronized between threads because it will only ever be set to a
	// single value in the constructor.
	private Class componentType; 
	
	// Cached list of methods this array exports, so that if the same
	// method is called multiple times, the second call will be fast.
	// Does not need to be declared volatile or synchro because it 
	// exists in an effectively-immutable way after the constructor is
	// complete.
	private FunctionSource functionSrc;

	// This accesses the fields of our object.
	private JavaObjectFieldSource contextFrame;

	public JavaArray(Object obj){
		this.obj = obj;
		// Java arrays cannot be resized, so the length is read once. Array.getLength throws
		// IllegalArgumentException if obj is not an array.
		this.length = Array.getLength(obj);
		final Class arrayClass = obj.getClass();
		// The component type, e.g. int for an int[]. setChild converts assigned values to this
		// type.
		componentType = arrayClass.getComponentType();
		// Methods are looked up on the array class itself (e.g. int[]), not on the component type.
		functionSrc = JavaObjectFunctionSource.getFunctionSource(arrayClass);
		contextFrame = new JavaObjectFieldSource(obj, this);
	}
	
	public FunctionSource getFunctionSource(Environment env) {
		return functionSrc;
	}
		   
	public ContextFrame getContextFrame(Environment env) {
		return contextFrame;
	}

	/** Const access to getting the real object. */
	public Object getObject(){
		return obj;
	}
	
	public Class getComponentType()	{
		return obj.getClass().getComponentType();
	}
	
    public boolean isA(String type) {
        return type.equals("array");
    }
    
	public boolean isConstant() {return false;}

	public Expression evaluate(Environment env) throws EvaluationException {
		return this;
	}

	//--------------------------------------------------------------------
	// ListExpression implementation
	
	/** Returns the underlying array size */
    public int getChildCount() {
    	return length;
    }

    /** Returns the specified entry in the array */
    public Expression getChild(int index) throws InvalidChildException {
    	// Checked here so callers get InvalidChildException instead of the
    	// ArrayIndexOutOfBoundsException that Array.get would throw.
    	if (index < 0 || index >= length)
    		throw new InvalidChildException("JavaArray: Bad child " + index +
    					", length is " + length, this);
    	
    	return JavaMapper.map(Array.get(obj, index));
    }

    /**
     * The value is first converted to the component type. If that mapping fails, it is reported as
     * CannotAssignException naming both types.
     */
    public void setChild(int i, Expression v, Environment env)
		throws CannotAssignException {

		try {
			Object obj2 = JavaMapper.map(v, componentType, env);
			Array.set(obj, i, obj2);
		} catch (InvalidArgumentException | IllegalArgumentException iae) {
			throw new CannotAssignException(
				  "JavaArray.setChild: cannot assign object of type " +
				  v.getExpressionType() + " with value " + env.format(v) + " into array of " 
				  + componentType.getName() + ".", v);
		}
	}

    //--------------------------------------------------------------------
    // EnumeratingExpression implementation
   
    /** Enumerates the values in the array. */
    public CalriraEnumeration getEnumeration(Environment env) {
    	return new ListEnumerator<Expression>(this);
    }
    
	public String toString(Environment env, int precedence, FormatOptions options)
	{
		// For a String[] this gives "JavaArray:java.lang.String[]", and for an int[] it gives
		// "JavaArray:int[]".
		return "JavaArray:" + ClassUtils.getCanonicalName(componentType) + "[]";
	}

	public boolean structureEquals(Expression expr, 
						   MatchingContext context, Environment env, boolean useMathMatching)
	{
		// Matches only the very same underlying array, unlike equals(), which compares element by
		// element.
		return (this == expr) ||
			   ((expr instanceof JavaArray) &&
		    	(obj == ((JavaArray)expr).obj) );
	}
	
	public String getExpressionType() {
		return "JavaArray:" + componentType.getName();
	}

    /** Calculate the hash code of this array from its elements. */
    public int hashCode() {
        // Computed from the current elements, so the hash changes when setChild changes an
        // element.
        return ArrayUtils.hashCode(this);
    }

    /** Return true if the argument is equal to this array, by comparing
        each element in the arrays.  The class does NOT have to be identical. */
    public boolean equals(Object obj) {
        // Any ListExpression with equal elements compares equal, not only another JavaArray.
        if (!(obj instanceof ListExpression))
            return false;

        return ArrayUtils.equals(this, (ListExpression)obj);
    }

    /** This is a dummy method that extension classes should override to indicate
        that they have overridden hashCode() and equals() and that they approve
        of the implementations. */
    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}
}
