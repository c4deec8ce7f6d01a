package calrira.symbolic;

import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  An object that manages groups of transformation rules.
 */ 
public class BasicTransformationRuleManager implements TransformationRuleManager {
	/** Name of default ruleset. */
	public static final String DEFAULT_RULESET_NAME = "default";

	/** Label paired with the initial expression when a replacement list includes rules. */
	public static final BasicStringExpression CANONICAL = new BasicStringExpression("(After default simplification applied)");

	/** A mapping from rule set names to rule sets. */
	private Hashtable<String, TransformationRuleSet> ruleHash = new Hashtable<String, TransformationRuleSet>();
	/**
	 * Holds every set in creation order, which is the order the all-sets applyRules uses. add
	 * replaces a set in ruleHash but keeps the earlier one here. Both fields must stay declared
	 * before parsingRuleSet, whose initializer calls getTransformationRuleSet and uses them.
	 */
	private Vector<TransformationRuleSet> ruleVector = new Vector<TransformationRuleSet>();

	/** Which rule set is being referenced by the parser. */
	private TransformationRuleSet parsingRuleSet = getTransformationRuleSet(DEFAULT_RULESET_NAME);

	/** Add a transformation rule set to this manager, replacing a previous set with
		the same name in the name lookup if it exists. */
	public void add(TransformationRuleSet ruleSet) {
		String setName = ruleSet.getName();
		ruleHash.put(setName, ruleSet);
		ruleVector.addElement(ruleSet);
	}

	/** Returns the specified rule set, creating it if it does not exist. */
	public TransformationRuleSet getTransformationRuleSet(String name) {
		// A null name means the default set.
		if (name == null)
			name = DEFAULT_RULESET_NAME;

		TransformationRuleSet ret = ruleHash.get(name);
		// An unknown name creates an empty set and registers it in both collections, so this never
		// returns null.
		if (ret == null) {
			ret = new BasicTransformationRuleSet(name);
			ruleHash.put(name, ret);
			ruleVector.addElement(ret);
		}
		return ret;
	}

	/** The set of rules that is currently used on parsing. Calling this
		method and setting it to a named set will cause future rules to be
		added to that set.
		@param ruleSetName The name of the rule set to use while parsing.  If the set
		does not exist, it will be created.
	*/
	public void setParsingTransformationRuleSet(String ruleSetName) {
		if (ruleSetName == null)
			ruleSetName = DEFAULT_RULESET_NAME;

		// The set is created here if needed, so later rules have somewhere to go.
		parsingRuleSet = getTransformationRuleSet(ruleSetName);
	}

	public TransformationRuleSet getParsingTransformationRuleSet() {
		return parsingRuleSet;
	}

	/** Add a transformation rule (whose from and to expressions can be ExpressionPatterns)
		to the currently active transformation rule set.
		@param rule the transformation rule to add.
	*/
	public void addRule(TransformationRule rule,  Environment env)
		throws CalriraSecurityException {
		// The security check comes before expansion. If it throws, nothing is added.
		env.getSecurityHelper().checkCreateTransformationRule();

		try {
			// One rule may expand into several. Each is added to the current parsing set in list
			// order.
			Vector expandedRules = SymbolicUtils.expandDefaultValues(rule, env);

			int numRules = expandedRules.size();
			for (int i = 0; i < numRules; i++) {
				TransformationRule nrule = (TransformationRule) expandedRules.elementAt(i);

				// Add rule to the currently active rule set.
				parsingRuleSet.add(nrule);
			}
		} catch (InvalidChildException ice) {
			// Expansion errors are printed and swallowed, so the caller sees no exception. When
			// expansion throws, nothing from this rule is added.
			System.err.println("InvalidChildException when adding transformation rule.\n " + ice);
		} catch (EvaluationException ee) {
			System.err.println("EvaluationException when adding transformation rule.\n " + ee);
		}
	}

	/** Apply the specified rule vector, optionally recording changes into a
		ListExpression.
		@returns the new expression.
		@param expr The expression to transform
	  @param ruleSetVectors The rule sets to use in the transformation
	  @param returnReplacementsList If this is true, this method will return a ListExpression that
	  		contains replacements
	  @param replacementListIncludesRule If this is true, then the return value's
	  		replacement list will have the ruleset information replacements included.
	  @param env The Environment to evaluate in.
	*/
	private static Expression applyRules(Expression expr, Vector ruleSetVectors,
				boolean returnReplacementsList,
				boolean replacementListIncludesRule,
				Environment env) throws InvalidChildException, EvaluationException {

        // Repeats passes until a full pass leaves the expression structurally equal to what it
        // started with, compared with requireCanonical true. Each pass runs every set in order,
        // and each set changes at most one rule's worth. One MatchingContext is shared by all
        // passes.
        int numSimps = ruleSetVectors.size();

		MatchingContext context = new BasicMatchingContext();
		Expression prevExpr;
		BasicListExpression replacementsList = null;
		Expression toReturn = null;

		// Variables to hold the expression that we're changing, and the one
		// we return when we're done, respectively.  The reason for this is that
		// it may be a ListExpression that has to be constructed up-front in the
		// case we're storing and returning a list of replacements.
		if (returnReplacementsList) {
			// The list starts with the input. With rules included it is a pair (input, CANONICAL);
			// every later entry is appended by the rule sets.
			replacementsList = new BasicListExpression(1);
			toReturn = replacementsList;

			if (replacementListIncludesRule) {
				BasicListExpression enhancedItem = new BasicListExpression(2);
				enhancedItem.appendChild(expr);
				enhancedItem.appendChild(CANONICAL);

				replacementsList.appendChild(enhancedItem);
			} else {
				replacementsList.appendChild(expr);
			}
		}

		// Start iterating
		do {
	        // If we have a list of applicable simplifications do them all in turn
			prevExpr = expr;
			for ( int s = 0; s < numSimps; s++) {
				TransformationRuleSet applicableRuleSet = (TransformationRuleSet) ruleSetVectors.elementAt(s);

				expr = applicableRuleSet.applyRulesOnce(expr, context, returnReplacementsList,
						replacementListIncludesRule, replacementsList, env);

   	      	}

        	// loop until we canna do any mo'
		} while (!prevExpr.structureEquals(expr, context, env, true));

		// When a list was requested, the list is returned instead of the expression, and the final
		// expression is its last entry. With no change at all the list holds only the input.
		return returnReplacementsList ? toReturn : expr;
	}

	/** Apply all transformation rules to the specified expression, maintaining the
		history of how the expression was transformed into the returned expression.
		@params inputExpr the expression to transform
		@params returnReplacementsList  If this is true, this method will return a ListExpression that
	  		contains replacements
	  	@params replacementListIncludesRule  If this is true, then the return value's
	  		replacement list will have the ruleset information replacements included.
	  	@param env The environment to evaluate in
	 */
	public Expression applyRules(Expression inputExpr,
				boolean returnReplacementsList, boolean replacementListIncludesRule,
				Environment env) throws InvalidChildException, EvaluationException {
		// Uses every known set, in creation order.
		return applyRules(inputExpr, ruleVector, returnReplacementsList, replacementListIncludesRule, env);
	}


	/** Apply the specified rules to the specified expression, maintaining
		the history of how the expression was transformed into the returned expression.
		@params inputExpr the expression to transform
	  	@params returnReplacementsList  If this is true, this method will return a ListExpression that
	  		contains replacements
	  	@params replacementListIncludesRule  If this is true, then the return value's
	  		replacement list will have the ruleset information replacements included.
	  	@param env The environment to evaluate in

	 */
	public Expression applyRules(Expression inputExpr, final ListExpression setNames,
				boolean returnReplacementsList, boolean replacementListIncludesRule,
				Environment env) throws InvalidChildException, EvaluationException {
		// Find the rule sets by looking up the names in the ListExpression
		int numSets = setNames.getChildCount();

		Vector<TransformationRuleSet> rulesetVector = new Vector<TransformationRuleSet>(numSets);

		TransformationRuleSet foundRuleSet;

		boolean foundSet = false;

		for (int s = 0; s < numSets; s++) {
			// Every child must be a BasicStringExpression, or the cast fails. An unknown name
			// creates and registers an empty set. For example, ["a", "b"] applies set a and then
			// set b on each pass.
			foundRuleSet = getTransformationRuleSet(((BasicStringExpression)setNames.getChild(s)).getString());

			if (foundRuleSet != null) {
				rulesetVector.addElement(foundRuleSet);
				foundSet = true;
			}
		}

		// An empty name list returns the input itself, not a replacement list, even when one was
		// requested.
		Expression ret = inputExpr;

		// If we found the rules, Apply them.
		if (foundSet)
			ret = applyRules(ret, rulesetVector, returnReplacementsList, replacementListIncludesRule, env);

		return ret;
	}

	/** Apply the specified ruleset to the specified expression, maintaining
		the history of how the expression was transformed into the returned expression.
		@params inputExpr the expression to transform
	  	@params returnReplacementsList  If this is true, this method will return a ListExpression that
	  		contains replacements
	  	@params replacementListIncludesRule  If this is true, then the return value's
	  		replacement list will have the ruleset information replacements included.
	  	@param setName The name of the ruleset to use.
	  	@param env The environment to evaluate in

	 */
	public Expression applyRules(Expression inputExpr, String setName,
				boolean returnReplacementsList, boolean replacementListIncludesRule,
				Environment env) throws InvalidChildException, EvaluationException {

		Vector<TransformationRuleSet> rulesetVector = new Vector<TransformationRuleSet>(1);
		// A null name selects the default set.
		TransformationRuleSet ruleset = getTransformationRuleSet(setName);

		Expression ret = inputExpr;

		// If we found the rules, Apply them.
		if (ruleset != null) {
			rulesetVector.addElement(ruleset);
			ret = applyRules(ret, rulesetVector, returnReplacementsList, replacementListIncludesRule, env);
		}

		return ret;
	}

	
}
