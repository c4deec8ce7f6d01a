/*
 * Maps expression type names to factory objects and builds an expression from a type name plus a
 * list of child expressions. A static Hashtable holds one ConstructableExpression per name.
 * Several factories are registered under two names, such as "Assignment" and "=", and the
 * comparison and boolean-algebra names are taken from their type registries. Both construct and
 * getNames fill the table on first use through initializeConstructors, which does its work once.
 * An unknown name prints a message to the environment and yields null rather than throwing.
 */
package calrira.symbolic;

import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.AssignableExpression;
import calrira.expr.AssignmentExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanAlgebraExpression;
import calrira.expr.BooleanAlgebraExpressionType;
import calrira.expr.BuiltinObjectSource;
import calrira.expr.ComparisonExpression;
import calrira.expr.ComparisonType;
import calrira.expr.ConditionalExpression;
import calrira.expr.ConstructableExpression;
import calrira.expr.DivExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.EvaluationNumericException;
import calrira.expr.Expression;
import calrira.expr.FactorialExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.ModulusExpression;
import calrira.expr.MultiplyExpression;
import calrira.expr.NewExpression;
import calrira.expr.NoEvalExpression;
import calrira.expr.PowerExpression;
import calrira.expr.SolveExpression;
import calrira.expr.StringExpression;
import calrira.expr.SymbolExpression;
import calrira.function.BasicFunctionDefinition;
import calrira.function.FunctionCallExpression;
import calrira.numeric.NumericException;
import calrira.object.MethodCallExpression;
import calrira.object.ObjectDerefExpression;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A static class which can construct expressions given their type as a string.
 */
public class ExpressionConstructor {

	
	/**
	 * Shared registry keyed by type name. Hashtable.put replaces any earlier factory for the same
	 * key, so the last registration for a name wins; a name added through addConstructor before
	 * initialization is overwritten if a built-in uses the same name.
	 */
	private final static Hashtable<String,ConstructableExpression> constructors =
			new Hashtable<String,ConstructableExpression>();

	/**
	 * Becomes true only as the last step of initializeConstructors, after every built-in has been
	 * registered; construct and getNames check it before touching the table.
	 */
	private static boolean initialized = false;
	
	
	/**
	 * Registers or replaces the factory for a name. Hashtable rejects a null key or value with a
	 * NullPointerException.
	 */
	public static void addConstructor(String type, ConstructableExpression con) {
		constructors.put(type, con);
	}
	
	
	/**
	 * Looks up the factory for the type and passes it the same type string. Factories that are
	 * shared by several names, such as the comparison ones, use that string to know which name was
	 * asked for.
	 */
	public static Expression construct(String type, ListExpression argument,
			Environment env) throws EvaluationException, InvalidChildException {
		
		// Fills the table on the first call, so callers never need to initialize it themselves.
		if (!initialized) initializeConstructors();

		Expression value;

		ConstructableExpression con = constructors.get(type);
		// No factory for this name: the message shows the type and the formatted arguments, and
		// the method returns null, so callers must handle a null result.
		if (con == null) {
			env.outputln("Error:  No expression constructor implemented yet for (" + type + " " + 
					env.format(argument) + ").\n" +
					"If this is critical, please report this to maintainer@calrira.example .");
			value = null;
		} else {
			// Any EvaluationException or InvalidChildException thrown by the factory passes
			// through to the caller unchanged.
			value = con.construct(type, argument, env);
		}

		return value;
	}
	
	/**
	 * Returns an enumeration of all of the constructor names.
	 */
	public static Enumeration<String> getNames() {
		// Forces initialization so the enumeration includes the built-in names as well as any
		// added through addConstructor.
		if (!initialized) initializeConstructors();
		return constructors.keys();
	}



	/**
	 * Synchronized, with the flag re-checked on entry, so only one thread registers the built-ins.
	 * Registration order is fixed names first, then comparison names, then boolean-algebra names;
	 * a later name equal to an earlier one replaces it.
	 */
	private static synchronized void initializeConstructors() {
		if (initialized) return;
		
		// Hands the whole argument list to AddExpression.construct. ConformanceException and
		// NumericException are rewrapped as evaluation exceptions that carry the argument list,
		// and the conformance case also carries the environment.
		addConstructor("Add", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws EvaluationNumericException,
											EvaluationConformanceException,
											InvalidChildException {
				try {
					return AddExpression.construct(argument, env);
				} catch (ConformanceException ce) {
					throw new EvaluationConformanceException(
						"ExpressionConstructor: conformance error in construction of AddExpression.",
						ce, argument, env);
				} catch (NumericException ne) {
					throw new EvaluationNumericException(
						"ExpressionConstructor: numeric error in construction of AddExpression:\n " +
						ne, argument);
				}
			}
		});
	
	
		// Same wrapping as "Add", but for MultiplyExpression; the whole list is passed, so any
		// number of factors reaches MultiplyExpression.construct.
		addConstructor("Multiply", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws EvaluationException, InvalidChildException {
				try {
					return MultiplyExpression.construct(argument, env);
				} catch (NumericException ne) {
					throw new EvaluationNumericException(
						"ExpressionConstructor: numeric error in construction of MultiplyExpression:\n " +
						ne, argument);
				} catch (ConformanceException ce) {
					throw new EvaluationConformanceException(
						"ExpressionConstructor: Conformance error in construction of MultiplyExpression.",
						ce, argument, env);
				}
			}
		});
	
	
		addConstructor("Power", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws EvaluationException, InvalidChildException {
				// Exactly two children are accepted and passed in order to
				// PowerExpression.construct. For example, (Power x 2) passes x and 2, while a list
				// of three children throws InvalidArgumentException.
				if (argument.getChildCount() != 2)
					throw new InvalidArgumentException(
						"ExpressionConstructor: PowerExpression constructor requires 2 arguments.",
						argument);
	
	
				try {
					return PowerExpression.construct(argument.getChild(0),
						argument.getChild(1), env);
				} catch (NumericException ne) {
					throw new EvaluationNumericException(
						"ExpressionConstructor: unexpected NumericException:\n " +
						ne, argument);
				}
			}
		});
	
		addConstructor("FunctionCall", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws InvalidArgumentException, InvalidChildException {
				// The first argument should be the name of the function to call,
				// so we have to pull that off.
				int argc = argument.getChildCount();
				// Child 0 must be a StringExpression holding the function name. The remaining
				// children become the call's argument list: ("f", x, y) yields a
				// FunctionCallExpression named f with arguments [x, y].
				Expression funcname = argument.getChild(0);
	
				if (argc < 1 || (! (funcname instanceof StringExpression) ))
					throw new InvalidArgumentException(
						"ExpressionConstructor: Argument 0 should be name of the function.",
						argument);
	
				String name = ((StringExpression) funcname).getString();
	
				// Sized for every child except the name.
				BasicListExpression e = new BasicListExpression(argc - 1);
	
				for (int i=1; i<argc; i++) {
					e.appendChild(argument.getChild(i));
				}
	
	
				return new FunctionCallExpression(name, e);
			}
		});
		
		
		
		addConstructor("Symbol", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws InvalidArgumentException, InvalidChildException {
				// The only argument should be a symbol or the name of the symbol.
				int argc = argument.getChildCount();
				// Child 0 is the only child used.
				Expression name = argument.getChild(0);
	
				// A SymbolExpression is returned as is, and a StringExpression is turned into a
				// new SymbolExpression. More than one child, or any other child type, falls
				// through to the exception.
				if (argc <= 1 && ((name instanceof SymbolExpression)) ) {
					return name;
				} else if (argc <= 1 && name instanceof StringExpression) {
					String sname =  ((StringExpression) name).getString();
					name = new SymbolExpression(sname);
					return name;
				}
					
				throw new InvalidArgumentException(
					"ExpressionConstructor for SymbolExpression:  " +
					"The first argument in the list of children should be " +
					"a symbol or the name of the symbol.  Argument was " +
					env.format(name),
	
					argument);
			}
		});
		
		
		// Child 0 is cast to AssignableExpression, so a child of any other type fails with a
		// ClassCastException rather than an InvalidArgumentException. One instance serves both
		// "Assignment" and "=".
		ConstructableExpression assignmentCon = new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws EvaluationNumericException,
											EvaluationConformanceException,
											InvalidChildException {
				// The children are used as given, without evaluation.
				return new AssignmentExpression(
					(AssignableExpression) argument.getChild(0), argument.getChild(1));
			}
		};
	
		addConstructor("Assignment", assignmentCon);
		addConstructor("=", assignmentCon);
	
	
	
	
		// Returns the argument list object itself, so the result is the same list the caller
		// passed in.
		addConstructor("array", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env) {
				// Nothing special to do here.  Just return the argument.
				return argument;
			} });
	
		// Only children 0 and 1 are used; any further children are ignored.
		addConstructor("mod", new ConstructableExpression() {
				public Expression construct(String type,
											ListExpression argument,
											Environment env)
										throws EvaluationException, InvalidChildException {
					return new ModulusExpression(
						argument.getChild(0),
						argument.getChild(1));
				} });
	
	
	
		// Same shape as "mod": children 0 and 1 go to DivExpression, and the rest are ignored.
		addConstructor("div", new ConstructableExpression() {
				public Expression construct(String type,
											ListExpression argument,
											Environment env)
										throws EvaluationException, InvalidChildException {
					return new DivExpression(
							argument.getChild(0),
							argument.getChild(1));
				} });
	
		addConstructor("TransformationRule", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws EvaluationException, InvalidChildException {
	
				int argc = argument.getChildCount();
				BasicTransformationRule r = null;
	
				// Exactly two children give a rule with a null precondition. Any other count reads
				// child 2 as the precondition, and children past index 2 are ignored.
				if (argc == 2) {
					r = new BasicTransformationRule(
							argument.getChild(0),  // Pattern to match
							argument.getChild(1),  // Replacement
							null);                 // No precondition
				} else {
					r = new BasicTransformationRule(
							argument.getChild(0),  // Pattern to match
							argument.getChild(1),  // Replacement
							argument.getChild(2)); // Precondition
				}
				return r;
			}
		});
	
	
		// Expects (object, call), where the call is already a FunctionCallExpression, for instance
		// one produced by the "FunctionCall" factory.
		addConstructor("MethodCall", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws InvalidArgumentException,
											InvalidChildException {
				if (argument.getChildCount() != 2)
						throw new InvalidArgumentException(
							"ExpressionConstructor for MethodCallExpression: must have 2 children",
							argument);
	
	
				Expression object = argument.getChild(0);
				Expression method = argument.getChild(1);
	
				if (! (method instanceof FunctionCallExpression) ) {
					throw new InvalidArgumentException(
						"ExpressionConstructor for MethodCallExpression: Argument 1 should be a FunctionCallExpression",
						argument);
				}
	
				return new MethodCallExpression(
					object, (FunctionCallExpression) method);
			}
		});
	
	
		// The member may be a SymbolExpression or a plain string name; each form uses its own
		// ObjectDerefExpression constructor.
		addConstructor("ObjectDereference", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws InvalidArgumentException,
											InvalidChildException {
				if (argument.getChildCount() != 2)
						throw new InvalidArgumentException(
							"ExpressionConstructor for ObjectDerefExpression: must have 2 children.",
							argument);
	
				Expression object = argument.getChild(0);
				Expression member = argument.getChild(1);
	
				ObjectDerefExpression ode;
	
				if (member instanceof SymbolExpression) {
					ode = new ObjectDerefExpression( object, (SymbolExpression) member);
				} else if (member instanceof StringExpression) {
					ode = new ObjectDerefExpression( object, 
						((StringExpression) member).getString());
				} else {
					throw new InvalidArgumentException(
						"ExpressionConstructor for ObjectDerefExpression: Argument 1 should be a string or SymbolExpression",
						argument);
				}
	
				return ode;
			}
		});
		
		
		
		
		// Children 0 and 1 become the two sides of the equation. One instance serves both "Solve"
		// and "===".
		ConstructableExpression solveCon = new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws EvaluationException,
											InvalidChildException {
				
				return new SolveExpression( 
					argument.getChild(0),  // LHS
					argument.getChild(1)); // RHS
			}
		};
	
	
		addConstructor("Solve", solveCon);
		addConstructor("===", solveCon);
	
	
	
		// Child 0 must be a StringExpression naming the object to create, as with "FunctionCall".
		addConstructor("new", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
									throws InvalidArgumentException,
											InvalidChildException {
				int argc = argument.getChildCount();
				Expression funcname = argument.getChild(0);
				if (argc < 1 || (! (funcname instanceof StringExpression)))
					throw new InvalidArgumentException(
						"ExpressionConstructor: Argument 0 should be name " +
						"of the object to create.",
						argument);
	
				String name = ((StringExpression) funcname).getString();
	
				NewExpression e;
				// A name with no further children uses the one-argument NewExpression constructor,
				// so no empty parameter list is built. For example, ("Point") yields
				// NewExpression("Point"), while ("Point", 1, 2) passes the list [1, 2].
				if (argc > 1) {
					BasicListExpression params = new BasicListExpression(argc - 1);
	
					// Copy the arguments beyond the object name
					for (int i=1; i<argc; i++) {
						params.appendChild(argument.getChild(i));
					}
					e = new NewExpression(name, params);
				} else {
					e = new NewExpression(name);
				}
	
				return e;
			}
		});
		
		
		
		
		// All checks on the argument list are left to BuiltinObjectSource.constructRange, which
		// also receives the environment.
		addConstructor("range", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
					throws InvalidArgumentException,
							InvalidChildException,
							EvaluationException {
				
				return BuiltinObjectSource.constructRange(argument, env);
			}
		});
		
		
		
		
		
		
		
		
		
		// Only child 0 is used. One instance serves both "Factorial" and "!".
		ConstructableExpression factCon = new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
					throws InvalidArgumentException,
							InvalidChildException,
							EvaluationException {
			
				return new FactorialExpression(argument.getChild(0));
			}
		};
	
		addConstructor("Factorial", factCon);
		addConstructor("!", factCon);
		
		
		
		
		// Wraps child 0 in a NoEvalExpression; any other children are ignored.
		addConstructor("noEval", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
					throws InvalidArgumentException,
							InvalidChildException,
							EvaluationException {
			
				return new NoEvalExpression(argument.getChild(0));
			}
		});
		
		
		
		
		
		
		
		// The whole list goes to AnythingPattern.construct, which does its own argument handling.
		addConstructor("AnythingPattern", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
					throws InvalidArgumentException,
							InvalidChildException,
							EvaluationException {
			
				return (AnythingPattern.construct(argument));
			}
		});
		
		
		
		
		addConstructor("Conditional", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
					throws InvalidArgumentException,
							InvalidChildException,
							EvaluationException {
				// Children 0, 1 and 2 are passed in order, with false as the fixed fourth
				// argument.
				return new ConditionalExpression(argument.getChild(0),
					argument.getChild(1), argument.getChild(2), false);
			}
		});
		
		
		
		
		
		
		
		
		addConstructor("AnonymousFunction", new ConstructableExpression() {
			public Expression construct(String type,
										ListExpression argument,
										Environment env)
					throws InvalidArgumentException,
							InvalidChildException,
							EvaluationException {

				// Expects [[args], body]. Child 0 must be a ListExpression of parameters and child
				// 1 is the body.
				Expression arg0 = argument.getChild(0);
				if (!(arg0 instanceof ListExpression)) {
					throw new InvalidArgumentException(
							"ExpressionConstructor: constructor for AnonymousFunction requires [[args], body]", argument);
				}
			
				return new BasicFunctionDefinition((ListExpression)arg0, argument.getChild(1));
			}
		});
		
		
		
		
		
		
		
		
		// Add a ComparisonConstructor for each valid ComparisonType
		Enumeration<String> keys = ComparisonType.getKeys();
		// Registers one factory per comparison key. The factory ignores the captured key and
		// resolves the type from the name passed to construct, which is the same string that was
		// used for the lookup.
		while (keys.hasMoreElements()) {
			final String s = keys.nextElement();
			addConstructor(s, new ConstructableExpression() {
				public Expression construct(String type,
										ListExpression argument,
										Environment env)
					throws EvaluationNumericException,
							EvaluationConformanceException,
							InvalidChildException {
					ComparisonExpression expr = 
						new ComparisonExpression(ComparisonType.getComparisonType(type));

					int childCount = argument.getChildCount();
					for (int i = 0; i < childCount; i++) {
						// Children are copied in order, so a comparison can take any number of
						// operands.
						expr.appendChild(argument.getChild(i));
					}
	
					return expr;
				}
			});
		}
		
		
		// Add a constructor for each BooleanAlgebraExpressionType
		Enumeration<String> e = BooleanAlgebraExpressionType.getKeys();
		// Each boolean-algebra type name gets a factory that resolves its type from the requested
		// name and passes the list and environment to BooleanAlgebraExpression.construct.
		while (e.hasMoreElements()) {
			final String typeName = e.nextElement();
			addConstructor(typeName, new ConstructableExpression() {
						public Expression construct(String type, ListExpression list, Environment env) 
											throws EvaluationNumericException,
											EvaluationConformanceException,
											InvalidChildException {
							return BooleanAlgebraExpression.construct(
									BooleanAlgebraExpressionType.getBooleanAlgebraExpressionType(type), list, env);
						}
			});
		}
		
		
		
		
		
		// Set only after every registration has finished. If any step above throws, the flag stays
		// false and a later call repeats the whole registration.
		initialized = true;
	}

}
