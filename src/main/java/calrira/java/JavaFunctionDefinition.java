package calrira.java;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.expr.SymbolDefinition;
import calrira.expr.VoidExpression;
import calrira.function.AbstractFunctionDefinition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Defines the operation for a function defined in Java. */
public class JavaFunctionDefinition extends AbstractFunctionDefinition {
    private static final boolean DEBUG = false;

    /** If true, try to make private/protected/package methods accessible. */
    private static final boolean USE_MAKE_ACCESSIBLE = true;

	/** Wraps available methods for all classes. */
    private MethodWrapper methodWrapper;

	/** Creates a function definition from the specific method wrapper. */
    public JavaFunctionDefinition(MethodWrapper methodWrapper)
    {
		// Passes false for varargs. The method wrapper handles variable arguments itself.
		super(methodWrapper.getMethod(),
		   // Varargs are handled on a case-by-case basis in the method wrapper.
		   false);
        this.methodWrapper = methodWrapper;
    }
    /**
        Invokes the function represented by this method using the specified arguments.
    */
    public Expression doEvaluation(Environment env, Expression args)
            throws EvaluationException {
        return doEvaluationRecursive(env, args, true);
    }

    /** A version of doEvaluation that handles the recursive case better.  The "makeAccessible"
    argument says whether or not to attempt to make methods accessible. */
    public Expression doEvaluationRecursive(Environment env, Expression args, boolean makeAccessible)
            throws EvaluationException {
        final Method  m = methodWrapper.getMethod();

        // See if we can find the "this" symbol in the current or context frames.
        SymbolDefinition symDef = env.getSymbolDefinition("this", false);
        // The instance element of our java class that we're describing.
        JavaObject instanceObj = null;
        // The element of our java class that we're describing.
        Object obj = null;
        if (symDef != null) {
            // The value bound to "this" must be a JavaObject, or this cast throws
            // ClassCastException.
            instanceObj = (JavaObject)symDef.getValue();
            if (instanceObj != null)
                obj = instanceObj.getObject();
            else
                env.outputln("JavaFunctionDefinition.doEvaluation: obj is null for 'this'");
        }

        // Map function args to Java args
        int numChildren = args.getChildCount();
        Class[] requiredArgs = m.getParameterTypes();
        Object[] actualArgs = new Object[numChildren];
        for (int i = 0; i < numChildren; i++) {
            // Each Calrira argument is converted to the declared parameter type at the same
            // position.
            actualArgs[i] = JavaMapper.map(args.getChild(i), requiredArgs[i], env);
        }

        try {
            try {
                Object result = m.invoke(obj, actualArgs);

                // If the method has a void return, return our special return object.
                if (m.getReturnType().equals(Void.TYPE))
                    return VoidExpression.VOID;

                // Map return value to Calrira return value
                return JavaMapper.map(result);
            } catch (IllegalAccessException iae) {
                // Try looking up a method with the same name in the superclasses
                // of the object's class, then in the interfaces of the object's
                // class.  If we find a different match, save it into our method
                // wrapper and evaluate it.

                // Base case:  Give up and don't call ourself recursively.
                boolean tryRecursive = (instanceObj != null) && (instanceObj.getObject() != null);

                // Stays empty when there is no target object, so the error message then reads
                // ".methodName".
                String objClassName = "";

                if (tryRecursive) {
                    Class objClass = instanceObj.getObject().getClass();
                    objClassName = objClass.getName();
                    Class objSuperClass = objClass.getSuperclass();

                    // Searches the superclass chain first. Once getSuperclass() returns null, it
                    // checks the interfaces of the runtime class once and leaves the loop.
                    // Interfaces declared only on superclasses are not searched.
                    while (true) {
                        if (objSuperClass != null) {
                            // Class
                            // Look for a JavaFunctionDefinition whose method name matches this one,
                            // but whose arguments match. (Don't match against ourselves, of course,
                            // as that would cause infinite recursion.)
                            MethodWrapper mw =
                                JavaObjectFunctionSource.getFunctionSource(objSuperClass).
                                    getBestMatchWrapper(m.getName(), (ListExpression)args, env);

                            if (mw != null) {
                                try {
                                    JavaFunctionDefinition  newFd = mw.getFunctionDefinition();
                                    // A match that is the same method would fail the same way, so
                                    // only a different method is used. Calling the same one would
                                    // recurse without end. reset() stores the match in the shared
                                    // wrapper so later calls use it directly, and passing false
                                    // stops the nested call from trying setAccessible.
                                    if (mw.getMethod() != methodWrapper.getMethod()) {

                                        // Save this for later.
                                        methodWrapper.reset(mw.getMethod(), newFd);

                                        // And evaluate, without trying to make it accessible.
                                        return newFd.doEvaluationRecursive(env, args, false);
                                    }
                                } catch (InvalidArgumentException iae2) {
                                    // Nothing: There was no match.
                                }
                            }

                            // Moves up one level. After java.lang.Object this becomes null, which
                            // switches to the interface search.
                            objSuperClass = objSuperClass.getSuperclass();

                        } else {
                            // Interface
                            Class[] interfaces = instanceObj.getObject().getClass().getInterfaces();
                            int c = interfaces.length;
                            for (int i=0; i<c; i++) {
                                // Pass in our method name and arguments and get back the best match.
                                MethodWrapper mw =
                                    JavaObjectFunctionSource.getFunctionSource(interfaces[i]).
                                        getBestMatchWrapper(m.getName(), (ListExpression)args, env);


                                if (mw != null) {
                                    try {
                                        JavaFunctionDefinition  newFd = mw.getFunctionDefinition();
                                        if (mw.getMethod() != methodWrapper.getMethod()) {

                                            // Save this for later.
                                            methodWrapper.reset(mw.getMethod(), newFd);

                                            // And evaluate, without trying to make it accessible.
                                            return newFd.doEvaluationRecursive(env, args, false);
                                        }
                                    } catch (InvalidArgumentException iae2) {
                                        // Nothing: There was no match.
                                    }
                                }
                            }

                            // Done looking at interfaces.
                            break;
                        }
                    }
                }

                // setAccessible is tried only at the outermost call, and only after the superclass
                // and interface searches have found nothing.
                if (makeAccessible) {
                    if (USE_MAKE_ACCESSIBLE) {
                        if (!m.isAccessible()) {
                            // The method doesn't appear to be accessible.
                            // Make it accessible and try it again.

                            try {
                                // If this throws SecurityException, or the retry throws
                                // IllegalAccessException again, control falls through to the
                                // InvalidArgumentException below.
                                m.setAccessible(true);
                                Object result = m.invoke(obj, actualArgs);

                                // Same void handling as the first attempt.
                                if (m.getReturnType().equals(Void.TYPE))
                                    return VoidExpression.VOID;

                                return JavaMapper.map(result);
                            } catch (SecurityException se) {
                                // nothing.
                            } catch (IllegalAccessException iae2) {
                                // nothing.
                            }
                        }
                    }
                }

                // Note we generate the same exception whether we are doing this at
                // the outermost level call or at a recursive level.
                throw new InvalidArgumentException(
                        "Could not call Java method " + objClassName + "." + m.getName() + 
                        ":\n " + iae, null);
            }
        } catch (InvocationTargetException ite) {
            // If the call failed, this should generate the name of the object's actual class.
            String objClassName = ((instanceObj != null) && (instanceObj.getObject() != null)) ? instanceObj.getObject().getClass().getName() : "";

            // The called method itself threw. This also covers the retry after setAccessible,
            // because that retry sits inside this outer try. getTargetException() supplies the
            // original exception.
            throw new InvalidArgumentException("Could not call method " + 
                                         objClassName + "." + m.getName() + ":\n " + ite + "\n" +
                            ite.getTargetException(), null);
        }
    }
}
