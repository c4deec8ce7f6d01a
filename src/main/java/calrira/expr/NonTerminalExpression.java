package calrira.expr;

import calrira.symbolic.Backtrackable;
import calrira.symbolic.ExpressionConstructor;
import calrira.symbolic.MatchingContext;
import calrira.symbolic.SymbolicUtils;

import java.util.Vector;

/**
 * An expression that contains other expressions as children
 */
public abstract class NonTerminalExpression implements Expression {

  /**
   * The flag that toggles whether we print debugging messages
   */
  private final static boolean DEBUG = false;  

  /**
   * Holds the children of this expression.  For efficiency, this is
   * here if an expression needs to hold its children (as it will in
   * most cases.)  If the expression has no children, the field can
   * hold null.  Since vector is inherently synchronized, this protects
   * us from having two threads simultaneously change the expression
   * if we manipulate the child expressions list only through the 
   * methods in this class intended for that purpose.
   */
  protected Vector<Expression> children;

  /**
   * Constructor.  Initialized with a given initial capacity
   *
   * @param initialCapacity The expected number of expressions that
   *   this expression will contain as children
   */
  public NonTerminalExpression(int initialCapacity) {
    // For efficiency, we don't allocate memory for an empty expression.
    if (initialCapacity > 0)
      children = new Vector<Expression>(initialCapacity);
    else
      children = null;    
  }

  /**
   * Construct an expression with the same children as an existing
   * expression.
   */
  public NonTerminalExpression(NonTerminalExpression exp) {
    // A childless source stays null here rather than getting an empty vector, keeping the rule
    // that null means no children.
    if (exp.children == null)
      children = null;
    else {
      // Vector.clone is shallow, so this expression gets its own list but shares the child
      // expressions themselves with exp.
      children = (Vector<Expression>) exp.children.clone();
    }
  }
  
  /**
   * Construct an expression with the specified children.
   *
   * @param exps An array containing the children of this expression.
   */
  public NonTerminalExpression(Expression[] exps) {
      // A null or empty array leaves children null, which getChildCount reports as 0.
      int l = (exps != null) ? exps.length : 0;
      if (l != 0) {
         children = new Vector<Expression>(l);
         for (int i=0; i<l; i++) 
            children.addElement(exps[i]);
      }
  }

  /**
   * Construct an expression with the specified children
   *
   * @param children A vector containing the children of this expression.
   */
  public NonTerminalExpression(Vector<Expression> children) {
    // A null vector leaves children null, the same as an empty one.
    if (children == null)
      return;
    // Holds the source vector's lock while copying, so code that synchronizes on it cannot resize
    // it between size() and the element reads.
    synchronized(children) {
      int l = (children != null) ? children.size() : 0;
      if (l != 0) {
        this.children = new Vector<Expression>(l);
        for (int i=0; i<l; i++) 
          this.children.addElement(children.elementAt(i));
      }
    }
  }
  
  /**
   * Construct an expression with the children of the given
   * expression.  If depth is positive, then the children are deep-copied
   * into the new expression.
   *
   * @param exp The expression whose children are copied.
   * @param depth The depth of the copy.
   */
  public NonTerminalExpression(NonTerminalExpression exp, int depth) {
    if (exp.children == null)
      children = null;
    else {
      if (depth == 0) {
        children = (Vector<Expression>)exp.children.clone();
      } else {
        int l = exp.children.size();
        children = new Vector<Expression>(l);
  
        // Children are copied with one less level of depth
        if (depth >= 0)
          depth--;
          
        // To clone the expression, we loop through the children
        // of exp and clone each of them.
        Expression e;
  
        for (int i=0; i<l; i++) {
          try {
  
            // If a child is a non-terminal expression,
            // make a deep copy of it
            e = exp.getChild(i);
  
            // Children that are not DeepCopyable are shared with exp, not copied. Copyable ones
            // get the already reduced depth, so a copy at depth 1 copies the children but shares
            // the grandchildren.
            if (e instanceof DeepCopyable)
              e = ((DeepCopyable)e).deepCopy(depth);
  
            children.addElement(e);
          } catch (InvalidChildException ce) {
            // Returning here leaves only the children copied so far.
            System.err.println("NonterminalExpression:  Unexpected " + 
               "InvalidChildException:\n  " + ce);
            // This should never happen.
            return;
          }
        }
      }
    }
  }

  /**
   * Appends the specified expression to the end of the list of children.
   * Synchronized because we are going to use the code in this method
   * to initialize the child vector if necessary.  (This typically
   * happens when the constructor passes a "0" for the initial capacity.)
   */
  public synchronized void appendChild(Expression e) {
    // Since appendChild is a public method, it's possible that
    // this is being called on an expression that was initialized
    // with a capacity of 0.  We'll allocate a vector of size 
    // one here in that case.
    if (children == null)
      children = new Vector<Expression>(1);
    children.addElement(e);
  }

  /**
   * Replaces child at index with specified expression
   *
   * @param i The 0-based index of the child we're replacing
   * @param e The expression that we're replacing with
   */
  protected void replaceChild(int i, Expression e) {
    // For efficiency sake, we'll assume i is within certain
    // bounds, and no argument validation is done.
    children.setElementAt(e, i);
  }

  /**
   * Replaces all child expressions with children of ListExpression.
   * May intelligently reuse storage space from previous children.
   */
  protected void replaceChildren(ListExpression le) throws InvalidChildException {
    // When a vector exists it is reused: setSize drops surplus children or pads with nulls, and
    // the loop below overwrites each of the s slots.
    int s = le.getChildCount();
  
    if (children == null) 
      children = new Vector<Expression>(s);
    children.setSize(s);
  
    for (int i=0; i<s; i++)
      children.setElementAt(le.getChild(i), i);
  }

  /**
   * Discards all elements after element i
   */
  protected void truncate(int i) {
    // Does nothing when there are no children or i is at or past the child count. i must not be
    // negative.
    if ((children != null) && (getChildCount() > i))
      children.setSize(i);
  }

  /**
   * Inserts e so that it becomes child i, shifting later children up by one. i must lie between 0
   * and the child count inclusive, or Vector throws. With no children only 0 is valid.
   */
  protected synchronized void insertBefore(int i, Expression e) {
    // It's possible that this is being called on an expression that
    // was initialized with a capacity of 0.  We'll allocate a vector
    // of size one here in that case.
    if (children == null)
      children = new Vector<Expression>(1);
    children.insertElementAt(e, i);
  }
  
  /**
   * Returns the number of children of this expression.
   */
  public int getChildCount() {
    return (children == null) ? 0 : children.size();
  }

  /**
   * Returns the i'th child of this expression.
   * @exception InvalidChildException Thrown if the child index is out of bounds.
   */
  public Expression getChild(int i) throws InvalidChildException {
    if (children == null)
      throw new InvalidChildException("Bad child " + i, this);
    else {
      try {
        // Negative or too large indices come back from Vector as ArrayIndexOutOfBoundsException
        // and are rethrown as InvalidChildException.
        return children.elementAt(i);
      } catch (ArrayIndexOutOfBoundsException aioobe) {
        throw new InvalidChildException("NonTerminalExpression: bad child "
                                        + i, this);
      }
    }
  }

  /**
   * Returns true if the children of this expression match
   * the children of argument other, where possible variables
   * are assigned values to match.  This is a quick and not too dirty
   * way of implementing structureEquals.  
   *
   * Other expressions might want to require commutativity, optionality of arguments, 
   * etc. and might not be able to use this method.
   */
  protected boolean childrenEqual(Expression other, MatchingContext context,
                                  Environment env, boolean setVar) {
    return ArrayUtils.childrenEqual(this, other, context, env, setVar);
  }

  /**
   * Returns true if the children of this expression match
   * the children of argument other, where possible variables
   * are assigned values to match.  Multiple arguments are allowed
   * to match at the same time to multiple unbound variables or variable
   * lists.  Careful:  this algorithm performs a brute-force search
   * so matches involving many expressions can be VERY slow.
   *
   * Other expressions might want to require commutativity, optionality of arguments, 
   * etc. and might not be able to use this method.
   */
  protected boolean childrenEqualPermuted(Expression other, MatchingContext context,
                                          Environment env, boolean setVar) {
    try {
      // With no pattern on either side, no variable can absorb several children, so positional
      // matching gives the same answer much more cheaply.
      if (!SymbolicUtils.containsPattern(this) &&
          !SymbolicUtils.containsPattern(other)) {
        // There are no variables present, so there is no point
        // in doing a permuted match
        return ArrayUtils.childrenEqual(this, other, context, env, setVar);
      }
    } catch (InvalidChildException ice) {
      System.err.println("InvalidChildException in childrenEqualPermuted.");
      // Fall through to the more expensive implementation.
    }

    // The side with more children becomes e1, because every child of the smaller side must receive
    // at least one child of the larger side.
    if (other.getChildCount() > getChildCount()) {
      // Swap this and other so the first has the most children
      return childrenEqualPermuted(other, this, context, env, setVar);
    } else {
      return childrenEqualPermuted(this, other, context, env, setVar);
    }
  }

  
  /**
   * Assumes that e1 has at least as many children as e2.
   */
  private static boolean childrenEqualPermuted(Expression e1,
                                               Expression e2,
                                               MatchingContext context,
                                               Environment env,
                                               boolean setVar) {
    // Each of the n children of e2 is a slot. A MatchState assigns every one of the m children of
    // e1 to a slot so that no slot is empty. A slot holding one child is matched directly. A slot
    // holding several is bundled into a new expression of e1's type and matched as a whole.
    int m, n;
    m = e1.getChildCount();
    n = e2.getChildCount();

    // See if there's an existing state already there for this
    // match.  If not, get the first one.
    MatchState state;
    boolean stateExists = false;

    // A state already in the context means this pair is being re-entered while backtracking, so
    // the search resumes from it instead of starting over.
    state = (MatchState)context.getState(e1, e2, env);
    Backtrackable parentState = context.getParentState();
    if (state != null)
      stateExists = true;

    if (!stateExists) {
      state = new MatchState(m, n);

      // Initialize the state to the first valid assignment.
      // If there is none, the matching fails.
      if (!state.nextState(env))
        return false;
    }

    boolean firstTry = true;

outerLoop:
    while (true) {
      // On later passes the old state's bindings are cleared and the advanced state is pushed
      // again under the same parent.
      if (!firstTry) {
        context.clearState(state, false, env);
        context.pushState(e1, e2, state, parentState);
      } else {
        // If there's already a state on the stack for these expressions,
        // it doesn't need to be pushed again.
        if (!stateExists)
          context.pushState(e1, e2, state, parentState);

        firstTry = false;
      }

innerLoop:
      while (true) {
        // We've got a good state now, so let's check it out
        int token = context.beginMatch();

        // A failed slot undoes every binding made since the token by calling rollbackMatch, so the
        // next assignment starts from the same bindings.
        for (int p=0; p<n; p++) {
          int slotCount = state.slotUsed[p];

          BasicListExpression list;
          boolean isList = (slotCount > 1);
          if (isList)
            list = new BasicListExpression(state.slotUsed[p]);
          else
            list = null;

possibleListInnerLoop:
          {
            try {
              Expression e2child = e2.getChild(p);

              int count = 0;

              for (int q=0; q<m; q++) {
                int r = state.usedInSlot[q];
    
                // If q is in the appropriate slot R for this turn, then
                // collect all of them together.  Otherwise keep looking.
                if (r == p) {
                  if (!isList) {
                    boolean ok;
                    if (slotCount == 0) {
                      // Unreachable while slotUsed agrees with usedInSlot, since r == p means slot
                      // p holds at least one child.
                      System.err.println("AAAAAAAAAAAAAAGH!  Invalid state!");
                      context.dumpState(env);
                      ok = false;
                    } else {
                      // Our right hand side is a list with only one child,
                      // so match with that one child.
                      if (SymbolicUtils.containsPattern(e2child)) {
                        // Whichever side holds a pattern drives structureEquals, so its variables
                        // are the ones bound. This state is set as parent so nested matches record
                        // it as theirs.
                        context.setParentState(state);
                        ok = e2child.structureEquals(e1.getChild(q), context, env, setVar);
                      } else {
                        context.setParentState(state);
                        ok = e1.getChild(q).structureEquals(e2child, context, env, setVar);
                      }
                    }
                    if (!ok) {
                      context.rollbackMatch(token);
                      break possibleListInnerLoop;
                    }
                    // A single-child slot is finished once its one child is found, so the scan
                    // over q stops.
                    break;
                  } else {
                    // Okay, here we need to do something with
                    // multiple expressions at the same time . . .
                    list.appendChild(e1.getChild(q));
    
                    // If we've collected all the list elements for this
                    // turn, then do something with them.
                    count++;
                    // The bundle is matched only after the last child assigned to this slot is
                    // collected. Within the bundle, children keep their order from e1.
                    if (count == slotCount) {
                      // Now we have all of the expressions that should
                      // correspond to this subtype.
                      // Check them out.
                      boolean ok;
                      Expression listExp = null;

                      try {
                        listExp = ExpressionConstructor.construct(e1.getExpressionType(), 
                                                          list, env);
                      } catch (EvaluationException ee) {
                        // This should never happen
                        env.outputln("NonTerminalExpression.childrenEqualPermuted: Evaluation Exception in constructing list.");
                      }

                      if (SymbolicUtils.containsPattern(e2child)) {
                        context.setParentState(state);
                        ok = e2child.structureEquals(listExp, context, env, setVar);
                      } else {
                        context.setParentState(state);
                        ok = listExp.structureEquals(e2child, context, env, setVar);
                      }
                      if (!ok) {
                        //  Didn't work.
                        //  Clean up, clean up.  Everybody, clean up . . .
                        context.rollbackMatch(token);
                        break possibleListInnerLoop;
                      }
                      break;
                    }
                  } // end if (!list)
                } //  end if (r == p)
              } // end for q

              // This slot matched; go on to the next one
              continue;
            } catch (InvalidChildException ice) {
              System.err.println("InvalidChild in something.");
              continue;
            }
          }

          // The match for this slot failed, so try another state
          if (!state.isFinished() && context.nextState(state, env)) { 
            // context.nextState automatically pushes the new state
            // and clears the old one
            continue innerLoop;
          }

          // Used when the context has no further state to offer. The outer loop then clears the
          // old bindings and pushes this advanced state.
          if (state.nextState(env))
            continue outerLoop;

          // The matching failed!!!
          // Clean up the state machine . . .
          context.clearState(state, false, env);
      
          // Every assignment with no empty slot has been tried, and none matched.
          return false;
        }

        if (setVar) {
          // Clean up by removing your own bindings.
          context.rollbackMatch(token);
        }

        // All n slots matched under the current assignment.
        return true;
      }
    }
  }

  /**
   * A state object for keeping track of what we've looked at when
   * some of a set of elements match against some of another
   * set of elements.  (A bit complicated.)
   */
  private static class MatchState implements Backtrackable {

    // m = number of elements 
    private int m;

    /** 
     * Supposed the state is [0, 1, 0].  That means that element 
     * 0 is in slot 0, element 1 is in slot 1, and element 2 is in
     * slot 0.
     */
    private int usedInSlot[];
    
    /**
     * Supposed the state is [0, 1, 0].  That means that there
     * are 2 elements used in slot 0 and 1 element used in slot 1.
     */
    private int slotUsed[];

    // n = number of slots
    private int n;

    /**
     * Set only when the counter wraps past its last assignment. After that, nextState returns
     * false.
     */
    private boolean finished;

    // Constructor

    /**
     * Sets up state tracking for the given number of children
     */
    public MatchState(int m, int n) {
      this.m = m;
      this.n = n;
      
      // usedInSlot is read as an m-digit number in base n, with the last digit changing fastest.
      // Starting the last digit at -1 makes the first nextState call land on all zeros.
      this.usedInSlot = new int[m];
      this.slotUsed = new int[n];
      finished = false;

      // First Element is 0; last element is -1;
      int i;
      // Initialize all to 0
      for (i=0; i<m-1; i++)
        usedInSlot[i] = 0;

      // Initialize the last one to -1
      if (m>0)
        usedInSlot[m-1] = -1;
    }
    
    /** 
     * Resets the state to the next one and returns true.
     * If we have gone through all possible states then return
     * false.
     *
     * @return true if we are still in a subspace that we haven't
     *              been in before.  If this returns false, then
     *              there are no more.
     */
    public boolean nextState(Environment env) {
      // Steps the counter and skips any assignment that leaves a slot empty. Example with m = 3
      // and n = 2: [0,0,0] is skipped, [0,0,1] is returned with slotUsed [2,1], then [0,1,0] and
      // so on. [1,1,1] is skipped and the next step wraps, giving false. Six of the eight
      // assignments are returned. With m = 0 there is no assignment at all.
      int sumSlots;
      int slot;

      while (true) {
        int i;
    
        // This is an increment with carry: a digit that reaches n resets to 0, and the digit to
        // its left is incremented.
        for (i=m-1; i>=0; i--) {
          usedInSlot[i]++;
    
          if (usedInSlot[i] >= n) {
            // Reset, increment next ones automatically
            usedInSlot[i] = 0;
          } else {
            break;
          }
        }
    
        // The carry ran past the leftmost digit, so all n^m assignments have been visited.
        if (i < 0) {
          // This is the last state.
          finished = true;
          return false;
        } else {
          // We still have states to go through.
          // Let's calculate whether a subset of them are right
          for (i=0; i<n; i++)
            slotUsed[i] = 0;
    
          // Number of distinct slots that have elements in them
          sumSlots = 0;
    
          for (i=0; i<m; i++) {
            slot = usedInSlot[i];
    
            if (slotUsed[slot] == 0) {
              sumSlots++;
            }
    
            slotUsed[slot]++;
          }
    
          // Hey hey!  A match!
          if (sumSlots == n) {
            // Every slot has at least one element, which is only possible when m >= n.
            return true;
          }
        }
      }
    }

    /**
     * Gives a string representation of the state.
     */
    public String getStateAsString() {
      StringBuffer buf = new StringBuffer();

      for (int i=0; i<m; i++) {
        // Digits are appended with no separator, so [0, 1, 0] gives "010".
        buf.append(usedInSlot[i]);
      }

      return new String(buf);
    }

    public boolean isFinished() {
      return finished;
    }
  } // end of private static class MatchState implements Backtrackable
}
