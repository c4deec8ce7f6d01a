/*
 * Turns each reduction of the Calrira grammar into its semantic value. The java_cup lr_parser
 * calls CUP$CalriraParser$do_action with a production number, and the matching case reads that
 * production's symbols from the parse stack, builds an expression node or performs a definition,
 * and returns a new Symbol that spans those symbols. Most cases only assemble Expression trees,
 * but definition productions change the parser's shared state at once: functions, units, prefixes,
 * dimensions, date formats, transformation rules, interfaces and classes are registered in
 * parser.env or the parser's sources while parsing continues. Class, interface and rule-set bodies
 * depend on order: an opening action sets parser.currentClass, parser.currentInterface or the
 * parsing rule set, member reductions add to it, and a closing reduction registers the result and
 * clears that state. The start reduction leaves the optimized program in parser.program.
 */
package calrira.parser;

import calrira.date.CalriraDate;
import calrira.date.SimpleCalriraDateFormatter;
import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.AssignableExpression;
import calrira.expr.AssignmentExpression;
import calrira.expr.BasicDateExpression;
import calrira.expr.BasicDateFormatterExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.BooleanAlgebraExpression;
import calrira.expr.BooleanAlgebraExpressionType;
import calrira.expr.BreakExpression;
import calrira.expr.ComparisonExpression;
import calrira.expr.ComparisonType;
import calrira.expr.ConditionalExpression;
import calrira.expr.ConformsToExpression;
import calrira.expr.ConstraintDefinition;
import calrira.expr.ConverterExpression;
import calrira.expr.DereferenceOperator;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.DivExpression;
import calrira.expr.DoUntilLoop;
import calrira.expr.DoWhileLoop;
import calrira.expr.EvalExpression;
import calrira.expr.Expression;
import calrira.expr.FactorialExpression;
import calrira.expr.ForLoop;
import calrira.expr.HelpExpression;
import calrira.expr.ListExpression;
import calrira.expr.MatchExpression;
import calrira.expr.MetaNewExpression;
import calrira.expr.ModulusExpression;
import calrira.expr.MultiForLoop;
import calrira.expr.MultiplyExpression;
import calrira.expr.NewExpression;
import calrira.expr.NextExpression;
import calrira.expr.NoEvalExpression;
import calrira.expr.PowerExpression;
import calrira.expr.RangeExpression;
import calrira.expr.ReturnExpression;
import calrira.expr.SolveExpression;
import calrira.expr.StatementList;
import calrira.expr.SymbolExpression;
import calrira.expr.TerminalExpression;
import calrira.expr.ThreeWayComparison;
import calrira.expr.Truth;
import calrira.expr.TryExpression;
import calrira.expr.UndefExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UnsafeEvalExpression;
import calrira.expr.UntilLoop;
import calrira.expr.VariableDeclarationExpression;
import calrira.expr.VoidExpression;
import calrira.expr.WhileLoop;
import calrira.function.BasicFunctionDefinition;
import calrira.function.FunctionCallExpression;
import calrira.function.FunctionSignature;
import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInteger;
import calrira.numeric.Numeric;
import calrira.object.BasicCalriraClass;
import calrira.object.BasicCalriraInterface;
import calrira.object.MetaclassObject;
import calrira.object.MethodCallExpression;
import calrira.object.ObjectDerefExpression;
import calrira.symbolic.AnythingPattern;
import calrira.symbolic.BasicTransformationRule;
import calrira.symbolic.ConstrainedPattern;
import calrira.symbolic.FunctionPattern;
import calrira.symbolic.MultiPattern;
import calrira.symbolic.TransformationRule;
import calrira.text.BasicRegexpExpression;
import calrira.text.BasicSubstitutionExpression;
import calrira.text.InterpolatedStringExpression;
import calrira.units.DimensionList;
import calrira.units.ExistsException;
import calrira.units.Unit;

import java.util.Stack;
import java.util.Vector;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

// Semantic actions of the Calrira grammar; each case reduces one production.
class CUP$CalriraParser$actions {
  /**
   * Owning parser, shared by every reduction of one parse. Actions read parser.env and write the
   * parser's program, function, unit, interface and class sources, plus the currentClass and
   * currentInterface fields that carry state from an opening reduction to the member reductions
   * after it. Only case 1 uses the actions_parser argument instead, to stop parsing.
   */
  private final CalriraParser parser;

  /**
   * Binds the actions to a single parser instance, so a value one reduction stores on it, such as
   * currentClass, is what later reductions of the same parse see.
   */
  CUP$CalriraParser$actions(CalriraParser parser) {
    this.parser = parser;
  }

  /**
   * Runs the action for production act_num. The production's right-hand symbols are the top
   * entries of stack, so for a production of n symbols the first is at parse_top-(n-1) and the
   * last at parse_top; each case casts their value fields to the types it expects. The returned
   * Symbol carries the produced nonterminal id, the left position of the first symbol, the right
   * position of the last, and the built value. Example: a three-symbol operator production reads
   * operands at parse_top-2 and parse_top-0 and spans from the first operand's left to the
   * second's right.
   */
  public final Symbol CUP$CalriraParser$do_action(
      int           act_num,
      lr_parser     actions_parser,
      Stack         stack,
      int           parse_top)
    throws Exception
  {
    /* Symbol object for return from actions */
    Symbol RESULT;

    switch (act_num) {
    // Start production. The statement list of the whole input is optimized exactly once here, and
    // the optimized form is both stored in parser.program, where the parse's result is kept, and
    // returned as the symbol value.
    case 0: {
        int stmtListleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int stmtListright = ((Symbol)stack.elementAt(parse_top-0)).right;
        StatementList stmtList = (StatementList)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.program = stmtList.optimize();
        RESULT = new Symbol(1, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, parser.program);
      }
      break;

    // Accept production of two symbols: the value of the first is carried up and the second only
    // sets the right end of the span. done_parsing is called after RESULT is built, so the parser
    // stops as soon as this reduction returns.
    case 1: {
        int rleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(0, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
        actions_parser.done_parsing();
      }
      break;

    // Single-symbol pass-through: the child's expression becomes this nonterminal's value
    // unchanged, with the child's own span.
    case 2: {
        int rleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(3, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
      }
      break;

    case 3: {
        int rleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(3, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
      }
      break;

    // Same pass-through as the cases above, but producing a different nonterminal id.
    case 4: {
        int rleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(4, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
      }
      break;

    // Two-symbol form that keeps the first symbol's expression; the trailing symbol is not read
    // and only extends the span to its right end.
    case 5: {
        int rleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(4, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
      }
      break;

    // Left-recursive growth of a statement list. The StatementList built so far is appended to in
    // place and passed up as the same object, so a run of n statements makes one list through one
    // case 7 reduction followed by n-1 of these. Statements whose value is null, as the empty
    // productions in cases 22 to 24 yield, are skipped, so the list never holds null entries.
    case 6: {
        int listleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int listright = ((Symbol)stack.elementAt(parse_top-1)).right;
        StatementList listexpr = (StatementList)((Symbol) stack.elementAt(parse_top-1)).value;
        int sleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int sright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        if (eexpr != null)
          listexpr.append(eexpr);
        RESULT = new Symbol(5, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, listexpr);
      }
      break;

    // Starts a StatementList from the first statement. A first statement without a value still
    // yields a list, just an empty one, so case 6 always has a list to append to.
    case 7: {
        StatementList list;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        list = new StatementList();
        if (eexpr != null)              // may be null for empty statement
          list.append(eexpr);
        RESULT = new Symbol(5, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, list);
      }
      break;

    // Three-symbol block whose middle symbol is the statement list. optimize() collapses it into
    // the single Expression that becomes the block's value, while the span runs from the first
    // outer symbol to the last.
    case 8: {
        Expression e;
        int rleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-1)).right;
        StatementList s = (StatementList)((Symbol) stack.elementAt(parse_top-1)).value;
        e = s.optimize();
        RESULT = new Symbol(2, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, e);
      }
      break;

    // A two-symbol block with nothing between its symbols yields the shared VoidExpression.VOID
    // instead of an empty list, so every empty block has the same value object.
    case 9: {
        Expression e;
        e = VoidExpression.VOID;
        RESULT = new Symbol(2, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, e);
      }
      break;

    // Statement forms of two symbols share this action: each keeps the first symbol's expression,
    // and the second symbol only stretches the span to its right end.
    case 10:
    case 11:
    case 12:
    case 13: {
        int rleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(6, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
      }
      break;

    // Seven single-symbol statement forms: the child's expression becomes the statement unchanged.
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20: {
        int rleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(6, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
      }
      break;

    // A try expression is used as a statement directly, with no wrapper node.
    case 21: {
        int Fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int Fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        TryExpression eexpr = (TryExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(6, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, eexpr);
      }
      break;

    // Two-symbol statements with no value. The null they produce is dropped by cases 6 and 7, so
    // they leave no entry in the statement list.
    case 22:
    case 23: {
        RESULT = new Symbol(6, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // One-symbol statement with no value; like cases 22 and 23 it yields null, which the
    // list-building cases skip.
    case 24: {
        RESULT = new Symbol(6, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Fourteen single-symbol productions share this action; each yields null, so whatever value
    // its symbol carried is discarded and only the span is kept.
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38: {
        RESULT = new Symbol(58, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Return with a value: the expression in the last symbol is wrapped in a new ReturnExpression,
    // and the span starts at the symbol before it.
    case 39: {
        ReturnExpression r;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        r = new ReturnExpression(expr);
        RESULT = new Symbol(38, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, r);
      }
      break;

    // A return without a value reuses the shared ReturnExpression.NO_RETURN, so every valueless
    // return in a program is the same object. Case 47 relies on its child count to leave such
    // returns alone.
    case 40: {
        ReturnExpression r;
        r = ReturnExpression.NO_RETURN;
        RESULT = new Symbol(38, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, r);
      }
      break;

    // next without anything after it; cases 42 and 43 add a label name and, in 43, also an
    // expression taken from the last symbol.
    case 41: {
        NextExpression r;
        r = new NextExpression();
        RESULT = new Symbol(39, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, r);
      }
      break;

    case 42: {
        NextExpression r;
        int idleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int idright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String id = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        r = new NextExpression(id);
        RESULT = new Symbol(39, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, r);
      }
      break;

    case 43: {
        NextExpression r;
        int idleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int idright = ((Symbol)stack.elementAt(parse_top-1)).right;
        String id = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        r = new NextExpression(id, expr);
        RESULT = new Symbol(39, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, r);
      }
      break;

    // break without a label; case 45 passes the label name given as its second symbol.
    case 44: {
        BreakExpression r;
        r = new BreakExpression();
        RESULT = new Symbol(40, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, r);
      }
      break;

    case 45: {
        BreakExpression r;
        int idleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int idright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String id = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        r = new BreakExpression(id);
        RESULT = new Symbol(40, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, r);
      }
      break;

    // Three-symbol function definition: signature, an unread middle symbol, body. The security
    // helper's check runs before anything is stored, so if it throws, no definition is registered.
    // The definition is added to parser.funcSource under the signature's name during parsing, not
    // when the program runs, and the body is kept exactly as parsed, without the return unwrapping
    // of case 47. The reduction's value is null, so case 6 leaves no statement behind.
    case 46: {
        int nleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int nright = ((Symbol)stack.elementAt(parse_top-2)).right;
        FunctionSignature n = (FunctionSignature)((Symbol) stack.elementAt(parse_top-2)).value;
        int ubleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int ubright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression ub = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;

        parser.env.getSecurityHelper().checkDefineFunction();
        parser.funcSource.addFunctionDefinition(n.getName(),
          new BasicFunctionDefinition(n, ub));
        RESULT = new Symbol(54, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Four-symbol function definition with the same check and parse-time registration as case 46.
    // Before it is stored, return statements at the top level of the body are unwrapped so that
    // the function's value is the returned expression itself.
    case 47: {
        int nleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int nright = ((Symbol)stack.elementAt(parse_top-3)).right;
        FunctionSignature n = (FunctionSignature)((Symbol) stack.elementAt(parse_top-3)).value;
        int ubleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int ubright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression ub = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;

        parser.env.getSecurityHelper().checkDefineFunction();

        // If our expression is a return statement, use only
        // what is after the return statement.
        Expression e;
        // Example: a body that is just a return of x+1 is a ReturnExpression whose child 0 is x+1,
        // so x+1 becomes the body.
        if (ub instanceof ReturnExpression) {
          e = ((ReturnExpression)ub).getChild(0);
        } else {
          e = ub;
        }

        // Unwrap a return statement that is the last value in
        // a ListExpression-valued function body
        if (e instanceof ListExpression) {
          // Example: a list body of two children, an assignment y = 2 followed by a return of y,
          // has n2 = 2 and idx = 1; child 1 is a ReturnExpression with one child, so it is
          // replaced by y itself. A valueless return at the end has no children and stays; an
          // empty list is passed over by the n2 > 0 test.
          int n2 = e.getChildCount() ;
          if (n2 > 0) {
            int idx = n2 -1 ;
            ListExpression x = (ListExpression) e ;
            Expression lastexpr = x.getChild(idx) ;
            if (lastexpr instanceof ReturnExpression) {
              ReturnExpression r = (ReturnExpression) lastexpr ;
              if (r.getChildCount() > 0) {
                // Only the last child of the list is rewritten; returns earlier in the list are
                // left as they are.
                x.setChild(idx, r.getChild(0), parser.env) ;
              }
            }
          }
        }

        // The name used for lookup comes from the signature, so a later definition with the same
        // name goes to the same funcSource entry.
        parser.funcSource.addFunctionDefinition(n.getName(),
          new BasicFunctionDefinition(n, e));
        RESULT = new Symbol(54, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Pairs a name with the parameter list after it into a FunctionSignature, the value type that
    // the function, method and interface-signature actions read.
    case 48: {
        int idleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int idright = ((Symbol)stack.elementAt(parse_top-1)).right;
        String id = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int sigfleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int sigfright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression sigfExpr = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        FunctionSignature sig = new FunctionSignature(id, sigfExpr);
        RESULT = new Symbol(69, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, sig);
      }
      break;

    // Three symbols: an expression, an unread separator and a member name, combined into an
    // ObjectDerefExpression of that expression and name.
    case 49: {
        ObjectDerefExpression result;
        int ileft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int iright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int nleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int nright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ObjectDerefExpression(expr, name);
        RESULT = new Symbol(30, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Alternatives of one nonterminal: whatever expression the single child built, whether plain
    // expression, call or pattern, is passed up unchanged.
    case 50:
    case 51: {
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(31, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, f);
      }
      break;

    case 52: {
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        FunctionCallExpression f = (FunctionCallExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(31, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, f);
      }
      break;

    case 53: {
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        FunctionPattern f = (FunctionPattern)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(31, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, f);
      }
      break;

    case 54:
    case 55:
    case 56:
    case 57: {
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(31, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, f);
      }
      break;

    // A target expression and a call form joined into a MethodCallExpression; the
    // FunctionCallExpression built by case 127 supplies the name and argument list.
    case 58: {
        MethodCallExpression result;
        int ileft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int iright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        FunctionCallExpression f = (FunctionCallExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new MethodCallExpression(expr, f);
        RESULT = new Symbol(32, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Object creation from a name alone; case 60 adds an argument list, and case 61 takes an
    // expression instead of a name at parse_top-3, with the list in the last symbol of four.
    case 59: {
        NewExpression result;
        int x1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        String objectName = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new NewExpression(objectName);
        RESULT = new Symbol(41, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 60: {
        NewExpression result;
        int x1left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-1)).right;
        String objectName = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int lleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int lright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression list = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new NewExpression(objectName, list);
        RESULT = new Symbol(41, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 61: {
        MetaNewExpression result;
        int x1left = ((Symbol)stack.elementAt(parse_top-3)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int lleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int lright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression list = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new MetaNewExpression(expr, list);
        RESULT = new Symbol(42, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Help request on a name, built as a SymbolExpression with flag false. Case 63 takes three
    // symbols and passes true for the flag.
    case 62: {
        HelpExpression result;
        int nameleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int nameright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new HelpExpression(new SymbolExpression(name), false);
        RESULT = new Symbol(24, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 63: {
        HelpExpression result;
        int nameleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int nameright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new HelpExpression(new SymbolExpression(name), true);
        RESULT = new Symbol(24, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Both values are read but nothing is built or registered; the reduction yields null.
    case 64: {
        int x1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int x2left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int x2right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Object x2 = ((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(56, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Adds a date input format at parse time to the simple date parser. Date literals reduced
    // after this point, in case 226, go through the same date parser manager that now holds the
    // format.
    case 65: {
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String format = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.env.getDateParserManager().getSimpleDateParser().addFormat(format);
        RESULT = new Symbol(55, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Replaces the environment's output date formatter with one built from the pattern string, at
    // parse time rather than when the program runs.
    case 66: {
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String format = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.env.setOutputDateFormatter(new SimpleCalriraDateFormatter(format));
        RESULT = new Symbol(57, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Definition that registers name both as a unit prefix and as a unit. The reduction yields
    // null whether or not anything is registered.
    case 67: {
        int x1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int x2left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int x2right = ((Symbol)stack.elementAt(parse_top-0)).right;
        // The defining expression is evaluated here, during parsing, so what gets registered is
        // its value at this moment rather than the expression itself.
        Expression ev = ((Expression)((Symbol) stack.elementAt(parse_top-0)).value).evaluate(parser.env);

        // Only a unit-valued result can be registered; any other value prints a message naming the
        // symbol and defines nothing, leaving the parse running.
        if (ev instanceof UnitExpression) {
          Unit u = ((UnitExpression) ev).getUnit();

          parser.env.getUnitManager().addPrefix(name, u);
          parser.uSrc.add(name, u);
        } else {
          parser.env.outputln("Expression not numeric when defining " + name);
        }
        RESULT = new Symbol(12, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Sets the default output formatter for a named dimension list. The format expression is
    // passed unevaluated to the formatter manager together with parser.env.
    case 68: {
        int x1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression format = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;

        DimensionList dim = parser.env.getDimensionListManager().getDimensionList(name);
        // An unknown dimension-list name prints a message and skips the call. A
        // ConformanceException from setFormatter is caught and reported with the formatted format
        // expression, so neither case stops the parse.
        if (dim == null) {
          parser.env.outputln("Dimension list not defined for name " + name);
        } else {
          try {
            parser.env.getUnitFormatterManager().setFormatter(dim, format, parser.env);
          } catch (ConformanceException ce) {
            parser.env.outputln("Conformance exception when setting default formatter for " + name + " to " + parser.env.format(format) + ":\n " + ce.getMessage());
          }
        }
        RESULT = new Symbol(9, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Same parse-time evaluation as case 67, but a unit-valued result is registered only as a
    // prefix, not in parser.uSrc.
    case 69: {
        int x1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression ev = ((Expression)((Symbol) stack.elementAt(parse_top-0)).value).evaluate(parser.env);

        if (ev instanceof UnitExpression) {
          Unit u = ((UnitExpression) ev).getUnit();

          parser.env.getUnitManager().addPrefix(name, u);
        } else {
          parser.env.outputln("Expression not numeric when defining " + name);
        }
        RESULT = new Symbol(8, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Same parse-time evaluation as case 67, but a unit-valued result is added only to
    // parser.uSrc, not as a prefix.
    case 70: {
        int x1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int x1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int x2left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int x2right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression ev = ((Expression)((Symbol) stack.elementAt(parse_top-0)).value).evaluate(parser.env);

        if (ev instanceof UnitExpression) {
          Unit u = ((UnitExpression) ev).getUnit();

          parser.uSrc.add(name, u);
        } else {
          parser.env.outputln("Expression not numeric when defining " + name);
        }
        RESULT = new Symbol(7, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Unconditional transformation rule: from and to are stored in a BasicTransformationRule with
    // a null condition and added to the rule manager during parsing. The rule goes to whichever
    // rule set case 258 made current, if any.
    case 71: {
        int fleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression from = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int tleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int tright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression to = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;

        parser.env.getTransformationRuleManager().addRule(
                new BasicTransformationRule(from, to, null), parser.env);
        RESULT = new Symbol(53, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Five-symbol rule with a condition between the two patterns; the condition, read at
    // parse_top-2, becomes the rule's third argument in place of null.
    case 72: {
        int fleft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression from = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int cleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int cright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression cond = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int tleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int tright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression to = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;

        parser.env.getTransformationRuleManager().addRule(
                new BasicTransformationRule(from, to, cond), parser.env);
        RESULT = new Symbol(53, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Defines a new dimension id1 with base unit id2. The unit that addDimension returns is added
    // to parser.uSrc under id2, and its dimension list is named id1.
    case 73: {
        int ileft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int iright = ((Symbol)stack.elementAt(parse_top-2)).right;
        String id1 = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int i2left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int i2right = ((Symbol)stack.elementAt(parse_top-0)).right;
        String id2 = (String)((Symbol) stack.elementAt(parse_top-0)).value;

        // If addDimension throws ExistsException, neither the unit nor the list name is recorded;
        // if only addDefinition throws, the unit is already in parser.uSrc. Either way the message
        // names id1 and parsing continues.
        try {
          Unit u = parser.env.getDimensionManager().addDimension(id1, id2);
          parser.uSrc.add(id2, u);
          parser.env.getDimensionListManager().addDefinition(id1, u.getDimensionList());
        } catch (ExistsException ee) {
          parser.env.outputln("Unit " + id1 + " exists");
        }
        RESULT = new Symbol(11, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Names the dimension list of a unit-valued expression: the expression is evaluated at parse
    // time and its unit's dimension list is stored under name.
    case 74: {
        int ileft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int iright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression dim = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int x2left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int x2right = ((Symbol)stack.elementAt(parse_top-0)).right;
        String name = (String)((Symbol) stack.elementAt(parse_top-0)).value;

        Expression e = dim.evaluate(parser.env);

        // A non-unit value prints a message; a name already taken raises ExistsException, reported
        // as an existing combination. Neither stops the parse.
        if (e instanceof UnitExpression) {
          Unit u = ((UnitExpression) e).getUnit();

          try {
            parser.env.getDimensionListManager().addDefinition(name, u.getDimensionList());
          } catch (ExistsException ee) {
            parser.env.outputln("Combination exists for " + name);
          }
        } else {
          parser.env.outputln("Expression not numeric when defining " + name);
        }
        RESULT = new Symbol(13, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Function literal: parameter list at parse_top-2, body at parse_top-1, with one symbol before
    // and one after; two productions of that shape share this action.
    case 75:
    case 76: {
        BasicFunctionDefinition result;
        int fleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-2)).right;
        BasicListExpression f = (BasicListExpression)((Symbol) stack.elementAt(parse_top-2)).value;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new BasicFunctionDefinition(f, e);
        RESULT = new Symbol(67, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Parameter list with nothing for a body: the function is created with VoidExpression.VOID as
    // its body.
    case 77: {
        BasicFunctionDefinition result;
        int xleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int xright = ((Symbol)stack.elementAt(parse_top-1)).right;
        BasicListExpression x = (BasicListExpression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new BasicFunctionDefinition(x, VoidExpression.VOID);
        RESULT = new Symbol(67, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Five-symbol literal whose body is a statement list, optimized into a single expression
    // before it is stored.
    case 78: {
        BasicFunctionDefinition result;
        int sigleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int sigright = ((Symbol)stack.elementAt(parse_top-3)).right;
        BasicListExpression sig = (BasicListExpression)((Symbol) stack.elementAt(parse_top-3)).value;
        int bleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int bright = ((Symbol)stack.elementAt(parse_top-1)).right;
        StatementList b = (StatementList)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new BasicFunctionDefinition(sig, b.optimize());
        RESULT = new Symbol(67, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Function literal with no parameters: a new empty BasicListExpression stands for the
    // parameter list. Case 80 does the same with a statement-list body, optimized first.
    case 79: {
        BasicFunctionDefinition result;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new BasicFunctionDefinition(new BasicListExpression(0), e);
        RESULT = new Symbol(67, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 80: {
        BasicFunctionDefinition result;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        StatementList e = (StatementList)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new BasicFunctionDefinition(new BasicListExpression(0), e.optimize());
        RESULT = new Symbol(67, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Bracketed argument list: the inner list built by cases 87 to 90 is passed up as is, and the
    // span covers both outer symbols.
    case 81: {
        BasicListExpression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        BasicListExpression elist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = elist;
        RESULT = new Symbol(68, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // A single element in brackets is wrapped in a new one-element list, so callers always receive
    // a BasicListExpression.
    case 82: {
        BasicListExpression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new BasicListExpression(1);
        result.appendChild(expr);
        RESULT = new Symbol(68, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Empty brackets yield a new empty list rather than null, so code reading the list can always
    // ask for its child count.
    case 83: {
        BasicListExpression result;
        result = new BasicListExpression(0);
        RESULT = new Symbol(68, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Same three shapes as cases 81 to 83, producing a different nonterminal id.
    case 84: {
        BasicListExpression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        BasicListExpression elist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = elist;
        RESULT = new Symbol(47, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 85: {
        BasicListExpression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new BasicListExpression(1);
        result.appendChild(expr);
        RESULT = new Symbol(47, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 86: {
        BasicListExpression result;
        result = new BasicListExpression(0);
        RESULT = new Symbol(47, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Appends the last element to the list already built and passes the same object up, so a long
    // list grows in place. This form has four symbols, with two unread symbols between the list
    // and the new element.
    case 87: {
        BasicListExpression result;
        int elistleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int elistright = ((Symbol)stack.elementAt(parse_top-3)).right;
        BasicListExpression sigexpressionlist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-3)).value;
        int lastelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int lastelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression lastelem = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        sigexpressionlist.appendChild(lastelem);
        result = sigexpressionlist;
        RESULT = new Symbol(48, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // First pair of a list: a new two-element list holds the first and last values. Example: for
    // elements a, b and c, case 90 builds [a, b] and case 89 appends c, giving [a, b, c].
    case 88: {
        BasicListExpression result;
        int firstelemleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int firstelemright = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression firstelem = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int lastelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int lastelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression lastelem = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new BasicListExpression(2);
        result.appendChild(firstelem);
        result.appendChild(lastelem);
        RESULT = new Symbol(48, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Three-symbol form of case 87: the element after one unread separator is appended in place to
    // the existing list.
    case 89: {
        BasicListExpression result;
        int elistleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int elistright = ((Symbol)stack.elementAt(parse_top-2)).right;
        BasicListExpression sigexpressionlist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-2)).value;
        int lastelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int lastelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression lastelem = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        sigexpressionlist.appendChild(lastelem);
        result = sigexpressionlist;
        RESULT = new Symbol(48, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Three-symbol form of case 88: starts a new list of two from the elements on both sides of
    // the separator.
    case 90: {
        BasicListExpression result;
        int firstelemleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int firstelemright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression firstelem = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int lastelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int lastelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression lastelem = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new BasicListExpression(2);
        result.appendChild(firstelem);
        result.appendChild(lastelem);
        RESULT = new Symbol(48, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Single list elements of several kinds are passed up unchanged as this nonterminal's value.
    case 91:
    case 92:
    case 93:
    case 94:
    case 96: {
        Expression result;
        int firstelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int firstelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression firstelem = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = firstelem;
        RESULT = new Symbol(14, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // A function literal can itself be a list element; its BasicFunctionDefinition is passed up
    // without change.
    case 95: {
        int firstelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int firstelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicFunctionDefinition firstelem = (BasicFunctionDefinition)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(14, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, firstelem);
      }
      break;

    // Variable declarations and solve expressions can also be list elements; they are passed up
    // unchanged in this case and the next.
    case 97: {
        Expression result;
        int firstelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int firstelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        VariableDeclarationExpression firstelem = (VariableDeclarationExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = firstelem;
        RESULT = new Symbol(14, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 98: {
        Expression result;
        int firstelemleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int firstelemright = ((Symbol)stack.elementAt(parse_top-0)).right;
        SolveExpression firstelem = (SolveExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = firstelem;
        RESULT = new Symbol(14, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // For loop over a parameter list, in five symbols: the list at parse_top-3, the start
    // expression at parse_top-2 and the body last. The loop has no label, so null is passed as the
    // fourth argument.
    case 99: {
        ForLoop result;
        int paramlistleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int paramlistright = ((Symbol)stack.elementAt(parse_top-3)).right;
        BasicListExpression paramlist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-3)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(paramlist, initialExpr, body1, null);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Same as case 99 with one more symbol between the parameter list and the start expression, so
    // each read position moves one further down the stack.
    case 100: {
        ForLoop result;
        int paramlistleft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int paramlistright = ((Symbol)stack.elementAt(parse_top-4)).right;
        BasicListExpression paramlist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-4)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(paramlist, initialExpr, body1, null);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-5)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // For loop over a single variable name instead of a parameter list; case 102 is the same one
    // symbol shorter, with the name at parse_top-3.
    case 101: {
        ForLoop result;
        int paramlistleft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int paramlistright = ((Symbol)stack.elementAt(parse_top-4)).right;
        String variableName = (String)((Symbol) stack.elementAt(parse_top-4)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(variableName, initialExpr, body1, null);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-5)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 102: {
        ForLoop result;
        int paramlistleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int paramlistright = ((Symbol)stack.elementAt(parse_top-3)).right;
        String variableName = (String)((Symbol) stack.elementAt(parse_top-3)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(variableName, initialExpr, body1, null);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Labeled for loop: the label is the first of eight symbols and is passed as the loop's last
    // argument, so labeled next and break (cases 42, 43 and 45) can name it.
    case 103: {
        ForLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-7)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-7)).right;
        String labelName = (String)((Symbol) stack.elementAt(parse_top-7)).value;
        int lleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int lright = ((Symbol)stack.elementAt(parse_top-3)).right;
        BasicListExpression paramlist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-3)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(paramlist, initialExpr, body1, labelName);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-7)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Nine-symbol labeled form with the extra symbol of case 100; case 105 and case 106 repeat
    // cases 104 and 103 with a variable name in place of the list.
    case 104: {
        ForLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-8)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-8)).right;
        String labelName = (String)((Symbol) stack.elementAt(parse_top-8)).value;
        int lleft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int lright = ((Symbol)stack.elementAt(parse_top-4)).right;
        BasicListExpression paramlist = (BasicListExpression)((Symbol) stack.elementAt(parse_top-4)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(paramlist, initialExpr, body1, labelName);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-8)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 105: {
        ForLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-8)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-8)).right;
        String labelName = (String)((Symbol) stack.elementAt(parse_top-8)).value;
        int lleft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int lright = ((Symbol)stack.elementAt(parse_top-4)).right;
        String listParam = (String)((Symbol) stack.elementAt(parse_top-4)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(listParam, initialExpr, body1, labelName);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-8)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 106: {
        ForLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-7)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-7)).right;
        String labelName = (String)((Symbol) stack.elementAt(parse_top-7)).value;
        int lleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int lright = ((Symbol)stack.elementAt(parse_top-3)).right;
        String listParam = (String)((Symbol) stack.elementAt(parse_top-3)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ForLoop(listParam, initialExpr, body1, labelName);
        RESULT = new Symbol(61, ((Symbol)stack.elementAt(parse_top-7)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // For loop whose iteration target is a general expression, used as the place each value is
    // assigned to.
    case 107: {
        MultiForLoop result = null;
        int iteratorleft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int iteratorright = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression iterator = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        // Only an AssignableExpression can take each iteration's value. Any other expression is
        // reported to the parser as a fatal error with its formatted text, and result stays null
        // in that branch.
        if (iterator instanceof AssignableExpression) {
          result = new MultiForLoop((AssignableExpression) iterator,
                  initialExpr, body1, null);
        } else {
          parser.report_fatal_error("Cannot assign to expression " +
                  parser.env.format(iterator), null);
        }
        RESULT = new Symbol(62, ((Symbol)stack.elementAt(parse_top-5)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Labeled form of case 107: the label is the first of nine symbols and becomes the loop's last
    // argument.
    case 108: {
        MultiForLoop result = null;
        int labelleft = ((Symbol)stack.elementAt(parse_top-8)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-8)).right;
        String labelName = (String)((Symbol) stack.elementAt(parse_top-8)).value;
        int iteratorleft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int iteratorright = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression iterator = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int body1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int body1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression body1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        if (iterator instanceof AssignableExpression) {
          result = new MultiForLoop((AssignableExpression) iterator,
                  initialExpr, body1, labelName);
        } else {
          parser.report_fatal_error("Cannot assign to expression " +
                  parser.env.format(iterator), null);
        }
        RESULT = new Symbol(62, ((Symbol)stack.elementAt(parse_top-8)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // While loop: condition at parse_top-2, body last. Case 110 is the labeled form, with the
    // label as the first of seven symbols.
    case 109: {
        WhileLoop result;
        int cleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int cright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression c = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int b1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int b1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression b = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new WhileLoop(c,b);
        RESULT = new Symbol(59, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 110: {
        WhileLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-6)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-6)).right;
        String label = (String)((Symbol) stack.elementAt(parse_top-6)).value;
        int cleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int cright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression c = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int b1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int b1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression b = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new WhileLoop(c,b,label);
        RESULT = new Symbol(59, ((Symbol)stack.elementAt(parse_top-6)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Do-while loop: the body comes before the condition, at parse_top-3 and parse_top-1, and a
    // last unread symbol closes the form. Case 112 has one more symbol in front of the body.
    case 111: {
        DoWhileLoop result;
        int eleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int cleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int cright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoWhileLoop(e,c);
        RESULT = new Symbol(60, ((Symbol)stack.elementAt(parse_top-5)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 112: {
        DoWhileLoop result;
        int e1left = ((Symbol)stack.elementAt(parse_top-4)).left;
        int e1right = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression e1 = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int c1left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int c1right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c1 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoWhileLoop(e1,c1);
        RESULT = new Symbol(60, ((Symbol)stack.elementAt(parse_top-6)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Labeled do-while forms: the label is the first symbol, and the body and condition positions
    // match cases 111 and 112.
    case 113: {
        DoWhileLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-8)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-8)).right;
        String label = (String)((Symbol) stack.elementAt(parse_top-8)).value;
        int e3left = ((Symbol)stack.elementAt(parse_top-3)).left;
        int e3right = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression e3 = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int c3left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int c3right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c3 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoWhileLoop(e3,c3,label);
        RESULT = new Symbol(60, ((Symbol)stack.elementAt(parse_top-8)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 114: {
        DoWhileLoop result;
        int labell5left = ((Symbol)stack.elementAt(parse_top-9)).left;
        int labell5right = ((Symbol)stack.elementAt(parse_top-9)).right;
        String labell5 = (String)((Symbol) stack.elementAt(parse_top-9)).value;
        int e5left = ((Symbol)stack.elementAt(parse_top-4)).left;
        int e5right = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression e5 = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int c5left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int c5right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c5 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoWhileLoop(e5,c5,labell5);
        RESULT = new Symbol(60, ((Symbol)stack.elementAt(parse_top-9)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Until loop, built like case 109; case 116 is its labeled form.
    case 115: {
        UntilLoop result;
        int cleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int cright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression c = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int b1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int b1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression b = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new UntilLoop(c,b);
        RESULT = new Symbol(63, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 116: {
        UntilLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-6)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-6)).right;
        String label = (String)((Symbol) stack.elementAt(parse_top-6)).value;
        int cleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int cright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression c = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int b1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int b1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression b = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new UntilLoop(c,b,label);
        RESULT = new Symbol(63, ((Symbol)stack.elementAt(parse_top-6)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Do-until loops, with the same symbol layout as the do-while cases 111 to 114.
    case 117: {
        DoUntilLoop result;
        int eleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int cleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int cright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoUntilLoop(e,c);
        RESULT = new Symbol(64, ((Symbol)stack.elementAt(parse_top-5)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 118: {
        DoUntilLoop result;
        int e1left = ((Symbol)stack.elementAt(parse_top-4)).left;
        int e1right = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression e1 = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int c1left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int c1right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c1 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoUntilLoop(e1,c1);
        RESULT = new Symbol(64, ((Symbol)stack.elementAt(parse_top-6)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 119: {
        DoUntilLoop result;
        int labelleft = ((Symbol)stack.elementAt(parse_top-8)).left;
        int labelright = ((Symbol)stack.elementAt(parse_top-8)).right;
        String label = (String)((Symbol) stack.elementAt(parse_top-8)).value;
        int e3left = ((Symbol)stack.elementAt(parse_top-3)).left;
        int e3right = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression e3 = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int c3left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int c3right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c3 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoUntilLoop(e3,c3,label);
        RESULT = new Symbol(64, ((Symbol)stack.elementAt(parse_top-8)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 120: {
        DoUntilLoop result;
        int labell5left = ((Symbol)stack.elementAt(parse_top-9)).left;
        int labell5right = ((Symbol)stack.elementAt(parse_top-9)).right;
        String labell5 = (String)((Symbol) stack.elementAt(parse_top-9)).value;
        int e5left = ((Symbol)stack.elementAt(parse_top-4)).left;
        int e5right = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression e5 = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int c5left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int c5right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c5 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new DoUntilLoop(e5,c5,labell5);
        RESULT = new Symbol(64, ((Symbol)stack.elementAt(parse_top-9)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Try form of six symbols: the guarded expression at parse_top-3 and the second expression
    // last.
    case 121: {
        TryExpression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int e1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int e1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new TryExpression(e, e1);
        RESULT = new Symbol(82, ((Symbol)stack.elementAt(parse_top-5)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Conditional of five symbols with a single branch: the flag at parse_top-3, the branch at
    // parse_top-1. It passes true as the last constructor argument, unlike the three-operand form
    // of case 155, which passes false.
    case 122: {
        ConditionalExpression result;
        int flagLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int flagRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression flagExpr = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int exprLeft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int exprRight = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new ConditionalExpression(flagExpr,expr,true);
        RESULT = new Symbol(65, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Conditional with both branches, seven symbols, also passing true.
    case 123: {
        ConditionalExpression result;
        int flagLeft = ((Symbol)stack.elementAt(parse_top-5)).left;
        int flagRight = ((Symbol)stack.elementAt(parse_top-5)).right;
        Expression flagExpr = (Expression)((Symbol) stack.elementAt(parse_top-5)).value;
        int expr1Left = ((Symbol)stack.elementAt(parse_top-3)).left;
        int expr1Right = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression expr1 = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int expr2Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int expr2Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression expr2 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new ConditionalExpression(flagExpr,expr1,expr2,true);
        RESULT = new Symbol(65, ((Symbol)stack.elementAt(parse_top-6)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Shorter forms of cases 122 and 123 with no closing symbol after the last branch; they take
    // the same constructor calls.
    case 124: {
        ConditionalExpression result;
        int flagLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int flagRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression flagExpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int exprLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int exprRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression expr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConditionalExpression(flagExpr,expr,true);
        RESULT = new Symbol(65, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 125: {
        ConditionalExpression result;
        int flagLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int flagRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression flagExpr = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int expr1Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int expr1Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression expr1 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        int expr2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int expr2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression expr2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConditionalExpression(flagExpr,expr1,expr2,true);
        RESULT = new Symbol(65, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Three symbols of which only the last carries the value; the first two only set the start of
    // the span.
    case 126: {
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(66, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, e);
      }
      break;

    // Name followed by an argument list gives a FunctionCallExpression. Case 128 builds a
    // FunctionPattern from the same shape, for use in transformation rules.
    case 127: {
        FunctionCallExpression result;
        int fleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-1)).right;
        String funcname = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int fcleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fcright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression param = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new FunctionCallExpression(funcname,param);
        RESULT = new Symbol(25, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 128: {
        FunctionPattern result;
        int fleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-1)).right;
        String funcname = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int fcleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fcright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression param = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new FunctionPattern(funcname,param);
        RESULT = new Symbol(26, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Eval call. The expression to evaluate is the first argument.
    case 129: {
        EvalExpression result;
        int listLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int listRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression list = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;

        boolean allowUnits = false;
        boolean forceVerbatim = false;

        // Optional flags come from the second and third arguments and are tested with Truth.isTrue
        // against parser.env now, during parsing, not when the eval runs. Example: a two-element
        // argument list sets allowUnits from child 1 and leaves forceVerbatim false, since a count
        // of 2 is not above 2.
        if (list.getChildCount() > 1) {
          allowUnits = Truth.isTrue(parser.env, list.getChild(1));
        }
        if (list.getChildCount() > 2) {
          forceVerbatim = Truth.isTrue(parser.env, list.getChild(2));
        }

        result = new EvalExpression(list.getChild(0), allowUnits, forceVerbatim);
        RESULT = new Symbol(27, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Wraps the whole argument list, unexamined, in an UnsafeEvalExpression.
    case 130: {
        UnsafeEvalExpression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression e = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new UnsafeEvalExpression(e);
        RESULT = new Symbol(28, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // noEval takes exactly one argument; any other count is reported as a fatal error before child
    // 0 is read.
    case 131: {
        NoEvalExpression result;
        int funcArrayLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int funcArrayRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression funcArray = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        if(funcArray.getChildCount() != 1)
          parser.report_fatal_error("noEval[x] must have exactly 1 argument.", null);

        result = new NoEvalExpression(funcArray.getChild(0));
        RESULT = new Symbol(29, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Declaration of a constrained variable, built from a ConstraintDefinition. Case 135 takes the
    // same definition without the leading symbol.
    case 132: {
        VariableDeclarationExpression result;
        int fcLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fcRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        ConstraintDefinition fc = (ConstraintDefinition)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new VariableDeclarationExpression(fc);
        RESULT = new Symbol(49, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Bare declaration: the name only, with null for both constraints and initial value.
    case 133: {
        VariableDeclarationExpression result;
        int fcLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fcRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new VariableDeclarationExpression(varname, null, null);
        RESULT = new Symbol(49, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Declaration with an initial value but no constraints; the constraints argument stays null.
    case 134: {
        VariableDeclarationExpression result;
        int fcLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int fcRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int fc2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fc2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression fc2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new VariableDeclarationExpression(varname, null, fc2);
        RESULT = new Symbol(49, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 135: {
        VariableDeclarationExpression result;
        int fcLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fcRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        ConstraintDefinition fc = (ConstraintDefinition)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new VariableDeclarationExpression(fc);
        RESULT = new Symbol(49, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // One constraint name wrapped in a one-element Vector, so a single constraint and a list of
    // them reach ConstraintDefinition in the same form.
    case 136: {
        ConstraintDefinition result;
        int varnameLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int varnameRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int constraintLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int constraintRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        String constraint = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        Vector<String> v = new Vector<String>(1);
        v.addElement(constraint);
        result = new ConstraintDefinition(varname, v, null);
        RESULT = new Symbol(50, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // A list of constraints is converted by VariableDeclarationExpression.constructVector, with no
    // initial value.
    case 137: {
        ConstraintDefinition result;
        int varnameLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int varnameRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int constraintsLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int constraintsRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression constraints = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConstraintDefinition(varname, VariableDeclarationExpression.constructVector(varname, constraints), null);
        RESULT = new Symbol(50, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // List of constraints followed by an initial expression at parse_top-0, stored as the third
    // argument.
    case 138: {
        ConstraintDefinition result;
        int varnameLeft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int varnameRight = ((Symbol)stack.elementAt(parse_top-4)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-4)).value;
        int constraintsLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int constraintsRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        BasicListExpression constraints = (BasicListExpression)((Symbol) stack.elementAt(parse_top-2)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConstraintDefinition(varname, VariableDeclarationExpression.constructVector(varname, constraints), initialExpr);
        RESULT = new Symbol(50, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Single constraint with an initial expression, wrapped the same way as in case 136.
    case 139: {
        ConstraintDefinition result;
        int varnameLeft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int varnameRight = ((Symbol)stack.elementAt(parse_top-4)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-4)).value;
        int constraintLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int constraintRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        String constraint = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int initialExprLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int initialExprRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression initialExpr = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        Vector<String> v = new Vector<String>(1);
        v.addElement(constraint);
        result = new ConstraintDefinition(varname, v, initialExpr);
        RESULT = new Symbol(50, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pattern variable with one constraint; case 141 takes a list converted by constructVector, as
    // the declarations do.
    case 140: {
        ConstrainedPattern result;
        int varnameLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int varnameRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int constraintLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int constraintRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        String constraint = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        Vector<String> v = new Vector<String>(1);
        v.addElement(constraint);
        result = new ConstrainedPattern(varname, v);
        RESULT = new Symbol(51, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 141: {
        ConstrainedPattern result;
        int varnameLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int varnameRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        String varname = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int constraintsLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int constraintsRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression constraints = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConstrainedPattern(varname, VariableDeclarationExpression.constructVector(varname, constraints));
        RESULT = new Symbol(51, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pattern matching anything, built through AnythingPattern.construct from the name.
    case 142: {
        AnythingPattern result;
        int pleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int pright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String p = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = AnythingPattern.construct(p);
        RESULT = new Symbol(52, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Five symbols: a name at parse_top-3 and an expression at parse_top-1. The name's
    // AnythingPattern and the expression are combined through MultiPattern.construct.
    case 143: {
        MultiPattern result;
        int pleft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int pright = ((Symbol)stack.elementAt(parse_top-3)).right;
        String p = (String)((Symbol) stack.elementAt(parse_top-3)).value;
        int c1left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int c1right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression c1 = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = MultiPattern.construct(AnythingPattern.construct(p), c1);
        RESULT = new Symbol(52, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Equation form: the two sides are kept in a SolveExpression in their written order.
    case 144: {
        SolveExpression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new SolveExpression(leftExpression, rightExpression);
        RESULT = new Symbol(81, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Assignment. The left side must be assignable; a rejected left side reports a fatal error
    // giving its text and expression type, and result stays null.
    case 145: {
        AssignmentExpression result = null;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        // A call form on the left gets an extra hint, since the message says function definitions
        // use := rather than =.
        if (leftExpression instanceof AssignableExpression) {
          result = new AssignmentExpression((AssignableExpression) leftExpression, rightExpression);
        } else if (leftExpression instanceof FunctionCallExpression) {
          parser.report_fatal_error("Cannot assign to expression " + parser.env.format(leftExpression)
                  + " (Type is " + leftExpression.getExpressionType()
                  + ")\n  Suggestion:  Function definitions require := and not =", null);
        } else {
          parser.report_fatal_error("Cannot assign to expression " + parser.env.format(leftExpression)
                  + " (Type is " + leftExpression.getExpressionType() + ")", null);
        }
        RESULT = new Symbol(16, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Second assignment form with the same assignable check, but a shorter error message.
    case 146: {
        AssignmentExpression result = null;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        if (leftExpression instanceof AssignableExpression) {
          result = new AssignmentExpression((AssignableExpression) leftExpression, rightExpression);
        } else {
          parser.report_fatal_error("Cannot assign to expression " + parser.env.format(leftExpression), null);
        }
        RESULT = new Symbol(16, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Assignment whose right side is a date format string: the string becomes a
    // BasicDateFormatterExpression wrapping a SimpleCalriraDateFormatter, so the variable holds a
    // formatter instead of text.
    case 147: {
        AssignmentExpression result = null;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int spcleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int spcright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String spc = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        if (leftExpression instanceof AssignableExpression) {
          result = new AssignmentExpression((AssignableExpression) leftExpression,
                  new BasicDateFormatterExpression(new SimpleCalriraDateFormatter(spc)));
        } else {
          parser.report_fatal_error("Cannot assign to expression " + parser.env.format(leftExpression), null);
        }
        RESULT = new Symbol(16, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Matches the left expression against the pattern on the right as a MatchExpression.
    case 148: {
        MatchExpression result;
        int eexpr1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eexpr1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression eexpr1 = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int regexpLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int regexpRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression regexp = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new MatchExpression(eexpr1, regexp);
        RESULT = new Symbol(45, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Conversion to a target given as an expression. Case 150 takes a bracketed list as the
    // target, and case 151 turns a format string into a date formatter target.
    case 149: {
        ConverterExpression result;
        int eexprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eexprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int tunitLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int tunitRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression tunit = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConverterExpression(eexpr, tunit);
        RESULT = new Symbol(15, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 150: {
        ConverterExpression result;
        int eexprLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eexprRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression eexpr = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rangeLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rangeRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression range = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConverterExpression(eexpr, range);
        RESULT = new Symbol(15, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 151: {
        ConverterExpression result;
        int eexpr1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eexpr1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression eexpr1 = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int spc1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int spc1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        String spc1 = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConverterExpression(eexpr1, new BasicDateFormatterExpression
                                  (new SimpleCalriraDateFormatter(spc1)));
        RESULT = new Symbol(15, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Range between two expressions; case 153 passes three, from parse_top-4, parse_top-2 and
    // parse_top-0, in that order. Case 154 passes a single expression up unchanged.
    case 152: {
        RangeExpression result;
        int domainLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int domainRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression domain = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rangeLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rangeRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression range = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new RangeExpression(domain, range);
        RESULT = new Symbol(46, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 153: {
        RangeExpression result;
        int listStartLeft = ((Symbol)stack.elementAt(parse_top-4)).left;
        int listStartRight = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression start = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int eLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int iLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int iRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression i = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new RangeExpression(start, e, i);
        RESULT = new Symbol(46, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 154: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = e;
        RESULT = new Symbol(46, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Inline conditional of three operands at parse_top-4, parse_top-2 and parse_top-0, built with
    // false as the last argument.
    case 155: {
        ConditionalExpression result;
        int prec1left = ((Symbol)stack.elementAt(parse_top-4)).left;
        int prec1right = ((Symbol)stack.elementAt(parse_top-4)).right;
        Expression prec1 = (Expression)((Symbol) stack.elementAt(parse_top-4)).value;
        int eleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression r = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConditionalExpression(prec1,e,r,false);
        RESULT = new Symbol(36, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pass-through for the conditional level when no conditional operator is present.
    case 156: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = e;
        RESULT = new Symbol(36, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Two productions both build OR. BooleanAlgebraExpression.construct receives parser.env, so
    // the node it returns may differ from a plain two-child node.
    case 157:
    case 158: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = BooleanAlgebraExpression.construct(leftExpression, rightExpression,
                                                    BooleanAlgebraExpressionType.OR, parser.env);
        RESULT = new Symbol(44, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // NOR and XOR follow at the same level through the same construct call; case 161 passes a
    // single operand through.
    case 159: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = BooleanAlgebraExpression.construct(leftExpression, rightExpression,
                                                    BooleanAlgebraExpressionType.NOR, parser.env);
        RESULT = new Symbol(44, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 160: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = BooleanAlgebraExpression.construct(leftExpression, rightExpression,
                                                    BooleanAlgebraExpressionType.XOR, parser.env);
        RESULT = new Symbol(44, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 161: {
        Expression result;
        int x3left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int x3right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression x3 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = x3;
        RESULT = new Symbol(44, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // AND, NAND and IMPLIES form the next level, producing a different nonterminal than the OR
    // group; case 165 passes a single operand up.
    case 162: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = BooleanAlgebraExpression.construct(leftExpression, rightExpression,
                                                    BooleanAlgebraExpressionType.AND, parser.env);
        RESULT = new Symbol(43, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 163: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = BooleanAlgebraExpression.construct(leftExpression, rightExpression,
                                                    BooleanAlgebraExpressionType.NAND, parser.env);
        RESULT = new Symbol(43, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 164: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = BooleanAlgebraExpression.construct(leftExpression, rightExpression,
                                                    BooleanAlgebraExpressionType.IMPLIES, parser.env);
        RESULT = new Symbol(43, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 165: {
        Expression result;
        int x3left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int x3right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression x3 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = x3;
        RESULT = new Symbol(43, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Binary comparison: the ComparisonType value comes from the operator symbol itself, and the
    // two operands are appended in written order, left first.
    case 166: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int ctleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int ctright = ((Symbol)stack.elementAt(parse_top-1)).right;
        ComparisonType ct = (ComparisonType)((Symbol) stack.elementAt(parse_top-1)).value;
        int e2left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int e2right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        ComparisonExpression ce = new ComparisonExpression(ct);
        ce.appendChild(e);
        ce.appendChild(e2);
        result = ce;
        RESULT = new Symbol(35, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Three-way comparison of two operands; case 168 passes a single operand through.
    case 167: {
        Expression result;
        int e1left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int e1right = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression e1 = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int e2left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int e2right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ThreeWayComparison(e1,e2);
        RESULT = new Symbol(35, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 168: {
        Expression result;
        int alleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int alright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression all = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = all;
        RESULT = new Symbol(35, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pass-through alternatives; case 170 passes a bracketed list the same way, typed as
    // BasicListExpression.
    case 169:
    case 171: {
        Expression result;
        int bleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int bright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression b = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = b;
        RESULT = new Symbol(33, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 170: {
        BasicListExpression result;
        int clleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int clright = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression cl = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = cl;
        RESULT = new Symbol(33, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // ConformsToExpression of the two operands, in written order.
    case 172: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ConformsToExpression(leftExpression, rightExpression);
        RESULT = new Symbol(37, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Division through MultiplyExpression.divide in its own nonterminal, separate from the
    // division cases 186 and 188; case 174 passes an operand up.
    case 173: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = MultiplyExpression.divide(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(23, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 174: {
        Expression result;
        int eeleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eeright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression ee = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = ee;
        RESULT = new Symbol(23, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Addition through AddExpression.constructConservatively, which receives parser.env.
    case 175: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = AddExpression.constructConservatively(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(21, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Four-symbol addition: the two middle symbols are not read, and the right operand is added as
    // it is.
    case 176: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = AddExpression.constructConservatively(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(21, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Subtraction through AddExpression.subtract; case 178 is its four-symbol form, again without
    // reading the middle symbols.
    case 177: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = AddExpression.subtract(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(21, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 178: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = AddExpression.subtract(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(21, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Single operand passed through the additive level.
    case 179: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = leftExpression;
        RESULT = new Symbol(21, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Postfix cube: the operand before the last symbol is raised to
    // DimensionlessUnitExpression.THREE. Case 181 raises it to TWO the same way.
    case 180: {
        Expression result;
        int xleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int xright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression x = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = PowerExpression.construct(x, DimensionlessUnitExpression.THREE, parser.env);
        RESULT = new Symbol(34, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 181: {
        Expression result;
        int xleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int xright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression x = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = PowerExpression.construct(x, DimensionlessUnitExpression.TWO, parser.env);
        RESULT = new Symbol(34, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pass-through for this postfix level.
    case 182: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = e;
        RESULT = new Symbol(34, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Multiplication through MultiplyExpression.construct, which receives parser.env.
    case 183: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = MultiplyExpression.construct(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Four-symbol product whose right operand is negated first. Example: left 2 and right 3 give
    // construct(2, negate(3)), that is 2 times -3.
    case 184: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = MultiplyExpression.construct(leftExpression, MultiplyExpression.negate(rightExpression, parser.env), parser.env);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Two operands written side by side, with no symbol between them, are multiplied the same way
    // as case 183.
    case 185: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = MultiplyExpression.construct(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Two division productions share MultiplyExpression.divide; cases 187 and 189 are their
    // four-symbol forms, which negate the right operand first.
    case 186:
    case 188: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = MultiplyExpression.divide(leftExpression, rightExpression, parser.env);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 187:
    case 189: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = MultiplyExpression.divide(leftExpression, MultiplyExpression.negate(rightExpression, parser.env), parser.env);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Two modulus productions, each building a ModulusExpression directly rather than through a
    // construct helper. Cases 191 and 193 negate the right operand first.
    case 190:
    case 192: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ModulusExpression(leftExpression, rightExpression);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 191:
    case 193: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new ModulusExpression(leftExpression,
                            MultiplyExpression.negate(rightExpression, parser.env));
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // DivExpression of the two operands; case 195 negates the right operand first.
    case 194: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new DivExpression(leftExpression, rightExpression);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 195: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new DivExpression(leftExpression,
                            MultiplyExpression.negate(rightExpression, parser.env));
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Prefix negation through MultiplyExpression.negate. Case 197 drops its prefix symbol and
    // passes the operand unchanged.
    case 196: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = MultiplyExpression.negate(e, parser.env);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 197: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = e;
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Two prefix forms both build the logical complement via
    // BooleanAlgebraExpression.constructNot, without parser.env.
    case 198:
    case 199: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = BooleanAlgebraExpression.constructNot(e);
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pass-through for this prefix level.
    case 200: {
        Expression result;
        int zleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int zright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression z = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = z;
        RESULT = new Symbol(20, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Exponent of an operand and the expression after the operator symbol, built through
    // PowerExpression.construct. Case 202 negates the exponent first: base 2 and exponent 3 give 2
    // to the power -3.
    case 201: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int p1left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int p1right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression p1 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = PowerExpression.construct(e, p1, parser.env);
        RESULT = new Symbol(19, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 202: {
        Expression result;
        int leftExpressionLeft = ((Symbol)stack.elementAt(parse_top-3)).left;
        int leftExpressionRight = ((Symbol)stack.elementAt(parse_top-3)).right;
        Expression leftExpression = (Expression)((Symbol) stack.elementAt(parse_top-3)).value;
        int rightExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rightExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression rightExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = PowerExpression.construct(leftExpression,
                            MultiplyExpression.negate(rightExpression, parser.env), parser.env);
        RESULT = new Symbol(19, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Prefix forms with fixed exponents: this one squares the operand, case 204 cubes it, and case
    // 205 passes it through.
    case 203: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = PowerExpression.construct(e, DimensionlessUnitExpression.TWO, parser.env);
        RESULT = new Symbol(19, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 204: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = PowerExpression.construct(e, DimensionlessUnitExpression.THREE, parser.env);
        RESULT = new Symbol(19, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 205: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = e;
        RESULT = new Symbol(19, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // An operand followed directly by an integer literal is raised to that integer. Example: an
    // operand x followed by the integer 2 gives PowerExpression.construct(x, 2).
    case 206: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        CalriraInteger f = (CalriraInteger)((Symbol) stack.elementAt(parse_top-0)).value;
        result = PowerExpression.construct(e, DimensionlessUnitExpression.construct(f), parser.env);
        RESULT = new Symbol(19, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pass-through for the power level.
    case 207: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = e;
        RESULT = new Symbol(19, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Postfix factorial of the operand before the last symbol.
    case 208: {
        FactorialExpression result;
        int principalLeft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int principalRight = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression principal = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = new FactorialExpression(principal);
        RESULT = new Symbol(22, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Pass-through for the factorial level.
    case 209: {
        Expression result;
        int eleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int eright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression e = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = e;
        RESULT = new Symbol(22, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Three symbols: the expression being indexed at parse_top-2 and the index at parse_top-0,
    // kept in a DereferenceOperator.
    case 210: {
        Expression result;
        int parenthesizedExpressionLeft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int parenthesizedExpressionRight = ((Symbol)stack.elementAt(parse_top-2)).right;
        Expression parenthesizedExpression = (Expression)((Symbol) stack.elementAt(parse_top-2)).value;
        int nLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int nRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression n = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new DereferenceOperator(parenthesizedExpression,n);
        RESULT = new Symbol(18, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Two alternatives passing their operand up unchanged.
    case 211:
    case 212: {
        Expression result;
        int parenthesizedExpressionLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int parenthesizedExpressionRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression parenthesizedExpression = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = parenthesizedExpression;
        RESULT = new Symbol(18, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Parenthesized expression: the middle value is passed up, and the span covers both outer
    // symbols.
    case 213: {
        Expression result;
        int wleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int wright = ((Symbol)stack.elementAt(parse_top-1)).right;
        Expression w = (Expression)((Symbol) stack.elementAt(parse_top-1)).value;
        result = w;
        RESULT = new Symbol(10, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Integer literal as a dimensionless value. Cases 215 to 217 do the same for float and other
    // Numeric literals.
    case 214: {
        DimensionlessUnitExpression result;
        int fleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int fright = ((Symbol)stack.elementAt(parse_top-0)).right;
        CalriraInteger f = (CalriraInteger)((Symbol) stack.elementAt(parse_top-0)).value;
        result = DimensionlessUnitExpression.construct(f);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 215: {
        DimensionlessUnitExpression result;
        int rleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-0)).right;
        CalriraFloat r = (CalriraFloat)((Symbol) stack.elementAt(parse_top-0)).value;
        result = DimensionlessUnitExpression.construct(r);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 216:
    case 217: {
        DimensionlessUnitExpression result;
        int rleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int rright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Numeric r = (Numeric)((Symbol) stack.elementAt(parse_top-0)).value;
        result = DimensionlessUnitExpression.construct(r);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // The imaginary constant: the shared DimensionlessUnitExpression.I is used, so the literal
    // always yields the same object.
    case 218: {
        DimensionlessUnitExpression result;
        result = DimensionlessUnitExpression.I;
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // A bare identifier becomes a SymbolExpression; it is resolved later, not during parsing.
    case 219: {
        SymbolExpression result;
        int xleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int xright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String x = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new SymbolExpression(x);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // String literal: InterpolatedStringExpression.create decides what node the text becomes, so
    // the declared type is the general Expression.
    case 220: {
        Expression result;
        int xleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int xright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String x = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = InterpolatedStringExpression.create(x);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Regular-expression literal, with or without flags (case 223). Substitution literals take a
    // pattern and replacement, plus flags in case 224.
    case 221: {
        BasicRegexpExpression result;
        int xleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int xright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String x = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new BasicRegexpExpression(x);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 222: {
        BasicSubstitutionExpression result;
        int patternleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int patternright = ((Symbol)stack.elementAt(parse_top-1)).right;
        String pattern = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int replacementleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int replacementright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String replacement = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new BasicSubstitutionExpression(pattern,replacement);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 223: {
        BasicRegexpExpression result;
        int patternleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int patternright = ((Symbol)stack.elementAt(parse_top-1)).right;
        String pattern = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int flagsleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int flagsright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String flags = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new BasicRegexpExpression(pattern,flags);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 224: {
        BasicSubstitutionExpression result;
        int patternleft = ((Symbol)stack.elementAt(parse_top-2)).left;
        int patternright = ((Symbol)stack.elementAt(parse_top-2)).right;
        String pattern = (String)((Symbol) stack.elementAt(parse_top-2)).value;
        int replacementleft = ((Symbol)stack.elementAt(parse_top-1)).left;
        int replacementright = ((Symbol)stack.elementAt(parse_top-1)).right;
        String replacement = (String)((Symbol) stack.elementAt(parse_top-1)).value;
        int flagsleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int flagsright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String flags = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new BasicSubstitutionExpression(pattern,replacement,flags);
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // The undefined-value literal reuses the shared UndefExpression.UNDEF.
    case 225: {
        UndefExpression result;
        result = UndefExpression.UNDEF;
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Date literal, parsed at parse time through the environment's date parser manager.
    case 226: {
        TerminalExpression result;
        int xleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int xright = ((Symbol)stack.elementAt(parse_top-0)).right;
        String x = (String)((Symbol) stack.elementAt(parse_top-0)).value;

        CalriraDate d = parser.env.getDateParserManager().parse(x);

        // A date that no parser accepts prints a message and becomes the original text wrapped in
        // # signs, as a string. Example: an input of xyz yields the string #xyz#, so parsing goes
        // on with a string in place of the date.
        if (d == null) {
          parser.env.outputln("Can't parse date " + x);
          result = new BasicStringExpression("#" + x + "#");
        } else {
          result = new BasicDateExpression(d);
        }
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Alternatives of the atom level passing their value up unchanged; case 230 does the same for
    // a ConstrainedPattern.
    case 227:
    case 228:
    case 229:
    case 231: {
        Expression result;
        int uleft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int uright = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression u = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = u;
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    case 230: {
        ConstrainedPattern result;
        int pLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int pRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        ConstrainedPattern p = (ConstrainedPattern)((Symbol) stack.elementAt(parse_top-0)).value;
        result = p;
        RESULT = new Symbol(17, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Opening action of an interface definition: a new BasicCalriraInterface for the name becomes
    // parser.currentInterface, where the signature reductions of case 238 add to it. It must run
    // before any member is reduced.
    case 232: {
        int i1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int i1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        String i1 = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentInterface = new BasicCalriraInterface(i1);
        // This action's symbol has zero width at the right end of the interface name, since no
        // symbol after it exists yet.
        RESULT = new Symbol(83, ((Symbol)stack.elementAt(parse_top-0)).right, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Closes an interface definition. The interface collected in parser.currentInterface, not the
    // value read at parse_top-1, is registered in parser.interfaceSrc under the name. The field is
    // cleared so that no member reduction outside a definition finds a stale interface.
    case 233: {
        // value carried over from the embedded action
        Object result = ((Symbol) stack.elementAt(parse_top-4)).value;
        int f1Left = ((Symbol)stack.elementAt(parse_top-5)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-5)).right;
        String f1 = (String)((Symbol) stack.elementAt(parse_top-5)).value;
        int x1Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int x1Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        BasicCalriraInterface x1 = (BasicCalriraInterface)((Symbol) stack.elementAt(parse_top-1)).value;
        parser.interfaceSrc.add(f1, parser.currentInterface);
        parser.currentInterface = null;
        RESULT = new Symbol(70, ((Symbol)stack.elementAt(parse_top-6)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Interface body list: whether a body is one signature, several, or empty, these reductions
    // yield null, because signatures are added to parser.currentInterface as they are reduced.
    case 234: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-2)).right;
        BasicCalriraInterface f1 = (BasicCalriraInterface)((Symbol) stack.elementAt(parse_top-2)).value;
        RESULT = new Symbol(72, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 235: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        BasicCalriraInterface f1 = (BasicCalriraInterface)((Symbol) stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(72, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 236: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Object f1 = ((Symbol)stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(72, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 237: {
        RESULT = new Symbol(72, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Adds one signature to the interface under construction; parser.currentInterface is set only
    // between cases 232 and 233.
    case 238: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        FunctionSignature f1 = (FunctionSignature)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentInterface.addSignature(f1);
        RESULT = new Symbol(74, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Opening action of a class definition: a new BasicCalriraClass for the name becomes
    // parser.currentClass, which the member, method and interface reductions after it fill in.
    // Like case 232, its symbol has zero width at the end of the name.
    case 239: {
        int symbolLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int symbolRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        String symbolName = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass = new BasicCalriraClass(symbolName);
        RESULT = new Symbol(84, ((Symbol)stack.elementAt(parse_top-0)).right, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Closes a class definition: the name is read at parse_top-6 and the last symbol is not used.
    // Steps run in order: duplicate check, registration, metaclass variable, then interface check.
    case 240: {
        // value carried over from the embedded action
        Object result = ((Symbol) stack.elementAt(parse_top-5)).value;
        int f1Left = ((Symbol)stack.elementAt(parse_top-6)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-6)).right;
        String f1 = (String)((Symbol) stack.elementAt(parse_top-6)).value;
        int p1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int p1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Object p1 = ((Symbol)stack.elementAt(parse_top-0)).value;

        // The duplicate check asks the environment's class manager while registration goes through
        // parser.classSrc; an existing class of the same name is reported as a fatal error.
        if(parser.env.getClassManager().getClass(f1) != null)
          parser.report_fatal_error("Error: class " + f1 + " is already defined.", null);

        parser.classSrc.add(f1, parser.currentClass);
        MetaclassObject metaclass = parser.currentClass.getMetaclassObject();
        // When the class supplies a metaclass object, a global variable with the class name is
        // declared holding it, with null as the middle argument.
        if (metaclass != null) {
          parser.env.declareGlobalVariable(f1, null, metaclass);
        }
        try {
          // Interfaces named for the class are checked only here, after every member has been
          // added, so methods defined after the interface list still count. A ParsingException
          // becomes a fatal error carrying its text.
          parser.currentClass.testPendingInterfaces(parser.env.getInterfaceManager());
        } catch (ParsingException e) {
          parser.report_fatal_error(e.toString(), null);
        }
        // Cleared after registration so member reductions outside any class body cannot reach the
        // finished class.
        parser.currentClass = null;
        RESULT = new Symbol(75, ((Symbol)stack.elementAt(parse_top-7)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Class body list: all these forms yield null, since members are added to parser.currentClass
    // as each is reduced.
    case 241: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-2)).right;
        Object f1 = ((Symbol)stack.elementAt(parse_top-2)).value;
        RESULT = new Symbol(76, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 242:
    case 243: {
        int f2Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Object f2 = ((Symbol)stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(76, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 244: {
        RESULT = new Symbol(76, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Two-symbol declaration added as a class variable, while case 246 adds a one-symbol
    // declaration as an instance variable.
    case 245: {
        int m1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int m1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        VariableDeclarationExpression m1 = (VariableDeclarationExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addClassVariable(m1);
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 246: {
        int m1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int m1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        VariableDeclarationExpression m1 = (VariableDeclarationExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addVariable(m1);
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Method definition: the signature and body are passed to addMethod. Case 248 is the
    // four-symbol form with an extra unread symbol.
    case 247: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-2)).right;
        FunctionSignature f1 = (FunctionSignature)((Symbol) stack.elementAt(parse_top-2)).value;
        int f2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addMethod(f1, f2);
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 248: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-3)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-3)).right;
        FunctionSignature f1 = (FunctionSignature)((Symbol) stack.elementAt(parse_top-3)).value;
        int f2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addMethod(f1, f2);
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Class-level method: the body is wrapped in a BasicFunctionDefinition and stored under the
    // signature's name with addClassMethod. Cases 250 to 252 differ only in how many symbols
    // surround it.
    case 249: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-2)).right;
        FunctionSignature f1 = (FunctionSignature)((Symbol) stack.elementAt(parse_top-2)).value;
        int f2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addClassMethod(f1.getName(),
                new BasicFunctionDefinition(f1, f2));
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 250: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-3)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-3)).right;
        FunctionSignature f1 = (FunctionSignature)((Symbol) stack.elementAt(parse_top-3)).value;
        int f2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addClassMethod(f1.getName(),
                new BasicFunctionDefinition(f1, f2));
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-4)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 251: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-2)).right;
        FunctionSignature f1 = (FunctionSignature)((Symbol) stack.elementAt(parse_top-2)).value;
        int f2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addClassMethod(f1.getName(),
                new BasicFunctionDefinition(f1, f2));
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 252: {
        int f1Left = ((Symbol)stack.elementAt(parse_top-3)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-3)).right;
        FunctionSignature f1 = (FunctionSignature)((Symbol) stack.elementAt(parse_top-3)).value;
        int f2Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Expression f2 = (Expression)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addClassMethod(f1.getName(),
                new BasicFunctionDefinition(f1, f2));
        RESULT = new Symbol(77, ((Symbol)stack.elementAt(parse_top-3)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Optional part with no value: both forms yield null. The empty form 254 has zero width at the
    // right end of the symbol before it.
    case 253: {
        int d1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int d1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        Object d1 = ((Symbol)stack.elementAt(parse_top-0)).value;
        RESULT = new Symbol(78, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 254: {
        RESULT = new Symbol(78, ((Symbol)stack.elementAt(parse_top-0)).right, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Each interface name in a comma list is recorded as pending on parser.currentClass; case 240
    // checks them once the class body is complete.
    case 255: {
        int iLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int iRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        String i = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addPendingInterface(i);
        RESULT = new Symbol(79, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 256: {
        int i1Left = ((Symbol)stack.elementAt(parse_top-0)).left;
        int i1Right = ((Symbol)stack.elementAt(parse_top-0)).right;
        String i1 = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.currentClass.addPendingInterface(i1);
        RESULT = new Symbol(79, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Constructor signature: the parameter list is paired with the fixed name new.
    case 257: {
        FunctionSignature result;
        int cpLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int cpRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        BasicListExpression cp = (BasicListExpression)((Symbol) stack.elementAt(parse_top-0)).value;
        result = new FunctionSignature("new", cp);
        RESULT = new Symbol(80, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Opening action of a named rule set: the name becomes the rule manager's parsing rule set, so
    // rules reduced by cases 71 and 72 inside the block go to that set.
    case 258: {
        int symbolLeft = ((Symbol)stack.elementAt(parse_top-0)).left;
        int symbolRight = ((Symbol)stack.elementAt(parse_top-0)).right;
        String symbolName = (String)((Symbol) stack.elementAt(parse_top-0)).value;
        parser.env.getTransformationRuleManager()
                .setParsingTransformationRuleSet(symbolName);
        RESULT = new Symbol(85, ((Symbol)stack.elementAt(parse_top-0)).right, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Closes the rule-set block by setting the parsing rule set back to null, so rules after the
    // block no longer go to the named set.
    case 259: {
        // value carried over from the embedded action
        Object result = ((Symbol) stack.elementAt(parse_top-4)).value;
        int f1Left = ((Symbol)stack.elementAt(parse_top-5)).left;
        int f1Right = ((Symbol)stack.elementAt(parse_top-5)).right;
        String f1 = (String)((Symbol) stack.elementAt(parse_top-5)).value;
        int f2Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int f2Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Object f2 = ((Symbol)stack.elementAt(parse_top-1)).value;
        parser.env.getTransformationRuleManager()
                .setParsingTransformationRuleSet(null);
        RESULT = new Symbol(71, ((Symbol)stack.elementAt(parse_top-6)).left, ((Symbol)stack.elementAt(parse_top-0)).right, result);
      }
      break;

    // Rule-set body list: these forms yield null, since each rule was added when it was reduced.
    case 260: {
        int f3Left = ((Symbol)stack.elementAt(parse_top-2)).left;
        int f3Right = ((Symbol)stack.elementAt(parse_top-2)).right;
        Object f3 = ((Symbol)stack.elementAt(parse_top-2)).value;
        RESULT = new Symbol(73, ((Symbol)stack.elementAt(parse_top-2)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 261: {
        int f4Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int f4Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        Object f4 = ((Symbol)stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(73, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 262: {
        int f5Left = ((Symbol)stack.elementAt(parse_top-1)).left;
        int f5Right = ((Symbol)stack.elementAt(parse_top-1)).right;
        TransformationRule f5 = (TransformationRule)((Symbol) stack.elementAt(parse_top-1)).value;
        RESULT = new Symbol(73, ((Symbol)stack.elementAt(parse_top-1)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    case 263: {
        RESULT = new Symbol(73, ((Symbol)stack.elementAt(parse_top-0)).left, ((Symbol)stack.elementAt(parse_top-0)).right, null);
      }
      break;

    // Reached only when act_num matches no case; the exception stops the parse instead of
    // returning an unset RESULT.
    default:
      throw new Exception("Invalid action number found in internal parse table");
    }

    // Every case assigns RESULT before breaking, so the Symbol returned here is the one the parser
    // pushes in place of the reduced symbols.
    return RESULT;
  }
}
