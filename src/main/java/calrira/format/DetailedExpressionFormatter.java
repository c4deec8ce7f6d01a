/*
 * Declares one text-producing method per kind of Calrira expression node, so a formatter can
 * choose the text for each node type separately. Subclasses in this package override only the
 * kinds whose text must differ. The input formatter rewrites dates, strings, sets, dictionaries,
 * ordered lists and function definitions so that parsing the text rebuilds the value. The
 * preferred-unit formatter replaces unit text with a conversion chosen for that dimension list. In
 * input form, set, dictionary and ordered-list output all wrap the same formatEnumerating text.
 */
package calrira.format;

import calrira.expr.BooleanExpression;
import calrira.expr.BreakExpression;
import calrira.expr.ConditionalExpression;
import calrira.expr.DateExpression;
import calrira.expr.DereferenceOperator;
import calrira.expr.DictionaryExpression;
import calrira.expr.DoUntilLoop;
import calrira.expr.DoWhileLoop;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.ForLoop;
import calrira.expr.GraphicsExpression;
import calrira.expr.ListExpression;
import calrira.expr.MultiForLoop;
import calrira.expr.NewExpression;
import calrira.expr.NextExpression;
import calrira.expr.OperatorExpression;
import calrira.expr.OrderedListExpression;
import calrira.expr.RangeExpression;
import calrira.expr.RegexpExpression;
import calrira.expr.ReturnExpression;
import calrira.expr.SetExpression;
import calrira.expr.Statements;
import calrira.expr.StringExpression;
import calrira.expr.SubstitutionExpression;
import calrira.expr.SymbolExpression;
import calrira.expr.TryExpression;
import calrira.expr.UndefExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UntilLoop;
import calrira.expr.VariableDeclarationExpression;
import calrira.expr.VoidExpression;
import calrira.expr.WhileLoop;
import calrira.function.FunctionArgument;
import calrira.function.FunctionCallExpression;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionDescriptor;
import calrira.object.MethodCallExpression;
import calrira.object.ObjectDerefExpression;
import calrira.text.InterpolatedStringExpression;

/**
 * This interface describes methods to format each of the subtypes
 * of expressions for Calrira.
 */
public interface DetailedExpressionFormatter {
   /**
    * Every method here takes the same four parameters: the node, the Environment for lookups and
    * warnings, the current nesting depth, and the options in force. None declares a checked
    * exception, so implementations return error text instead of throwing, as the input formatter
    * does for InvalidChildException and EvaluationException.
    */
   public String formatBoolean(final BooleanExpression n, final Environment env, final int indent,
                               final FormatOptions options);
   
   public String formatBreak(final BreakExpression n, final Environment env, final int indent,
                             final FormatOptions options);
   
   /**
    * The input formatter returns DateMath.inputForm of the node's date and ignores the nesting
    * depth and options.
    */
   public String formatDate(final DateExpression n, final Environment env, final int indent,
                            final FormatOptions options);
   
   public String formatDereference(final DereferenceOperator n,
                                   final Environment env, final int indent,
                                   final FormatOptions options);
   
   /**
    * In input form the result is "new dict[", then the formatEnumerating text, then "]", so
    * parsing it builds a dictionary again.
    */
   public String formatDictionary(final DictionaryExpression obj, 
                                  final Environment env, final int indent,
                                  final FormatOptions options);
   
   public String formatDoUntilLoop(final DoUntilLoop n, final Environment env, final int indent,
                                   final FormatOptions options);
   
   public String formatDoWhileLoop(final DoWhileLoop n, final Environment env, final int indent,
                                   final FormatOptions options);
   
   /**
    * Produces the element text that the input formatter wraps for sets, dictionaries and ordered
    * lists; because that formatter calls the superclass version explicitly, an override of this
    * method in its subclasses does not reach those three.
    */
   public String formatEnumerating(final EnumeratingExpression obj, 
                                   final Environment env, final int currentIndent, 
                                   final FormatOptions options);
   

   public String formatForLoop(final ForLoop n, final Environment env, final int indent,
                               final FormatOptions options);

   
   /**
    * The input formatter converts the object to a dictionary with DictUtils.makeDict and formats
    * that through formatDictionary; an EvaluationException is returned as text rather than thrown.
    */
   public String formatFormattableObject(final FormattableObject obj, 
                                         final Environment env, final int currentIndent, 
                                         final FormatOptions options);

   public String formatFunctionArgument(final FunctionArgument obj, final Environment env,
                                        final int indent, final FormatOptions options);

   
   public String formatFunctionCall(final FunctionCallExpression obj, final Environment env,
                                    final int indent, final FormatOptions options);
   
   /**
    * In input form the text is "{|", the arguments, "| ", then child 1 as the body: a multi-line
    * Statements body goes on its own lines at depth indent+1, followed by "}" indented at indent;
    * any other body stays on one line before " }"; a definition with only one child gives "{|args|
    * }".
    */
   public String formatFunctionDefinition(final FunctionDefinition obj, final Environment env,
                                          final int indent, final FormatOptions options);
   
   public String formatFunctionDescriptor(final FunctionDescriptor obj, final Environment env,
                                          int indent, final FormatOptions options);
   
   public String formatGraphics(final GraphicsExpression n, final Environment env, int indent,
                                final FormatOptions options);


   public String formatIf(final ConditionalExpression n, final Environment env, final int indent,
                          final FormatOptions options);
   
   /**
    * The input formatter drops the first and last characters of the pre-string text, formats the
    * rest through formatString, then collapses each "$$" to "$".
    */
   public String formatInterpolatedString(final InterpolatedStringExpression n,
                                          final Environment env, final int indent,
                                          final FormatOptions options);

   
   public String formatList(final ListExpression n, final Environment env, final int indent,
                            final FormatOptions options);
   
   public String formatMethodCall(final MethodCallExpression n, final Environment env,
                                  final int indent, final FormatOptions options);
   
   public String formatMultiForLoop(final MultiForLoop n, final Environment env,
                                    final int indent, final FormatOptions options);
   
   public String formatNew(final NewExpression n, final Environment env, final int indent,
                           final FormatOptions options);
   
   public String formatNext(final NextExpression n, final Environment env, final int indent,
                            final FormatOptions options);
   
   public String formatObjectDeref(final ObjectDerefExpression n,
                                   final Environment env, final int indent,
                                   final FormatOptions options);

   
   public String formatOperator(final OperatorExpression n, final Environment env,
                                final int indent, final FormatOptions options);     

   
   /**
    * The input form is "(new OrderedList[...]).insertAll[...]". The orderer function is written
    * out only when it is a CalriraFunctionOrderer.
    */
   public String formatOrderedList(final OrderedListExpression obj, final Environment env,
                                   final int currentIndent, final FormatOptions options);
   
   public String formatRange(final RangeExpression n, final Environment env, final int indent,
                             final FormatOptions options);
   
   public String formatRegexp(final RegexpExpression n, final Environment env, final int indent,
                              final FormatOptions options);
   
   public String formatReturn(final ReturnExpression obj, final Environment env,
                              final int indent, final FormatOptions options);

   
   /**
    * In input form this is "new set" followed directly by the formatEnumerating text.
    */
   public String formatSet(final SetExpression obj, final Environment env,
                           final int currentIndent, final FormatOptions options);

   
   public String formatStatements(final Statements obj, final Environment env,
                                  final int currentIndent, final FormatOptions options); 

   
   /** Format a string with enclosing quotes and quoted special characters
    *  (with a backslash ,) */
   public String formatString(final StringExpression obj, final Environment env,
                              final int currentIndent, final FormatOptions options);

   public String formatSubstitution(final SubstitutionExpression n, final Environment env,
                                   final int indent, final FormatOptions options);

   
   public String formatSymbol(final SymbolExpression obj, final Environment env,
                              final int indent, final FormatOptions options);
   
   public String formatTry(final TryExpression n, final Environment env, int indent,
                           final FormatOptions options);

   
   public String formatUndef(final UndefExpression n, final Environment env, final int indent,
                             final FormatOptions options);
   
   /**
    * PreferredExpressionFormatter looks up an expression for the unit's dimension list in the
    * environment's UnitFormatterManager and converts through ConverterExpression.convertPart. With
    * no entry it uses the superclass text directly. A null conversion, an EvaluationException or a
    * NumericException prints a warning and falls back the same way.
    */
   public String formatUnit(final UnitExpression obj, final Environment env,
                            final int currentIndent, final FormatOptions options);

   
   /**
    * Takes any Expression; the input formatter writes a SimpleCalriraDateFormatter with a non-null
    * pattern as "## pattern ##" and passes everything else to the superclass.
    */
   public String formatUnknown(final Expression obj, final Environment env,
                               final int currentIndent, final FormatOptions options);

   
   public String formatUntilLoop(final UntilLoop n, final Environment env, final int indent,
                                 final FormatOptions options);
   
   public String formatVariableDeclaration(final VariableDeclarationExpression obj,
                                           final Environment env, final int indent,
                                           final FormatOptions options); 

   
   public String formatVoid(final VoidExpression n, final Environment env, final int indent,
                            final FormatOptions options);  
   
   public String formatWhileLoop(final WhileLoop obj, final Environment env, final int indent,
                                 final FormatOptions options);

}
