package calrira.function;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.HashingExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.SymbolDefinition;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;
import calrira.symbolic.SymbolicUtils;

/**
 * Represents a single call to a function.  Obviously, that means an expression that represents
 * the name of the function and a list of its arguments.
 */
public class FunctionCallExpression implements Expression, FunctionCacher, HashingExpression {

  public final static String TYPE = "FunctionCall";

  private String functionName;
  private BasicStringExpression nameExpression;
  private ListExpression args;

  /**
   * Unknown.
   */
  private final static byte UNKNOWN = 0;
  /**
   * Non-constant.
   */
  private final static byte NON_CONSTANT = 1;
  /**
   * Deterministic and no side-effects.
   */
  private final static byte CONSTANT = 2;

  /**
   * This flag indicates whether this is a known-constant call or has not been initialized
   * yet.
   */
  private byte constantFlag;

  /**
   * The cached function binding, used instead of looking the function up in the function
   * table again.
   */
  private FunctionDefinition boundFunc;

  /**
   * Last value computed by evaluate; it is reused only once constantFlag is CONSTANT.
   */
  private Expression result;

  /**
   * The hashcode of this expression, calculated once and then cached.
   */
  private int hashcode = 0;

  /**
   * Creates a new function call expression with the specified arguments.
   */
  public FunctionCallExpression(String functionName, ListExpression args) {
    this.functionName = functionName;
    this.nameExpression = new BasicStringExpression(functionName);
    this.args = args;

    // Any non-constant argument marks the call NON_CONSTANT at once. If all arguments are
    // constant, the flag stays UNKNOWN until a bound function shows whether the call is
    // deterministic. An invalid child stops the scan with the flag as it stands.
    int n = args.getChildCount();
    constantFlag = UNKNOWN;
    for (int i=0; i<n; i++) {
      try {
        if (!args.getChild(i).isConstant())
          constantFlag = NON_CONSTANT;
      } catch (InvalidChildException ice) {
        System.out.println("Invalid child in FunctionCallExpression constructor: " + ice);
        break;
      }
    }
    boundFunc = null;
  }

  /**
   * Returns the name of the function.
   */
  public String getName() { return functionName; }

  /**
   * This determines the function to call.  In most cases, this means a UserDefinedFunction, but
   * it may also mean a BuiltinFunction.
   */
    public Expression evaluate(Environment env, boolean useCache, CalriraObject obj)
      throws EvaluationException {

    Expression ret;
    // A constant call returns the value of its first successful evaluation without calling the
    // function again.
    if (constantFlag == CONSTANT && result != null) {
      ret = result;
    } else { // Not a constant expression yet or result hasn't been calculated

      try {

        FunctionDefinition invokeFunc = null; // The function we are going to call

        // The manager may store the resolved definition here through setCachedFunction, so later
        // evaluations skip the name lookup.
        if (boundFunc != null) {
          invokeFunc = boundFunc;
          ret = null;
        } else {  // Don't have bound function cached -- find b/c of exception or have no cache
          try {

            // Passing this as the cacher lets the manager bind the resolved definition to this
            // call.
            ret = env.getFunctionManager().execute(functionName, env, args, obj, useCache, this);
            // XXX If it executes fine the first time, but then does not execute at later times
            // for the same name and arguments, this may cause a problem.

          } catch (NoSuchFunctionException nsf) {

            // See if there's a symbol with this function name that is bound to a function -- if
            // so, we'll call that.

            SymbolDefinition sd = env.getSymbolDefinition(functionName, false);

            // No function has that name, so a symbol whose value is a function is called instead.
            if (sd != null) {
              Expression expr = sd.getValue();
              if (expr instanceof FunctionDefinition)     // Symbol definition for function
                invokeFunc = (FunctionDefinition) expr;

              // The symbol is not a function. This is reported unless in symbolic mode, and the
              // call is returned with evaluated arguments instead of failing.
              if (invokeFunc == null) {
                if (!env.getSymbolicMode()) {
                  if (obj != null)
                    env.outputln("\nObject does not have method called " + functionName +
                        " with " + args.getChildCount() + " arguments.");
                  else
                    env.outputln("\nNo function called " + functionName + " with " +
                        args.getChildCount() + " arguments.");
                }

                // Create a suggestion but don't actually check for value correctness at this time.
                String suggestion = FunctionSuggester.suggestFunctions(this, obj, env);
                if (suggestion != null) {
                  env.outputln("Suggestions:\n" + suggestion);
                }

                // Just return a reduction
                return new FunctionCallExpression(functionName, (ListExpression) args.evaluate(env));
              } else {     // This was a function symbol -- we'll call it directly now
                ret = null;
              }
            } else {
              // See if we should update the function name in the error message so it's more
              // clear where the error came from.

              if (!nsf.getFunctionName().equals(functionName)) {
                // The missing function was reached while evaluating this one, so the message is
                // rewrapped to name this call as well.
                throw new NoSuchFunctionException(nsf.getFunctionName(),
                    "When calling function " + functionName + ":\n  " +
                    nsf, nsf.getExpression());
              }

              // If we're in symbolic mode, don't output anything, just return a reduced function
              // call.
              if (env.getSymbolicMode()) {
                return new FunctionCallExpression(functionName, (ListExpression) args.evaluate(env));
              }

              int nargs = args.getChildCount();

              env.outputln("\nNo function match found for " + functionName + " with " +
                nargs + " argument" + ((nargs == 1) ? "" : "s") + ".");

              // Create a suggestion but don't actually check for value correctness at this time.
              String suggestion = FunctionSuggester.suggestFunctions(this, obj, env);
              if (suggestion != null) {
                env.outputln("Suggestions:\n" + suggestion);
              }
  
              // Just return a reduction
              return new FunctionCallExpression(functionName, (ListExpression) args.evaluate(env));
            }
          } catch (FunctionCallException fce) {
            // Prefixes the formatted call, so nested failures read as a chain from the outer call
            // to the inner one.
            throw new FunctionCallException("When calling " + env.format(this) + ",\n " +
              fce.getMessage(), this);
          }
        } // end if bound function not cached from last call

        // Set from the cached binding or from a function-valued symbol; otherwise ret already
        // holds the manager's result.
        if (invokeFunc != null) {
          // Call the cached binding or the function that the symbol was bound to.

          ret = env.getFunctionManager().execute(
                    invokeFunc,
                    env,
                    args,
                    true,   // evaluate args
                    obj,
                    useCache // cache the function
                                                   );
        }
      } catch (InvalidArgumentException iae) {
        // In symbolic mode, a bad argument list that contains symbols is not an error: the call is
        // returned with evaluated arguments.
        if (!env.getSymbolicMode() || !SymbolicUtils.containsAnySymbol(args)) {
          throw new InvalidArgumentException("Error when calling function " + functionName + ":\n " + iae, this);
        }

        return new FunctionCallExpression(this.getName(),
          (ListExpression) args.evaluate(env));
      }

      // If we're here, the function either returned normally or was defined elsewhere.
      if (constantFlag == UNKNOWN) {
        resolveConstantFlag();
      }
      // Stored every time, but read back only when the call is CONSTANT.
      result = ret;
    }

    return ret;
  }

  public Expression evaluate(Environment env)
    throws EvaluationException {

      return evaluate(env, true, null);
    }

  public int getChildCount() {
    // Child 0 is the function name, so f[x, y] has 3 children.
    return args.getChildCount() + 1;
  }

  public Expression getChild(int childnum) throws InvalidChildException {
    if (childnum == 0)
      return nameExpression;
    else
      return args.getChild(childnum - 1);
  }

  /**
   * Only a bound function can settle an UNKNOWN flag; without one it stays UNKNOWN and isConstant
   * reports false.
   */
  private void resolveConstantFlag() {
    if (constantFlag != UNKNOWN) // Already calculated
      return;

    if (boundFunc != null) { // If bound function, check it
      // If we have an unbound function, it isn't evaluated yet, it isn't constant.
      if (boundFunc.isDeterministicAndHasNoSideeffects())
        constantFlag = CONSTANT;
      else {
        constantFlag = NON_CONSTANT;
      }
      return;
    }
  }

  public boolean isConstant() {
    if (constantFlag == UNKNOWN) {
      resolveConstantFlag();
    }
    return (constantFlag == CONSTANT);
  }

  /**
   * Tests whether this object and the argument structurally equal.
   * 
   * @see calrira.expr.Expression#structureEquals
   */
  public boolean structureEquals(Expression e, 
                                 MatchingContext mc, 
                                 Environment env,
                                 boolean fullOwnershipTest) {

    if (this == e)
      return true;
    if (!(e instanceof FunctionCallExpression))
      return false;

    FunctionCallExpression x = (FunctionCallExpression) e;

    if (!functionName.equals(x.functionName))
      return false;

    int nargs = args.getChildCount();

    // This function must have the same number of children.
    if (x.args.getChildCount() != nargs)
      return false;

    // With a full ownership test, bindings made while matching the arguments are rolled back
    // afterward, on success and failure alike.
    int matchchange = 0;
    if (fullOwnershipTest)
      matchchange = mc.beginMatch();

    // At this point we will also compare all of the arguments.
    try {
      // Arguments are matched from last to first, each without its own ownership test.
      for (int i=nargs-1; i>=0; i--) {
        if (!(args.getChild(i).structureEquals(x.args.getChild(i), mc, env, false)))
          return false;
      }
    } catch (InvalidChildException ice) {
      return false;
    } finally {
      if (fullOwnershipTest)
        mc.rollbackMatch(matchchange);
    }

    return true;
  }
  
  /**
   * A null clears the binding, so the next evaluation looks the name up again.
   */
  public void setCachedFunction(FunctionDefinition fd) {
    boundFunc = fd;
  }

  //----------------  Implementation of HashingExpression  ----------------

  /**
   * Returns the type of this expression.  Generally, this makes sense to the user.
   */
  public String getExpressionType() { return TYPE; }

  /**
   * Overloaded hashcode method from Object
   * @see java.lang.Object#hashCode
   */
  public synchronized int hashCode() {
    // The hashcode is calculated once and then cached.

    if (this.hashcode != 0)
      return hashcode;

    // Just make a hash code out of a constant value and XOR all of the children's hash codes.
    int hc = 723177879;
    // XOR ignores order, so f[a, b] and f[b, a] hash alike, and two equal children cancel out;
    // equals still tells such calls apart.
    int n = getChildCount();

    for (int i=0; i<n; i++) {
      try {
        // Children are expected to be hashable because this object is being used as a key.
        Expression child = getChild(i);
        if (child instanceof HashingExpression)
          hc ^= child.hashCode();
        else
          System.err.println("FunctionCallExpression.hashCode:  Argument is not hashable: " +
                             child);
      } catch (InvalidChildException ice) {
        System.err.println("FunctionCallExpression.hashCode():  Invalid child exception:\n   " +
                           ice);
      }
    }

    // A hash of 0 is never cached, since 0 means not yet computed; such a call recomputes it every
    // time.
    this.hashcode = hc;
    return hc;
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;

    if (!(o instanceof FunctionCallExpression))
      return false;

    FunctionCallExpression e = (FunctionCallExpression) o;
    int n = getChildCount();

    // Test all children.
    if (e.getChildCount() != n)
      return false;
    
    // Child 0 is the name expression, so names are compared before arguments.
    for (int i=0; i<n; i++) {
      try {
        Expression child1 = getChild(i);
        Expression child2 = e.getChild(i);

        if (!child1.equals(child2))
          return false;
      } catch (InvalidChildException ice) {
        System.err.println("FunctionCallExpression.equals():  Invalid child exception:\n   " +
                           ice);
        return false;
      }
    }

    // It passed all tests
    return true;
  }

  /** Marks that this class has overridden the hashCode() and equals() methods. */
  public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}
}
