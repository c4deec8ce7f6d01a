package calrira.expr;

/**
 * The exception thrown by a break statement.  It carries an optional loop
 * label; a loop catches an unlabeled break, or one that names its own label,
 * and ends.  Any other break propagates to an enclosing loop.
 */
public class BreakException extends ControlFlowException
{
    /** The label of the loop to break out of, or null for the innermost loop. */
    private String label;

    /** Creates a break out of the innermost loop. */
    public BreakException(Expression source)
    {
        this(null, source);
    }

    /** Creates a break out of the loop with the specified label. */
    public BreakException(String label, Expression source)
    {
        super((label == null) ? "Break statement used outside a loop"
              : "Break statement used outside a loop labeled " + label, source);
        this.label = label;
    }

    /** Returns the label of the loop to break out of, or null if there is none. */
    public String getLabel()
    {
        return label;
    }
}
