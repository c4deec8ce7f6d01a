package calrira.expr;

import calrira.symbolic.MatchingContext;

import java.util.Vector;

/**
 * Declares a variable with optional constraints. The initializer, when present, is the only child,
 * at index 0.
 */
public class VariableDeclarationExpression extends NonTerminalExpression {
  private static final String TYPE = "VariableDeclaration";

  private boolean hasInitialValue;
  private String name;
  private Vector<String> constraints;

  /**
   *  Will not make a deep copy of the constraints vector.
   */
  public VariableDeclarationExpression(String name, Vector<String> constraints, Expression initializer) {
    // Starts with no children, so child 0 exists exactly when hasInitialValue is true.
    super(0);

    if (initializer != null) {
      hasInitialValue = true;
      appendChild(initializer);
    }
    else {
      hasInitialValue = false;
    }

    this.name = name;
    // The caller's vector is kept by reference, so later changes to it show up here.
    this.constraints = constraints;
  }

  public VariableDeclarationExpression(ConstraintDefinition con) {
    this(con.getName(), con.getConstraintNames(), con.getInitialValue());
  }


  /**
   *  Evaluates the initial value and declares the variable with it.
   */
  public Expression evaluate(Environment env) throws EvaluationException {
    // First, initialize the value.
    Expression initValue = getInitialValue(env);

    // Then create the variable and get the value back out of it.
    return env.declareVariable( name, constraints, initValue ).getValue();
  }

  public boolean isConstant() {
    return false;
  }

  public String getName() {
    return name;
  }

  public Vector<String> getConstraints() {
    return constraints;
  }

  public boolean hasInitialValue() {
    return hasInitialValue;
  }

  /**
   * Turns a list of symbols into constraint names in the same order. It throws if the list is not
   * a ListExpression or if any element is not a SymbolExpression. An empty list gives an empty
   * vector.
   */
  static public Vector<String> constructVector(String name, Expression list)
      throws InvalidArgumentException {

    if (! (list instanceof ListExpression)) {
      throw new InvalidArgumentException(
        "Constraints in declaration of variable " + name + " is not a constraint name.", list);
    }

    ListExpression consList = (ListExpression) list;
    int consLength = consList.getChildCount();

    Vector<String> constraints = new Vector<>(consLength);

    for (int i=0; i<consLength; i++) {
      Expression childExp;
      try {
        childExp = consList.getChild(i);
      } catch (InvalidChildException ice) {
        // This should not be possible, given that we iterate from 0 to
        // length.
        throw new InvalidArgumentException(
            "When declaring constraints for variable " + name +
            ", got a weird InvalidChildException: \n" + ice,
            list);
      }
      if (!(childExp instanceof SymbolExpression)) {
        throw new InvalidArgumentException(
            "Constraint in declaration for variable " + name + " is not a constraint name.",
            childExp);
      }
      SymbolExpression cons = (SymbolExpression) childExp;
      constraints.addElement(cons.getName());
    }
    return constraints;
  }

  public Expression getInitialValue(Environment env) throws EvaluationException {
    // Without an initializer the variable is declared with UNDEF. The initializer is evaluated
    // again on every call.
    return hasInitialValue ? getChild(0).evaluate(env) : UndefExpression.UNDEF;
  }

  /**
   *  Check if this expression is equal, both in structure and content, to another expression.
   */
  public boolean structureEquals(Expression other, MatchingContext matchContext, Environment env, boolean testContents) {
    // Always false, so no declaration ever matches structurally, not even against itself.
    return false;
  }

  /**
   * Returns the type name (as a String) of this expression.
   */
  public String getExpressionType() {
    return TYPE;
  }
}
