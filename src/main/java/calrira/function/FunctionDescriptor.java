/*
 * Pairs a function name with the definition it refers to, so the pair can be enumerated, copied
 * between function sources and ranked as suggestions. The descriptor is itself a function
 * definition: every argument, return-type, side-effect and evaluation query is passed straight to
 * the wrapped definition. As an expression it evaluates to itself and exposes exactly two
 * children, the name and then the definition.
 */
package calrira.function;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;

/**
 * Contains the name of a function and an object defining the function
 */
public class FunctionDescriptor implements FunctionDefinition {

  public final static String TYPE = "FunctionDescriptor";

  private String name;
  /**
   * The wrapped definition that every forwarding method below delegates to.
   */
  private FunctionDefinition definition;

  public FunctionDescriptor(String name, FunctionDefinition definition) {
    this.name = name;
    this.definition = definition;
  }

  /**
   * Returns the name of the function.
   */
  public String getName() {
    return name;
  }

  public FunctionDefinition getFunctionDefinition() {
    return definition;
  }

  /**
   * A descriptor is already a value, so evaluation returns the same object.
   */
  public Expression evaluate(Environment env) {
    return this;
  }

  public int getChildCount() {
    return 2;
  }

  public Expression getChild(int childnum) throws InvalidChildException {
    switch (childnum) {
      // Builds a new string expression on each call rather than storing one.
      case 0: return new BasicStringExpression(name);
      case 1: return definition;
      default:
        throw new InvalidChildException("FunctionDescriptor:  requested invalid child " +
          childnum, this);
    }
  }

  /**
   * Reported as constant because evaluating it never yields anything other than itself.
   */
  public boolean isConstant() {
    return true;
  }

  //==========================  Attribute methods  ==========================

  /**
   * Tests whether this object and the argument structurally equal.
   * 
   * @see calrira.expr.Expression#structureEquals
   */
  public boolean structureEquals(Expression e,
                                 MatchingContext mc,
                                 Environment env,
                                 boolean fullOwnershipTest) {
    if (this == e) {
      return true;
    }
    if (!(e instanceof FunctionDescriptor)) {
      return false;
    }

    FunctionDescriptor fd = (FunctionDescriptor) e;
    // Names are compared first, so the definition comparison runs only when the names match, and
    // the ownership flag is passed through unchanged.
    if (!name.equals(fd.getName()) ||
      !definition.structureEquals(fd.getFunctionDefinition(), mc,
        env, fullOwnershipTest)) {
      return false;
    }
    // If we get here, all of our tests passed.
    return true;
  }

  public String getExpressionType() {
    return TYPE;
  }

  //*******************  Forwarding methods  ************************
  // These methods just forward the methods into the contained definition object.

  public int getArgumentCount() {
    return definition.getArgumentCount();
  }

  public FunctionArgument getArgument(int i) {
    return definition.getArgument(i);
  }

  public String getReturnTypeString() {
    return definition.getReturnTypeString();
  }

  public boolean isDeterministicAndHasNoSideeffects() {
    return definition.isDeterministicAndHasNoSideeffects();
  }

  public boolean shouldEvaluateFirst() {
    return definition.shouldEvaluateFirst();
  }

  public boolean hasNamedArguments() {
    return definition.hasNamedArguments();
  }

  public Expression performEvaluation(Environment env, Expression args)
    throws EvaluationException {
    // Runs the wrapped definition; the descriptor adds no behaviour of its own.
    return definition.performEvaluation(env, args);
  }
}
