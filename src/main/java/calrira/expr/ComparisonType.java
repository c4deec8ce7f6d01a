package calrira.expr;

import java.util.Enumeration;
import java.util.Hashtable;

/** This class represents the types of comparison operations, such as "==",
    "!=", "<", "<=", ">" and ">=".  It is the value of the parser's COMPARISON
    token.

    Besides these, there are interval-aware operators for values that may
    overlap: the "certainly" operators CLT, CLE, CEQ, CNE, CGE, CGT are false
    when their operands overlap, and the "possibly" operators PLT, PLE, PEQ,
    PNE, PGE, PGT are true then.  The plain operators are not defined for
    overlapping operands.
 */
public class ComparisonType
{
    /**
     * This must be declared before the constants below. Static initializers run in textual order,
     * and each constructor registers itself in this table, keyed by its representation.
     */
    private static final Hashtable<String, ComparisonType> typeTable =
        new Hashtable<String, ComparisonType>();

    /**
     * Arguments are representation, the results for a comparison giving less, equal and greater,
     * whether an overlap has a defined value, and that value.
     */
    public static final ComparisonType EQUALS = new ComparisonType("==", false, true, false, false, false);
    public static final ComparisonType NOT_EQUALS = new ComparisonType("!=", true, false, true, false, false);
    public static final ComparisonType LESS_THAN = new ComparisonType("<", true, false, false, false, false);
    public static final ComparisonType LESS_THAN_OR_EQUAL = new ComparisonType("<=", true, true, false, false, false);
    public static final ComparisonType GREATER_THAN = new ComparisonType(">", false, false, true, false, false);
    public static final ComparisonType GREATER_THAN_OR_EQUAL = new ComparisonType(">=", false, true, true, false, false);

    // Interval-aware "certainly" operators:  false when the operands overlap.
    public static final ComparisonType CERTAINLY_LESS_THAN = new ComparisonType("CLT", true, false, false, true, false);
    public static final ComparisonType CERTAINLY_LESS_THAN_OR_EQUAL = new ComparisonType("CLE", true, true, false, true, false);
    public static final ComparisonType CERTAINLY_EQUALS = new ComparisonType("CEQ", false, true, false, true, false);
    public static final ComparisonType CERTAINLY_NOT_EQUALS = new ComparisonType("CNE", true, false, true, true, false);
    public static final ComparisonType CERTAINLY_GREATER_THAN_OR_EQUAL = new ComparisonType("CGE", false, true, true, true, false);
    public static final ComparisonType CERTAINLY_GREATER_THAN = new ComparisonType("CGT", false, false, true, true, false);

    // Interval-aware "possibly" operators:  true when the operands overlap.
    public static final ComparisonType POSSIBLY_LESS_THAN = new ComparisonType("PLT", true, false, false, true, true);
    public static final ComparisonType POSSIBLY_LESS_THAN_OR_EQUAL = new ComparisonType("PLE", true, true, false, true, true);
    public static final ComparisonType POSSIBLY_EQUALS = new ComparisonType("PEQ", false, true, false, true, true);
    public static final ComparisonType POSSIBLY_NOT_EQUALS = new ComparisonType("PNE", true, false, true, true, true);
    public static final ComparisonType POSSIBLY_GREATER_THAN_OR_EQUAL = new ComparisonType("PGE", false, true, true, true, true);
    public static final ComparisonType POSSIBLY_GREATER_THAN = new ComparisonType("PGT", false, false, true, true, true);


    /** The text of the operator as the parser accepts it, such as "<=" */
    private String representation;

    /** The results when the left side is less than, equal to, or greater than the right */
    private boolean lessOK, equalOK, greaterOK;

    /** True if the operator has a defined value when interval operands overlap */
    private boolean overlapDefined;

    /** The value of the comparison when interval operands overlap */
    private boolean overlapValue;

    private ComparisonType(String representation, boolean lessOK, boolean equalOK,
                           boolean greaterOK, boolean overlapDefined, boolean overlapValue)
    {
        this.representation = representation;
        this.lessOK = lessOK;
        this.equalOK = equalOK;
        this.greaterOK = greaterOK;
        this.overlapDefined = overlapDefined;
        this.overlapValue = overlapValue;

        typeTable.put(representation, this);
    }


    /** Returns true if a three-way comparison result c (negative, 0 or positive)
        satisfies this operator. */
    public boolean comparesCorrectly(int c)
    {
        if (c < 0)
            return lessOK;
        else if (c == 0)
            return equalOK;
        else
            return greaterOK;
    }

    /** Returns true if this operator has a defined value for overlapping intervals. */
    public boolean isOverlapDefined()
    {
        return overlapDefined;
    }

    /** Returns the value of this operator for overlapping intervals.  Only
        meaningful if isOverlapDefined() is true. */
    public boolean getOverlapValue()
    {
        return overlapValue;
    }

    /** Returns the text of the operator, such as "<=" */
    public String getRepresentation()
    {
        return representation;
    }

    public String toString()
    {
        return representation;
    }

    /** Returns the comparison type with the given text, or null if there is none. */
    public static ComparisonType getComparisonType(String text)
    {
        return typeTable.get(text);
    }

    /** Returns an enumeration of the representations (Strings) of all comparison types */
    public static Enumeration<String> getKeys()
    {
        // Enumerates in Hashtable order, not in order of declaration.
        return typeTable.keys();
    }
}
