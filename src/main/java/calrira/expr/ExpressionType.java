package calrira.expr;

/**
 * Expressions can have declared types which are requested by other operations.
 * Expressions can give their class.  This can also be handled by declaring the
 * class to be a restriction required by a SymbolDefinition.  This method is more
 * clunky, but works for general expressions that are neither variables nor
 * have their own class assignment.
 *
 */  
 
public interface ExpressionType {
	/**
	 * The declared type name other operations request; a plain String.
	 */
	String getName();
}
