package calrira.symbolic;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

import java.util.Vector;

/**
 *  A base class for transformation rule sets.
 */
public class BasicTransformationRuleSet implements TransformationRuleSet {
	private static final boolean DEBUG = false;

	private String name;
	
	/** A vector of rules (TransformationRule) */
	private Vector<TransformationRule> rules;

	/* constructor */
	public BasicTransformationRuleSet(String name_) {
		name = name_;
		rules = new Vector<TransformationRule>();
	}

	/** Get the name of this set. */
	public String getName() { return name; }

	/** Add the specified rule to this set. */
	public void add(TransformationRule rule) {
		rules.addElement(rule);
	}

	/** Try the transformation rules on this expression in order, stopping after
		the first rule that changes it.  Parts of the expression are matched
		using the specified matching context.
		@param expr The expression to decompose and apply the rules to.
	  	@param env The evaluation environment.
		@param ctx The context used to match variables with expressions.
		@param keepList  If this is true, then matchingList will be appended to with
				 the resulting expression when a rule changes it.
		@param replaceListWithRules true if the appended items are going to be
				pairs of (resulting expression, rule that was used).
		@param matchingList The list that changes are recorded into.
		@throws InvalidChildException Generally occurs when an expression that cannot have
			printable contents has a request for its i-th printable expression.
		@throws EvaluationException If evaluation fails
	*/
	public Expression applyRulesOnce(Expression expr, MatchingContext ctx, 
		boolean keepList, boolean replaceListWithRules,
		BasicListExpression matchingList, Environment env)
		throws InvalidChildException, EvaluationException {

		// Rules are tried in the order they were added, and the method returns after the first
		// rule that changes the expression. The caller repeats until nothing changes.
		int numRules = rules.size();

		TransformationRule thisRule;
		Expression prevExpr = expr;
		Expression currExpr = expr;


		for (int r = 0; r < numRules; r++) {
			thisRule = rules.elementAt(r);
			
			// get the current "from" expression

			Expression from = thisRule.getFrom();
			Expression condition = thisRule.getCondition();

			// get the current "to" expression

			Expression to = thisRule.getTo();

			// beginMatch and rollbackMatch bracket each rule, so pattern bindings from one rule's
			// attempt never leak into the next. The rollback runs even if substitute throws.
			int savedVarState = ctx.beginMatch();
			try {
				prevExpr = currExpr;
				currExpr = SymbolicUtils.substitute(currExpr, from, to, condition, env, ctx);

				// Using structureEquals to compare objects will return true
				// if the objects contain different epressions but when equal
				// as patterns.  Thus, we must do an equals comparison first, to
				// see if the objects are absolutely equal.
				if (prevExpr != currExpr) {
					// Only changes are recorded; an unchanged expression appends nothing.
					if (keepList) {
						// We must note the changes performed on the expression.

						if (replaceListWithRules) {
							// We are going to be fancy and return pairs of
							// (newExpression, rule), and note the rule that
							// made the changes.
	
							// put the results into the list
							BasicListExpression innerList = new BasicListExpression(2);
							// Each entry is the pair (new expression, rule that produced it).
							innerList.appendChild(currExpr);
							innerList.appendChild(thisRule);
		
			 				matchingList.appendChild(innerList);
			 			} else {
			 				// Doing a simple replacement of expressions, without
			 				// the be-fancy-and-put-the-ruleset-in thing.

							// put the result into the list
							matchingList.appendChild(currExpr);
						}
	 				}
				} else
					currExpr = prevExpr;
			} finally {
				ctx.rollbackMatch(savedVarState);
			}

			// Identity, not equality, marks progress. An untouched expression must come back as
			// the same object, and any new object counts as a change.
			if (prevExpr != currExpr) {
				// We have "progress", because we've performed a replacement.
				return currExpr;
			}

		}

		// No rule changed anything; this is the same object that was passed in.
		return currExpr;
	}

}
