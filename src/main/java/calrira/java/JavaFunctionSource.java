/*
 * Registers five Calrira built-ins for Java access (newJava, newJavaArray, staticJava, callJava
 * and callByName) on one shared instance that is built during class initialization. Each function
 * checks its argument types first. The functions that name a class ask env's security helper for
 * permission before using that class. Values are converted between Calrira and Java through
 * JavaMapper and JavaObjectFactory. Fields and methods are found through JavaObjectFieldMap,
 * JavaObjectFunctionSource or the environment's function manager. In newJava, callJava and
 * callByName a non-list argument is treated as a one-element list, and optional trailing arguments
 * get defaults through setDefaultValue.
 */
package calrira.java;

import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.expr.Truth;
import calrira.expr.UndefExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FunctionDefinition;
import calrira.function.TripleArgFunction;
import calrira.function.TwoArgFunction;
import calrira.object.AmbiguousMethodException;
import calrira.object.CalriraObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * A function source which contains the Java-related functions in Calrira.
 */
public class JavaFunctionSource extends BasicFunctionSource
{
	/** This class is instantiated statically. */
	private JavaFunctionSource()
	{
		// The name passed to the superclass identifies this function source, and every definition
		// is registered here, once, when INSTANCE is created.
		super("JavaFunctionSource");
		initializeFunctions();
	}

	/** An empty argument list for defaults */
	private static final BasicListExpression EMPTY_ARGS = new BasicListExpression(0);
	
	/**
	 * Declared after EMPTY_ARGS, so static initialization has already built EMPTY_ARGS when this
	 * constructor runs; if the two declarations were swapped, setDefaultValue would receive null.
	 */
	public static final JavaFunctionSource INSTANCE = new JavaFunctionSource();

	/** Define all the Java-related functions that are built into Calrira. */
	private void initializeFunctions()
	{
		// newJava[className, args] builds an object through the only public constructor that can
		// accept the given arguments, and returns it wrapped by JavaObjectFactory.
		TwoArgFunction newJavaFunction =
			new TwoArgFunction(false)
			{
				protected Expression doFunction(
					Environment env,
					Expression cNameExpr,
					Expression args)
					throws EvaluationException, CalriraSecurityException
				{
					if (!(cNameExpr instanceof StringExpression))
						throw new InvalidArgumentException("newJava[str, args]: argument must be the name of a class in your classpath.  Argument was " + env.format(cNameExpr), this);

					Class theClass;
					Constructor bestMatch = null;

					String fullyQualifiedClassName = ((StringExpression) cNameExpr).getString();
					try
					{
						// The permission check runs before Class.forName, so the class is loaded
						// only after checkNewJava returns normally.
						env.getSecurityHelper().checkNewJava(fullyQualifiedClassName);

						theClass = Class.forName(fullyQualifiedClassName);
					} catch (ClassNotFoundException cnfe)
					{
						throw new InvalidArgumentException(
							"newJava: class "
								+ fullyQualifiedClassName
								+ " not found in classpath.\n"
								+ cnfe,
							cNameExpr);
					}

					// getConstructors returns only public constructors, so non-public ones are
					// never candidates.
					Constructor[] ctors = theClass.getConstructors();

					ListExpression theArgs;

					// A single non-list argument is treated as a one-element list, so
					// newJava["java.lang.Integer", 5] matches constructors against [5].
					if (args instanceof ListExpression)
					{
						theArgs = (ListExpression) args;
					} else
					{
						BasicListExpression singleArgList = new BasicListExpression(1);
						singleArgList.appendChild(args);
						theArgs = singleArgList;
					}

					int numArgs = theArgs.getChildCount();
					int count = 0;

					// Every constructor is tested and each match is counted. bestMatch ends up
					// holding the last match, but it is used only when exactly one constructor
					// matched.
					for (int i = 0; i < ctors.length; i++)
					{
						if (JavaMapper.canMatch(ctors[i], theArgs, env))
						{
							++count;
							bestMatch = ctors[i];
						}
					}

					if (count == 1)
					{
						Class[] argumentTypes = bestMatch.getParameterTypes();
						Object[] mappedArgs = new Object[numArgs];

						// Each Calrira argument is converted by JavaMapper.map to the declared
						// parameter type at the same position before the constructor is invoked
						// with the converted array.
						for (int i = 0; i < numArgs; i++)
						{
							mappedArgs[i] =
								JavaMapper.map(
									theArgs.getChild(i),
									argumentTypes[i],
									env);
						}

						try
						{
							return JavaObjectFactory.create(
								bestMatch.newInstance(mappedArgs));
						} catch (InstantiationException ie)
						{
							throw new InvalidArgumentException(
								"newJava: could not instantiate "
									+ fullyQualifiedClassName
									+ " could not be instantiated with arguments "
									+ env.format(theArgs)
									+ "\n"
									+ ie,
								this);
						} catch (IllegalAccessException iae)
						{
							throw new InvalidArgumentException(
								"newJava: could not instantiate "
									+ fullyQualifiedClassName
									+ " could not be instantiated due to access restrictions:\n"
									+ iae,
								cNameExpr);
						} catch (InvocationTargetException ite)
						{
							// An InvocationTargetException means the constructor itself threw, so
							// its target exception is appended to make the message show the real
							// cause.
							StringBuffer causeStr = new StringBuffer();

							Throwable cause = ite.getTargetException();
							if (cause != null)
							{
								causeStr.append(
									"\nCause:\n  " + cause.toString());
							}

							throw new InvalidArgumentException(
								"newJava: could not instantiate "
									+ fullyQualifiedClassName
									+ ". Reason:\n  "
									+ ite
									+ causeStr,
								cNameExpr);
						}
					}

					// No match and several matches are both errors, because no preference is
					// applied among tied constructors.
					if (count == 0)
					{
						throw new NoSuchConstructorException(
							"No matching constructor for "
								+ fullyQualifiedClassName
								+ " with arguments "
								+ env.format(theArgs),
							this);
					} else // count > 1
						{
						throw new AmbiguousMethodException(
							"Multiple matches for constructor "
								+ fullyQualifiedClassName
								+ ".  None will be called.",
							this);
					}
				}
			};


		// Index 1 is the second argument, so newJava["className"] runs with an empty argument
		// list.
		newJavaFunction.setDefaultValue(1, EMPTY_ARGS);

		addFunctionDefinition("newJava", newJavaFunction);


		// newJavaArray[className, len] creates an array of length len. When len is a list of
		// lengths it passes that list to createArray instead, so newJavaArray["java.lang.String",
		// 3] and newJavaArray["java.lang.String", [2, 3]] take different paths.
		addFunctionDefinition("newJavaArray", new TwoArgFunction(false) {
				protected Expression doFunction(
					Environment env,
					Expression classNameExpr,
					Expression lenExpr)
					throws EvaluationException, CalriraSecurityException
				{
					if (!(classNameExpr instanceof StringExpression))
						throw new InvalidArgumentException("newJavaArray[str, len]: argument must be the name of a class in your classpath.  Argument was " + 
							env.format(classNameExpr), this);

					String cName = ((StringExpression)classNameExpr).getString();

					env.getSecurityHelper().checkNewJava(cName);

					// The outer try covers both createArray calls, so a missing class on either
					// path becomes the same InvalidArgumentException.
					try
					{
						int len;
						
						try
						{
							// A non-integer len is not yet an error: the catch below still accepts
							// a list before it rejects the argument.
							len = BuiltinFunctionSource.getIntegerValue(lenExpr);
						} catch (NotAnIntegerException je)
						{
							if (lenExpr instanceof ListExpression)
							{
								return JavaObjectFactory.createArray(cName, 
									(ListExpression)lenExpr, env);
							}

							throw new InvalidArgumentException("newJavaArray: Argument 1 should be a positive integer containing the length or an array of lengths when constructing array of " +
									cName + ".\n  Argument was " + env.format(lenExpr), this);
						}

						return JavaObjectFactory.createArray(cName, len, env);
					} catch (ClassNotFoundException cnfe)
					{
						throw new InvalidArgumentException(
							"newJavaArray: class "
								+ cName
								+ " not found in classpath.\n"
								+ cnfe,
							classNameExpr);
					}
				}
		});


		// staticJava[className, fieldName, mapResults] reads a static field found through the
		// class's JavaObjectFieldMap.
		TripleArgFunction staticJavaFunction =
			new TripleArgFunction(false)
			{
				protected Expression doFunction(
					Environment env,
					Expression cNameExpr,
					Expression memberExpr,
					Expression mapResultsExpr)
					throws InvalidArgumentException, CalriraSecurityException
				{
					if (!((cNameExpr instanceof StringExpression)
						&& (memberExpr instanceof StringExpression)))
					{
						throw new InvalidArgumentException(
							"staticJava[className, field] passed invalid arguments: ["
								+ env.format(cNameExpr)
								+ ", "
								+ env.format(memberExpr)
								+ "]",
							this);
					}

					String className = ((StringExpression) cNameExpr).getString();
					String memberName = ((StringExpression) memberExpr).getString();
					boolean mapResults;
					
					try
					{
						// The third argument is evaluated for truth before the security check, and
						// any evaluation failure is reported as a non-boolean argument.
						mapResults = Truth.isTrue(env, mapResultsExpr);
					} catch (EvaluationException ee)
					{
						throw new InvalidArgumentException("Argument 3 to staticJava must be a boolean.", this);
					}
					
					env.getSecurityHelper().checkStaticJava(className);

					Class classToWrap;
					try
					{
						classToWrap = Class.forName(className);
					} catch (ClassNotFoundException cnfe)
					{
						throw new InvalidArgumentException(
							"staticJava: No class named " + className + "\n " + cnfe,
							this);
					}

					JavaObjectFieldMap fieldMap =
						JavaObjectFieldMap.getFieldMap(classToWrap);
					if (fieldMap == null)
					{
						throw new InvalidArgumentException(
							"staticJava: No class map for " + className,
							this);
					}

					// A null field map and a null field both end in InvalidArgumentException, so
					// the read below always has a Field.
					Field field = fieldMap.getField(memberName);
					if (field == null)
					{
						throw new InvalidArgumentException(
							"staticJava: Class "
								+ className
								+ " has no field called "
								+ memberName,
							this);
					}
					try
					{
						Object result = field.get(null); // null for static
						// When mapResults is true the value is converted to a Calrira value. When it
						// is false it stays wrapped as a Java object.
						if (mapResults)
							return JavaMapper.map(result);

						return JavaObjectFactory.create(result);
					} catch (IllegalAccessException iae)
					{
						throw new InvalidArgumentException(
							"staticJava: Access exception in "
								+ className
								+ " getting field "
								+ memberName
								+ "\n "
								+ iae,
							this);
					}
				}
			};

			// Index 2 is the third argument, so staticJava["cls", "FIELD"] defaults mapResults to
			// true and returns a converted Calrira value.
			staticJavaFunction.setDefaultValue(2, CalriraBoolean.TRUE);

			addFunctionDefinition("staticJava", staticJavaFunction);

			// callJava[className, methodName, args] runs a method of the named class, chosen by
			// JavaObjectFunctionSource.getBestMatch for the given arguments.
			TripleArgFunction callStaticJavaFunction =
				new TripleArgFunction(false)
				{
					protected Expression doFunction(
						Environment env,
						Expression cNameExpr,
						Expression methodExpr,
						Expression argsExpr)
						throws
							InvalidArgumentException,
							CalriraSecurityException,
							EvaluationException
					{
						if (!((cNameExpr instanceof StringExpression)
							&& (methodExpr instanceof StringExpression)))
						{
							throw new InvalidArgumentException(
								"callJava[className, methodName, args] passed invalid arguments: ["
									+ env.format(cNameExpr)
									+ ", "
									+ env.format(methodExpr)
									+ "]",
								this);
						}

						String className = ((StringExpression) cNameExpr).getString();

						// Permission is checked before Class.forName, as in newJava.
						env.getSecurityHelper().checkCallJava(className);

						String methodName = ((StringExpression) methodExpr).getString();

						Class classToWrap;
						try
						{
							classToWrap = Class.forName(className);
						} catch (ClassNotFoundException cnfe)
						{
							throw new InvalidArgumentException(
								"callJava: No class named " + className + "\n "
									+ cnfe,
								this);
						}

						JavaObjectFunctionSource fs =
							JavaObjectFunctionSource.getFunctionSource(classToWrap);
						if (fs == null)
						{
							throw new InvalidArgumentException(
								"callJava: No function map for " + className,
								this);
						}

						FunctionDefinition function = null;

						// A non-list args value is wrapped in a one-element list only for
						// matching; execute below still receives the original argsExpr.
						if (argsExpr instanceof ListExpression)
							function =
								fs.getBestMatch(methodName, (ListExpression) argsExpr, env);
						else
						{
							BasicListExpression singleArgList = new BasicListExpression(1);
							singleArgList.appendChild(argsExpr);
							function = fs.getBestMatch(methodName, singleArgList, env);
						}

						if (function == null)
							throw new InvalidArgumentException("callJava["
								+ className
								+ ", "
								+ methodName
								+ ", "
								+ env.format(argsExpr)
								+ ": could not find function match.",
				this);

						// The chosen definition is executed through the environment's function
						// manager rather than invoked directly by reflection here.
						return env.getFunctionManager().execute(function, env, argsExpr, false, null, false);
					}
				};

		// With args omitted, callJava["cls", "m"] uses an empty argument list.
		callStaticJavaFunction.setDefaultValue(2, EMPTY_ARGS);


			addFunctionDefinition("callJava", callStaticJavaFunction);

			// callByName[object, methodName, args] runs a method by name on a wrapped Java object
			// through the function manager.
			TripleArgFunction callByNameFunction =
				new TripleArgFunction(false)
				{
					protected Expression doFunction(
						Environment env,
						Expression objExpr,
						Expression methodExpr,
						Expression argsExpr)
						throws
							InvalidArgumentException,
							CalriraSecurityException,
							EvaluationException
					{
						// UNDEF is accepted alongside CalriraObject; in that case obj stays null
						// below.
						if (!((objExpr == UndefExpression.UNDEF) || 
							(objExpr instanceof CalriraObject)))
						{
							throw new InvalidArgumentException(
								"callByName: First argument is not a Java object: " + 
								env.format(objExpr), this);
						}

						if (!(methodExpr instanceof StringExpression))
						{
							throw new InvalidArgumentException(
								"callByName[object, methodName, args] passed invalid arguments: ["
									+ env.format(objExpr)
									+ ", "
									+ env.format(methodExpr)
									+ "]",
								this);
						}

						String methodName = ((StringExpression)methodExpr).getString();

						CalriraObject obj=null;

						if (objExpr instanceof CalriraObject)
							obj = (CalriraObject)objExpr;

						// The method permission check needs a target object, so it runs only when
						// obj is non-null.
						if (obj != null)
							env.getSecurityHelper().checkCallMethod(obj, methodName);

						Expression result;

						if (argsExpr instanceof ListExpression)
						{
							// A list argument goes to execute unchanged, with obj passed as the
							// object and methodName as the name to run.
							result = env.getFunctionManager().execute(methodName, env, 
								(ListExpression)argsExpr, obj, true, null);
						}
						else
						{
							// A single non-list argument is wrapped in a one-element list.
							BasicListExpression singleArgList = new BasicListExpression(1);
							singleArgList.appendChild(argsExpr);

							result = env.getFunctionManager().execute(methodName, env, singleArgList,
								obj, true, null);
						}
						
						return result;
					}
				};

			// Omitting args gives callByName an empty argument list.
			callByNameFunction.setDefaultValue(2, EMPTY_ARGS);

			addFunctionDefinition("callByName", callByNameFunction);
	}
}
