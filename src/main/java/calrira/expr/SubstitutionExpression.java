package calrira.expr;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Substitution;

/**
 * An expression representing a substitution, either in expression form or
 * as a regex pattern with a substitution.
 */

public interface SubstitutionExpression
extends Expression
{

    /**
     * The String constant denoting this type of expression.
     */

    public static final String TYPE = "Substitution";


    /**
     * Returns whether or not this substitution was a pattern or an
     * expression('X').
     * @return True for an expression('X') substitution, false for a pattern('X').
     */

    public boolean isRightExpression();

    /**
     * Returns the count of substitutions. May be 0 for a ``miss''.
     * @return the count of substitutions.
     */
    public int getNumSubs();

    /**
     * Gets the pattern used for the regex substitution.
     * @return The pattern used for the regex substitution.
     */

    public Pattern getPattern();


    /**
     * Gets the Substitution object for the regex substitution.
     * @return The Substitution for the regex substitution.
     */

    public Substitution getSubstitution();


}
