package calrira.expr;

import calrira.symbolic.MatchingContext;

/** 
 * While for continuous values and integers are often implemented as a 
 * function <b>for[&hellip;]</b>, this class represents 
 * the Calrira multi-<b>for</b>.  The effect is similar to a 
 * nested for in many languages, while also providing features
 * like <b>next[]</b>.  
 * 
 * NOTE THAT THIS WILL PRINT 
 * MESSAGES TO THE CONSOLE UNDER CERTAIN ERROR CONDITIONS!!!
 */
public class MultiForLoop extends NonTerminalExpression {
   /** This is a keyword symbol representing the type of this syntactic element */
   public static final String TYPE = "multifor";

   // We can assign to an array or single object.  If assigning to
   // an array, this holds the target of each assignment.
   private AssignableExpression[] assignTo = null;

   // We can assign to an array or single object.  If assigning to a
   // single object, it will be stored here.
   private AssignableExpression singleAssign = null;

   /**
    * A non-null label lets this loop answer labeled next[] and break[]. Unlabeled ones are always
    * answered here.
    */
   private String label; // May be null

   private boolean assignToArray;

   /**
    * The constructor for this class takes the assignment targets, 
    * a list of ranges, and an Expression which is evaluated 
    * once for each combination of enumerated values.
    *  
    * @param assignTo Usually a tuple or list of elements
    * @param range A list of EnumeratingExpressions, one for each
    *         loop variable
    * @param body will be evaluated as long as the enumerations 
    *        return non-null values.
    * @param label the label of this loop, or null
    */
   public MultiForLoop(AssignableExpression assignTo, Expression range, 
                       Expression body, String label) {

      // The label is kept both as a fourth child and in the field. Children 0 to 2 are target,
      // range and body.
      super(label == null ? 3 : 4); // Initialize superclass to have 3 children, or 4 with a label.

      appendChild(assignTo);
      appendChild(range);
      appendChild(body);
      if (label != null)
         appendChild(new BasicStringExpression(label));
      this.label = label;

      // Determine whether to store single assignment target or array.
      // Check if the assignTo expression is actually a tuple or list of
      // elements.  If it is, we'll assign to an array of each element,
      // taken one by one.  Otherwise, it's a single assignment target,
      // which will probably be instantiated with the multiple-assigned
      // expression.
      try {
         // A list of targets gets one assignment per element. Any other target receives the whole
         // row of values as a list.
         if (assignTo instanceof ListExpression) {
            assignToArray = true;
            int len = assignTo.getChildCount();
            this.assignTo = new AssignableExpression[len];
            for (int i=0; i<len; i++) {
               Expression e = assignTo.getChild(i);
               if (e instanceof AssignableExpression)
                  this.assignTo[i] = (AssignableExpression) e;
               else
                  System.out.println("MultiForLoop:  argument not assignable.");
            }
         } else {
	    assignToArray = false;
            this.singleAssign = assignTo;
         }
      } catch (InvalidChildException e) {
         // This only prints a message. Construction still completes.
         System.out.println("MultiForLoop:  Unexpected child count.");
      }
   }


   /**
    * Evaluates the loop.
    * @return always VoidExpression.VOID.
    */
   public Expression evaluate(Environment env) throws EvaluationException {
      // The Expression for the range enumeration (getChild(1)) is evaluated
      // only once.  It must be a List of enumerating expressions; we
      // remember that list and evaluate each element.

      Expression ri = getChild(1);

      // A literal list is kept unevaluated so that each element can be evaluated again whenever
      // its enumeration is restarted.
      if (!(ri instanceof ListExpression))
         ri = ri.evaluate(env);
      if (!(ri instanceof ListExpression)) {
         throw new InvalidArgumentException("MultiForLoop:  right-hand-side is not a list of enumerating expressions " + env.format(ri), this);
      }

      int nl = ri.getChildCount();
      Expression loopArray[] = new Expression[nl];

      int i;

      if (assignToArray)
         for (i=0; i<assignTo.length; i++)
            if (assignTo[i] == null)
               throw new InvalidArgumentException("MultiForLoop:  argument not assignable.", this);

      // Convert the expression into a list of expressions that we enumerate over
      // simultaneously.
      for (i=0; i<nl; i++) {
         loopArray[i] = ri.getChild(i);
      }

      // This array will hold references to each of the enumerators.
      CalriraEnumeration[] feArray = new CalriraEnumeration[nl];

      try {
         Expression body = getChild(2);

   	      int assignLen;
   	      
   	      // With an array of targets, their count can differ from the number of ranges. Values of
   	      // ranges beyond the targets are discarded. Targets beyond the ranges receive undef.
   	      if (assignToArray)
   	         assignLen = assignTo.length;
   	      else
   	         assignLen = nl;

         // This context frame receives values of elements of the list.
         env.addContextFrame(new BasicContextFrame(), false);
         
         
         // This stays null when assigning to an array, and is only used otherwise.
         BasicListExpression listExpr; // nl elements of latest enumerated value
         
         
         // If we are assigning to an array of targets, we don't need the
         // list to hold the enumeration values.  Otherwise we do.
         if (assignToArray)
            listExpr = null;
         else
            listExpr = new BasicListExpression(nl);
         
         // For the list form assignLen equals nl, so the undef-filling loop below never runs.
         int min = nl; // the first loop variable without an enumeration
         
         try {
            // Fill all of the loop variables beyond the number of
            // enumerations with UndefExpression.
            while (min < assignLen) {
               if (assignToArray)
                  assignTo[min].assign(UndefExpression.UNDEF, env);
               else
                  listExpr.setChild(min, UndefExpression.UNDEF, env);
               min++;
            }
            
            // We'll use this to hold a value we get from an enumeration
            Expression val;
            
            // Create each enumeration and fetch its first value.  If any
            // enumeration is empty, the body is never evaluated.
            for (i=0; i<nl; i++) {
               // Ranges are created from outermost to innermost, and each one's first value is
               // assigned before the next range is evaluated. This lets inner ranges use outer
               // loop variables.
               feArray[i] = getNextEnumeration(loopArray[i], env);
               val = feArray[i].getNext(env);
               
               // One empty range means no combinations exist. The body never runs, and the finally
               // blocks still dispose the enumerations and remove the frame.
               if (val == null)
                  return VoidExpression.VOID;
               
               if (i<assignLen) {
                  if (assignToArray)
                     assignTo[i].assign(val, env);
                  else
                     listExpr.setChild(i, val, env);
               }
            }
            
            // resetEnum is true the first time we run through the loop,
            // when every enumeration already holds its first value and
            // nothing needs to be advanced.
            boolean resetEnum = true;
            
            // We'll check to see if all of the enumerators are
            // exhausted.
            boolean allExhausted = false;
            
            // The topEnum is the innermost enumeration we start advancing
            // from.  It is lowered by next[] with a level.
            int topEnum = nl - 1;
            
            // Start the outer loop.
            
            for (;;) {
               // We're going to use the style
               // for[x, e1, e2, e3] which is equivalent to
               // nested
               // for[x, e1] for[x, e2] for[x,e3] ...
               // that is, after all of those for loops exhaust
               // the top for loop advances and the lower
               // loops begin again.  (Sort of like nested loops
               // in C).
               
               // i tells us the first enumeration below the advanced
               // one that must be set up again.
               i = nl;
               
               // On the first pass every enumeration already holds its first value, so nothing is
               // advanced.
               if (!resetEnum) {
                  // From the inner loop to the outer loop...
                  while (topEnum >= 0) {
                     CalriraEnumeration fe = feArray[topEnum];
                     
                     if (fe != null) {
                        // Get the current enumeration and its next value.
                        val = fe.getNext(env);
                        
                        if (val != null) {
                           // We got a value, so let's break out of the loop and assign a new
                           // row to the for loop.
                           if (topEnum<assignLen) {
                              if (assignToArray)
                                 assignTo[topEnum].assign(val, env);
                              else
                                 listExpr.setChild(topEnum, val, env);
                           }
                           // After any successful advance, the next pass starts from the innermost
                           // enumeration again. This also undoes a level set by next[].
                           i = topEnum + 1;
                           topEnum = nl - 1;
                           break;
                        } else {
                           // If there are no more elements for this enumeration, we can
                           // dispose of it and try the next-outermost level.
                           feArray[topEnum].dispose();
                           // The null slot marks this level for recreation by the refill loop
                           // below.
                           feArray[topEnum] = null;
                        }
                     }
                     // i ends as the lowest exhausted level, so the refill starts there. With
                     // three ranges, if the innermost ends and the middle advances, i is 2 and
                     // range 2 is evaluated and enumerated again.
                     i = topEnum;
                     topEnum--;
                  }
               }
               
               // If an enumeration was advanced, every disposed enumeration
               // below it must be set up again, and the first value set on each
               // of those.  If any of them is exhausted at first query, the
               // loop ends.
               
               if (topEnum>=0) {
                  // The refill stops at the first enumeration still present, so only disposed
                  // levels are rebuilt.
                  for (; i<nl; i++) {
                     if (feArray[i] != null)
                        break;
                     
                     feArray[i] = getNextEnumeration(loopArray[i], env);
                     val = feArray[i].getNext(env);
                     
                     if (i<assignLen) {
                        // At a level with a target, a restarted range that yields nothing ends the
                        // whole loop. The outer levels are not advanced further.
                        if (null != val) {
                           if (assignToArray)
                              assignTo[i].assign(val, env);
                           else
                              listExpr.setChild(i, val, env);
                        } else {
                           // If we couldn't fetch the first element for this
                           // enumeration, then we set the "all exhausted" flag.
                           allExhausted = true;
                        }
                     }
                  }
               } else
                  allExhausted = true;

               // If we exhausted all of the enumerations, then we just
               // return.

               if (allExhausted)
                  break; // out of for (;;) { ...
               
               // The list is assigned to the single target only after every level holds its
               // current value, so the body sees one complete row.
               try {
                  // Assign the ListExpression computed above to the generator assignment.
                  if (!assignToArray)
                     singleAssign.assign(new BasicListExpression(listExpr), env);
                  
                  // Compute the value of the loop body.
                  body.evaluate(env);
               } catch (NextException ne) {
                  // A next[] with a different label belongs to an enclosing loop and is rethrown.
                  String nextLabel = ne.getLabel();
                  if (nextLabel == null ||
                       nextLabel.equals(label)) {
                     // Level 0 is the outermost enumeration. A level outside 0 to topEnum-1 is
                     // ignored, and the innermost one is advanced as usual.
                     int level = ne.getLevel();
                     if (level >= 0 && level < topEnum)
                        for (topEnum = nl - 1; topEnum > level; topEnum--) {
                           // The inner levels start again from their first values.
                           feArray[topEnum].dispose();
                           feArray[topEnum] = null;
                        }
                  } else
                     throw ne; // Un-caught next[]
               } catch (BreakException be) {
                  // A matching break[] returns at once. Both finally blocks still remove the frame
                  // and dispose the enumerations.
                  String breakLabel = be.getLabel();
                  if (breakLabel == null ||
                       breakLabel.equals(label))
                     return VoidExpression.VOID;
                  else
                     throw be; // Un-caught break[]
               }
               
               resetEnum = false;
            }
         } finally {
            // Remove the context frame we entered above.
            env.removeContextFrame();
         }
      } finally {
         // Release references to all of the calriraEnumerations in the array.
         for (i=0; i<nl; i++)
            if (feArray[i] != null) {
               // This runs on every exit path: normal end, early return, break[], or exception.
               feArray[i].dispose();
               feArray[i] = null;
            }
      }

      return VoidExpression.VOID;
   }

   /**
    * Evaluates the range expression and returns a new CalriraEnumeration for
    * it.  Throws an InvalidArgumentException if the result is not an
    * EnumeratingExpression.
    */
   private CalriraEnumeration getNextEnumeration(Expression loopExpr, Environment env)
   throws InvalidArgumentException, EvaluationException {
      // The range is evaluated each time an enumeration is created, so its result can change
      // between restarts.
      Expression e2 = loopExpr.evaluate(env);

      if (!(e2 instanceof EnumeratingExpression))
         throw new InvalidArgumentException("Argument to multifor is not an enumerating expression.  Argument was: " + env.format(e2), e2);

      return ((EnumeratingExpression) e2).getEnumeration(env);
   }
   

   
   /** 
    * Many of the functional expressions in Calrira can be reduced
    * to constants if they are constants. For example, sin(2) can be
    * reduced to a constant.  Those will report that they are constants
    * by returning "true" to this function. */
   public boolean isConstant() {
      // We return false since the structure of the loop may change each time
      // and can have arbitrary side effects that cannot be easily determined.
      return false;
   }

   /**
    * Returns whether the passed-in expression is structurally
    * equivalent to this one.  Two expressions are structurally
    * equivalent if they represent exactly the same operation on 
    * the same values and (optionally) the same unknowns.  This is much
    * stricter than mathematical equivalence.  For example, 
    * 2*x-3 and -3 + 2*x are mathematically, but not structurally,
    * equivalent.  (One reduces to the other, but both are not
    * structurally equivalent to constant expressions.) 
    */
   public boolean structureEquals(Expression e, MatchingContext context, 
                                  Environment env, boolean isInExactContext) {
      // Loops are equal only to themselves. Two loops with identical children are never
      // structurally equal.
      if (this == e) return true;
      return false;
   }

   /**
    * Returns a keyword identifying what type of Expression
    * this is.  This is useful for Expressions which may  
    * extend each other.  At a previous time, the type of an Expression
    * was determined by finding the exact class of the instance.
    * However, this means that Expressions cannot inherit from 
    * each other.
    */
   public String getExpressionType() {
      return TYPE;
   }
}
