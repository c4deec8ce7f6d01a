package calrira.object;

import calrira.expr.BasicStringExpression;
import calrira.expr.ContextFrame;
import calrira.expr.DeepCopyable;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.HashingExpression;
import calrira.expr.SymbolDefinition;
import calrira.format.FormattableObject;
import calrira.function.FunctionSource;
import calrira.symbolic.MatchingContext;

/**
 * This Expression class represents an instance of a CalriraClass.  Its
 * state is held in a context frame, and its methods come from the
 * function source of its class.
 */

public class BasicCalriraClassObject implements CalriraObject, HashingExpression, DeepCopyable,
                                              FormattableObject {
    /** Our class */
    private BasicCalriraClass fClass;

    /** Our context frame */
    private ThisContextFrame contextFrame;

    /** Construct a new CalriraClassObject with the specified context frame */
    public BasicCalriraClassObject(BasicCalriraClass fClass,
                                 ThisContextFrame contextFrame,
                                 FunctionSource mySource) {
        this.fClass = fClass;
        this.contextFrame = contextFrame;
        // The frame is told its owner so that "this" inside methods refers to this object.
        this.contextFrame.setThis(this);
    }


    /** This constructor makes a copy of the context frame of the old
     * BasicCalriraClassObject. */
    public BasicCalriraClassObject(BasicCalriraClassObject o, int deep) {
        this.fClass = o.fClass;
        // The class is shared and the frame is copied. The deep argument is passed on unchanged.
        this.contextFrame = o.contextFrame.deepCopy(deep);
        contextFrame.setThis(this);  // The copy's "this" must refer to the new object.
    }
    
    /** Return the FunctionSource for this object's methods.
     * (e.g. x.y(a, b) x's function source is searched for y.)
     */
    public FunctionSource getFunctionSource(Environment env) throws EvaluationException {
        return fClass.getFunctionSource(env);
    }

    /** Returns the context frame for this object.  This contains
     * the state of the object.
     */
    public ContextFrame getContextFrame(Environment env) {
        return contextFrame;
    }

    /**
     * Evaluating an instance of a class just returns the
     * object.
     */
    public Expression evaluate(Environment env) throws EvaluationException {
        return this;
    }

    /** Return false since the object is mutable.
     */
    public boolean isConstant() {
        return false;
    }

    /**
     * Test whether this object is of the given class or implements the
     * given interface.
     */
    public boolean isA(String className) {
        // This is an exact, case-sensitive match against the class name or a verified interface
        // name.
        return (className.equals(fClass.getName()) ||
                fClass.implementsInterface(className));
    }

    /** Structural comparison for trees.  Two class objects which are not
     * the same object (==) are not 'equal'.
     */
    public boolean structureEquals(Expression e, MatchingContext context, Environment ev, boolean same) {
        // Two objects match only if they are the same object, even when their fields are equal.
        return (this == e);
    }

    /**
     * The number of children is 1 plus the number of variables, so
     * getChild(0) returns expression for the class name, and
     * getChild(i) for i >= 1 returns the variable declarations.
     */
    public int getChildCount() {
        // For example, a class with 3 variables gives 4 children: index 0 is the name, and indexes
        // 1 to 3 are the declarations.
        return fClass.getVariableCount() + 1;
    }

    /** Get the class name if i == 0, or get variable declarations
     * if i >= 1. */
    public Expression getChild(int i) {
        if (i == 0)
            return new BasicStringExpression(fClass.getName());
        else
            return fClass.getVariable(i - 1);
    }

    public String getExpressionType() {
        return "class:" + fClass.getName();
    }

    public Expression deepCopy(int deep) {
        return new BasicCalriraClassObject(this, deep);
    }

    public int hashCode() {
        // This is the identity hash, consistent with the identity test in equals.
        return super.hashCode();
    }

    /**
     * Test identity for class objects
     */
    public boolean equals(Object o) {
        return this == o;
    }

    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() { }


    public Expression getValue(String name, Environment env) throws EvaluationException {
        SymbolDefinition def;

        // The lookup passes false for create, so asking for an unknown name never adds it to the
        // frame.
        def = contextFrame.getSymbolDefinition(name, false, env);
        return def.getValue();
    }

}
