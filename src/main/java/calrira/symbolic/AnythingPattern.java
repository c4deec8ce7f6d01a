package calrira.symbolic;

import calrira.expr.AssignableExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.SelfDisplayingExpression;
import calrira.expr.StringExpression;
import calrira.expr.TerminalExpression;
import calrira.format.FormatOptions;

import java.util.Hashtable;

/** This is a pattern which matches anything in a structure tree,
    including nodes with any number of child nodes.  It is displayed
    as a name which is prefixed with an underscore, such as _x.
*/

public class AnythingPattern extends TerminalExpression implements ExpressionPattern,
                                                      SelfDisplayingExpression,
                                                      AssignableExpression {
    private static final boolean DEBUG = false;

    public static final String TYPE = "AnythingPattern";

    private String name;

    private boolean shouldMatchLiterally = false;

    /**
     * Shared by all callers, so each name maps to one instance. A flag set through
     * setShouldMatchLiterally() affects every use of that name.
     */
    private static final Hashtable<String, AnythingPattern> patternHash =
	new Hashtable<String, AnythingPattern>();

    private AnythingPattern(String name) {
	super();
	// An empty name is stored as null, which makes an unnamed wildcard.
	if (name == null || name.length() <= 0)
	    this.name = null;
	else
	    this.name = name;
    }

    /** Construct a new AnythingPattern with the specified name. */
    public static AnythingPattern construct(String name) {
        AnythingPattern ap = patternHash.get(name);
	if (ap == null) {
	    ap = new AnythingPattern(name);
	    patternHash.put(name, ap);
	}
	return ap;
    }


    /** Construct a new pattern from the specified list.  The list must
	contain exactly one string. */
    public static AnythingPattern construct(ListExpression list)
	throws InvalidArgumentException {
	String name = null;

	if (list.getChildCount() != 1)
	    throw new InvalidArgumentException("AnythingPattern.construct:  Constructor requires a one-item list containing a string.", list);
	Expression temp = null;
	// If the child cannot be fetched, temp stays null and the check below throws.
	try {
	    temp = list.getChild(0);
	} catch (InvalidChildException ice) {
	}
	if (temp instanceof StringExpression)
	    name = ((StringExpression) temp).getString();
	else
	    throw new InvalidArgumentException("AnythingPattern.construct:  Constructor requires a one-item list containing a string.", list);

	return construct(name);
    }

    /** Indicates whether this AnythingPattern should match itself
	literally, or should attempt to match a variable with the same
	name it matched already. */
    public void setShouldMatchLiterally(boolean shouldMatchLiterally) {
	this.shouldMatchLiterally = shouldMatchLiterally;
    }

    /** Returns the name of this variable. */
    public String getName() {
	return name;
    }

    public int getSpecificity() {
	return ExpressionPattern.SPECIFICITY_ANYTHING;
    }

    public Expression evaluate(Environment env) {
	// Print out a debugging message.
	env.outputln("Unexpected eval of AnythingPattern.");
	// Returns itself unevaluated after the message.
	return this;
    }

    public boolean isConstant() {
	return false;
    }
    
    public boolean structureEquals(Expression expr,
                                   MatchingContext context,
                                   Environment env, boolean partial) {
        // If they're the same, then they're equal.
        if (this == expr)
            return true;
        
        // By convention, an AnythingPattern always matches everything in
        // its subtree, unless compared to another AnythingPattern whose
        // name is also not null.
        if (expr instanceof AnythingPattern && this.name != null) {
            // Two named patterns match only when their names are equal. This ignores the literal
            // flag and binds nothing.
            return (this.name.equals(((ExpressionPattern) expr).getName()));
        }
        
        // In literal mode, only the same instance or a same-named pattern matches.
        if (shouldMatchLiterally)
            return false;

        if (this.name == null) {
            return true;  // If it's an unnamed wildcard, then it always
            // matches everything.
        }

        // The first occurrence binds the name. Later occurrences must equal that binding, so _x +
        // _x matches only two equal terms.
        Expression value = context.getVariable(this.name);

        if (value != null) {
            // The candidate is compared against the bound value, in that order.
            return expr.structureEquals(value, context, env, partial);
        } else {
            // Bind the variable to this expression.
            context.setVariable(this.name, expr);
            return true;
        }
    }

    public String getExpressionType() { return TYPE; }

    public String toString(Environment env, int style,
			   FormatOptions options) {
	return (name == null) ? "UNNAMED_PATTERN" : ("_" + name);
    }

    /** Attempt to assign the specified value to this variable.
	@param value The value to assign to this variable.
	@param context The context in which we attempt to make the assignment.
	@throws CannotAssignException always, as a pattern cannot be assigned.
    */
    public void assign(Expression value, Environment context) 
	throws CannotAssignException {
	throw new CannotAssignException("Cannot assign to " +
					context.format(this), this);
    }

}
