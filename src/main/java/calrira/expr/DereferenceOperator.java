package calrira.expr;

import calrira.errors.NotAnIntegerException;
import calrira.numeric.CalriraInteger;
import calrira.numeric.Numeric;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/** This class implements an expression that represents a dereference operator,
	for example, foo[0], which can be evaluated or assigned to, as in
	foo[0]="bar".
*/

public class DereferenceOperator extends NonTerminalExpression
	implements AssignableExpression {

	public static final String TYPE = "Dereference";

	public DereferenceOperator(Expression list, Expression index) {
		super(2);

		appendChild(list);
		appendChild(index);
	}

	/**
	 * Lists take a dimensionless integer index counted from 0. Dictionaries take a hashable key
	 * and yield UNDEF for a missing one. Any other combination, such as a fractional index,
	 * returns this node unevaluated.
	 */
	public Expression evaluate(Environment env) throws EvaluationException {
		Expression left = getChild(0).evaluate(env);

		Expression indexVal = getChild(1).evaluate(env);

		if (((left instanceof ListExpression) &&
			(indexVal instanceof UnitExpression))) {

			Unit u = ((UnitExpression) indexVal).getUnit();

			if (UnitMath.isDimensionless(u)) {
				Numeric index = u.getScale();

				if (index.isCalriraInteger()) {
					try {
						// NotAnIntegerException here means the integer does not fit an int;
						// InvalidChildException means it lies outside the list.
						return left.getChild(((CalriraInteger) index).getInt());
					} catch (NotAnIntegerException nai) {
						String errMesg =
							"Dereference operator: Index " + index.toString() +
							" is out of range (0 to " +
							(left.getChildCount() - 1) + ") ";

						throw new InvalidArgumentException(errMesg, this);
					} catch (InvalidChildException ice) {
							int highestElem = left.getChildCount() - 1;

							// The message gives the highest valid index, or says the list is
							// empty.
							String descr = "empty array";

							if (highestElem >= 0) {
								descr = "array with highest element " + highestElem;
							}

							String errMesg = "Index out of range: requested element " +
								index.toString() + " in " +
								descr +
								" in " + env.format(this);

							throw new InvalidArgumentException(errMesg, this);
					}
				}
			}
		}

		// A non-hashable key is an error, not an unevaluated result.
		if (left instanceof DictionaryExpression) {

			if (!(indexVal instanceof HashingExpression)) {
				throw new TypeException(
			     "Right-hand side (" + env.format(indexVal) +
				 ") is not hashable (1)", indexVal);
			}

				Expression retval = ((DictionaryExpression) left).get(
					(HashingExpression) indexVal, env);

				if (retval == null) {
					retval = UndefExpression.UNDEF;
				}

				return retval;
		}

		// Push down there if we didn't evaluate.
		return this;
	}

	/** Returns whether this is constant.
	*/
	public boolean isConstant() {
		return false;
	}


	/**
	 * Resolves the object an assignment writes into. The left child must be either a symbol or
	 * another dereference. A symbol is read from its definition without evaluation, so the stored
	 * container itself is changed. A dereference is resolved one level deeper. With selectElement
	 * false this returns that container; with true, it returns the element this node selects.
	 * Other left sides, and deep lookups into anything but a list or dictionary, give null.
	 */
	private Expression getReference(Environment env, boolean selectElement)
		throws EvaluationException {
		Expression left = getChild(0);

		Expression valueOfLeft = null;

		if (left instanceof SymbolExpression) {
			SymbolDefinition sd = env.getSymbolDefinition(
									((SymbolExpression)left).getName(), false);

			if (sd == null) {
				String errMesg =
					"In expression '" + env.format(this) + "' the symbol '" +
					env.format(left) + "' is undefined.";

				throw new InvalidArgumentException(errMesg, this);
			}

			valueOfLeft = sd.getValue();

		} else if (left instanceof DereferenceOperator) {
			valueOfLeft = ((DereferenceOperator) left).getReference(
				env, true);
		}

		if (selectElement) {
			if (valueOfLeft instanceof ListExpression) {

				Expression indexVal = getChild(1).evaluate(env);

				if (indexVal instanceof UnitExpression) {
					Unit u = ((UnitExpression) indexVal).getUnit();

					if (UnitMath.isDimensionless(u)) {
						Numeric index = u.getScale();

						if (index.isCalriraInteger()) {

							try {
								return valueOfLeft.getChild(((CalriraInteger) index).getInt());
							} catch (NotAnIntegerException nai) {
								throw new InvalidArgumentException(
									"DereferenceOperator.getReference: Index is out of range: " +
									index.toString(), this);
							} catch (InvalidChildException ice) {
								int highestElem = valueOfLeft.getChildCount() - 1;
								String descr = "empty array";

								if (highestElem >= 0) {
									descr = "array with highest element " +
										highestElem;
								}

								String errMesg = "Index out of range: requested element " +
									index.toString() + " in " +
									descr +
									" in " + env.format(this);


								throw new InvalidArgumentException(errMesg, this);
							}
						}
					}
				}
			}

			if (valueOfLeft instanceof DictionaryExpression) {

				Expression index = getChild(1).evaluate(env);

				if (!(index instanceof HashingExpression)) {
					throw new TypeException("Right-hand side (" + env.format(index) +
						") is not hashable (2)", index);
				}

				Expression retval = ((DictionaryExpression) valueOfLeft).get(
					(HashingExpression) index, env);

				// A missing key yields UNDEF. Assigning through it, as in a[x][y] = v with a[x]
				// absent, then fails with CannotAssignException.
				if (retval == null) {
					retval = UndefExpression.UNDEF;
				}

				valueOfLeft = retval;
			} else {
				valueOfLeft = null;
			}
		}

		return valueOfLeft;
	}

	public void assign(Expression value, Environment env)
	 throws EvaluationException{

		// false, because the container itself, not the selected element, is what gets written
		// into.
		Expression valueOfLeft = getReference(env, false);

		if (valueOfLeft == null) {
			throw new CannotAssignException("Cannot assign to left-hand side of " +
			  env.format(this), this);
		}

		// A list with a non-integer index falls through and is rejected below, since a list is not
		// a dictionary.
		if (valueOfLeft instanceof ListExpression) {
			// If we have a list and indexing in a numeric index, do it

			Expression indexVal = getChild(1).evaluate(env);

			if (indexVal instanceof UnitExpression) {
				Unit u = ((UnitExpression) indexVal).getUnit();

				if (UnitMath.isDimensionless(u)) {
					Numeric index = u.getScale();

					if (index.isCalriraInteger()) {
						try {
							// We cast to ListExpression, though, since
							// we need to call setChild() on it.
							((ListExpression)valueOfLeft).setChild(((CalriraInteger) index).getInt(),
								value, env);

						    return;
						} catch (NotAnIntegerException nai) {
							throw new InvalidArgumentException("DereferenceOperator.assign: Index is out of range: " + index.toString() + " in expression " + env.format(this), this);
						}

					}
				}
			}
		}

		if (!(valueOfLeft instanceof DictionaryExpression)) {
			throw new CannotAssignException("Cannot assign in " + env.format(this), this);
		}

		// The key is evaluated only after the container is resolved.
		Expression index = getChild(1).evaluate(env);

		if (!(index instanceof HashingExpression)) {
			throw new TypeException("Right-hand side (" + env.format(index) +
				") is not hashable (3) in " + env.format(this), index);
		}

		((DictionaryExpression) valueOfLeft).put((HashingExpression) index,
			value, env);
	}

	public boolean structureEquals(Expression expr, MatchingContext mc, Environment envt, boolean doDeep) {
		if (this == expr) return true;

		if (expr instanceof DereferenceOperator) {
			return childrenEqual(expr, mc, envt, doDeep);
		} else {
			return false;
		}
	}

	/**
	 *  Gets a string representing the type of this expression.
	 */
	public String getExpressionType() {
		return TYPE;
	}

}
