package calrira.function;

import calrira.expr.ArrayUtils;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;

/**
 * Methods supporting the map[f,list] and multimap function.
 *
 */
class MapFunction
{
	/**
	 * A function given by name is looked up, while a FunctionDefinition is applied directly. data
	 * is first turned into a list by ArrayUtils.toArray, and other function types are rejected.
	 */
	public static Expression
	map(Expression function, Expression data, boolean multimap,
		Expression arg1, Environment env)
		throws InvalidArgumentException, EvaluationException
	{
		if (function instanceof StringExpression)
		{
			return map(((StringExpression)function).getString(),
					   ArrayUtils.toArray(data,env),
					   multimap, arg1, env);
		} else if (function instanceof FunctionDefinition)
		{
			return map((FunctionDefinition)function,ArrayUtils.toArray(data,env),
					   multimap, arg1, env);
		} else {
			throw new InvalidArgumentException("MapFunction:  Arguments should be [Function, data].  Encountered unsupported types: ["+function.getExpressionType()+", "+data.getExpressionType()+"] which are not supported yet.", data);
		}
	}

	public static Expression
	map(String functionName, ListExpression args, boolean multimap,
		Expression arg1, Environment env)
		throws InvalidArgumentException, EvaluationException
	{
		Expression result = null;
		int functionArgs = 1;
		
		// Empty input returns an empty list before any lookup, so an unknown name is not reported.
		if (args.getChildCount() == 0)
			return new BasicListExpression(0);

		// Determine how many args the function needs: the child count of
		// the first element, or for multimap, one plus the extra argument.
		if (!multimap) {
			Expression child = args.getChild(0);
			// Example: a first element [1,2] selects a two-argument function, while an element
			// with no children keeps one.
			if (child.getChildCount() != 0) {
				functionArgs = child.getChildCount();
			}
		} else {
			if (arg1 != null) {
				functionArgs = 2;
			}
		}

		FunctionManager functionManager = env.getFunctionManager();
		
		try {
			FunctionDefinition function = 
				functionManager.getBestMatch(functionName, functionArgs, env);

			if (function==null) {
				throw new InvalidArgumentException(
				"MapFunction:  No function found named '"+
				functionName+"' with "+functionArgs+" arguments.", args);
			} else {
				result = map(function, args, multimap, arg1, env);
			}
		} catch (RequiresArgumentsException rae) {
			env.outputln("MapFunction:  Functions requiring disambiguation by arguments is not supported yet.");
		}

		return result;
	}

	/**
	 * Applies the function to each element of the list.
	 */
	public static Expression
	map(FunctionDefinition fd, ListExpression list, boolean multimap,
		Expression arg1, Environment env)
		throws InvalidArgumentException, EvaluationException
	{
		BasicListExpression result = null;
		int k,length;
		Expression child;
		Expression evaledChild = null;
		BasicListExpression args;

		length = list.getChildCount();
		result = new BasicListExpression(length);
		Expression fc;

		FunctionManager functionManager = env.getFunctionManager();

		final int fdArgCount = fd.getArgumentCount();
		
		try
		{
			if (!multimap) {
				for (k=0; k<length; k++)
				{
					child = list.getChild(k);

					// Special case:  the child we got from the list is a
					// list with more children than the function takes
					// arguments.  Its elements are then spread across the
					// arguments, with the remainder sliced into the last.

					if (child instanceof ListExpression &&
								child.getChildCount() > fdArgCount)
					{
						args = new BasicListExpression(fdArgCount);
					} else
					{
						args = null;
					}

					// Otherwise the element is passed unchanged as the argument expression.
					if (args == null)
					{
						evaledChild = child;
					} else
					{
						// A one-argument function receives the whole list as its single argument.
						if (fdArgCount == 1)
						{
							args.appendChild(child);
						} else {
							for (int m=0; m < fdArgCount-1; m++)
							{
								args.appendChild(child.getChild(m));
							}

							if (fdArgCount >= 1)
							{
								args.appendChild(ArrayUtils.slice((ListExpression) child,fdArgCount-1,child.getChildCount(),env));
							}
						}

						evaledChild = args;
					}

					// Results keep the order of the input list.
					fc = functionManager.execute(fd, env, evaledChild, true, null, false);

					result.appendChild(fc);
				}
			}
			else {
				// arg1 is the same expression for every element.
				for (k=0; k<length; k++)
				{
					child = list.getChild(k);
	
					int functionArgs = 1;
					if (arg1 != null) {
						functionArgs = 2;
					}

					// Arguments are the element, followed by arg1 if given.
					args = new BasicListExpression(functionArgs);
					args.appendChild(child);

					if (arg1 != null) {
						args.appendChild(arg1);
					}

					evaledChild = args;

					fc = functionManager.execute(fd, env, evaledChild, true, null, false);
					result.appendChild(fc);
				}
			}
		} catch (InvalidChildException ice) {
			// Partial results are dropped, and the error is passed on to the caller after printing.
			env.outputln("Unexpected InvalidChildException in MapFunction.map.");
			throw new InvalidArgumentException("MapFunction:  Unexpected InvalidChildException while applying function.", list);
		}
		
		return result;
	}
}
