package calrira.function;

import calrira.expr.Expression;

/**
 * This is thrown if a function does not exist with the specified name.
 * The name of the function that was missing is inside this exception.
 *
 */
public class NoSuchFunctionException extends FunctionCallException
{
	/**
	 * Kept apart from the description so handlers can get the missing name without parsing the
	 * message.
	 */
	private String functionName;

	public 	NoSuchFunctionException(String functionName,
			String description, Expression source)
	{
		super(description,source);
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}
}
