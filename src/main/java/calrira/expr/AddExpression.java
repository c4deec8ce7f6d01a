package calrira.expr;

import calrira.date.DateMath;
import calrira.date.CalriraDate;
import calrira.date.NegativeJulianDate;
import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.numeric.NumericException;
import calrira.symbolic.AnythingPattern;
import calrira.symbolic.BasicMatchingContext;
import calrira.symbolic.MatchingContext;
import calrira.symbolic.SymbolicUtils;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * public class AddExpression
 *
 * Please be very careful about accuracy if you make changes
 * to this class.
 *
**/

public class AddExpression extends CachingExpression implements OperatorExpression, HashingExpression {

   private static final boolean DEBUG = false;

   // Canonical name for this expression type
   public static final String TYPE = "Add";

   // A single-child add whose child matches anything.
   public static final AddExpression SINGLE_CHILD_ADD;

   /**
    * Index of the first child not yet checked for nested adds. Children before it are known not to
    * be AddExpressions. Children appended later sit at or beyond it and are flattened lazily when
    * the count exceeds it.
    */
   private int nextToFlatten = 0;

   /**
    * True only while the children are known to be sorted and combined by canonicalize(). Any
    * append or flatten resets it.
    */
   private boolean canonicalized = false;

   static {
      SINGLE_CHILD_ADD = new AddExpression(1);
      SINGLE_CHILD_ADD.appendChild(AnythingPattern.construct("x"));

      // Mark the singleton as already flattened and canonicalized.
      SINGLE_CHILD_ADD.nextToFlatten = 1;
      // SINGLE_CHILD_ADD is built through the private constructor because construct() would unwrap
      // a one-child list into its bare child. Setting these flags keeps the first flatten() or
      // structureEquals() from rearranging it.
      SINGLE_CHILD_ADD.canonicalized = true;
   }

   private AddExpression(int initialCapacity) {
      super(initialCapacity);
      nextToFlatten = 0;   // Make sure we flatten AddExpressions, even the singleton
   }


   /**
    * Subtract one expression from another.
    */
   public static final Expression subtract(Expression a, Expression b, Environment env)
         throws ConformanceException, NumericException, InvalidChildException {
      // Negate b so that we're always adding expressions.
      Expression negativeB = MultiplyExpression.negate(b, env);

      // Subtraction is expressed as addition of the negation, so every construction rule applies
      // to it unchanged.
      return construct(a, negativeB, env);
   }

   /**
    * Construct two-element add.
    */
   public static final Expression construct(Expression a, Expression b, Environment env)
         throws InvalidChildException, ConformanceException, NumericException {

      Expression ret;

      BasicListExpression temp = new BasicListExpression(2);
      temp.appendChild(a);
      temp.appendChild(b);

      ret = construct(temp, env);
      return ret;
   }

   /**
    *   This method is like the two-parameter AddExpression.construct, but
    *   unless both arguments are units, it builds the AddExpression
    *   directly from the two operands without the normal construction
    *   rules.
    */
   public static final Expression constructConservatively(Expression a, Expression b, Environment env)
         throws InvalidChildException, ConformanceException, NumericException {

      Expression ret;

      if (a instanceof UnitExpression && b instanceof UnitExpression) {
         BasicListExpression temp = new BasicListExpression(2);
         temp.appendChild(a);
         temp.appendChild(b);

         ret = construct(temp, env);
      } else {
         // Mixed operands are kept exactly as written, without folding or sorting, so that the
         // form the user wrote is preserved.
         ret = new AddExpression(a, b);
      }
      return ret;
   }

   /**
    * Construct addition expression from list of operands.
    */
   public static final Expression construct(ListExpression op, Environment env)
         throws InvalidChildException, ConformanceException, NumericException {

      Expression ret;

      int numChildren = op.getChildCount();
      Unit r = null;
      int i;
      BasicListExpression others = null;

      Expression child;

      if (numChildren == 1) {
         // Simple optimization
         ret = op.getChild(0);
      } else {    // not one child

         for (i = 0; i < numChildren; i++) {
            child = op.getChild(i);

            if (child instanceof AddExpression) {
               // Always flatten so we run into fewer edge cases.
               ((AddExpression) child).flatten();

               // Collect the children of nested adds directly.
               int numInnerChildren = child.getChildCount();

               // The child of this expression we are currently examining
               Expression innerChild;
               for (int j = 0; j < numInnerChildren; j++) {
                  innerChild = child.getChild(j);
                  if (innerChild instanceof UnitExpression) {
                     if (r == null)
                        r = ((UnitExpression) innerChild).getUnit();
                     else
                        r = UnitMath.add(r, ((UnitExpression) innerChild).getUnit());
                  } else {
                     if (others == null)
                        others = new BasicListExpression(1);
                     others.appendChild(innerChild);
                  }
               }
            } else {  // Not a nested add expression.

               if (child instanceof UnitExpression) {
                  if (r == null)
                     r = ((UnitExpression) child).getUnit();
                  else
                     r = UnitMath.add(r, ((UnitExpression) child).getUnit());
               } else {
                  if (others == null)
                     others = new BasicListExpression(1);
                  others.appendChild(child);
               }
            }

         }   // for i

         if (r != null) {
            UnitExpression re = BasicUnitExpression.construct(r);

            if (others == null) {
               ret = re;
            } else {  // others != null
               // The unit term is only kept if it is not zero.
               boolean keepUnitTerm = true;
               try {
                  // A unit that is exactly integer zero is dropped, so 0 + x yields x. A
                  // non-integer value such as 2.5 m throws NotAnIntegerException and is always
                  // kept.
                  keepUnitTerm = (UnitMath.getIntegerValue(r) != 0);
               } catch (NotAnIntegerException nai) {
                  keepUnitTerm = true;
               }

               numChildren = others.getChildCount();

               if (numChildren == 1 && !keepUnitTerm) {
                  ret = others.getChild(0);
               } else {  // Non-unit operands exist
                  if (numChildren > 1) {
                     SymbolicUtils.sortOperands(others, env);
                     others = combineOperands(others, env);
                     numChildren = others.getChildCount();
                  }

                  // combineOperands can reduce the symbolic terms to a single unit, for example 2
                  // x - 2 x. That unit is then folded into re by a recursive two-element
                  // construct.
                  if (numChildren == 1 && others.getChild(0) instanceof UnitExpression) {
                     // This happens when the remaining operands combined into
                     // a unit.  Add it to the unit term.
                     // Constructor throws ConformanceException
                     ret = construct(re, others.getChild(0), env);
                  } else {
                     // Capacity counts the leading unit term only when it survived the zero test
                     // above.
                     AddExpression nested = new AddExpression(numChildren + (keepUnitTerm ? 1 : 0));

                     if (keepUnitTerm)
                        nested.appendChild(re);

                     for (i = 0; i < numChildren; i++)
                        nested.appendChild(others.getChild(i));

                     // If we're making the low-level construct here, we defeat the constructors,
                     // so let's do our own flattening and canonicalization.
                     nested.nextToFlatten = nested.getChildCount();
                     // The flags are set by hand because the children were appended directly. The
                     // operands were already sorted and combined above, so no later pass should
                     // redo the work.
                     nested.canonicalized = true;

                     ret = nested;
                  }

               }
            }

         } else {
            // Construct returned below.
            numChildren = others.getChildCount();

            if (numChildren > 1) {
               SymbolicUtils.sortOperands(others, env);
               others = combineOperands(others, env);
               numChildren = others.getChildCount();
            }
            if (numChildren == 1) {
               ret = others.getChild(0);
            } else {
               AddExpression nested = new AddExpression(numChildren);
               ret = nested;
               for (i = 0; i < numChildren; i++)
                  nested.appendChild(others.getChild(i));

               // We may be in a constructor, so we need to explicitly call the post-constructor methods
               // that really should be called automatically but we can't in some cases.
               nested.nextToFlatten = nested.getChildCount();
               nested.canonicalized = true;
            }
         }
      }

      return ret;
   }

   /**
    * Construct two-element add.  This will not do the normal construction
    * rules, e.g. combining child add or adding constants.
    */
   private AddExpression(Expression a, Expression b) {
      this(2);

      flattenAndAppend(a);
      flattenAndAppend(b);

      // We're in a constructor so we'll explicitly perform what's usually
      // happens automatically
      nextToFlatten = getChildCount();
   }

   /**
    * Combines adjacent (sorted) operands that differ only in their unit
    * coefficient, so that e.g. 2 x + 3 x becomes (2 + 3) x.  Returns the
    * passed-in list unchanged if nothing was combined or if it contains
    * patterns.
    */
   private static BasicListExpression combineOperands(BasicListExpression ops, Environment env)
         throws InvalidChildException, NumericException, ConformanceException {
      // Patterns are skipped because structureEquals on them may bind into the matching context
      // rather than test plain equality.
      if (!SymbolicUtils.containsPattern(ops)) {
         // Created lazily once the first pair of terms is combined.
         BasicListExpression result = null;
         int head = 0;                       // Index of the first term of the current run
         int last = ops.getChildCount() - 1;
         BasicMatchingContext context = null;
         BasicListExpression coefficients = null;  // Coefficients of the current run
         Expression headChild = null;
         int headStart = -1;                 // Index of the first non-coefficient factor
         Expression headTerm = null;
         boolean headIsProduct = false;
         int headCount = -1;
         int next;

         // Only adjacent terms are compared, so this relies on sortOperands having placed like
         // terms next to each other. For sorted [2 x, 3 x, y], the first two form a run with
         // coefficients [2, 3]. When y breaks the run, (2 + 3) x is emitted and head moves to y.
         // The result is [5 x, y].
         for (int current = 1; head < last && current <= last; current = next) {
            if (context == null)
               context = new BasicMatchingContext();

            headChild = ops.getChild(head);
            Expression currentChild = ops.getChild(current);
            headCount = headChild.getChildCount();
            int currentCount = currentChild.getChildCount();

            // Split each term into a unit coefficient and the remaining factors.
            Expression headCoefficient;
            // A product's coefficient is its leading child only when that child is a unit.
            // Otherwise the coefficient is 1 and every factor takes part in the comparison.
            if (headChild instanceof MultiplyExpression && headCount >= 2) {
               if (headChild.getChild(0) instanceof UnitExpression) {
                  headCoefficient = headChild.getChild(0);
                  headTerm = headChild.getChild(1);
                  headStart = 1;
               } else {
                  headCoefficient = DimensionlessUnitExpression.ONE;
                  headTerm = headChild.getChild(0);
                  headStart = 0;
               }
               headIsProduct = true;
            } else {
               headCoefficient = DimensionlessUnitExpression.ONE;
               headStart = 0;
               headIsProduct = false;
               headTerm = headChild;
            }

            Expression currentCoefficient;
            Expression currentTerm;
            int currentStart;
            boolean currentIsProduct;
            if (currentChild instanceof MultiplyExpression && currentCount >= 2) {
               if (currentChild.getChild(0) instanceof UnitExpression) {
                  currentCoefficient = currentChild.getChild(0);
                  currentTerm = currentChild.getChild(1);
                  currentStart = 1;
               } else {
                  currentCoefficient = DimensionlessUnitExpression.ONE;
                  currentTerm = currentChild.getChild(0);
                  currentStart = 0;
               }
               currentIsProduct = true;
            } else {
               currentCoefficient = DimensionlessUnitExpression.ONE;
               currentStart = 0;
               currentIsProduct = false;
               currentTerm = currentChild;
            }

            // Do the terms match apart from their coefficients?
            boolean matches = true;
            if (headIsProduct) {
               if (currentIsProduct) {
                  // Both terms must have the same number of non-coefficient factors, compared
                  // position by position, so 2 x y and 3 x y match but 2 x y and 3 x do not.
                  if (headCount - headStart == currentCount - currentStart) {
                     for (int k = 0; k < headCount - headStart; k++) {
                        if (!headChild.getChild(headStart + k)
                              .structureEquals(currentChild.getChild(currentStart + k), context, env, true)) {
                           matches = false;
                           break;
                        }
                     }
                  } else
                     matches = false;
               } else
                  matches = headCount - headStart == 1 && headTerm.structureEquals(currentTerm, context, env, true);
            } else {
               matches = currentIsProduct
                     ? currentCount - currentStart == 1 && headTerm.structureEquals(currentTerm, context, env, true)
                     : headTerm.structureEquals(currentTerm, context, env, true);
            }

            if (matches) {
               // The result list is created only at the first match, seeded with the untouched
               // terms before head. With no match at all, the original list is returned as is.
               if (result == null) {
                  result = new BasicListExpression(head);
                  for (int k = 0; k < head; k++)
                     result.appendChild(ops.getChild(k));
               }
               if (coefficients == null) {
                  coefficients = new BasicListExpression(2);
                  coefficients.appendChild(headCoefficient);
               }
               coefficients.appendChild(currentCoefficient);
               next = current + 1;
            } else {
               // End of a run; emit the head term, combined if needed.
               if (result != null) {
                  if (coefficients != null) {
                     if (headIsProduct) {
                        BasicListExpression factors = new BasicListExpression(headCount);
                        // The coefficients are summed through construct(), so numeric coefficients
                        // collapse to a single unit before being multiplied back onto the factors.
                        factors.appendChild(construct(coefficients, env));
                        for (int k = headStart; k < headCount; k++)
                           factors.appendChild(headChild.getChild(k));
                        result.appendChild(MultiplyExpression.construct(factors, env));
                     } else
                        result.appendChild(MultiplyExpression.construct(construct(coefficients, env),
                              headTerm, env));
                     coefficients = null;
                  } else
                     result.appendChild(headChild);
               }
               next = current + 1;
               // A term that ends a run becomes the head of the next run. The loop stops once head
               // reaches the last index, because nothing remains to pair it with.
               head = current;
            }
         }

         if (result != null) {
            // Emit the final run.
            if (coefficients != null) {
               if (headIsProduct) {
                  BasicListExpression factors = new BasicListExpression(headCount);
                  factors.appendChild(construct(coefficients, env));
                  for (int k = headStart; k < headCount; k++)
                     factors.appendChild(headChild.getChild(k));
                  result.appendChild(MultiplyExpression.construct(factors, env));
               } else
                  result.appendChild(MultiplyExpression.construct(construct(coefficients, env),
                        headTerm, env));
            } else
               result.appendChild(ops.getChild(last));
            ops = result;
         }
      }
      return ops;
   }

   protected Expression doOperation(Environment env) throws EvaluationException {
      Expression ret;

      int numChildren = getChildCount();

      if (nextToFlatten < numChildren) {
         flatten();
         numChildren = getChildCount();
      }

      // The child of this expression we are currently examining
      int i = 0;
      Expression c;   // Single child

      Unit r = null;

      StringBuffer sb = null;
      CalriraDate jd = null;

      BasicListExpression others = null;

      Expression temp;

      while (i < numChildren) {
         try {
            c = getChild(i);
         } catch (InvalidChildException ice) {
            throw new InvalidArgumentException("Error getting child " + i + " when evaluating AddExpression with "
                  + numChildren + " elements: " + env.format(this), this);
         }

         try {
            temp = c.evaluate(env);
         } catch (InvalidChildException ice) {
            throw new InvalidArgumentException("Error when evaluating AddExpression " + env.format(this) + ":\n   " + ice.toString(), this);
         }

         if (temp instanceof UnitExpression) {
            Unit newUnit = ((UnitExpression) temp).getUnit();

            if (r != null) {
               try {
                  newUnit = UnitMath.add(r, newUnit);
                  // Shortcut for the two-operand case
                  if (numChildren == 2) {
                     ret = BasicUnitExpression.construct(newUnit);
                     return ret;
                  }
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("Error when adding:  " + env.format(this), ce, this, env);
               } catch (NumericException ne) {
                  throw new EvaluationNumericException(ne.getMessage(), this);
               }
            }

            r = newUnit;
         } else if (temp instanceof StringExpression) {
            // Strings are concatenated into a single StringBuffer.  Any pending
            // opaque objects, units and dates are formatted and appended before
            // the string itself.

            if (sb == null)
               sb = new StringBuffer();

            // If we have any other objects put on hold, add them to the
            // StringBuffer, first.
            if (others != null) {
               // If only one object, don't enclose in parentheses.
               if (others.getChildCount() == 1) {
                  sb.append(env.format(others.getChild(0)));
               } else
                  sb.append(env.format(others));

               others = null;  // Clear array
            }

            if (r != null) {
               // If the current value is a date, go ahead and add it.
               if (jd != null) {
                  try {
                     // A date followed by a unit is merged before being formatted. If the unit is
                     // not a time, both are written out as text instead of failing.
                     jd = DateMath.add(jd, r, env.getUnitManager());
                     r = null;
                  } catch (ConformanceException ce) {
                     sb.append(env.format(BasicUnitExpression.construct(r)));
                     sb.append(env.format(new BasicDateExpression(jd)));
                     // Oops -- it's not a valid date, so just add it to the String.
                     r = null;
                     jd = null;
                  } catch (NumericException ne) {
                     sb.append(env.format(BasicUnitExpression.construct(r)));
                     sb.append(env.format(new BasicDateExpression(jd)));
                     // Oops -- it's not a valid date, so just add it to the String.
                     r = null;
                     jd = null;
                  }
               } else {   // (jd == null)
                  sb.append(env.format(BasicUnitExpression.construct(r)));

                  r = null;
               }

            }

            if (jd != null) {
               sb.append(env.format(new BasicDateExpression(jd)));
               jd = null;
            }

            // Since we have a String and everything else has been honored,
            // add the string itself.
            sb.append(((StringExpression) temp).getString());
         } else if (temp instanceof DateExpression) {
            if (jd == null)
               jd = ((DateExpression) temp).getCalriraDate();
            else {
               CalriraDate d2 = ((DateExpression) temp).getCalriraDate();
               // Only sums involving a negative date are allowed.
               if (d2 instanceof NegativeJulianDate || jd instanceof NegativeJulianDate) {
                  try {
                     Unit diff;
                     if (d2 instanceof NegativeJulianDate && !(jd instanceof NegativeJulianDate))
                        // A date plus a negative date
                        diff = DateMath.subtract(jd, d2, env.getUnitManager());
                     else if (!(d2 instanceof NegativeJulianDate))
                        // A negative date plus a date
                        diff = DateMath.subtract(d2, jd, env.getUnitManager());
                     else
                        // Both dates are negative; not supported.
                        diff = null;

                     if (diff == null)
                        throw new InvalidArgumentException("Could not add multiple negative dates in "
                              + env.format(this), this);
                     if (r != null)
                        try {
                           diff = UnitMath.add(r, diff);
                        } catch (ConformanceException ce) {
                           throw new EvaluationConformanceException("Error when adding dates: " + env.format(this), ce, this, env);
                        }
                     r = diff;

                  } catch (NumericException ne) {
                     throw new EvaluationNumericException(ne.getMessage(), this);
                  }

                  // Erase the value we just squirreled away.
                  jd = null;
               } else {
                  // Two ordinary dates cannot be summed.
                  throw new InvalidArgumentException("Cannot add a date to a date in " + env.format(this), this);
               }
            }
         } else {
            // The temp is neither a unit nor a date nor a string, so it's essentially
            // an opaque object which the operator cannot process so put it on hold
            // to return a symbolic result.
            if (temp instanceof SymbolExpression) {   // temp was a symbol that was undefined
               // Outside symbolic mode an undefined symbol is warned about but still carried as a
               // symbolic term.
               if (!env.getSymbolicMode()) {  // and we're not in symbolic mode
                  env.outputln("Warning: undefined symbol \"" + ((SymbolExpression) temp).getName() + "\".");
               }
            }
            if (others == null)
               others = new BasicListExpression(1);

            others.appendChild(temp);
         }

         i++;
      }  // while (i < numChildren)

      // If we have a date and a unit left over, try to add them and
      // if that fails, then do something reasonable.
      if (jd != null && r != null) {
         try {
            jd = DateMath.add(jd, r, env.getUnitManager());
            r = null;
         } catch (ConformanceException ce) {
            if (sb == null)
               sb = new StringBuffer();
            sb.append(env.format(BasicUnitExpression.construct(r)));
            sb.append(env.format(new BasicDateExpression(jd)));
            // Oops -- it's not a valid date, so just add it to the String.
            // We're otherwise in the middle of the operation so
            // just keep on going.
            r = null;
            jd = null;
         } catch (NumericException ne) {
            if (sb == null)
               sb = new StringBuffer();
            sb.append(env.format(BasicUnitExpression.construct(r)));
            sb.append(env.format(new BasicDateExpression(jd)));
            // Oops -- it's not a valid date, so just add it to the String.
            // We're otherwise in the middle of the operation so
            // just keep on going.
            r = null;
            jd = null;
         }
      }

      // At this point, there should be
      // * a single date (but not a date and unit)
      // * a single unit (but not a unit and date)
      // * nothing but strings
      // * a bunch of opaque/symbolic objects
      // * any combination of those but not, say, a date and strings only.

      if (sb != null) {
         if (jd != null && r == null) {
            sb.append(env.format(new BasicDateExpression(jd)));
         }

         if (others != null) {
            // If only one object, don't enclose in parentheses.
            if (others.getChildCount() == 1) {
               sb.append(env.format(others.getChild(0)));
            } else
               sb.append(env.format(others));
         }

         if (r != null)
            sb.append(env.format(BasicUnitExpression.construct(r)));

         ret = new BasicStringExpression(new String(sb));
      } else if (others == null) {
         if (jd == null) {
            ret = BasicUnitExpression.construct(r);
         } else {
            ret = new BasicDateExpression(jd);
         }
      } else if (jd == null) {
         if (r != null) {
            try {
               // A pending unit that is integer zero is discarded so that it does not appear as a
               // + 0 term in the symbolic result.
               if (UnitMath.getIntegerValue(r) == 0) {
                  if (others.getChildCount() == 1) {
                     ret = others.getChild(0);
                     return ret;
                  }

                  try {
                     ret = construct(others, env);
                     return ret;
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("Error when constructing add expression (1): "
                           + env.format(this), ce, this, env);
                  } catch (NumericException ne) {
                     throw new EvaluationNumericException(ne.getMessage(), this);
                  }
               }
            } catch (NotAnIntegerException nai) {
               // Do nothing
            }

            // If we have a non-zero unit.
            others.insertBefore(0, BasicUnitExpression.construct(r));
         }

         try {
            ret = construct(others, env);
         } catch (ConformanceException ce) {
            throw new EvaluationConformanceException("Error when constructing add expression (2): "
                  + env.format(this), ce, this, env);
         } catch (NumericException ne) {
            throw new EvaluationNumericException(ne.getMessage(), this);
         }
      } else {
         // We have a date and we've collected everything else opaque, so
         // let's figure out what to do
         others.appendChild(new BasicDateExpression(jd));
         try {
            ret = construct(others, env);
         } catch (ConformanceException ce) {
            throw new EvaluationConformanceException("Error when constructing add expression (3): "
                  + env.format(this), ce, this, env);
         } catch (NumericException ne) {
            throw new EvaluationNumericException(ne.getMessage(), this);
         }
      }

      return ret;
   }

   /**
    * Add the other's children to this one, flattening as you go.
    */
   private void flattenAndAppend(Expression other) {
      if (other instanceof AddExpression) {
         try {
            // Always flatten so we run into fewer edge cases.
            ((AddExpression) other).flatten();

            int numChildren = other.getChildCount();
            for (int i = 0; i < numChildren; i++) {
               appendChild(other.getChild(i));
            }
         } catch (InvalidChildException ice) {
            // Shouldn't be possible, but if it does happen, then
            // just skip that expression.
            System.out.println("AddExpression.flattenAndAppend got bad child.");
         }
      } else {
         appendChild(other);
      }

      // New children may be in any order, so canonical form must be recomputed before the next
      // structural comparison.
      canonicalized = false;
   }

   /**
    * flatten(), clears the expression's cache and flattens out all its
    * children so that a construct like (a + (b+c)) becomes (a+b+c).
    */
   private void flatten() throws InvalidChildException {
      AddExpression nested;

      int numChildren = getChildCount();
      if (nextToFlatten < numChildren) {

         canonicalized = false;

         // The cache is cleared because the child list is about to change.
         clearCache();

         for (int i = nextToFlatten; i < numChildren; i++) {
            Expression temp = getChild(i);

            if (temp instanceof AddExpression) {
               // Flatten children
               nested = (AddExpression) temp;

               nested.flatten();  // Recur

               int nestedChildren = nested.getChildCount();

               // The nested add is replaced in place by its own children, keeping their position,
               // so a + (b + c) + d becomes a + b + c + d.
               replaceChild(i, nested.getChild(0));

               for (int j = 1; j < nestedChildren; j++) {
                  insertBefore(i + j, nested.getChild(j));
               }
               numChildren += nestedChildren - 1;
               i += nestedChildren - 1;
            }
         }
         // Everything now present has been flattened, so later calls return immediately until more
         // children are appended.
         nextToFlatten = getChildCount();
      } // If there are un-flattened children beyond nextToFlatten
   }

   /**
    * This sorts and combines the children in place. On a numeric or conformance error it only
    * logs, leaves canonicalized false, and is retried at the next comparison.
    */
   private void canonicalize(Environment env) throws InvalidChildException {
      // Let's sort the children so they look nice and uniform
      int numChildren = getChildCount();

      if (nextToFlatten < numChildren) {
         flatten();
         numChildren = getChildCount();
      }

      BasicListExpression children = new BasicListExpression(numChildren);

      for (int i = 0; i < numChildren; i++)
         children.appendChild(getChild(i));

      try {
         SymbolicUtils.sortOperands(children, env);
         BasicListExpression combined = combineOperands(children, env);

         replaceChildren(combined);
         canonicalized = true;
      } catch (NumericException ne) {
         System.err.println("AddExpression:  NumericException in canonicalize:\n  " + ne);
      } catch (ConformanceException ce) {
         System.err.println("AddExpression:  Conformance in canonicalize:\n  " + ce);
      }
   }

   public String getSymbol() {
      return " + ";
   }

   public int getPrecedence() {
      return PREC_ADD;
   }

   public int getAssociativity() {
      return ASSOC_LEFT;
   }

   public boolean structureEquals(Expression expr, MatchingContext c, Environment env, boolean hierarchy) {
      boolean ret = false;

      // First, an easy check:  Are they the same object?
      if (this == expr) {
         ret = true;
      } else {
         int numChildren = getChildCount();

         // Both this expression and the argument are flattened and canonicalized in place, which
         // mutates both, so that the permutation comparison sees matching orders.
         try {
            if (nextToFlatten < numChildren) {
               flatten();
               canonicalize(env);
            } else if (!canonicalized) {
               canonicalize(env);
            }

            if (expr instanceof AddExpression) {
               AddExpression c2 = (AddExpression) expr;

               if (c2.nextToFlatten < c2.getChildCount()) {
                  c2.flatten();
                  c2.canonicalize(env);
               } else if (!c2.canonicalized) {
                  c2.canonicalize(env);
               }

               // Only another AddExpression can match; any other expression type yields false.
               ret = childrenEqualPermuted(c2, c, env, hierarchy);
            }
         } catch (InvalidChildException ice) {
            System.err.println("InvalidChildException in AddExpression.structureEquals:\n  " + ice);
         }
      }
      return ret;
   }

   public String getExpressionType() {
      return TYPE;
   }


   // We need to reimplement the hashCode and equals methods here, since we've customized our
   // structureEquals method for this class.

   public int hashCode() {
      // Children are combined with XOR, which ignores their order, so every pair that equals()
      // accepts hashes alike. Two equal children cancel each other out.
      int a = 278581655;  // Arbitrary seed
      int numChildren = getChildCount();
      Expression temp;
      for (int i = 0; i < numChildren; i++) {
         try {
            temp = getChild(i);
            // A child that is not a HashingExpression contributes nothing to the hash.
            if (temp instanceof HashingExpression)
               a = ((HashingExpression) temp).hashCode() ^ a;
            else
               System.err.println("AddExpression:  child " + temp + " is not hashable.");
         } catch (InvalidChildException ice) {
            // Should not happen
            System.err.println("AddExpression:  weird invalid child exception.");
         }
      }
      return a;
   }

   public boolean equals(Object o) {
      boolean ret = true;
      if (this == o) {
         ret = true;
      } else {
         if (o instanceof AddExpression) {
            AddExpression m = (AddExpression) o;

            int numChildren = getChildCount();
            if (numChildren != m.getChildCount())
               ret = false;
            else {
               for (int i = 0; i < numChildren; i++) {
                  try {
                     // Equality is order-sensitive here, whereas structureEquals compares children
                     // in any order.
                     if (!getChild(i).equals(m.getChild(i))) {
                        ret = false;
                        break;
                     }
                  } catch (InvalidChildException ice) {
                     System.err.println("AddExpression.equals:  weird concurrent modification.\n   " + ice);
                     ret = false;
                     break;
                  }
               }
            }
         } else {
            ret = false;
         }
      }
      return ret;
   }

   // Dummy method to make people notice that we've overridden these methods.
   public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {
   }
};
