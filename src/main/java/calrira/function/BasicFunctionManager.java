package calrira.function;

import calrira.expr.BasicContextFrame;
import calrira.expr.BasicListExpression;
import calrira.expr.ConstraintException;
import calrira.expr.ContextFrame;
import calrira.expr.EnumerationStacker;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.ReturnException;
import calrira.object.AmbiguousMethodException;
import calrira.object.CalriraObject;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * This class resolves and runs function calls. It keeps a stack of function sources searched
 * newest first, a table recording each source frame's lowest reachable frame, and a stack of the
 * objects whose methods are running.
 */
public class BasicFunctionManager implements FunctionManager {

	/**
	 *  Compile time flag for debugging
	 */
	private final static boolean DEBUG=false;

	/**
	 * The stack of function definitions maintained.
	 */
	private Stack<FunctionSource> sources;

	/**
	 * lowestArray[i] is the lowest reachable frame number given the frame number i
	 * for objects.  That is, lowestArray[3] is the lowest frame number "below" the frame number
	 * 3.  This is necessary so that functions and variables that are reachable at one time
	 * may not be reachable at another.
	 */
	private int[] lowestArray;

	/**
	 * lowestFrame is the lowest reachable frame number given the current frame number.  For example,
	 * if this object is reachable from frames 0,1,2,3,4,5 but not 6, lowestReachableFrame will be 0 and
	 * currentReachableFrame will be 5 and will remain that way until the frame reaches 6, and then
	 * these flags will change again.
	 */
	private int lowestFrame;

	/**
	 * highestFrame is the current reachable frame.  For example,
	 * if this object is reachable from frames 0,1,2,3,4,5 but not 6, lowestReachableFrame will be 0 and
	 * currentReachableFrame will be 5 and will remain that way until the frame reaches 6, and then
	 * these flags will change again.
	 */
	private int highestFrame;

	/**
	 * A stack of the currently running objects, or null if no object is running.
	 */
	private Stack<CalriraObject> objStack;

	public BasicFunctionManager() {
		// The table holds frames 0 to 15 at first and doubles when a deeper frame is pushed.
		lowestArray = new int[16];

		sources = new Stack<FunctionSource>();
		lowestArray[0] = 0;
		lowestFrame = 0;
		highestFrame = 0;
		objStack = new Stack<CalriraObject>();
		// A null base entry keeps objStack from being empty in normal use, so getObject returns
		// null when no object method is running instead of throwing EmptyStackException. Every
		// pushObject must be matched by exactly one popObject.
		pushObject(null);
	}

	/**
	 * Locates the best match for a function given a name and a ListExpression
	 * containing the arguments.  If no matches can be found, this
	 * will return null.
	 *
	 * @param  functionName   The name of the function we're looking for.
	 * @param  args           The arguments that will be used as a match.
	 * @param  env            The environment for the evaluation.  This is used
	 *                        for resolving the types of variables, if any.
	 * @return                A function descriptor that is considered the best
	 *                        match for the function.
	 * @throws  AmbiguousMethodException  If there is ambiguity about which function
	 *                        to call.
	 */
	private FunctionDefinition getBestMatch(String functionName, ListExpression args, Environment env)
		throws AmbiguousMethodException {

		FunctionDefinition testDefinition = null;
		FunctionDefinition match = null;

		int len = args.getChildCount();

		// When looking for the best match, we start at the most recently defined functions.
		// An exact match on the argument count wins; otherwise the first match found is kept.
		for (int i=sources.size()-1; i>=0; i--) {
			// The scan goes newest to oldest, so the first match found comes from the newest source
			// that matched. For a call with 2 arguments, a 2-argument match anywhere returns at
			// once. If the newest and oldest sources both offer only 3-argument matches, the
			// newest one is returned.
			FunctionSource testDescriptors = sources.elementAt(i);

			// Entries can be null because execute pushes whatever source an object reports. They
			// still take a frame number, so they are skipped rather than removed.
			if (testDescriptors != null) {
				testDefinition = testDescriptors.getBestMatch(functionName, args, env);
				if (testDefinition != null) {
					if (len == testDefinition.getArgumentCount()) return testDefinition;
					if (match == null) match = testDefinition;
				}
			}
		}
		return match;
	}



	/**
	 * Locates the best match for a function given a name and knowing the number
	 * of actual arguments that will be passed. (Note that this will not know the
	 * *types* of the arguments).
	 *
	 * @param  functionName   The name of the function we're looking for.
	 * @param  nargs          The number of arguments for the function call in the source code.
	 *                        (all of which may not be explicitly given in the source code if
	 *                        there is a default value, etc.)
	 * @param  env            An environment for resolving types.
	 * @return                A function descriptor that is considered the best
	 *                        match for the function.
	 * @throws  RequiresArgumentsException  If there is ambiguity about which
	 *                        function to call with the given number of arguments.  The caller
	 *                        should get the actual arguments as Expressions and match on
	 *                        them instead.
	 */
	public FunctionDefinition getBestMatch(String functionName, int nargs, Environment env)
		throws RequiresArgumentsException {

		FunctionDefinition testDefinition = null;
		FunctionDefinition match = null;

		// When looking for the best match, we start at the most recently defined functions.
		// An exact match on the argument count wins; otherwise the first match found is kept.
		for (int i=sources.size()-1; i>=0; i--) {
			FunctionSource testDescriptors = sources.elementAt(i);

			if (testDescriptors != null) {
				// A RequiresArgumentsException from any source ends the scan and goes to the
				// caller, which then matches on evaluated argument values.
				testDefinition = testDescriptors.getBestMatch(functionName, nargs, env);
				if (testDefinition != null) {
					if (nargs == testDefinition.getArgumentCount()) return testDefinition;
					if (match == null) match = testDefinition;
				}
			}
		}
		return match;
	}


	/**
	 *  Adds the given FunctionSource to the (persistent) stack.  When retrieving a
	 *  function definition from the "stack", they are gotten starting at the most
	 *  recently added descriptors and then sequentially searching backwards.
	 *
	 * @param	fs		The function source.
	 * @param   scope   If true, the new frame becomes the lowest reachable frame.
	 */
	public void addFunctionSource(FunctionSource fs, boolean scope) {
		// After the push, highestFrame equals sources.size(), so frame k is sources element k-1.
		// lowestArray[k] saves the lowest frame in force when frame k was pushed, so popping can
		// restore it.
		highestFrame++;
		if (scope) lowestFrame = highestFrame;

		synchronized(lowestArray) {
			// The array must grow before the write. With length 16, pushing frame 16 doubles it to
			// 32.
			if (highestFrame >= lowestArray.length) {
				// Reallocate the list if needed.
				enlargeLowestArray();
			}

			lowestArray[highestFrame] = lowestFrame;
		}

		sources.push(fs);
	}

	/**
	 *  Pops the current FunctionSource off stack.
	 */
	public void popFunctionSource() {
		if (sources.size() == 0) {
			System.out.println("BasicFunctionManager: attempted to pop empty stack");
		} else {
			// The decrement must come first so that the saved value of the frame now on top is
			// read. For example, push unscoped frame 1 (lowest stays 0), then push scoped frame 2
			// (lowest becomes 2), then pop: highestFrame is 1 and lowestFrame returns to
			// lowestArray[1], which is 0.
			highestFrame--;
			sources.pop();
			lowestFrame = lowestArray[highestFrame];
		}
	}


	/**
	 * Executes a function, first locating it (if possible) using the given information.
	 *
	 * @param	funcName	The name of the function to execute.
	 *
	 * @param	env		The evaluation environment in which to execute it.
	 *
	 * @param   args    The arguments to use to execute the function.  If there are no arguments,
	 *                  this should be null.
	 *
	 * @param   obj     If the function is associated with an object, this should be the
	 *                  object in question.  Otherwise, it should be null.
	 *
	 * @param   isScopedObject   Passed on as the scope flag when the function is executed.
	 *
	 * @param   cacher  If the calling method wishes to keep a pointer to the FunctionDefinition
	 *                  that this function's caller ends up using, it can pass in a cacher or
	 *                  it can use null if it does not need the result.
	 *
	 * @return	The result <code>Expression</code>, if any.
	 */
	public Expression execute(String funcName, Environment env, ListExpression args,
		CalriraObject obj, boolean isScopedObject, FunctionCacher cacher)
		throws EvaluationException {

		// A null argument list is treated as a call with zero arguments.
		int len = (args != null) ? args.getChildCount() : 0;
		FunctionDefinition match;

		// If the calling method has passed us a hint about what object
		// to use, ask the object if they know an appropriate function descriptor.  If not,
		// go ahead and search for the best match in all function descriptors.
		// If the match is ambiguous, then create a list of arguments to the
		// function and try once more.

		try {
			// With no object given, the object whose method is running is used. Calls made inside
			// a method therefore see that object's functions before any global ones.
			if (obj == null) obj = getObject();

			if (obj != null) {
				FunctionSource fs = obj.getFunctionSource(env);
				if (fs != null) {
					match = fs.getBestMatch(funcName, len, env);
					if (match != null) {
						// A match from the object's own functions is not given to the cacher; only
						// a count-based match from the global sources is recorded.
						return execute(match, env, args, true, obj, isScopedObject);
					}
				}
			}

			match = getBestMatch(funcName, len, env);
			if (match != null) {
				if (cacher != null) cacher.setCachedFunction(match);
				return execute(match, env, args, true, obj, isScopedObject);
			}

			// No function by this name at all.
			throw new NoSuchFunctionException(funcName,
				"No function named '" + funcName + "' that matches argument list.",
				null);
		} catch (RequiresArgumentsException rae) {
		}

		// The number of arguments alone was ambiguous.  So, evaluate the
		// arguments and then match on argument *values/types
		ListExpression arguments = new BasicListExpression(len);
		// Reaching here means a source needed the argument values to choose. They are evaluated
		// once here, and the calls below pass evaluate=false so they are not evaluated again.
		int j;
		for (j=0; j<len; j++) {
			arguments.setChild(j, args.getChild(j).evaluate(env), env);
		}

		if (obj == null) obj = getObject();

		if (obj != null) {
			FunctionSource fs = obj.getFunctionSource(env);
			if (fs != null) {
				match = fs.getBestMatch(funcName, arguments, env);
				if (match != null) {
					// Value-based matches depend on the argument values, so any cached definition
					// is cleared instead of set.
					if (cacher != null) cacher.setCachedFunction(null);  // Don't cache method
					return execute(match, env, arguments, false, obj, isScopedObject);
				}
			}
		}

		match = getBestMatch(funcName, arguments, env);
		if (match != null) {
			if (cacher != null) cacher.setCachedFunction(null);  // Don't cache method
			return execute(match, env, arguments, false, obj, isScopedObject);
		}

		// Oh well, we simply didn't find anything.  Throw an exception.
		throw new NoSuchFunctionException(funcName,
			"No function named '" + funcName + "' that matches argument list.",
			null);
	}

	/**
	 * Executes a function, using the given information.
	 *
	 * @param	fd		The function to execute.
	 * @param	env		The evaluation environment in which to execute it.
	 *
	 * @param   args    The arguments to use to execute the function. This can
	 *                  be null, a single <code>Expression</code>, or a <code>ListExpression</code>.
	 *                  Specifically:
	 *                  <ol>
	 *                      <li>If null, the function will be assumed to take no arguments.
	 *                      <li>If a <code>ListExpression</code>, the function will be assumed
	 *                          to have a number of arguments given by the
	 *                          <code>ListExpression</code> contained.  However, this
	 *                          may not match the <code>FunctionDefinition</code> size.
	 *                      <li>If a single <code>Expression</code> (i.e., not a <code>ListExpression</code>
	 *                          the function will be assumed to have exactly 1 argument (the
	 *                          given one.)
	 *                  </ol>
	 *
	 * @param   evaluate    If true, the arguments are evaluated before the function is called.
	 *                      If false, they are assumed to be already evaluated and are used
	 *                      directly.
	 *
	 * @param   obj     If the function is associated with an object, this should be the
	 *                  object in question.  Otherwise, it should be null.
	 *
	 * @param   isScopedObject   Set this to true if the object in question is scoped.
	 *
	 * @return	The result <code>Expression</code>, if any.
	 *
	 */
	public Expression execute(FunctionDefinition fd, Environment env, Expression args,
							  boolean evaluate, CalriraObject obj, boolean isScopedObject) throws EvaluationException
	{
		// Security check:  If we're trying to execute a function with an object, check first
		// to see if the object would allow the call to execute.
		env.getSecurityHelper().checkCallMethod(obj, null);

		// Functions that don't want their arguments evaluated first get them as given.
		if (!fd.shouldEvaluateFirst()) {
			// The arguments are then passed exactly as written, and further down the call is never
			// scoped.
			evaluate = false;
		}

		// Determine how many arguments to expect in the function (identifiers to be bound.)
		// and how many are given to us.
		int len = fd.getArgumentCount();
		int numGiven;
		boolean isSingleArg;

		// Null means no arguments, and a ListExpression gives one argument per child. Any other
		// expression is one argument on its own.
		if (args == null) {
			numGiven = 0;
			isSingleArg = false;
		} else if (args instanceof ListExpression) {
			numGiven = args.getChildCount();
			isSingleArg = false;
		} else {
			numGiven = 1;
			isSingleArg = true;
		}

		ContextFrame contextFrame = null;
		// A frame for binding names is made only when there is something to bind.
		if ((len > 0) && (fd.hasNamedArguments())) {
			contextFrame = new BasicContextFrame();
		}

		// This makes an array containing the actual arguments to send to the
		// executor for func (performEvaluation())

		ListExpression dynamicArgs;
		Expression expr = null;
		int j;
		// When evaluating, a fresh list sized to the definition is filled. Otherwise the given
		// list is passed on as the argument list, and values for omitted positions are set into
		// it.
		if (evaluate) {
			dynamicArgs = new BasicListExpression(len);
		} else {
			if (isSingleArg) {
				dynamicArgs = new BasicListExpression(1);
				((BasicListExpression) dynamicArgs).appendChild(args);
			} else if (args == null) {
				dynamicArgs = new BasicListExpression(len);
			} else {
				dynamicArgs = (ListExpression) args;
			}
		}

		String argName = null;
		// The loop runs over the definition's count. Given arguments past it are not bound, and
		// when evaluating they are not passed either.
		for (j=0; j<len; j++) {
			try {
				FunctionArgument functArg = fd.getArgument(j);

				//	Which argument should we pass?  The given one or the default?
				if (j < numGiven) {
					expr = isSingleArg ? args : args.getChild(j);
				} else {
					// No explicit argument given.  If it has a default value, use it.  If
					// not, throw an exception.
					expr = functArg.getDefaultValue();
					// A missing argument without a default fails here. Positions in the message
					// are 1-based.
					if (expr == null) {
						throw new FunctionCallException("Argument mismatch--argument number " + (j+1) + " (" + functArg.getName() + ") was passed no value and has no default value.", args);
					}
				}

				//	Evaluate it if necessary.
				if (evaluate) {
					// This runs before the call's frame is pushed, so arguments and defaults are
					// evaluated in the caller's environment. A default therefore cannot refer to
					// an earlier parameter.
					expr = expr.evaluate(env);
				}

				// And put it into the dynamicArgs.
				dynamicArgs.setChild(j, expr, env);

				// Bind the variable to the given value in the context frame, if any.
				if (contextFrame != null) {
					argName = functArg.getName();
					if (argName != null) {
						Vector<String> constraints = functArg.getConstraints();
						// Constrained arguments go through declareVariable, which rejects a value
						// by throwing ConstraintException. That exception is reported below as an
						// InvalidArgumentException.
						if (constraints == null) {
							// If it is an unconstrained argument, simply define it.
							contextFrame.setSymbolDefinition(argName, expr, env);
						} else {
							// If it has type constraints, let the context frame
							// check the constraints and reject it if necessary (by
							// throwing an exception).
							contextFrame.declareVariable(argName, env.getConstraintFactory().createConstraints(constraints), expr, env);
						}
					}
				}
			} catch (InvalidChildException ice) {
				// This means the list reported fewer children than its count promised.
				throw new FunctionCallException("Unexpectedly short arguments mismatch", args);
			} catch (ConstraintException ce) {
				throw new InvalidArgumentException("Invalid argument " + env.format(expr) + " passed as argument number " + (j+1) + " (" + argName + "):\n" + "  " + ce, expr);
			}
		}

		// Functions that don't evaluate their arguments first are never treated as scoped.
		if (!fd.shouldEvaluateFirst()) {
			isScopedObject = false;
		}

		// Extra stack frame for any locally declared variables within the body of the object
		ContextFrame objFrame = null;

		// The push order is object, object variable frame, call frame, then object function
		// source, and the finally block pops them in reverse. When the object has a variable
		// frame, only that frame takes the scope flag, and the call frame is pushed unscoped on
		// top of it.
		if (obj != null) {
			// Push this object onto the stack of currently executing objects
			pushObject(obj);

			// If the object has its own variable context, push it.
			objFrame = obj.getContextFrame(env);
			if (objFrame != null) {

				// Push the local variable context for the object.
				env.addContextFrame(objFrame, isScopedObject);

				//	Now add the context frame for this call to execute.
				env.addContextFrame(contextFrame, false);
			} else {
				// Push the local context frame w/out any local variable context
				env.addContextFrame(contextFrame, isScopedObject);
			}

			// Then, add the local function context
			addFunctionSource(obj.getFunctionSource(env), isScopedObject);
		} else {
			// Push just the context frame
			env.addContextFrame(contextFrame, isScopedObject);
		}

		// The finally block runs on a normal return, on a return statement and on errors. The
		// environment, the source stack and the object stack are therefore restored in every case.
		try {
			return fd.performEvaluation(env, dynamicArgs);
		} catch (ReturnException re) {
			// If we're in the middle of a function, and we throw a return exception,
			// return the return value of the function.
			return re.getReturnValue();
		} finally {
			// Pop the variable context
			env.removeContextFrame();

			// If this was a function in an object, we need to remove some additional context frames.
			if (obj != null) {
				// If there's a object variable frame, remove it
				if (objFrame != null) env.removeContextFrame();

				// And remove the objects function context
				popFunctionSource();

				// Pop the object that was responsible for the previous function
				popObject();
			}
		}
	}

	/**
	 * @param  name   The name of the source to retrieve.
	 *
	 * @return  The FunctionSource known by the given name, or null if none exist
	 */
	public FunctionSource getFunctionSource(String name) {
		// Null entries are skipped, and the newest source with the given name wins.
		FunctionSource fs = null;

		// Look backwards over the sources, since we're most likely to be referencing
		// a recently defined source.
		for (int i=sources.size()-1; i>=0; i--) {
			try {
				fs = sources.elementAt(i);
				if (fs == null)
					continue;
				if (fs.getName().equals(name))
					return fs;
			} catch (ArrayIndexOutOfBoundsException aioobe) {}
		}

		return null;
	}

	/**
	 * This enlarges the <code>lowestArray</code>.  The caller should have already
	 * synchronized against it.
	 */
	private synchronized void enlargeLowestArray() {
		int[] newList;
		int oldLength = lowestArray.length;

		// The array doubles: 16, then 32, then 64 frames. Existing values are copied, so frames
		// already pushed keep their saved lowest frame.
		newList = new int[2 * oldLength];

		// Copy the old values into the new array.
		System.arraycopy(lowestArray, 0, newList, 0, oldLength);
		lowestArray = newList;
	}

	/**
	 * @return  The current object that is running, or null if none is running.
	 */
	public CalriraObject getObject() {
		// This peeks without removing. It throws EmptyStackException only if more objects were
		// popped than pushed.
		return objStack.peek();
	}

	/**
	 * @param obj  The new object to set as the current running object.
	 */
	public void pushObject(CalriraObject obj) {
		objStack.push(obj);
	}

	/**
	 * @return  The current object and removes its top-most value from the stack.  Note that method
	 *          pair invocations must match.
	 */
	public CalriraObject popObject() {
		return objStack.pop();
	}



	/**
	 * @return	An enumeration containing all of the known functions defined in
	 *          all of the function sources.
	 */
	public Enumeration<FunctionDescriptor> getFunctionDescriptors() {
		EnumerationStacker<FunctionDescriptor> resultEn = new EnumerationStacker<FunctionDescriptor>();
		FunctionSource fs;
		synchronized(sources) {
			// Descriptors of newer sources come first in the combined enumeration.
			for (int i=sources.size()-1; i>=0; i--) {
				fs = sources.elementAt(i);

				if (fs != null) resultEn.addEnumeration(fs.getFunctionDescriptors());
			}
			return resultEn;
		}
	}

}
