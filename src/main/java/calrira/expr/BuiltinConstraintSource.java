/*
 * Maps ten built-in type names to constraint objects, and each object accepts an expression only
 * when it is an instance of one expression interface. A static table is filled once when the class
 * loads and is shared through the single INSTANCE. Callers look a constraint up by name and then
 * call checkConstraint, which either returns quietly or throws a ConstraintException naming the
 * required type. Every constraint class works in two steps: meetsConstraint does the instanceof
 * test, and checkConstraint turns a false result into the exception built by the shared base
 * class.
 */
package calrira.expr;

import calrira.units.Source;

import java.util.Enumeration;
import java.util.Hashtable;

/**
*  The BuiltinConstraintSource provides access to built-in fundamental type constraints.
*/

public class BuiltinConstraintSource implements Source<Constraint> {
	/**
	 * INSTANCE is created before the static block fills the table; this works because the implicit
	 * constructor never touches the table.
	 */
	public static final BuiltinConstraintSource INSTANCE = new BuiltinConstraintSource();

	/**
	 * Each key is the same string as the name given to its constraint, so the lookup name and the
	 * name shown in error messages agree.
	 */
	private static Hashtable<String, Constraint> constraints;

	static {
		constraints = new Hashtable<String, Constraint>();
		// The "array" type is satisfied by any ListExpression, so a plain list passes this check.
		constraints.put("array", new ArrayConstraint("array"));
		constraints.put("boolean", new BooleanConstraint("boolean"));
		constraints.put("date", new DateConstraint("date"));
		constraints.put("dict", new DictionaryConstraint("dict"));
		constraints.put("set", new SetConstraint("set"));
		constraints.put("regexp", new RegexpConstraint("regexp"));
		constraints.put("string", new StringConstraint("string"));
		constraints.put("subst", new SubstitutionConstraint("subst"));
		constraints.put("unit", new UnitConstraint("unit"));
		constraints.put("graphics", new GraphicsConstraint("graphics"));
	}

	public String getName() {
		return "BuiltinConstraintSource";
	}

	/**
	 * Returns null when no built-in of that name is registered; a null name makes Hashtable throw
	 * NullPointerException.
	 */
	public Constraint get(String name) {
		return constraints.get(name);
	}

	/**
	 * Keys come out in hash-table order, not in the order they were added.
	 */
	public Enumeration<String> getNames() {
		return constraints.keys();
	}


	private static abstract class TypeConstraint implements Constraint {
		private String name;

		TypeConstraint(String name) {
			this.name = name;
		}

		/**
		 * The text depends only on the name fixed at construction, never on the expression being
		 * checked.
		 */
		public String getDescription() {
			return "Object must be of the built-in type " + name;
		}

		/**
		 * Always throws, so checkConstraint implementations need nothing after calling it.
		 */
		protected void throwException(Expression expr)
			throws ConstraintException {
			throw new ConstraintException("Constraint not met--item must be of the built-in type " + name, expr);
		}

		public abstract void checkConstraint(Expression expr)
			throws ConstraintException;
	}


	private static class ArrayConstraint extends TypeConstraint  {
		private ArrayConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		/**
		 * A null expression fails the instanceof test, so checkConstraint throws with a null
		 * source expression.
		 */
		public boolean meetsConstraint(Expression e) {
			return e instanceof ListExpression;
		}
	}


	private static class StringConstraint extends TypeConstraint {
		private StringConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			return e instanceof StringExpression;
		}
	}


	private static class DictionaryConstraint extends TypeConstraint {
		private DictionaryConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			return e instanceof DictionaryExpression;
		}
	}


	private static class SetConstraint extends TypeConstraint {
		private SetConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			return e instanceof SetExpression;
		}
	}


	private static class BooleanConstraint extends TypeConstraint {
		private BooleanConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			return e instanceof BooleanExpression;
		}
	}

	private static class UnitConstraint extends TypeConstraint {
		private UnitConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			return e instanceof UnitExpression;
		}
	}

	private static class DateConstraint extends TypeConstraint {
		private DateConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			return e instanceof DateExpression;
		}
	}

	private static class RegexpConstraint extends TypeConstraint {
		private RegexpConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			return e instanceof RegexpExpression;
		}
	}

	private static class SubstitutionConstraint extends TypeConstraint {
		private SubstitutionConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			// Only SubstitutionExpression instances pass; a string that looks like a substitution
			// is rejected.
			return e instanceof SubstitutionExpression;
		}

	}

	private static class GraphicsConstraint extends TypeConstraint {
		private GraphicsConstraint(String name) {
			super(name);
		}

		public void checkConstraint(Expression expr) throws ConstraintException {
			if (!meetsConstraint(expr))
				throwException(expr);
		}

		public boolean meetsConstraint(Expression e) {
			// Graphics is the last of the ten types registered in the static block.
			return e instanceof GraphicsExpression;
		}
	}

} /* end BuiltinConstraintSource */
