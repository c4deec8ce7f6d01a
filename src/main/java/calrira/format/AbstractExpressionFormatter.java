package calrira.format;

import calrira.expr.BasicStringExpression;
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
import calrira.expr.EvaluationException;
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
import calrira.expr.SelfDisplayingExpression;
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
import calrira.text.StringUtils;

/**
 *  This class is a huge abstract superclass for all ExpressionFormatters.
 *  It handles all expressions known to Calrira.  Changes in the number of
 *  expression types needs to be reflected here.  It serves mainly as a
 *  rich framework for other Formatter implementations.
 */
public abstract class AbstractExpressionFormatter
  implements ExpressionFormatter, DetailedExpressionFormatter
{
  /**
   *  Entry point for the formatter.  Formats the expression and indents
   *  the result to the given indent level.
   */
  public String format(Expression obj,
                       Environment env,
                       int indentLevel,
                       FormatOptions options) {
    // The whole result is indented once here. Nested parts should go through formatNoIndent so
    // they are not indented twice.
    return indent(formatDispatch(obj, env, indentLevel, options), indentLevel, options);
  }  

  /**
   *  Formats an object and returns the resulting String with its existing indentation.
   *  MUST avoid calling format(), which will indent the string.
   */
  public String formatNoIndent(Expression obj, Environment env,
                               int indentLevel, FormatOptions options) {
    // Used for child text placed inline in a parent's output, where extra indentation would put
    // spaces mid-line.
    return formatDispatch(obj, env, indentLevel, options);
  }


  /**
   *  This method acts like a big "switch" statement, to determine the exact type of the
   *  given object, then calling whatever method was responsible for formatting objects of
   *  that type.
   */
  protected String formatDispatch(Expression obj, Environment env, int indentLevel, FormatOptions options) {

    // This big series of if-statements needs to be kept in the right order,
    // since an object may match more than one of these types.

    if (obj instanceof SelfDisplayingExpression) {
        // The first matching test wins, so moving a test changes the output for objects that are
        // several of these types. SelfDisplayingExpression is tested first, so an object that
        // formats itself always does. OrderedListExpression comes before ListExpression, so an
        // object that is both is formatted as an ordered list.
        return ((SelfDisplayingExpression) obj).toString(env, indentLevel, options);
    } else if (obj instanceof StringExpression) {
        return formatString( (StringExpression) obj, env, indentLevel, options);
    } else if (obj instanceof UnitExpression) {
        return formatUnit( (UnitExpression) obj, env, indentLevel, options);
    } else if (obj instanceof DateExpression) {
        return formatDate( (DateExpression) obj, env, indentLevel, options);
    } else if (obj instanceof FunctionCallExpression) {
        return formatFunctionCall( (FunctionCallExpression)  obj, env, indentLevel, options);
    } else if (obj instanceof VoidExpression) {
        return formatVoid( (VoidExpression) obj, env, indentLevel, options);
    } else if (obj instanceof UndefExpression) {
        return formatUndef( (UndefExpression) obj, env, indentLevel, options);
    } else if (obj instanceof SymbolExpression) {
        return formatSymbol( (SymbolExpression) obj, env, indentLevel, options);
    } else if (obj instanceof BooleanExpression) {
        return formatBoolean( (BooleanExpression) obj, env, indentLevel, options);
    } else if (obj instanceof FormattableObject) {
        return formatFormattableObject( (FormattableObject) obj, env, indentLevel, options);
    } else if (obj instanceof OperatorExpression) {
        return formatOperator( (OperatorExpression) obj, env, indentLevel, options);
    } else if (obj instanceof SetExpression) {
        return formatSet( (SetExpression) obj, env, indentLevel, options);
    } else if (obj instanceof DictionaryExpression) {
        return formatDictionary( (DictionaryExpression) obj, env, indentLevel, options);
    } else if (obj instanceof RangeExpression) {
        return formatRange( (RangeExpression) obj, env, indentLevel, options);
    } else if (obj instanceof Statements) {
        return formatStatements( (Statements) obj, env, indentLevel, options);
    } else if (obj instanceof OrderedListExpression) {
        return formatOrderedList( (OrderedListExpression) obj, env, indentLevel, options);
    } else if (obj instanceof ListExpression) {
        return formatList( (ListExpression) obj, env, indentLevel, options);
    } else if (obj instanceof EnumeratingExpression) {
        return formatEnumerating( (EnumeratingExpression) obj, env, indentLevel, options);
    } else if (obj instanceof GraphicsExpression) {
        return formatGraphics( (GraphicsExpression) obj, env, indentLevel, options);
    } else if (obj instanceof MethodCallExpression) {
        return formatMethodCall( (MethodCallExpression) obj, env, indentLevel, options);
    } else if (obj instanceof ObjectDerefExpression) {
        return formatObjectDeref( (ObjectDerefExpression) obj, env, indentLevel, options);
    } else if (obj instanceof ReturnExpression) {
        return formatReturn( (ReturnExpression) obj, env, indentLevel, options);
    } else if (obj instanceof DereferenceOperator) {
        return formatDereference( (DereferenceOperator) obj, env, indentLevel, options);
    } else if (obj instanceof FunctionArgument) {
        return formatFunctionArgument( (FunctionArgument) obj, env, indentLevel, options);
    } else if (obj instanceof FunctionDescriptor) {
        return formatFunctionDescriptor( (FunctionDescriptor) obj, env, indentLevel, options);
    } else if (obj instanceof FunctionDefinition) {
        return formatFunctionDefinition( (FunctionDefinition) obj, env, indentLevel, options);
    } else if (obj instanceof ForLoop) {
        return formatForLoop( (ForLoop) obj, env, indentLevel, options);
    } else if (obj instanceof MultiForLoop) {
        return formatMultiForLoop( (MultiForLoop) obj, env, indentLevel, options);
    } else if (obj instanceof VariableDeclarationExpression) {
        return formatVariableDeclaration( (VariableDeclarationExpression) obj, env, indentLevel, options);
    } else if (obj instanceof NewExpression) {
        return formatNew( (NewExpression) obj, env, indentLevel, options);
    } else if (obj instanceof WhileLoop) {
        return formatWhileLoop( (WhileLoop) obj, env, indentLevel, options);
    } else if (obj instanceof DoWhileLoop) {
        return formatDoWhileLoop( (DoWhileLoop) obj, env, indentLevel, options);
    } else if (obj instanceof UntilLoop) {
        return formatUntilLoop( (UntilLoop) obj, env, indentLevel, options);
    } else if (obj instanceof DoUntilLoop) {
        return formatDoUntilLoop( (DoUntilLoop) obj, env, indentLevel, options);
    } else if (obj instanceof ConditionalExpression) {
        return formatIf( (ConditionalExpression) obj, env, indentLevel, options);
    } else if (obj instanceof BreakExpression) {
        return formatBreak( (BreakExpression) obj, env, indentLevel, options);
    } else if (obj instanceof NextExpression) {
        return formatNext( (NextExpression) obj, env, indentLevel, options);
    } else if (obj instanceof InterpolatedStringExpression) {
        return formatInterpolatedString( (InterpolatedStringExpression) obj, env, indentLevel, options);
    } else if (obj instanceof TryExpression) {
        return formatTry( (TryExpression) obj, env, indentLevel, options);
    } else if (obj instanceof RegexpExpression) {
        return formatRegexp ((RegexpExpression) obj, env, indentLevel, options);
    } else if (obj instanceof SubstitutionExpression) {
        return formatSubstitution ((SubstitutionExpression) obj, env, indentLevel, options);
      } else {
        // A null obj also ends up here, because every instanceof test is false for null.
        return formatUnknown(obj, env, indentLevel, options);
    }

  }


  /**
   *  This is for formatting expressions of unknown types
   */
  public String formatUnknown(Expression obj, Environment env,
                              int indentLevel, FormatOptions options) {
    // A null is reported on the environment's output and returned as text instead of throwing.
    if (obj == null) {
        env.outputln("AbstractExpressionFormatter.formatUnknown passed null expression!");
        return "AbstractExpressionFormatter.formatUnknown passed null expression!";
    }

    // Generic implementation: the expression type followed by its children
    // in brackets.
    StringBuffer ret = new StringBuffer(obj.getExpressionType() + "[");
    int kids = obj.getChildCount();
    for (int i=0; i<kids; i++) {
      if (i>0) ret.append(", ");
      try {
        ret.append(formatNoIndent(obj.getChild(i), env, indentLevel, options));
      } catch (EvaluationException ee) {
        env.outputln("Error in AbstractExpressionFormatter.formatUnknown");
        // An error in any child throws away the partial text and returns an error string for the
        // whole expression.
        return "Error in AbstractExpressionFormatter.formatUnknown " + ee;
      }
    }
    ret.append("]");
    return new String(ret);
  }

  /**
   *  Default indenting routine.  The indent size per level comes from the
   *  INDENT_SIZE option, defaulting to 3.
   */
  public static String indent(String s, int indentLevel, FormatOptions opt) {
    // Level 0 returns s unchanged. For example, level 2 with the default size of 3 indents by 6
    // spaces.
    return (indentLevel==0) ? s : StringUtils.indent(s, indentLevel * opt.getInt(INDENT_SIZE, 3));
  }

  /**
   *  This will take indent level and produce a StringBuffer (for efficient
   *  string addition) filled with white space for convenient printing in
   *  non-prettyprint mode.
   */
  public static StringBuffer makeIndentBuffer(int indentLevel, FormatOptions options) {
    // Level 0 gives an empty buffer. Otherwise the width is indentLevel times INDENT_SIZE.
    return indentLevel==0 ? new StringBuffer() : StringUtils.makeIndentBuffer(indentLevel * options.getInt(INDENT_SIZE, 3));
  }

  /**
   *  This method will return true if the object passed generates a multi-line expression, which
   *  will help us with formatting and newlines in the containing expression.
   */
  protected boolean isMultiline(Expression exp) {
    // Only Statements count as multi-line, and every other expression is treated as fitting on one
    // line.
    return exp instanceof Statements;
  }

  /**
   *  Escape unit, function, and variable IDs with backquotes
   *  if necessary.  If escaping changes the name, a new
   *  StringExpression is returned; otherwise the original one.
   */
  protected StringExpression escapeID(StringExpression se) {
    String s = se.getString();
    String esc = escapeID(s);
    // This is a reference comparison. It relies on escapeID(String) returning the very same object
    // when nothing needs escaping. An equal but distinct String only costs an unneeded new
    // expression.
    if (esc != s)
      return new BasicStringExpression(esc);
    else
      return se;
  }

  /**
   *  Return a String object, escaping unit, function, and variable IDs with backquotes
   *  if necessary.
   */
  protected String escapeIDToString(StringExpression se) {
    String s = se.getString();
    return escapeID(s);
  }

  /**
   *  Escape unit, function, and variable IDs with backquotes
   *  if necessary.
   */
  protected abstract String escapeID(String un);
}
