/*
 * Builds a nested value of dictionaries, lists, strings, booleans, undefined values and numbers
 * while a java_cup LR parser reduces grammar productions. The parser calls
 * CUP$JSONParser$do_action once per reduction with the production number, its symbol stack and the
 * index of the topmost symbol. Each case reads its right-hand-side values from the stack, combines
 * them into calrira.expr objects and returns a new Symbol carrying the result for the left-hand
 * side. Numbers are wrapped as dimensionless unit expressions, and lists grow by in-place appends.
 * Key-value lists become dictionaries through DictUtils with the parser's env, and the outermost
 * value is stored in the parser's result field before the accepting reduction ends the parse.
 */
package calrira.parser;

import calrira.expr.BasicDictionaryExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.DictUtils;
import calrira.expr.DimensionlessUnitExpression;

/**
 * Holds the per-production actions for a JSONParser. Its only state is the back-reference to that
 * parser, through which the actions read env and publish result, so an instance must be built with
 * the parser it serves.
 */
class CUP$JSONParser$actions {
  /**
   * Owning parser: case 0 writes its result field and case 2 reads its env field, so dictionaries
   * are built with whatever environment the parser holds at the moment they are reduced.
   */
  private final JSONParser parser;

  /** Constructor */
  CUP$JSONParser$actions(JSONParser parser) {
    this.parser = parser;
  }

  /** Method with the actual generated action code. */
  public final java_cup.runtime.Symbol CUP$JSONParser$do_action(
    int                        CUP$JSONParser$act_num,
    java_cup.runtime.lr_parser CUP$JSONParser$parser,
    java.util.Stack            CUP$JSONParser$stack,
    int                        CUP$JSONParser$top)
    throws java.lang.Exception
    {
      /* Symbol object for return from actions */
      java_cup.runtime.Symbol CUP$JSONParser$result;

      /* select the action based on the action number */
      switch (CUP$JSONParser$act_num)
      {
        // Production with one right-hand symbol, whose value is the whole result. Stack offsets
        // are relative to top, which indexes the rightmost symbol of the production, so a
        // one-symbol rule uses top+0 and a three-symbol rule finds its first symbol at top-2.
        case 0:
          {
            calrira.expr.Expression RESULT = null;
            int pleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int pright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.Expression p = (calrira.expr.Expression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      // Publishing here, before the accepting reduction, lets callers read the
                      // finished tree from the parser's result field rather than from the returned
                      // symbol.
                      parser.result = p;
                      RESULT = p; 
            // The Symbol's first argument is the left-hand nonterminal's number; cases sharing a
            // left-hand side share it, as cases 11 to 13 all build number 7. The left and right
            // positions copy the span of the consumed symbols.
            CUP$JSONParser$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Accepting production of two symbols: the value comes from the lower one at top-1, and
        // the upper symbol contributes only its right position to the span.
        case 1:
          {
            calrira.expr.Expression RESULT = null;
            int rleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).left;
            int rright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).right;
            calrira.expr.Expression r = (calrira.expr.Expression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).value;
                      RESULT = r; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(0, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          /* ACCEPT */
          CUP$JSONParser$parser.done_parsing();
          // done_parsing has just told the LR driver to stop, so this return hands back the final
          // symbol and no further actions run for this parse.
          return CUP$JSONParser$result;

        // Three-symbol production whose middle symbol holds the list of entries; the outer two
        // symbols supply only the span, from the left of top-2 to the right of top.
        case 2:
          {
            calrira.expr.DictionaryExpression RESULT = null;
            int pleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).left;
            int pright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).right;
            calrira.expr.BasicListExpression p = (calrira.expr.BasicListExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).value;
                      // DictUtils.makeDict turns the entry list into a DictionaryExpression using
                      // the parser's current env; since nothing here catches, any exception it
                      // throws propagates out of do_action, which declares Exception.
                      RESULT = DictUtils.makeDict(p, parser.env); 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(5, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Two-symbol production whose symbols carry no value used here; each reduction yields a
        // new, separate empty dictionary.
        case 3:
          {
            calrira.expr.DictionaryExpression RESULT = null;
		 RESULT = new BasicDictionaryExpression(); 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(5, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Extends an existing list by one element: l at top-2 is the list built so far, the symbol
        // at top-1 is skipped as a separator, and r at top is appended.
        case 4:
          {
            calrira.expr.BasicListExpression RESULT = null;
            int lleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left;
            int lright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).right;
            calrira.expr.BasicListExpression l = (calrira.expr.BasicListExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).value;
            int rleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).left;
            int rright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right;
            calrira.expr.BasicListExpression r = (calrira.expr.BasicListExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).value;
                      // The list is mutated in place and returned, so one object grows across
                      // reductions: for three elements, case 5 creates a one-child list and two
                      // runs of this case append the second and third to that same object. Here r
                      // is cast to BasicListExpression, so a value of another type would raise
                      // ClassCastException.
                      l.appendChild(r);
			     RESULT = l; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Starts a nonterminal-2 list from its first element r, itself a BasicListExpression, as a
        // new list holding r as its only child.
        case 5:
          {
            calrira.expr.BasicListExpression RESULT = null;
            int rleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int rright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.BasicListExpression r = (calrira.expr.BasicListExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      BasicListExpression a = new BasicListExpression(1);
			     a.appendChild(r);
			     RESULT = a; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Three-symbol production pairing a key string n at top-2 with a value v at top; the
        // middle symbol is skipped.
        case 6:
          {
            calrira.expr.BasicListExpression RESULT = null;
            int nleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left;
            int nright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).right;
            calrira.expr.StringExpression n = (calrira.expr.StringExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).value;
            int vleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).left;
            int vright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right;
            calrira.expr.Expression v = (calrira.expr.Expression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).value;
                  // The pair is stored as a new two-child list with the key appended first and the
                  // value second, so anything reading these pairs can rely on that order.
                  BasicListExpression e = new BasicListExpression(2);
			 e.appendChild(n);
			 e.appendChild(v);
			 RESULT = e; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Two-symbol production with no values used, giving a new empty list built with the zero
        // argument.
        case 7:
          {
            calrira.expr.BasicListExpression RESULT = null;
		 RESULT = new BasicListExpression(0); 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(6, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Passes through the inner list at top-1 unchanged while widening the span to cover the
        // surrounding symbols at top-2 and top.
        case 8:
          {
            calrira.expr.BasicListExpression RESULT = null;
            int eleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).left;
            int eright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).right;
            calrira.expr.BasicListExpression e = (calrira.expr.BasicListExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-1)).value;
                 RESULT = e; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(6, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Same append-in-place pattern as case 4, but r may be any Expression rather than a list,
        // and the result belongs to nonterminal 4.
        case 9:
          {
            calrira.expr.BasicListExpression RESULT = null;
            int lleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left;
            int lright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).right;
            calrira.expr.BasicListExpression l = (calrira.expr.BasicListExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).value;
            int rleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).left;
            int rright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right;
            calrira.expr.Expression r = (calrira.expr.Expression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).value;
                  l.appendChild(r);
		      RESULT = l; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(4, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-2)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top-0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Starts a nonterminal-4 list from a single Expression; case 9 then appends later elements
        // to this same object, so elements a, b, c reduce here once for a and through case 9
        // twice, once for b and once for c.
        case 10:
          {
            calrira.expr.BasicListExpression RESULT = null;
            int rleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int rright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.Expression r = (calrira.expr.Expression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      BasicListExpression a = new BasicListExpression(1);
			     a.appendChild(r);
			     RESULT = a; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(4, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Cases 11 to 13 pass a single value through unchanged to nonterminal 7, differing only in
        // the type the stack value is cast to: Expression, DictionaryExpression or
        // BasicListExpression.
        case 11:
          {
            calrira.expr.Expression RESULT = null;
            int cleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int cright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.Expression c = (calrira.expr.Expression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                  RESULT = c; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(7, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        case 12:
          {
            calrira.expr.Expression RESULT = null;
            int dleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int dright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.DictionaryExpression d = (calrira.expr.DictionaryExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                  RESULT = d; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(7, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        case 13:
          {
            calrira.expr.Expression RESULT = null;
            int aleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int aright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.BasicListExpression a = (calrira.expr.BasicListExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                  RESULT = a; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(7, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Cases 14 to 18 turn a single leaf symbol into nonterminal 8; undefined, boolean and
        // string values pass through as they are.
        case 14:
          {
            calrira.expr.Expression RESULT = null;
            int nleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int nright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.UndefExpression n = (calrira.expr.UndefExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      RESULT = n; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        case 15:
          {
            calrira.expr.Expression RESULT = null;
            int nleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int nright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.CalriraBoolean n = (calrira.expr.CalriraBoolean)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      RESULT = n; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        case 16:
          {
            calrira.expr.Expression RESULT = null;
            int nleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int nright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.numeric.CalriraInteger n = (calrira.numeric.CalriraInteger)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      // Integers are not placed in the tree raw:
                      // DimensionlessUnitExpression.construct wraps the CalriraInteger so that
                      // numbers enter as unit expressions.
                      RESULT = DimensionlessUnitExpression.construct(n); 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        case 17:
          {
            calrira.expr.Expression RESULT = null;
            int nleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int nright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.numeric.CalriraFloat n = (calrira.numeric.CalriraFloat)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      // Floats get the same wrapping as integers through the same construct
                      // method, so both numeric kinds leave nonterminal 8 as unit expressions.
                      RESULT = DimensionlessUnitExpression.construct(n); 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        case 18:
          {
            calrira.expr.Expression RESULT = null;
            int nleft = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left;
            int nright = ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right;
            calrira.expr.StringExpression n = (calrira.expr.StringExpression)((java_cup.runtime.Symbol) CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).value;
                      RESULT = n; 
            CUP$JSONParser$result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).left, ((java_cup.runtime.Symbol)CUP$JSONParser$stack.elementAt(CUP$JSONParser$top+0)).right, RESULT);
          }
          return CUP$JSONParser$result;

        // Reached when the parse table names a production number other than 0 to 18; the exception
        // aborts the parse.
        default:
          throw new Exception("Invalid action number found in internal parse table");

        }
    }
}
