package calrira.format;

import calrira.expr.ConverterExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.UnitExpression;
import calrira.numeric.NumericException;
import calrira.units.DimensionList;

/** An implementation of ExpressionFormatter that looks up and applies
 * preferred formatters specified by the user **/
public abstract class PreferredExpressionFormatter extends BasicExpressionFormatter {
   /** Formats the specified unit, using the environment to query any
    * preferred units for the unit's dimensions.
    * This checks the environment for any preferred units and, if found uses
    * them first. */
   public String formatUnit(UnitExpression obj, Environment env, int indent,
                            FormatOptions options) {
      final DimensionList dimensions = obj.getUnit().getDimensionList();

      // Matched by exact dimension list. Null means no preferred formatter is registered.
      Expression prefUnit = env.getUnitFormatterManager().getFormatter(dimensions);
      if (prefUnit == null)
         return super.formatUnit(obj, env, indent, options);
      else {
         try {
            // Null, an EvaluationException or a NumericException each print a warning and fall
            // through to plain formatting. A bad preferred unit never stops output, but it warns
            // on every value formatted with it.
            String outStr = ConverterExpression.convertPart(obj, prefUnit, env);
            if (outStr != null) return outStr;
            
            env.outputln("Warning:  Error in default converter--returned null.");
         } catch (EvaluationException ee) {
            env.outputln("Warning:  Error in default converter.");
            // Ignore the evaluation exception and just print the unit
         } catch (NumericException ne) {
            env.outputln("Warning:  Error in default converter:\n " + ne);
            // Ignore the numeric exception and just print the unit
         }
      }

      // The preferred formatter failed, so print the unit as is.
      return super.formatUnit(obj, env, indent, options);
   }
}
