package calrira.format;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.units.DimensionList;

/**
 * This interface describes methods to manage a list of expressions by which
 * units with certain dimension lists are to be formatted.
 */
public interface UnitFormatterManager {
   /** Gets the expression to use to format the specified dimension list.  */
   public Expression getFormatter(DimensionList dimensions);

   /** Sets the specified expression to format the specified dimension list.
       The environment is supplied to evaluate string expressions when
       testing conformance. */
   public void setFormatter(DimensionList dimensions, Expression expr, Environment env) 
      throws ConformanceException;
}
