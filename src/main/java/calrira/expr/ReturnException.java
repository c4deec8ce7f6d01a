package calrira.expr;

public class ReturnException extends ControlFlowException
{
   /** The value being returned */
   private Expression returnVal;
   
   /** Creates a new ReturnException carrying the specified return value */
   public ReturnException(Expression source, Expression ret)
   {
      // This message applies only if no enclosing function call catches the exception.
      super("Return statement used outside a function", source);
      returnVal = ret;
   }
   
   /** Returns the expression that was returned */
   public Expression getReturnValue()
   {
      return returnVal;
   }
}
