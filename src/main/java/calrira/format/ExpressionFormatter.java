package calrira.format;

import calrira.expr.Environment;
import calrira.expr.Expression;

/**
 * This interface describes methods to format expressions for Calrira.  The
 * purpose of abstracting this is to enable Calrira to output to different
 * formats for different purposes.  The most basic purpose is to output in
 * a format suitable for output to a user, or a format suitable for output
 * to the parser as Calrira input.
 */
public interface ExpressionFormatter {
   /**
    * Keys for FormatOptions. INDENT_SIZE and ENGINEERING are stored as ints, and the rest of these
    * are set as booleans.
    */
   public static final String INDENT_SIZE                 = "INDENT_SIZE";
   public static final String SHOW_UNDEFINED_SYMBOLS      = "SHOW_UNDEFINED_SYMBOLS";
   public static final String SHOW_APPROXIMATIONS         = "SHOW_APPROXIMATIONS";
   public static final String SHOW_DIMENSION_NAME         = "SHOW_DIMENSION_NAME";
   public static final String RATIONAL_AS_FLOAT           = "RATIONAL_AS_FLOAT";
   public static final String INPUT_FORM                  = "INPUT_FORM";
   public static final String ENGINEERING                 = "ENGINEERING";
   public static final String IMAGINARY_NUMBER_SUFFIX     = "IMAGINARY_NUMBER_SUFFIX";

   /**
    * Formats the specified expression, returning the String of output.
    * 
    * @param obj         The Expression to format for output
    * @param env         The Environment in which the output is being formatted.
    * @param startingIndent  The indent to add to lines of multi-line printouts
    * @param options     The flags that describe how this will be formatted
    */
   public String format(final Expression obj, final Environment env,
                        final int startingIndent, final FormatOptions options);
   

   /**
    * The shown formatters return one stored instance. Changes made through it affect every later
    * call that uses the defaults.
    */
   public FormatOptions getDefaultOptions();

   /**
    * Identifies the formatter by name, class and description.
    */
   public FormatterInfo getFormatterInfo();
}
