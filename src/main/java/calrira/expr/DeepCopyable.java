/*
 * Declares one method that returns an Expression, given a maxDepth integer.
 */
package calrira.expr;

public interface DeepCopyable {
	public Expression deepCopy(int maxDepth);
}
