package calrira.expr;

/**
 * Holds a replaceable value, so it is never reported as constant.
 */
public class BasicSymbolDefinition implements SymbolDefinition
{
    private Expression value;
    
    public BasicSymbolDefinition(Expression value)
    {
        this.value = value;
    }
    
    
    public void setValue(Expression value)
    {
        this.value = value;
    }
    
    
    /** This is not necessarily a constant.  This is to be editable */
    public Expression getValue()
    {
        return value;
    }


    public boolean isConstant()
    {
        return false;
    }
    
}
