package calrira.expr;

import java.util.Stack;
import java.util.Vector;

public class BasicContext implements Context {

  /**
   * Index 0 always exists and starts as null; frames above it are pushed and popped by
   * addContextFrame and removeContextFrame.
   */
  private Stack<ContextFrame> frames;

  /* An array mapping each context frame to the lowest searchable context frame. */
  private int[] lowestArray;


  /* The index of the lowest searchable context frame. */
  private int lowestFrame;


  /**
   * The highest context frame at which to search.  This is
   * redundant, as frames.size() - 1 also equals the highest
   * context frame.
   */

  private int highestFrame;


  public BasicContext() {
    frames = new Stack<ContextFrame>();
    // The null placeholder is replaced by a BasicContextFrame the first time createInLowest
    // reaches it, so an empty context still has somewhere to create variables.
    frames.push(null);
    // Holds one entry per frame index; it starts at 16 and doubles whenever a frame index reaches
    // its length.
    lowestArray = new int[16];
    lowestArray[0] = 0;
    lowestFrame = 0;
    highestFrame = 0;
  }

  public SymbolDefinition getSymbolDefinition(String sym, boolean create, Environment env)
    throws CannotAssignException,CalriraSecurityException {
    SymbolDefinition sd=null;
    int i=highestFrame;

    // Searching from the top down lets inner frames shadow outer ones; frames below lowestFrame
    // are never seen.
    while (i>=lowestFrame) {
      ContextFrame frame = frames.elementAt(i);
      if (frame != null) {
	sd = frame.getSymbolDefinition(sym, create, env);
	if (sd != null) {
	  return sd;
	}
      }
      i--;
    }
    if (create) {
      sd = createInLowest(sym, null, null, env);
    } 
    return sd;
  }
  

  public SymbolDefinition setSymbol(String sym, Expression value, Environment env)
    throws CannotAssignException, CalriraSecurityException {
    SymbolDefinition sd=null;
    //  First check for a modifiable context frame where the variable
    // exists and assign it there.
    int i;
    // The first defining frame found from the top decides; if it is unmodifiable the assignment
    // fails instead of falling through to an outer definition of the same name.
    SEARCH: for (i=highestFrame; i>=lowestFrame; i--) {
      ContextFrame frame = frames.elementAt(i);
      if (frame != null) {
	sd = frame.getSymbolDefinition(sym, false, env);
	if (sd != null) {
	  if (frame.canModifyVariables()) {
	    break SEARCH;
	  } else {
	    throw new CannotAssignException("BasicContext:  Cannot modify symbol " + sym +
					    ", ContextFrame definining it is unmodifiable.",
					    value);
	  }
	}
      }
    }

    if (sd == null) {
      //   The value is not defined anywhere.  Create it at the lowest
      // accessible context frame.
      sd = createInLowest(sym, null, value, env);
    } else {
      // The value is defined in some frame.  Set it there.
      try {
	// i still holds the index where the search loop broke out.
	sd = frames.elementAt(i).setSymbolDefinition(sym, value, env);
      } catch (CannotAssignException cnae) {
	throw new CannotAssignException("BasicContext:  Cannot set symbol " + sym + ", ContextFrame threw exception:\n  " + cnae, value);
      }
    }


    return sd;
  }


  public SymbolDefinition declareVariable(String sym, Vector<Constraint> constraints, 
					  Expression value, 
					  Environment env)
    throws VariableExistsException, CannotAssignException, CalriraSecurityException {

    //  If the variable is already defined in any context frame, throw
    // an exception.

    try {
      // Any visible definition, including one in an outer frame, blocks the declaration, so a
      // declaration never shadows a visible variable.
      SymbolDefinition sd = getSymbolDefinition(sym, false, env);
      if (sd != null) {
	throw new VariableExistsException("Variable \"" + sym + "\" is already defined.", value);
      }
    } catch (CannotAssignException cnae) {
      System.out.println("BasicContext.declareVariable: Unexpected exception.  This probably shouldn't happen.\n");
      System.out.println(cnae);
    }

    //  Since the variable is not defined anywhere, create
    // it in the lowest accessible context frame.

    //  Note, createInLowest may throw an exception if there are
    // no accessible modifiable context frames that can create new variables.
    return createInLowest(sym, constraints, value, env);
  }
  

  /**
   *  Create and assign a symbol in the first accessible ContextFrame
   * that can create new variables, searching from the highest frame
   * down.  An exception is thrown if no such ContextFrame is found. 
   */
  private SymbolDefinition createInLowest(String sym, Vector<Constraint> constraints, 
					  Expression value, Environment env) 
    throws CannotAssignException, CalriraSecurityException {
    SymbolDefinition sd;
    // Despite the method name, the search starts at highestFrame, so the new variable goes into
    // the innermost frame that can create variables.
    SEARCH: for (int i=highestFrame; i>=lowestFrame; i--) {
      ContextFrame frame = frames.elementAt(i);
      if (frame == null) {
	frame = new BasicContextFrame();
	frames.setElementAt(frame, i);
      }
      if (frame.canCreateNewVariables()) {
	try {
	  //  Catch CannotAssignExceptions--if a frame can create
	  // variables but cannot assign this symbol for some reason
	  // other than that the frame is unmodifiable, we try the next
	  // one down.
	  
	  if (constraints == null) {
	    sd = frame.setSymbolDefinition(sym, value, env);
	  } else {
	    try {
	      sd = frame.declareVariable(sym, constraints, value, env);
	    } catch ( VariableExistsException vee ) {
	      System.out.println("BasicContext.createInLowest got VariableExistsException:\n" +
				 vee);
	      continue SEARCH;
	    }
	  }
	  return sd;
	} catch ( ConstraintException ce ) {
	  // A constraint violation is rethrown at once, so it never counts as a reason to try the next
	  // frame down.
	  throw ce;
	} catch ( CannotAssignException cae ) {
	}
      }
    }

    // If we got to this point, we couldn't assign anywhere.
    throw new CannotAssignException("BasicContext:  Cannot assign " + sym +
				    " to any assignable ContextFrame.", value);
  }

  /** Add a context frame on top of this Context.
   * @param newFrame The new frame to add.
   * @param setLowest if true, then this is the lowest searchable
   * level on the stack, so variables in calling contexts are not
   * accessible.
   */
  public void addContextFrame(ContextFrame newFrame, boolean setLowest) {
    // lowestArray[k] records lowestFrame while frame k is on top. Example: push at 1 with
    // setLowest false gives lowestArray[1] = 0; push at 2 with setLowest true gives 2; popping
    // back to 1 restores lowestFrame to 0.
    highestFrame++;
    if (setLowest) {
      lowestFrame = highestFrame;
    }
    // The array must be grown before lowestArray[highestFrame] is written.
    if ( highestFrame >= lowestArray.length) {
      enlargeLowestArray();
    }
    lowestArray[highestFrame] = lowestFrame;

    frames.push(newFrame);
  }

  /** Removes a context frame, pushing the context back to the previous frame*/
  public ContextFrame removeContextFrame() {
    // Decrementing first makes the lookup below read the entry for the frame that is now on top.
    highestFrame--;
    ContextFrame ret = frames.pop();
    lowestFrame = lowestArray[highestFrame];
    return ret;
  }

  /** Makes the lowest array twice as big. */
  private void enlargeLowestArray() {
    int oldLength = lowestArray.length;
    int[] newArray = new int[2*oldLength];
    System.arraycopy(lowestArray, 0, newArray, 0, oldLength);
    lowestArray = newArray;
  }



}// BasicContext
