package calrira.expr;

/**
 * The exception thrown by a next statement.  It carries an optional loop
 * label and an optional level.  A loop catches an unlabeled next, or one that
 * names its own label, and goes on with its next iteration.  A multi-level
 * loop advances the enumeration at the given level (0 is the outermost); a
 * level of -1 means the innermost one.
 */
public class NextException extends ControlFlowException
{
    /** The label of the loop to continue, or null for the innermost loop. */
    private String label;

    /** The level of the enumeration to advance, or -1 for the innermost. */
    private int level;

    /** Creates a next for the innermost loop. */
    public NextException(Expression source)
    {
        this(null, -1, source);
    }

    /** Creates a next for the loop with the specified label and level. */
    public NextException(String label, int level, Expression source)
    {
        super((label == null) ? "Next statement used outside a loop"
              : "Next statement used outside a loop labeled " + label, source);
        this.label = label;
        this.level = level;
    }

    /** Returns the label of the loop to continue, or null if there is none. */
    public String getLabel()
    {
        return label;
    }

    /** Returns the level of the enumeration to advance, or -1 if none was given. */
    public int getLevel()
    {
        return level;
    }
}
