package calrira.symbolic;

import calrira.expr.BasicListExpression;
import calrira.expr.BasicSetExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.SetExpression;
import calrira.expr.SymbolExpression;
import calrira.expr.Truth;
import calrira.function.FunctionCallExpression;
import calrira.function.Orderer;
import calrira.function.Sorter;
import calrira.function.SymbolOrderer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a repository of utility functions for working with symbolic
 * expressions.
 */
public class SymbolicUtils {

   /** If true, print debugging output */
   private static final boolean DEBUG = false;

   /**
    * Returns true if this pattern is present within expression.
    *
    * @param expression   the expression to search within
    * @param pattern      the pattern to search for within that expression
    * @param context      the MatchingContext to use.
    * @param env          the Environment to use
    * @return true if expression contains pattern.
    */
   public static boolean contains(Expression expression, Expression pattern,
                                  MatchingContext context, Environment env)
      throws InvalidChildException {

      // The match frame and backtrack context are opened here and always rolled back in the
      // finally block, so bindings made while testing never reach the caller, even when true is
      // returned.
      int fromMatchCount = context.beginMatch();
      int fromBKCount = context.beginBacktrackContext();

      try {
         do {
            // If the pattern here matches the expression, then the expression
            // contains the pattern.
            if (pattern.structureEquals(expression, context, env, true))
               return true;

            // Try the other possible matching states.
         } while (context.nextState(env));
      } finally {
         // As a matter of safety, we roll back here.
         context.rollbackMatch(fromMatchCount);
         context.rollbackBacktrackContext(fromBKCount);
      }

      // Recurse and do the same thing for each of the expression's children.
      for (int i=0; i < expression.getChildCount(); i++) {
         // Children are searched only after the rollback, so each starts from the caller's
         // bindings. The search is depth-first and stops at the first hit.
         if (contains(expression.getChild(i), pattern, context, env))
            return true;
      }

      return false;
   }

   /**
    * Returns true if this expression does NOT contain this pattern.
    */
   public static boolean freeOf(Expression expression, Expression pattern,
                                MatchingContext context, Environment env)
      throws InvalidChildException {
      return !contains(expression, pattern, context, env);
   }

   /**
    * This traverses expression, substituting value (which is an expression)
    * for every occurrence of pattern.
    *
    * @param expression  The expression to do the subtitution within
    * @param pattern     The pattern to look for in the expression.
    * @param value       The value to substitute for these patterns.
    * @param cond        The condition to check when substituting a value.  This
    *                    is an expression that will become the condition
    *                    associated with this value.  May be null, which
    *                    means not to check any condition.
    * @param env         The Environment to use.
    * @param context     The MatchingContext to use.
    * @return            The expression, having performed the transform.
    */
   public static Expression substitute(Expression expression,
                                      Expression pattern,
                                      Expression value,
                                      Expression cond,
                                      Environment env,
                                      MatchingContext context)
                         throws InvalidChildException, EvaluationException {
      // We reset the matching context here so we don't propagate our matched
      // values up the tree for this function.  The original value of the
      // context will be unmodified when the function returns.
      int matchEnvOrig = context.beginMatch();
      // The finally block restores the caller's match frame, whether substitution returns or
      // throws.
      try {
         return substitutePrivate(expression, pattern, value, cond, env,
                                  context);
      } finally {
         context.rollbackMatch(matchEnvOrig);
      }
   }

   /**
    * The private workhorse function of substitute().
    *
    * @param expression  The expression to do the subtitution within
    * @param pattern     The pattern to look for in the expression.
    * @param value       The value to substitute for these patterns.
    * @param cond        The condition to check when substituting a value.  This
    *                    is an expression that will become the condition
    *                    associated with this value.  May be null, which
    *                    means not to check any condition.
    * @param env         The Environment to use.
    * @param context     The MatchingContext to use.
    * @return            The expression, having performed the transform.
    */
   private static Expression substitutePrivate(Expression expression,
                                               Expression pattern,
                                               Expression value,
                                               Expression cond,
                                               Environment env,
                                               MatchingContext context)
                               throws InvalidChildException,
                                      EvaluationException {
      Expression result;

      // If we don't contain an instance of the pattern, short-circuit
      // and return the same expression as the result.
      if (!contains(expression, pattern, context, env))
         return expression;

      // First look at this expression and see if it matches the pattern.  If
      // so, return the appropriate value.
      int backtrackDepth = context.beginBacktrackContext();
      try {
         do {
            int matchEnvOrig2 = context.beginMatch();
            try {
               // The last argument is false here, whereas contains() passes true.
               if (pattern.structureEquals(expression, context, env, false)) {
                  // This pattern is a match for this expression.  Return the
                  // substituted value.
                  if (cond != null) {
                     // The condition gets its own frame, which is cleared before the next state is
                     // tried.
                     int matchEnvOrig3 = context.beginMatch();
                     try {
                        // Make sure we replace the variables in the cond.
                        Expression condCopy = replaceBoundPatterns(cond, env,
                                                                   context);

                        // Evaluate the condition in this context.
                        try {
                           // If the condition is false, the loop moves on to the next matching
                           // state rather than giving up.
                           if (Truth.isTrue(env, condCopy.evaluate(env))) {
                              // And return the new value if it evaluates to true.
                              return replaceBoundPatterns(value, env, context);
                           }
                        } catch (EvaluationException ee) {
                           // A failing condition does not fall through to other matching states.
                           // The error is printed, and the expression is returned unchanged at
                           // once.
                           env.outputln("Exception when evaluating condition in rule.  Rule was:\n   " + env.format(condCopy) + "\n   " + ee);

                           // Give up on this expression and return it
                           // unchanged, without trying other matches.
                           return expression;
                        }
                     } finally {
                        // Clear the locally-bound variables frame.
                        context.rollbackMatch(matchEnvOrig3);
                     }
                  } else {
                     // If there's no condition, then return the value if
                     // this pattern matches this expression.
                     return replaceBoundPatterns(value, env, context);
                  }
               }
            } finally {
               // Each matching state gets a fresh match frame, so bindings from a failed attempt
               // never leak into the next state or into the children pass below.
               context.rollbackMatch(matchEnvOrig2);
            }
         } while (context.nextState(env));
      } finally {
         // The backtrack context is closed before descending into the children, which open their
         // own.
         context.rollbackBacktrackContext(backtrackDepth);
      }

      // If the current substitution set does not match the entire expression,
      // substitute it into the children of expression.

      // Cache the number of children we have.
      int numChildren = expression.getChildCount();
      // Created lazily, so that an expression none of whose children changed is never rebuilt. If
      // the children are a, b and c, and only b is rewritten, the list becomes a, b', c: a is
      // copied when b' is found, then c is appended.
      BasicListExpression newChildren = null;
      boolean replacedAChild = false;

      for (int i=0; i<numChildren; i++) {
         // Save our old global match frame
         int matchEnvOrig2 = context.beginMatch();
         try {
            Expression oldChild = expression.getChild(i);
            Expression newChild = substitutePrivate(oldChild, pattern, value,
                                                    cond, env, context);

            // Reference comparison is deliberate: substitutePrivate returns the very same object
            // when nothing in a subtree changed, so only rewritten children differ here.
            if (newChild != oldChild) {
               replacedAChild = true;
               if (newChildren == null) {
                  // Create new child if we haven't created one yet.
                  newChildren = new BasicListExpression(numChildren);

                  // copy children so far.
                  for (int j=0; j<i; j++)
                     newChildren.appendChild(expression.getChild(j));
               }

               newChildren.appendChild(newChild);
            } else {
               if (newChildren != null) {
                  newChildren.appendChild(oldChild);
               }
            }
         } finally {
            // Restore global match environment on the way out.
            context.rollbackMatch(matchEnvOrig2);
         }
      }

      // Rebuilt with the same expression type from the mixed old and new children.
      if (replacedAChild) {
         result = ExpressionConstructor.construct(
            expression.getExpressionType(), newChildren, env) ;
      } else {
         result = expression;
      }

      return result;
   }

   /**
    * Returns true if this expression contains any ExpressionPatterns, false
    * otherwise.
    *
    * @param expression  the expression to search for patterns within.
    * @return            true if there are any ExpressionPatterns
    */
   public static boolean containsPattern(Expression expression) throws InvalidChildException {
      if (expression instanceof ExpressionPattern)
         return true;

      for (int i=0; i<expression.getChildCount(); i++) {
         if (containsPattern(expression.getChild(i)))
            return true;
      }

      return false;
   }

   /**
    * Return a new expression having substituted in the values of any bound
    * variables which apply to this frame.
    */
   private static Expression replaceBoundPatterns(Expression expression, Environment env, MatchingContext context)
      throws EvaluationException, InvalidChildException {
      // An expression without patterns is returned as the same object and is not rebuilt.
      if (!(containsPattern(expression)))
         return expression;

      if (expression instanceof ExpressionPattern) {
         Expression newExpr = context.getVariable(
            ((ExpressionPattern)expression).getName());

         // An unbound pattern is left in place unchanged.
         if (newExpr != null)
            return newExpr;
         else
            return expression;
      } else {
         int numChildren = expression.getChildCount();
         // Reached only when some child holds a pattern. Children without patterns are reused as
         // they are, not copied.
         BasicListExpression newChildren = new BasicListExpression(numChildren);
         for (int i=0; i<numChildren; i++) {
            Expression child = expression.getChild(i);

            if (containsPattern(child)) {
               newChildren.appendChild(replaceBoundPatterns(child, env,
                                                            context));
            } else {
               newChildren.appendChild(child);
            }
         }

         return ExpressionConstructor.construct(
            expression.getExpressionType(), newChildren, env) ;
      }
   }


   /**
    * Returns true if this expression contains any SymbolExpressions (such
    * as variables or functional expressions).
    *
    * @param expression  the expression to search for symbols within.
    * @return true       if there are any SymbolExpressions within the expression
    */
   public static boolean containsAnySymbol(Expression expression)
                         throws InvalidChildException {
      if (expression instanceof SymbolExpression)
         return true;

      for (int i=0; i<expression.getChildCount(); i++) {
         if (containsAnySymbol(expression.getChild(i)))
            return true;
      }

      return false;
   }

   /**
    * Sort the operands of an expression.  If they are already sorted,
    * nothing is changed.
    *
    * @param expression  the expression whose operands are to be sorted
    * @param env         the Environment to use.
    */
   public static void sortOperands(ListExpression expression, Environment env)
                        throws InvalidChildException {
      int length = expression.getChildCount();
      Expression last, curr;
      boolean unsorted = false;

      // Zero or one operand needs no ordering, and nothing is done.
      if (length > 1) {
         last = expression.getChild(0);
         Orderer orderer = SymbolOrderer.INSTANCE;

         try {
            for (int i=1; i<length; i++) {

               curr = expression.getChild(i);

               // Only a strictly greater left operand counts as out of order. Equal neighbours are
               // accepted as sorted.
               if (orderer.compare(last, curr, env, null) > 0) {
                  unsorted = true;
                  break;
               }

               last = curr;
            }

            // The linear check avoids calling the sorter on operands that are already in order.
            if (!unsorted) // already sorted!
               return;

            Sorter.sort(expression, SymbolOrderer.INSTANCE, env, null);
         } catch (EvaluationException ee) {
            // Comparison failed; leave the operands as they are.
         }
      }
   }

   /**
    * This expands the MultiPatterns within a transformation rule.
    *
    * The first MultiPattern in the rule is found, and each of its children
    * is substituted for it in turn, producing a new rule for each.  Each of
    * those rules is then expanded recursively until no MultiPatterns remain.
    *
    * @return   a Vector of TransformationRules which expanded the MultiPatterns
    */
   public static Vector<TransformationRule> expandDefaultValues(
                                 TransformationRule rule, Environment env)
                          throws InvalidChildException, EvaluationException {
      // A fresh matching context is used for each top-level expansion.
      return expandDefaultValues(rule, new Vector<TransformationRule>(), new BasicMatchingContext(), env);
   }

   /**
    * This is a helper for expandDefaultValues(rule) above.  It exists to hold
    * the Vector that the transformation rules are expanded into.
    */
   private static Vector<TransformationRule> expandDefaultValues(
                                 TransformationRule rule,
                                 Vector<TransformationRule> rules,
                                 MatchingContext context,
                                 Environment env)
                          throws InvalidChildException, EvaluationException {
      // Look for a MultiPattern within this expression.
      MultiPattern multi = getFirstMultiPattern(rule);

      // Recursion ends here: a rule with no MultiPattern left is collected as it is.
      if (multi == null) {
         // If there are no MultiPatterns, then just add the rule to be checked.
         rules.addElement(rule);
      } else {
         // One rule is produced per alternative, and each is expanded again. Two MultiPatterns
         // with 2 and 3 children therefore yield 6 rules.
         for (int i=0; i<multi.getChildCount(); i++) {
            Expression first = multi.getChild(i);
            Expression newExpr = null;

            // Substitute each of the MultiPattern's member expressions
            // in place of the MultiPattern.
            int matchEnvOrig = context.beginMatch();
            try {
               // There is no condition, so every occurrence of this MultiPattern is replaced. The
               // result is later cast back to TransformationRule, so rebuilding the rule must keep
               // that type.
               newExpr = substitute(rule, multi, first, null, env, context);
            } finally {
               context.rollbackMatch(matchEnvOrig);
            }

            // For alternatives after the first that are not patterns themselves, child 0 of the
            // MultiPattern is cast to AnythingPattern, so it must be one. Its other occurrences in
            // the rule are then matched literally and replaced by the same alternative.
            if (!(first instanceof ExpressionPattern) && 
                 i != 0) {
               // Look for non-first occurrences in other places
               AnythingPattern anythingPattern = (AnythingPattern)multi.getChild(0);
               int matchEnvOrig2 = context.beginMatch();
               try {
                  anythingPattern.setShouldMatchLiterally(true);

                  // Substitute in the new expression, matching the first
                  // pattern literally.
                  newExpr = substitute(newExpr, anythingPattern, first, null, env, context);

                  anythingPattern.setShouldMatchLiterally(false);
               } finally {
                  context.rollbackMatch(matchEnvOrig2);
               }
            }

            // If there are still MultiPatterns to match, then recurse.
            expandDefaultValues((TransformationRule)newExpr, rules, context,
                                env);
         }
      }

      return rules;
   }

   /**
    * Returns the first MultiPattern deeply contained within expression, or
    * null if there are no MultiPatterns.
    */
   public static MultiPattern getFirstMultiPattern(Expression expression)
      throws InvalidChildException {
      // Searches depth-first, left to right, and returns the outermost, leftmost MultiPattern. It
      // never looks inside a MultiPattern it finds.
      if (!(expression instanceof MultiPattern)) {
         for (int i=0; i<expression.getChildCount(); i++) {
            MultiPattern multi = getFirstMultiPattern(expression.getChild(i));
            if (multi != null)
               return multi;
         }
         return null;
      } else {
         return (MultiPattern)expression;
      }
   }

   /**
    * Returns a new SetExpression containing the names of all symbols deeply
    * contained within this expression.
    */
   public static SetExpression getSymbols(Expression expression) {
      SetExpression set = new BasicSetExpression();
      getSymbols(expression, set);
      return set;
   }

   private static void getSymbols(Expression expression, SetExpression set) {
      // A symbol's own children are not searched. The set holds names, so repeated symbols appear
      // once.
      if (expression instanceof SymbolExpression) {
         set.put(new BasicStringExpression(((SymbolExpression)expression).getName()));
      } else {
         int numChildren = expression.getChildCount();
         try {
            for (int i=0; i<numChildren; i++) {
               getSymbols(expression.getChild(i), set);
            }
         } catch (InvalidChildException e) {
            // On this exception, the remaining children of this node are skipped, but the rest of
            // the tree is still searched.
            System.err.println("SymbolicUtils.getSymbols() got InvalidChildException:\n  " + e);
         }
      }
   }
   
   /**
    * Returns a new SetExpression containing all function calls deeply contained
    * within this expression.
    */
   public static SetExpression getFunctionCalls(Expression expression) {
      SetExpression set = new BasicSetExpression();
      getFunctionCalls(expression, set);
      return set;
   }

   private static void getFunctionCalls(Expression expression, SetExpression set) {
      // A call is collected whole. Calls nested inside its children are not collected separately.
      if (expression instanceof FunctionCallExpression) {
         set.put((FunctionCallExpression) expression);
      } else {
         int numChildren = expression.getChildCount();
         try {
            for (int i=0; i<numChildren; i++) {
               getFunctionCalls(expression.getChild(i), set);
            }
         } catch (InvalidChildException e) {
            System.err.println("SymbolicUtils.getFunctionCalls() got InvalidChildException:\n  " + e);
         }
      }
   }

   /**
    * Returns a list containing the symbols in a expression sorted
    * by degree of complexity.
    *
    * @param expression   the expression to examine
    * @param env          the Environment to use
    * @return             a ListExpression containing lists of symbol/complexity
    *                     pairs.
    */
   public static ListExpression getSymbolsByComplexity(Expression expression,
                                                       Environment env) {
      // A symbol's score is the sum of the depths of all its occurrences, where the root is at
      // depth 0. For a root whose children are x and a node holding y and x, x scores 1 + 2 = 3
      // and y scores 2.
      Hashtable<String, Integer> table = new Hashtable<String, Integer>();
      getSymbolsByComplexity(expression, table, 0, env);

      BasicListExpression result = new BasicListExpression(table.size());
      // Hashtable enumeration order is unspecified, so the sort below alone fixes the order of the
      // result.
      Enumeration<String> keys = table.keys();
      BasicListExpression pair;
      String name;
      
      while (keys.hasMoreElements()) {
         pair = new BasicListExpression(2);
         name = keys.nextElement();

         pair.appendChild(new BasicStringExpression(name));
         // The summed depth is stored as a dimensionless number, paired with the symbol's name.
         pair.appendChild(DimensionlessUnitExpression.construct(table.get(name)));
         result.appendChild(pair);
      }
      
      try {
         Sorter.sort(result, SymbolComplexityOrderer.INSTANCE, env, null);
      } catch (EvaluationException ee) {
         // If sorting fails, the message is printed and the pairs are returned in enumeration
         // order.
         env.outputln("Unexpected EvaluationException in getSymbolsByComplexity.\n" + ee);
      }

      return result;
   }

   // Adds the depth of each symbol occurrence to that symbol's total.
   private static void getSymbolsByComplexity(Expression expression,
                                              Hashtable<String, Integer> table,
                                              int depth, Environment env) {
      if (expression instanceof SymbolExpression) {
         String name = ((SymbolExpression)expression).getName();
         Integer current = table.get(name);
         // The first occurrence of a symbol starts its total from 0.
         int prevdepth = 0;
         if (current != null)
            prevdepth = current.intValue();
         table.put(name, new Integer(prevdepth + depth));
      } else {
         int numChildren = expression.getChildCount();
         try {
            for (int i=0; i<numChildren; i++) {
               getSymbolsByComplexity(expression.getChild(i), table, depth + 1, env);
            }
         } catch (InvalidChildException e) {
            System.err.println("SymbolicUtils.getSymbolsByComplexity() got InvalidChildException:\n  " + e);
         }
      }
   }    

}
