package calrira.format;

import calrira.date.DateMath;
import calrira.date.SimpleCalriraDateFormatter;
import calrira.expr.BasicStringExpression;
import calrira.expr.DateExpression;
import calrira.expr.DateFormatterExpression;
import calrira.expr.DictUtils;
import calrira.expr.DictionaryExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.OrderedListExpression;
import calrira.expr.SetExpression;
import calrira.expr.Statements;
import calrira.expr.StringExpression;
import calrira.function.CalriraFunctionOrderer;
import calrira.function.FunctionDefinition;
import calrira.function.Orderer;
import calrira.text.InterpolatedStringExpression;
import calrira.text.StringUtils;

/**
 * This ExpressionFormatter formats the specified expressions as Calrira input.  This means that it creates text that,
 * when evaluated, will create an equivalent object.  (This is a good goal, but an imperfect implementation.)
 */
public class InputExpressionFormatter extends BasicExpressionFormatter {
   /**
    * One shared instance, returned by getDefaultOptions for every call.
    */
   private FormatOptions defaultOptions;

   
   public InputExpressionFormatter() {
      defaultOptions = new BasicFormatOptions(null);
      defaultOptions.setInt(INDENT_SIZE, 3);
      defaultOptions.setBoolean(SHOW_UNDEFINED_SYMBOLS, false);
      defaultOptions.setBoolean(SHOW_APPROXIMATIONS, false);
      defaultOptions.setBoolean(SHOW_DIMENSION_NAME, false);
      defaultOptions.setBoolean(RATIONAL_AS_FLOAT, false);
      // Approximations, dimension names and undefined symbols are all off, so the output carries
      // only parseable text.
      defaultOptions.setBoolean(INPUT_FORM, true);
      defaultOptions.setInt(ENGINEERING, 1);
   }
   
   
   @Override
   public String formatDate(final DateExpression n, final Environment env, final int indent,
                            final FormatOptions options) {
      return DateMath.inputForm(n.getCalriraDate(), env);
   }

   
   /** 
    * Format a string with enclosing quotes and quoted special characters (with a backslash,)
    * to make it suitable for input to Calrira
    */
   @Override
   public String formatString(final StringExpression obj, final Environment env,
                              final int currentIndent, final FormatOptions options) {
      // Escapes to ASCII. The Unicode subclass overrides this to keep non-ASCII characters.
      return StringUtils.inputForm(obj.getString());
   }

   
   /**
    * Format a string to be interpolated like a plain string, but keeping its "$x", "${x}" and "$$"
    * as they are, so that it interpolates again when read back.
    */
   @Override
   public String formatInterpolatedString(final InterpolatedStringExpression obj, final Environment env,
                                          final int currentIndent, final FormatOptions options) {
      final String s = obj.getPreString();
      // formatString doubles every "$"; halving them again leaves the markers unchanged.
      return formatString(new BasicStringExpression(s.substring(1, s.length() - 1)), env,
                          currentIndent, options).replace("$$", "$");
   }


   /**
    * Writes a date output format, made by "x = ## pattern ##" or "d -> ## pattern ##", as that
    * literal; other unknown expressions as the superclass does.
    */
   @Override
   public String formatUnknown(final Expression obj, final Environment env,
                               final int currentIndent, final FormatOptions options) {
      if (obj instanceof DateFormatterExpression &&
          ((DateFormatterExpression) obj).getFormatter() instanceof SimpleCalriraDateFormatter) {
         final String pattern = ((SimpleCalriraDateFormatter) ((DateFormatterExpression) obj).getFormatter()).toPattern();
         if (pattern != null)
            return "## " + pattern + " ##";
      }
      return super.formatUnknown(obj, env, currentIndent, options);
   }


   /** Converts a set expression into a string that conveys how to represent
    * it as input, prefixed with "new set".
    */
   @Override
   public String formatSet(final SetExpression obj, final Environment env,
                           final int currentIndent, final FormatOptions options) {
      // The prefix is joined to the enumerated text with no separator.
      return "new set" + super.formatEnumerating(obj, env, currentIndent, options);
   }


   /**
    * Converts a dictionary expression into a string that conveys how
    * to represent it as input, wrapped in "new dict[...]".
    */
   @Override
   public String formatDictionary(final DictionaryExpression obj,
                                  final Environment env, final int currentIndent,
                                  final FormatOptions options) {
      return "new dict[" + super.formatEnumerating(obj, env, currentIndent, options) + "]";
   }


   /** Converts a Calrira function definition into a String that gives
    * an equivalent representation of the original input. */
   @Override
   public String formatFunctionDefinition(final FunctionDefinition obj, final Environment env,
                                          final int currentIndent, final FormatOptions options){
      final StringBuffer sb = new StringBuffer("{|");
      sb.append(formatFunctionArguments(obj, env, currentIndent, options));
      sb.append("| ");

      try {
         // Child 1 is the body. With no body the result is "{|args| }".
         if (obj.getChildCount() > 1) {
            final Expression expr = obj.getChild(1);
            // The cast assumes any body that isMultiline accepts is a Statements. The body goes
            // one level deeper, and the closing brace stays at currentIndent.
            if (isMultiline(expr)) {
               sb.append("\n");
               sb.append(formatStatements((Statements) expr, env, currentIndent+1, options, false));
               sb.append(indent("}", currentIndent, options));
            } else {
               sb.append(formatNoIndent(expr, env, currentIndent, options) + " }");
            }
         } else
            sb.append("}");

         return new String(sb);
      } catch (InvalidChildException ice) {
         // Returned as text rather than thrown, so the problem shows up in the output itself.
         return "InputExpressionFormatter.formatFunctionDefinition:  InvalidChildException:\n  " + ice;
      }
   }


   /** Converts an ordered list expression into a string that conveys how
    *  to represent it as input, in the form "(new OrderedList[...]).insertAll[...]".
    */
   @Override
   public String formatOrderedList(final OrderedListExpression obj, final Environment env,
                                   final int currentIndent, final FormatOptions options) {

      final StringBuffer sb = new StringBuffer("(new OrderedList[");

      final Orderer order = obj.getOrderer();
      // Any other kind of orderer writes nothing between the brackets, which gives "new
      // OrderedList[]".
      if (order instanceof CalriraFunctionOrderer) {
         final CalriraFunctionOrderer orderer = (CalriraFunctionOrderer) order;
         sb.append(formatNoIndent(orderer.getFunctionDefinition(),
                                  env, currentIndent, options));
         // Append the ordered list's data, if any.
         if (obj.getData() != null) {
            sb.append(", " + formatNoIndent(obj.getData(), env, currentIndent, options));
         }
      }
      sb.append("]).insertAll[" +
                super.formatEnumerating(obj, env, currentIndent, options) + "]");
      return new String(sb);
   }


   /**
    * Format a FormattableObject for input, simply by returning it as a dictionary.
    */
   @Override
   public String formatFormattableObject(final FormattableObject obj, final Environment env,
                                         final int currentIndent, final FormatOptions options) {
      try {
         // Written as "new dict[...]". An evaluation failure becomes output text instead of an
         // exception.
         return  formatDictionary(DictUtils.makeDict(obj, env), env, currentIndent, options);
      } catch (EvaluationException e) {
         return "InputExpressionFormatter.formatFormattableObject:\n  " + e;
      }
   }


   @Override
   public FormatterInfo getFormatterInfo() {
      return InputFormatterInfo.INSTANCE;
   }

   
   @Override
   public FormatOptions getDefaultOptions() {
      return defaultOptions;
   }
   
   
   
   /** Convert the specified identifier to a form that can be accepted
       by the Calrira parser, even if it was generated using Unicode.
       This uses StringUtils.toASCII. */
    protected String escapeID(final String s) {
        // The Unicode subclass overrides this to return identifiers unchanged.
        return StringUtils.toASCII(s);
    }
}
