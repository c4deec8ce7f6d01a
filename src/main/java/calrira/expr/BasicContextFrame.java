package calrira.expr;

import calrira.object.ThisContextFrame;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds symbols for one scope. canCreate governs adding new names and canModify governs changing
 * existing ones; both start true.
 */
public class BasicContextFrame implements ThisContextFrame {

  private Hashtable<String, SymbolDefinition> symbols;
  private boolean canCreate;
  private boolean canModify;
  
  public BasicContextFrame () {
    symbols = new Hashtable<String, SymbolDefinition>(5);
    canCreate = true;
    canModify = true;
  }

  /**
   * Every copied entry becomes a BasicSymbolDefinition holding only the value. With mode 0 the
   * values themselves are shared; otherwise DeepCopyable values are copied.
   */
  protected BasicContextFrame(BasicContextFrame bcf, int mode) {
    int size = bcf.symbols.size();
    symbols = new Hashtable<String, SymbolDefinition>(size);

    Enumeration<String> syms = bcf.symbols.keys();
    while (syms.hasMoreElements()) {
      String sym = syms.nextElement();
      SymbolDefinition sd = bcf.symbols.get(sym);
      Expression value = sd.getValue();
      // Negative modes pass down unchanged, 0 stays 0, and positive modes drop by one per level;
      // for example, mode 3 copies each value with mode 2.
      int newMode = (mode < 0) ? mode : (mode == 0) ? 0 : mode-1;
      if ((mode != 0) && (value instanceof DeepCopyable)) {
	DeepCopyable dc = (DeepCopyable) value;
	value = dc.deepCopy(newMode);
      }
      this.symbols.put(sym, new BasicSymbolDefinition(value));
    }

    canCreate = bcf.canCreate;
    canModify = bcf.canModify;
  }


  /**
   * If the variable exists in the current context frame, return
   * its definition.  If the variable does not exist in the current
   * frame, and if create is true, then create the variable with
   * a value of Undefined and return the SymbolDefinition, else
   * return null.
   */
  public SymbolDefinition getSymbolDefinition(String sym, boolean create, Environment env) throws CalriraSecurityException {
    SymbolDefinition sd = symbols.get(sym);
    if (sd == null ) {
      // Only canCreate is checked here; a symbol created on lookup holds UndefExpression.UNDEF.
      if ( create && canCreate) {
	sd = new BasicSymbolDefinition(UndefExpression.UNDEF);
	symbols.put(sym, sd);
      } else {
	sd = null;
      }
    }
    return sd;
  }


  /**
   * Sets the value in this ContextFrame at the level where it's
   * defined.  If it's not defined, it is created in this ContextFrame.
   * If this ContextFrame is unmodifiable, an exception is thrown.
   * @param sym the variable name to modify
   * @param value The expression to assign.
   * @param env the current Environment
   * @return the current SymbolDefinition (which may have been
   * modified)
   * @throws CannotAssignException
   * if the variable is not defined and this ContextFrame cannot
   * create variables, or if this ContextFrame is not assignable.
   */
  
  public SymbolDefinition setSymbolDefinition(String sym, Expression value, Environment env)
    throws CannotAssignException, CalriraSecurityException {
    SymbolDefinition sd;

    // Four cases: create and modify means set freely; create only means new names only; modify
    // only means existing names only; neither means always refuse.
    if ( canCreate ) {
      //  If this ContextFrame is assignable, call doSetSymbol.  Since
      // we can create values, it doesn't matter if they can be modified 
      // or not.
      if (canModify) {
	sd = doSetSymbol(sym, value);
      } else {
	// If we can't modify existing symbols, we can only define a
	//  symbol if it doesn't already exist.
	sd = symbols.get(sym);
	if (sd == null) {
	  sd = doSetSymbol(sym, value);
	} else {
	  throw new CannotAssignException("Can create new variables but not modify existing symbol " + sym + " in the BasicContextFrame it's defined in.  That's odd.", value);
	}
      }

    } else {
      if (canModify) {
	// If we can't create new values, but we can modify existing values,
	//  try to set it if it already exists.
	sd = symbols.get(sym);
	if (sd == null) {
	  throw new CannotAssignException("Cannot create nonexistent variable " + sym + " in defining BasicContextFrame.  I could modify it if it existed, though.", value);
	} else {
	  sd = doSetSymbol(sym, value);
	}
      } else {
	//  Else this is just an unassignable BasicContextFrame.
	throw new CannotAssignException("Cannot set symbol " + sym +
					" in an unassignable " +
					"BasicContextFrame.", value);
      }
    }
    return sd;
  }

  public SymbolDefinition declareVariable(String sym, Vector<Constraint> constraints, Expression value, Environment env)
    throws VariableExistsException, CannotAssignException, CalriraSecurityException {

    SymbolDefinition sd;

    // Only this frame is checked for an existing name, not outer frames.
    if (symbols.get(sym) != null) {
      throw new VariableExistsException("Variable " + sym + " already exists", value);
    }

    if (constraints == null || constraints.size() == 0) {
      sd = doSetSymbol(sym, value);
    } else {
      // Make sure it's modifiable.
      if (! canCreate) {
	throw new CannotAssignException("Cannot declare variable " + sym + " in non-modifiable context frame.", value);
      }
      // The value is stored unchanged in a ConstrainedSymbolDefinition along with the constraints.
      sd = new ConstrainedSymbolDefinition(constraints, value);
      symbols.put( sym, sd );
    }
    return sd;

  }
  

  /**
   * Actually creates/sets the symbol definition and handles undefs.
   * This method does not check whether the ContextFrame can actually
   * create or modify variables.  It's up to the caller to make that
   * decision. Returns the symbol definition for sym.
   */
  private SymbolDefinition doSetSymbol(String sym, Expression value) 
    throws CannotAssignException {
    SymbolDefinition sd;

    // A null value removes the symbol and returns null, so later lookups treat it as absent and
    // callers may get null back.
    if (value == null) {
      symbols.remove(sym);
      sd = null;
    } else {
      sd = symbols.get(sym);
      if (sd == null ) {
	sd = new BasicSymbolDefinition(value);
	symbols.put( sym, sd );
      } else {
	// The existing definition object is updated in place, so references already handed out see the
	// new value.
	sd.setValue(value);
      }
    }
    return sd;
  }


  public boolean canCreateNewVariables() {return canCreate;}

  public void setCanCreateNewVariables(boolean flag) {
    canCreate = flag;
  }


  public boolean canModifyVariables() {return canModify;}

  public void setCanModifyVariables(boolean flag) {
    canModify = flag;
  }

  public void setThis(Expression expr) {
    try {
      // Both canCreate and canModify are bypassed; a null expr removes "this".
      doSetSymbol("this", expr);
    } catch (CannotAssignException cnae) {
      System.out.println("BasicContextFrame:  error:  could not set 'this' object:\n  " + cnae);
    }
  }



  public BasicContextFrame deepCopy(int mode) {
    return new BasicContextFrame(this, mode);
  }

  /**
   *  Dumps the contents of the Context frame.
   */
  public void dump(Environment env) {
    // Hashtable enumeration order is unspecified, so output order can vary.
    Enumeration<String> syms = symbols.keys();
    while (syms.hasMoreElements()) {
      String sym = syms.nextElement();
      SymbolDefinition sd = symbols.get(sym);
      System.out.println(sym + " = " + env.format(sd.getValue()));
    }
  }



}
