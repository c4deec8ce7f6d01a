/*
 * Turns expression trees into source-like text. Each format method renders one kind of expression
 * and recurses into its children through formatNoIndent, passing the indentation level down so
 * that nested blocks, loops and conditionals line up. Loop and conditional bodies go through
 * formatBody and formatStatements, which choose between a braced multi-line block and a single
 * statement indented one level deeper. Names, type names, labels and constraints pass through
 * escapeID, so a subclass that overrides it changes how identifiers are quoted everywhere at once.
 * Most methods catch a failure to read a child, print a message through the environment, and
 * return an error string or null instead of throwing.
 */
package calrira.format;

import calrira.date.CalriraDate;
import calrira.expr.AssignmentExpression;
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
import calrira.expr.CalriraBoolean;
import calrira.expr.CalriraEnumeration;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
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
import calrira.function.BuiltinFunctionSource;
import calrira.function.FunctionArgument;
import calrira.function.FunctionCallExpression;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionDescriptor;
import calrira.object.MethodCallExpression;
import calrira.object.ObjectDerefExpression;
import calrira.text.InterpolatedStringExpression;
import calrira.text.StringUtils;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.Vector;

public abstract class BasicExpressionFormatter extends AbstractExpressionFormatter {
   /**
    * Closing brace of an object block; it carries its own newline, so the caller does not add one
    * after it.
    */
   private final static String BLOCK_END = "}\n";
   
   /**
    * Static and mutable, so a call to setDimensionNameDelimiters changes the text every formatter
    * instance produces, not just one.
    */
   private static String dimensionPreamble = "(";
   private static String dimensionPostamble = ")";

   /**
    * Renders a unit and, when SHOW_DIMENSION_NAME is on (it defaults to true) and the unit has
    * dimensions, appends the dimension name between the shared delimiters; with the default
    * delimiters and a name such as "length", the text gets " (length)" added.
    */
   public String formatUnit(UnitExpression unit, Environment env, 
                            int indentLevel, FormatOptions options) {
      Unit u = unit.getUnit();
      StringBuffer msg = new StringBuffer( escapeID(
         UnitMath.toString(u, env.getDimensionManager(), options)) );

      // Dimensionless units never get a suffix, whatever the option says.
      if (options.getBoolean(SHOW_DIMENSION_NAME, true) &&
          !UnitMath.isDimensionless(u)) {
         String s = env.getDimensionListManager().getNameOrDefault(
            u.getDimensionList());
                     
         // A null name from getNameOrDefault still yields a suffix, with the fixed text "unknown
         // unit type" between the delimiters.
         if (s != null) {
            msg.append(" " + dimensionPreamble + s + dimensionPostamble);
         } else {
            msg.append(" " + dimensionPreamble + "unknown unit type" +
               dimensionPostamble);
         }      
      }

      return new String(msg);
   }

   public String formatDate(DateExpression theExpr, Environment env, int indentLevel,
                            FormatOptions options) {
      // Date layout is left entirely to the environment's output date formatter; indentLevel and
      // options are not used.
      return env.getOutputDateFormatter().format(theExpr.getCalriraDate(), null, env);
   }
   
   public String formatFunctionCall(FunctionCallExpression theExpr, Environment env,
                                    int indentLevel, FormatOptions options) {
      // The bracket follows the escaped call name directly, so a call renders as name[arg, arg].
      StringBuffer buf = new StringBuffer(escapeID(theExpr.getName()) + "[");
      int len = theExpr.getChildCount();
      
      // Children are printed from index 1, so child 0 never appears in the text; with children [x,
      // 1, 2] and name f, i runs over 1 and 2 and gives "f[1, 2]", and the separator is skipped
      // only for i == 1.
      for (int i=1; i<len; i++) {
         if (i > 1) 
            buf.append(", ");
         
         try {
            buf.append(formatNoIndent(theExpr.getChild(i), env, indentLevel, options));
         } catch (InvalidChildException ice) {
            env.outputln("Bad child in BasicExpressionFormatter.formatFunctionCall");
            // A bad child discards everything built so far; the caller gets only this error text.
            return "Error in BasicExpressionFormatter.formatFunctionCall";
         }
      }
      
      buf.append("]");
      
      return new String(buf);
   }    

   public String formatString(StringExpression theExpr, Environment env, int indentLevel,
                              FormatOptions options) {
      // The string's contents are returned as they are, with no surrounding quotes and no
      // escaping.
      return theExpr.getString();
   }

   public String formatVoid(VoidExpression theExpr, Environment env, int indentLevel,
                              FormatOptions options) {
      return "";
   }


   public String formatUndef(UndefExpression theExpr, Environment env, int indentLevel,
                             FormatOptions options) {
      return "undef";
   }

   public String formatSymbol(SymbolExpression theExpr, Environment env, int indentLevel,
                              FormatOptions options) {
      String retval;
                               
      // When SHOW_UNDEFINED_SYMBOLS is on (the default), an undefined name gets a visible marker,
      // for example "x (undefined symbol)"; with the option off, defined and undefined names look
      // the same.
      if (options.getBoolean(SHOW_UNDEFINED_SYMBOLS, true) &&
          !env.isSymbolDefined(theExpr.getName())) {
         retval = escapeID(theExpr.getName()) + " (undefined symbol)";
      } else {
         retval = escapeID(theExpr.getName());
      }
      
      return retval;
   }
   
   public String formatBoolean(BooleanExpression theExpr, Environment env, int indentLevel,
                               FormatOptions options) {
      String retval;
                               
      // The expression is compared against the two shared constants with equals; anything that
      // matches neither gets a diagnostic string in place of a literal.
      if (theExpr.equals(CalriraBoolean.TRUE))
         retval = "true";
      else if (theExpr.equals(CalriraBoolean.FALSE))
         retval = "false";
      else
         retval = "BooleanExpression is not true or false?!"; 

      return retval;
   }

   /**
    * Walks the expression's enumeration and prints every element on one line as [a, b, c]; an
    * enumeration that yields nothing gives "[]".
    */
   public String formatEnumerating(EnumeratingExpression theExpr, Environment env, int indentLevel,
	  FormatOptions fopts) {
	   StringBuffer buf = new StringBuffer("[");

      CalriraEnumeration enu = null;
      int count = 0;

	   try {
         // The enumeration is fetched inside the try so that the finally block can dispose of it
         // whether the loop ends normally, by break, or through an EvaluationException.
         enu = theExpr.getEnumeration(env);
		   
         Expression child;
		   do {
			   child = enu.getNext(env);
			   // A null from getNext is the only way the loop ends, so an enumeration that never
			   // returns null would keep this loop running.
			   if (child == null)
				   break;
			
			   // The post-increment means the separator goes before every element except the
			   // first: count is 0 on the first pass, so nothing is added.
			   if (count++ > 0)
				   buf.append(", ");
			
			   buf.append(formatNoIndent(child, env, indentLevel, fopts));
		   } while (true);

	   } catch (EvaluationException ee) {
         env.outputln("Error in BasicExpressionFormatter.formatEnumerating in evaluation");
	      // On failure the partial text is dropped and an error string that includes the exception
	      // is returned.
	      return "Error in BasicExpressionFormatter.formatEnumerating in evaluation " + ee;
	   } finally {
         // The null check covers a getEnumeration call that threw before enu was assigned.
         if (enu != null)
            enu.dispose();
      }

	   buf.append("]");
	   
	   return new String(buf);
   }

   /**
    * Multi-line version of formatEnumerating, used for dictionaries: the opening bracket starts on
    * a new line, and each later element goes on its own line after a comma.
    */
   public String formatEnumeratingIndented(EnumeratingExpression theExpr,
                                           Environment env, 
	                                         int indentLevel, FormatOptions fopts) {
	   // The leading newline puts the whole enumeration on a line below whatever text comes before
	   // it.
	   StringBuffer buf = new StringBuffer("\n" + indent("[", indentLevel, fopts));

      CalriraEnumeration enu = null;
      int count = 0;

	   try {
         enu = theExpr.getEnumeration(env);

         Expression child;
		   do {
            child = enu.getNext(env);
            if (child == null)
               break;
			   
            // After a comma, the newline is followed by one extra space, so later elements sit one
            // column to the right of the "[".
            if (count++ > 0)
               buf.append(",\n ");
			   
            // Only elements after the first go through indent at indentLevel; the first follows
            // the "[" directly, which already has its indentation. Each element's own nested lines
            // are formatted at indentLevel+1.
            if (count > 1)
               buf.append(indent(formatNoIndent(child, env, indentLevel+1, fopts), 
								  indentLevel, fopts));
            else
               buf.append(formatNoIndent(child, env, indentLevel+1, fopts));
         } while (true);
		   
		   // The closing bracket sits inside the try, so an error never produces a half-closed
		   // list; the error string is returned instead.
		   buf.append("]");
   	   
	   } catch (EvaluationException ee) {
         env.outputln("Error in BasicExpressionFormatter.formatEnumeratingIndented in evaluation");
	      return "Error in BasicExpressionFormatter.formatEnumeratingIndented in evaluation " + ee;
	   } finally {
         if (enu != null)
            enu.dispose();
      }

	   return new String(buf);
   }

   /**
    * Formats the children in order as [a, b, c]; a list with no children gives "[]", and a bad
    * child replaces the whole result with an error string.
    */
   public String formatList(ListExpression theExpr, Environment env, int indentLevel,
                            FormatOptions fopts) {
      StringBuffer buf = new StringBuffer("[");

      try {
         int len = theExpr.getChildCount();
         for (int i=0; i<len; i++) {
            if (i > 0) 
               buf.append(", ");
            buf.append(formatNoIndent(theExpr.getChild(i), env, indentLevel, fopts));
         }
         buf.append("]");
      } catch (InvalidChildException ice) {
         env.outputln("Error in BasicExpressionFormatter.formatList");
	      return "Error in BasicExpressionFormatter.formatList:\n   " + ice;
      }

      return new String(buf);
   }
   
   /**
    * Prints an operator expression. With one child, the symbol goes in front when associativity is
    * 1 and after the child when it is -1; with two or more children, the symbol goes between each
    * adjacent pair with no added spaces.
    */
   public String formatOperator(OperatorExpression theExpr, Environment env, 
	  							                  int indentLevel, FormatOptions fopts) {
      String symbol = theExpr.getSymbol();
      StringBuffer result = new StringBuffer();
      int childCount = theExpr.getChildCount();

      // Unary prefix operators
      if (childCount==1 && (theExpr.getAssociativity() == 1)) {
         result.append(symbol);
      }

      for (int i=0; i<childCount; i++) {
         // The symbol goes before every child but the first, so three children a, b, c with "+"
         // give "a+b+c".
         if (i > 0)
            result.append(symbol);

         try {
            Expression c = theExpr.getChild(i);
			   
            // Integer.MIN_VALUE means "no precedence limit", so a plain child such as a number or
            // a symbol is never put in parentheses by the precedence test below.
            int maxLegalChildPrecedence = Integer.MIN_VALUE;
            boolean isOperator = false;
            if (c instanceof OperatorExpression) {
               maxLegalChildPrecedence = ((OperatorExpression)c).getPrecedence();
               isOperator = true;
            }
            
            // Rationals and units are treated as having precedence 500, so
            // operators binding tighter than that force parentheses around them.
            
            if (BuiltinFunctionSource.isRational(c)) {
               maxLegalChildPrecedence = 500;
            }

            // A negative unit gets the 500 limit only in the leftmost position (i == 0); in any
            // later position it keeps whatever limit was set before.
            if (i==0 && BuiltinFunctionSource.isNegativeUnit(c)) {
               maxLegalChildPrecedence = 500;
            }

            if (BuiltinFunctionSource.isNonDimensionlessUnit(c)) {
               maxLegalChildPrecedence = 500;
            }

            // A range ("a to b") binds more loosely than every operator above conversion (50).
            if (c instanceof RangeExpression) {
               maxLegalChildPrecedence = 50;
            }

            // Parenthesize operator children unless this operator is
            // left-associative, any child whose precedence is lower than
            // this operator's, and a right-hand child of the same precedence
            // ("a mod (b c)"), except in an assignment chain "a = b = c".
            if (  (isOperator && theExpr.getAssociativity() != -1) ||
                  (maxLegalChildPrecedence != Integer.MIN_VALUE && 
                      (theExpr.getPrecedence() > maxLegalChildPrecedence ||
                       (i > 0 && theExpr.getPrecedence() == maxLegalChildPrecedence &&
                        !(c instanceof AssignmentExpression)))) ) {
               // The child text is produced first and then wrapped, so everything it contains sits
               // inside one pair of parentheses.
               result.append("(" + formatNoIndent(c, env, indentLevel, fopts) + ")");
            } else if (c instanceof Statements) {
               // A block assigned as in "x = {...}" keeps its braces.
               result.append("{\n" + formatStatements((Statements) c, env, indentLevel+1, fopts) +
                             indent("}", indentLevel, fopts));
            } else
               result.append(formatNoIndent(c, env, indentLevel, fopts));
         } catch (EvaluationException ee) {
            env.outputln("Error in BasicExpressionFormatter.formatOperator");
            // Any failure in one child discards the text built so far and returns an error string
            // for the whole operator.
            return "Error in BasicExpressionFormatter.formatOperator " + ee;
         }
      }

      // Unary postfix operators
      if (childCount==1 && (theExpr.getAssociativity() == -1)) {
         result.append(symbol);
      }

      return new String( result );
   }

   public String formatGraphics(GraphicsExpression theExpr, Environment env, int indentLevel,
	  							FormatOptions fopts) {
      // Don't show the raw graphics object, just a placeholder.
      return "-Graphics Expression: use its .show[] method to display when finished.-";
   }

   /**
    * Prints receiver.member, where the receiver may be wrapped in parentheses by formatReceiver
    * and child 1 is formatted as it is (for example, a method call such as name[args]).
    */
   public String formatMethodCall(MethodCallExpression theExpr, Environment env, 
	  							  int indentLevel, FormatOptions fopts) {
      String retval;
	   try {
		   StringBuffer result = new StringBuffer(formatReceiver(theExpr.getChild(0), env,
										        indentLevel, fopts));
		   result.append(".");
		   result.append(formatNoIndent(theExpr.getChild(1), env, indentLevel, fopts));
		   retval = new String(result);
	   } catch (InvalidChildException ice) {
         env.outputln("Bad child in BasicExpressionFormatter.formatMethodCall");
		   retval = "Error in BasicExpressionFormatter.formatMethodCall";
	   }

	   return retval;
   }

   /**
    * Like formatMethodCall, except that the part after the dot is the member name, escaped,
    * instead of a formatted child.
    */
   public String formatObjectDeref(ObjectDerefExpression theExpr, Environment env, 
	  							   int indentLevel, FormatOptions fopts) {
      String retval;
	   try {
		   StringBuffer result = new StringBuffer(formatReceiver(theExpr.getChild(0), env,
										        indentLevel, fopts));
		   result.append(".");
         result.append(escapeID(theExpr.getMemberName()));
		   retval = new String(result);
	   } catch (InvalidChildException ice) {
         env.outputln("Bad child in BasicExpressionFormatter.formatObjectDeref");
		   retval = "Error in BasicExpressionFormatter.formatObjectDeref";
	   }

	   return retval;
   }

   /** Formats the left side of ".", ".method[...]" or "@", in parentheses unless it is a name,
    *  call, string or another of these. */
   private String formatReceiver(Expression e, Environment env, int indentLevel, FormatOptions fopts) {
      // The child is formatted first, so a compound receiver such as a sum becomes "(a+b)" as a
      // whole before ".x" or "@" is appended.
      String s = formatNoIndent(e, env, indentLevel, fopts);
      return (e instanceof SymbolExpression || e instanceof FunctionCallExpression ||
              e instanceof MethodCallExpression || e instanceof ObjectDerefExpression ||
              e instanceof DereferenceOperator || e instanceof StringExpression) ? s : "(" + s + ")";
   }

   /**
    * A definition without a declared return type prints as "function[args]"; with a type, the
    * escaped type and a space come first.
    */
   public String formatFunctionDefinition(FunctionDefinition theExpr, Environment env, int indentLevel,
	  									 FormatOptions fopts) {
      String type = theExpr.getReturnTypeString();
	   return ( (type == null) ? "" : escapeID(type) + " ") +
			    "function[" + 
			    formatFunctionArguments(theExpr, env, indentLevel, fopts) +
			    "]";
   }

   /**
    * Numbers arguments from 1 as it goes, so an unnamed second argument is printed as "arg2"; with
    * no arguments the result is empty, giving "function[]".
    */
   protected String formatFunctionArguments(FunctionDefinition definition, Environment env, int indentLevel,
	  									                                    FormatOptions fopts) {
	  StringBuffer result = new StringBuffer();
	  int argCount = definition.getArgumentCount();

	  for (int i=0; i<argCount; i++) {
		 result.append( formatFunctionArgument(definition.getArgument(i), env, indentLevel, fopts,
		    i+1) );
		 
		 // The comma goes after every argument except the last, so one argument gives no
		 // separator.
		 if (i < argCount-1)
			 result.append(", ");
	  }
		
	  return new String(result);
   }

   public String formatReturn(ReturnExpression theExpr, Environment env, int indentLevel,
                              FormatOptions options) {
      String retval;
      
      try {
         // Always prints exactly child 0 after the keyword, with a single space between them.
         retval = "return " + formatNoIndent(theExpr.getChild(0), env, indentLevel, options);
      } catch (InvalidChildException ice) {
         retval = "ReturnExpression:  InvalidChildException:\n  " + ice;
      }
      
      return retval;
   }

   /**
    * Prints container@(identifier); the identifier is always in parentheses, and the container
    * only when formatReceiver decides it needs them.
    */
   public String formatDereference(DereferenceOperator theExpr, Environment env, 
	  	                           int indentLevel, FormatOptions fopts) {
      String retval;
      
      try {
      Expression symbolContainerRef = theExpr.getChild(0);
      String symbolContainer = formatReceiver(symbolContainerRef, env,
			  indentLevel, fopts);
	
      Expression identifier = theExpr.getChild(1);
      String ref = formatNoIndent(identifier, env, indentLevel, fopts);
		   
      StringBuffer result = new StringBuffer( symbolContainer );
      result.append( "@" );
      result.append( "(" );
      result.append( ref );
      result.append( ")" );
      retval = new String(result);

      } catch (InvalidChildException ice) {
         retval = "Unexpected InvalidChildException in BasicExpressionFormatter.formatDereference:\n  " + ice;
      }
      
      return retval;
   }
   
   /**
    * Prints an object as its escaped name, a line holding "{", one "name = value" line per
    * declared variable at indentLevel+1, and the closing brace at indentLevel.
    */
   public String formatFormattableObject(FormattableObject theExpr, Environment env, 
	                                      int indentLevel, FormatOptions fopts) {
      StringBuffer result = new StringBuffer();
      // The opening brace is indented by INDENT_SIZE times the level, with a default size of 3; at
      // level 2 that asks getIndent for 6.
      int indentLength = fopts.getInt(INDENT_SIZE, 3);

      try {
         // Child 0 must be a StringExpression holding the object's name; any other type throws
         // ClassCastException here, which the catch clauses below do not handle.
         result.append( escapeIDToString((StringExpression) theExpr.getChild(0)) + "\n" +
            StringUtils.getIndent(indentLength*indentLevel) + "{\n" );
         int len = theExpr.getChildCount();
         for (int i=1; i<len; i++) {
            Expression e = theExpr.getChild(i);
            if (e instanceof VariableDeclarationExpression) {
               VariableDeclarationExpression v = (VariableDeclarationExpression) e;
               String varName = v.getName();
               result.append(indent(escapeID(varName), indentLevel + 1, fopts) +
                             " = " +
                             formatNoIndent(theExpr.getValue(varName, env),
                                            env, indentLevel + 1, fopts) + "\n");
            } else {
               // A child of another type is skipped and reported on standard error, not through
               // the environment's output.
               System.err.println("BasicExpressionFormatter: expected VariableDeclarationExpression.");
            }
         }
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatFormattableObject: " +
            "Invalid child exception:\n  " + ice);
      } catch (EvaluationException ee) {
         env.outputln("BasicExpressionFormatter.formatFormattableObject: " +
            "Evaluation exception:\n  " + ee);
      }

      // The closing brace is added even after an exception, so a failed object still ends with a
      // closed block, holding the lines that were formatted before the failure.
      result.append( indent(BLOCK_END, indentLevel, fopts) );

      return new String(result);
   }

   /**
    * Sets share the flat single-line layout of formatEnumerating.
    */
   public String formatSet(SetExpression theExpr, Environment env, int indentLevel,
                           FormatOptions options) {
                              return formatEnumerating(theExpr, env, indentLevel, options);
   }
   
   public String formatDictionary(DictionaryExpression theExpr, Environment env, int indentLevel,
	  							                  FormatOptions fopts) {
      // Dictionaries use the multi-line layout, one entry per line.
      return formatEnumeratingIndented(theExpr, env, indentLevel, fopts);
   }

   public String formatFunctionArgument(FunctionArgument argument, Environment env, 
	  								           int indentLevel, FormatOptions fopts) {
      // Calls the numbered overload with argNum 0, so an unnamed argument formatted this way
      // prints as "arg0".
      return formatFunctionArgument(argument, env, indentLevel, fopts, 0);
   }


   /**
    * Builds "type name constraints=default", where every part but the name is optional; for
    * example, type int, name n, constraint positive and default 3 give "int n is positive=3".
    */
   public String formatFunctionArgument(FunctionArgument argument, Environment env, 
	  								           int indentLevel, FormatOptions fopts, int argNum) {
      StringBuffer result = new StringBuffer();

      String type = argument.getType();
	   if (type != null)
		   result.append( escapeID(type) + " " );

      String s = argument.getName();
      // A null name is replaced by "arg" plus the number passed in.
      if (s == null) {
         result.append("arg" + argNum);
      } else
         result.append( escapeID(s) );

      result.append( formatConstraints(argument.getConstraints()) );

      Expression d = argument.getDefaultValue();
      if (d != null) {
         // The default value follows "=" with no spaces around it.
         result.append("=" + formatNoIndent(d, env, indentLevel, fopts));
      }

      return new String(result);
   }

   /**
    * Same layout as formatFunctionDefinition, but with the descriptor's escaped name in place of
    * the word "function".
    */
   public String formatFunctionDescriptor(FunctionDescriptor theExpr, Environment env, 
   	  					                  int indentLevel, FormatOptions fopts) {
      FunctionDefinition fd = theExpr.getFunctionDefinition();
      String result;
      
      String type = fd.getReturnTypeString();
      
      result = ( (type == null) ? "" : escapeID(type) + " ") +
		          escapeID(theExpr.getName()) + "[" +
		          formatFunctionArguments(fd, env, indentLevel, fopts) +
		          "]";
      
      return result;
   }

   /**
    * Calls the full version with useKeyword set to true, so the result starts with "var ".
    */
   public String formatVariableDeclaration(VariableDeclarationExpression theExpr,
	  									   Environment env, int indentLevel, FormatOptions fopts) {
	   return formatVariableDeclaration(theExpr, env, indentLevel, fopts, true);	
   }

   /**
    * Prints a declaration as "var name constraints = initializer", where the keyword and the
    * initializer are optional; a bad child makes the method log a message and return null.
    */
   public String formatVariableDeclaration(VariableDeclarationExpression theExpr,
				   Environment env, int indentLevel, FormatOptions fopts,
				   boolean useKeyword) {
      String result = null;

      try {
	      StringBuffer buf = new StringBuffer();

              // With useKeyword false only "name ..." is printed, for contexts where the keyword
              // must not be repeated.
              if (useKeyword)
                buf.append("var ");

	      buf.append( escapeID(theExpr.getName()) );
	      buf.append(formatConstraints(theExpr.getConstraints()));
	   
	      // A declaration without children prints no " = " part.
	      if (theExpr.getChildCount() > 0) {
	         buf.append( " = " + formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts));
	      }
   	      
	      result = new String(buf);
	   } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatVariableDeclaration: " +
            "Invalid child exception:\n  " + ice);
      }

      return result;	
   }

   /**
    * Turns a list of constraint names into a suffix: null or empty gives "", one entry gives " is
    * a", and two or more give " is [a, b]".
    */
   public String formatConstraints(Vector<String> constraints) {
      if (constraints != null) {
         int s = constraints.size();
         if (s > 0) {
            StringBuffer buf = new StringBuffer(" is ");
            if (s > 1) 
               buf.append("[");
            for (int i=0; i<s; i++) {
               if (i > 0) 
                  buf.append(", ");
               buf.append( escapeID(constraints.elementAt(i)) );
            }
            if (s > 1)
               buf.append("]");

            return new String(buf);
         }
      }

      return "";
   }

   /**
    * Calls the full version with withBraces set to false, so statements are printed without braces
    * at indentLevel.
    */
   public String formatStatements(Statements statements, Environment env, int indentLevel,
                                  FormatOptions fopts) {
      return formatStatements(statements, env, indentLevel, fopts, false);
   }
   
   /**
    * Puts each statement on its own line, ending with "\n". With withBraces set, an indented "{"
    * line comes first, the statements are one level deeper, and the closing "}" at indentLevel
    * ends without a newline.
    */
   public String formatStatements(Statements statements, Environment env, int indentLevel,
                                  FormatOptions fopts, boolean withBraces) {
      StringBuffer buf = new StringBuffer();
      
      if (withBraces) {
         buf.append( indent("{\n", indentLevel, fopts) );
      }
      
      int len = statements.getChildCount();
      int childIndent = (withBraces ? indentLevel+1 : indentLevel);
      for (int i=0; i<len; i++) {
         try {
            // Only the first line is indented here: the later lines of a nested statement carry
            // their own indentation already.
            buf.append( indent("", childIndent, fopts) +
                        formatNoIndent( statements.getChild(i), env, childIndent, fopts) );
		      buf.append( "\n" );
         } catch (InvalidChildException ice) {
            env.outputln("BasicExpressionFormatter.formatStatements: " +
               "Invalid child exception:\n  " + ice);
         }
      }

      if (withBraces) {
         buf.append( indent("}", indentLevel, fopts) );
      }
      
      return new String(buf);
   }   

   /** Sets the delimiters placed before and after dimension names. */
   public static void setDimensionNameDelimiters(String start, String end) {
      // Both values are shared by all formatters and are used in formatUnit the next time a unit
      // is printed.
      dimensionPreamble = start;
      dimensionPostamble = end;
   }
   
   /**
    * Prints "new " and child 0, then, if present, child 1 right after it with no separator; a
    * failure logs a message and returns null.
    */
   public String formatNew(NewExpression theExpr, Environment env, int indentLevel,
                           FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer("new " +
            formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts));
         if (theExpr.getChildCount() >= 2) {
            r.append( formatNoIndent(theExpr.getChild(1), env, indentLevel, fopts) );
         }
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatNew: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Prints "a to b", with " step c" added when a third child exists; a failure logs a message and
    * returns null.
    */
   public String formatRange(RangeExpression theExpr, Environment env, int indentLevel,
                             FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer(formatNoIndent(theExpr.getChild(0), env,
            indentLevel, fopts) + " to " + formatNoIndent(theExpr.getChild(1), env,
            indentLevel, fopts));
         if (theExpr.getChildCount() >= 3)
            r.append( " step " + formatNoIndent(theExpr.getChild(2), env, indentLevel, fopts) );
         
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatRange: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   public String formatForLoop(ForLoop theExpr, Environment env, int indentLevel,
                               FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer();
         
         // A fourth child is taken as the loop label; the label prints as "label:" on its own
         // line, and the indentation that follows lines the "for" keyword up with the label.
         if (theExpr.getChildCount() >= 4) {
            r.append( escapeIDToString((StringExpression) theExpr.getChild(3)) + ":\n" +
               indent("", indentLevel, fopts) );
         }
         
         // Children 0, 1 and 2 are the loop variable, the value expression and the body; the body
         // goes on the next line through formatBody.
         r.append( "for " + formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts) +
            " = " + formatNoIndent(theExpr.getChild(1), env, indentLevel, fopts) +
            "\n" + formatBody(theExpr.getChild(2), env, indentLevel, fopts));
            
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatForLoop: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Same layout as formatForLoop, with the keyword "multifor".
    */
   public String formatMultiForLoop(MultiForLoop theExpr, Environment env, int indentLevel,
                                    FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer();
         
         if (theExpr.getChildCount() >= 4) {
            r.append( escapeIDToString((StringExpression) theExpr.getChild(3)) + ":\n" +
               indent("", indentLevel, fopts) );
         }
         
         r.append( "multifor " + formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts) +
            " = " + formatNoIndent(theExpr.getChild(1), env, indentLevel, fopts) +
            "\n" + formatBody(theExpr.getChild(2), env, indentLevel, fopts));
            
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatMultiForLoop: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /** Create the text formatting for a sub-expression that can be either a single
    *  statement or multiple statements which are part of a block, and it will be 
    *  placed after something like an "if".  For example, "if x=y \n statement" 
    *  versus "if x=y \n {\n  statement1\n statement2\n}".
    */
   public String formatBody(Expression body, Environment env, 
                            int indentLevel, FormatOptions fopts) {
      // Statements are passed on with braces at indentLevel; any other body is indented one level
      // deeper and formatted at that deeper level, so a nested multi-line body keeps lining up.
      if (body instanceof Statements)
         return formatStatements((Statements)body, env, indentLevel, fopts, true);
      else
         return indent("", indentLevel+1, fopts) + formatNoIndent(body, env, indentLevel+1, fopts);
   }
   
   /**
    * Prints "while condition", then the body on the next line; child 2, when present, is a label
    * printed first as in formatForLoop.
    */
   public String formatWhileLoop(WhileLoop theExpr, Environment env, int indentLevel,
                                 FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer();
         if (theExpr.getChildCount() >= 3) {
            r.append( escapeIDToString((StringExpression) theExpr.getChild(2)) + ":\n" +
               indent("", indentLevel, fopts) );
         }
         r.append( "while " + formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts) +
            "\n" + formatBody(theExpr.getChild(1), env, indentLevel, fopts) );
         
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatWhileLoop: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Prints "do", the body, and then the "while" condition on a new line after the body; child 2,
    * when present, is a label, and child 0 is the body, child 1 the condition.
    */
   public String formatDoWhileLoop(DoWhileLoop theExpr, Environment env, int indentLevel,
                                   FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer();
         if (theExpr.getChildCount() >= 3) {
            r.append( escapeIDToString((StringExpression) theExpr.getChild(2)) + ":\n" +
               indent("", indentLevel, fopts) );
         }
         r.append( "do\n" + formatBody(theExpr.getChild(0), env, indentLevel, fopts) +
            indent("\nwhile " + formatNoIndent(theExpr.getChild(1), env, indentLevel, fopts),
                   indentLevel, fopts) );
         
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatDoWhileLoop: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Same layout as formatWhileLoop, with the keyword "until".
    */
   public String formatUntilLoop(UntilLoop theExpr, Environment env, int indentLevel,
                                 FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer();
         if (theExpr.getChildCount() >= 3) {
            r.append( escapeIDToString((StringExpression) theExpr.getChild(2)) + ":\n" +
               indent("", indentLevel, fopts) );
         }
         r.append( "until " + formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts) +
            "\n" + formatBody(theExpr.getChild(1), env, indentLevel, fopts) );
         
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatUntilLoop: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Same layout as formatDoWhileLoop, with the closing keyword "until".
    */
   public String formatDoUntilLoop(DoUntilLoop theExpr, Environment env, int indentLevel,
                                   FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer();
         if (theExpr.getChildCount() >= 3) {
            r.append( escapeIDToString((StringExpression) theExpr.getChild(2)) + ":\n" +
               indent("", indentLevel, fopts) );
         }
         r.append( "do\n" + formatBody(theExpr.getChild(0), env, indentLevel, fopts) +
            indent("\nuntil " + formatNoIndent(theExpr.getChild(1), env, indentLevel, fopts),
                   indentLevel, fopts) );
         
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatDoUntilLoop: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Prints either an if statement, with children condition, then-part and an optional else-part,
    * or a ternary "( c ? a : b )", depending on isIf.
    */
   public String formatIf(ConditionalExpression theExpr, Environment env, int indentLevel,
                          FormatOptions fopts) {
      String result;
      
      try {
         StringBuffer r = new StringBuffer();
         if (theExpr.isIf()) {
            Expression thenPart = theExpr.getChild(1);
            // The multi-line flag decides below whether "else" can follow the then-part on the
            // same line.
            boolean thenMultiLine = isMultiline(thenPart);

            Expression elsePart;
            if (theExpr.getChildCount() >= 3)
               elsePart = theExpr.getChild(2);
            else
               elsePart = null;

            r.append( "if " + formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts)
                      + "\n");

            // Handle a special case of somewhat ambiguous formatting
            //   if x=1
            //     if y=2
            //        z=1
            //   else
            //      z=2
            // Here, it isn't clear whether the "else" applies to the outer or inner if
            // statement.  If the then part is a conditional expression without its
            // own else and there is an else, we'll add in a pair of braces there.

            if (elsePart != null && thenPart instanceof ConditionalExpression &&
                thenPart.getChildCount() <= 2) {
               r.append( indent("{\n", indentLevel, fopts) );
               r.append( formatBody(thenPart, env, indentLevel, fopts) );
               r.append( indent("\n}", indentLevel, fopts) );
               // The brace wrapper means the text now ends with "}", so " else" is appended on
               // that same line.
               thenMultiLine = true;
            } else {
               r.append( formatBody(thenPart, env, indentLevel, fopts) );
            }

            if (elsePart != null) {
               // After a multi-line then-part (one ending in a brace), this produces "} else";
               // after a single line, "else" goes on its own line at the if's indentation.
               if (thenMultiLine) {
                  r.append( " else\n" );
               } else {
                  r.append( "\n" + indent("else\n", indentLevel, fopts) );
               }

               r.append( formatBody(elsePart, env, indentLevel, fopts) );
            }
         } else {
            // Ternary operator
            r.append( "( " + formatNoIndent(theExpr.getChild(0), env, indentLevel, fopts)
               + " ? " );
            r.append( formatNoIndent(theExpr.getChild(1), env, indentLevel, fopts) );
            r.append( " : " );
            r.append( formatNoIndent(theExpr.getChild(2), env, indentLevel, fopts) );
            r.append( " )" );
         }
         
         result = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatIf: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Prints "break", or "break label" when child 0 is present; child 0 must be a StringExpression.
    */
   public String formatBreak(BreakExpression theExpr, Environment env, int indentLevel,
                             FormatOptions options) {
      String result;

      try {
         if (theExpr.getChildCount() == 0)
            result = "break";
         else {
            result = "break " + escapeIDToString((StringExpression) theExpr.getChild(0));
         }
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatBreak: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }
   
   /**
    * Prints "next", or "next label", or "next label value" when child 1 is also present.
    */
   public String formatNext(NextExpression theExpr, Environment env, int indentLevel,
                            FormatOptions options) {
      String result;

      try {
         int s = theExpr.getChildCount();
         if (s == 0)
            result = "next";
         else {
            StringBuffer r = new StringBuffer();
            // This test always holds inside the else branch; the second test below decides whether
            // a value follows.
            if (s >= 1)
               r.append( "next " + escapeIDToString((StringExpression) theExpr.getChild(0)) );
            if (s >= 2)
               r.append( " " + formatNoIndent(theExpr.getChild(1), env, indentLevel, options) );
            
            result = new String(r);
         }
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatNext: " +
            "Invalid child exception:\n  " + ice);
         result = null;
      }
      
      return result;
   }

   public String formatInterpolatedString(InterpolatedStringExpression theExpr,
                                          Environment env, int indentLevel, FormatOptions options) {
      // Returns the text held by getPreString as it is; env, indentLevel and options are not used.
      return theExpr.getPreString();
   }
   
   /**
    * Prints "try", the child 0 body, then "finally" on its own indented line followed by the child
    * 1 body.
    */
   public String formatTry(TryExpression theExpr, Environment env, int indentLevel,
                           FormatOptions fopts) {
      String s;
      
      try {
         s = "try\n" + formatBody(theExpr.getChild(0), env, indentLevel, fopts) + "\n" +
            indent("finally\n", indentLevel, fopts) +
            formatBody(theExpr.getChild(1), env, indentLevel, fopts);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatTry: " +
            "Invalid child exception:\n  " + ice);
         s = null;
      }
      
      return s;
   }
   
   /**
    * Prints "%r/pattern/flags": the pattern is escaped with escapeRegex, and the optional child 1
    * flags pass through toASCII.
    */
   public String formatRegexp(RegexpExpression theExpr, Environment env, int indentLevel,
                              FormatOptions fopts) {
      String s;
      
      try {
         StringBuffer r = new StringBuffer("%r/");
         r.append( StringUtils.escapeRegex(
                   ((StringExpression)theExpr.getChild(0)).getString()) );
         r.append( "/" );
         if (theExpr.getChildCount() >= 2) {
            r.append( StringUtils.toASCII(((StringExpression)theExpr.getChild(1)).getString()) );
         }
         s = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatRegexp: " +
            "Invalid child exception:\n  " + ice);
         s = null;
      }
      
      return s;
   }
   
   /**
    * Prints "%s/pattern/replacement/flags"; the second and third slashes are always printed, so a
    * missing replacement gives "%s/pattern//".
    */
   public String formatSubstitution(SubstitutionExpression theExpr, Environment env,
                                    int indentLevel, FormatOptions fopts) {
      String s;
      
      try {
         StringBuffer r = new StringBuffer("%s/");
         r.append( StringUtils.escapeRegex(
                   ((StringExpression)theExpr.getChild(0)).getString()) );
         r.append( "/" );
         if (theExpr.getChildCount() >= 2) {
            r.append( StringUtils.escapeRegex(
                      ((StringExpression)theExpr.getChild(1)).getString()) );
         }
         r.append( "/" );
         if (theExpr.getChildCount() >= 3) {
            r.append( StringUtils.toASCII(((StringExpression)theExpr.getChild(2)).getString()) );
         }
         s = new String(r);
      } catch (InvalidChildException ice) {
         env.outputln("BasicExpressionFormatter.formatSubstitution: " +
            "Invalid child exception:\n  " + ice);
         s = null;
      }
      
      return s;
   }
   
   /**
    * Ordered lists print the same way as plain lists, as [a, b, c].
    */
   public String formatOrderedList(OrderedListExpression theExpr, Environment env, int indentLevel,
	                                FormatOptions fopts) {
      return formatList(theExpr, env, indentLevel, fopts);
   }

   /** By default, IDs are not escaped. */
   protected String escapeID(String id) {
      return id;
   }
  
   /**
    * Wraps an escaped identifier back into an expression, creating a new one only when the string
    * changes.
    */
   protected StringExpression escapeID(StringExpression expr) {
      String str = expr.getString();
      String escaped = escapeID(str);
      // This is a reference comparison: a new expression is made only when escapeID returns a
      // different String object, so the identity version above always hands back the original
      // expression.
      if (escaped != str) {
         return new BasicStringExpression(escaped);
      } else {
         return expr;
      }
   }
   
   protected String escapeIDToString(StringExpression expr) {
      // Escapes the string held by the expression and returns plain text, for labels and names
      // built into larger strings.
      return escapeID(expr.getString());
   }
}
