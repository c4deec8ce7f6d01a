package calrira.expr;

import calrira.format.FormatOptions;

/** An Expression that can format itself for display. */
public interface SelfDisplayingExpression extends Expression
{
   /**
    * Return a string representing this expression, formatted according to
    * the control value and the FormatOptions object.
    * @param env the environment that you're referencing
    * @param control the format style to apply.
    * @param options Options applied in formatting object
    * @return String containing the formatted expression
    */
   public String toString(Environment env, int control, FormatOptions options);
}
