package calrira.expr;

/**
*  This exception signals that a value cannot be assigned.
*/

public class CannotAssignException extends EvaluationException
{
	public CannotAssignException(String msg, Expression source) 
	{
		super(msg, source);
	}


	/**
	   This overrides Throwable's fillInStackTrace so that no stack trace
	   is recorded.
	*/
	
	public Throwable fillInStackTrace()
	{
	  // No stack trace is recorded, which makes this exception cheaper to create.
	  return this;
	}
}
