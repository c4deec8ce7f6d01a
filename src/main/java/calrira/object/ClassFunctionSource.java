package calrira.object;

import calrira.expr.EnumerationStacker;
import calrira.expr.Environment;
import calrira.expr.ListExpression;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionDescriptor;
import calrira.function.FunctionSource;
import calrira.function.RequiresArgumentsException;

import java.util.Enumeration;

/**
 * A ClassFunctionSource glues together the per-class methods and the
 * object methods.  Class methods are searched first.
 */

public class ClassFunctionSource implements FunctionSource {
    private FunctionSource classMethods;
    private FunctionSource instanceMethods;

    /** Class methods MUST be the first parameter, and object methods the second. */
    public ClassFunctionSource(FunctionSource classMethods,
                               FunctionSource instanceMethods) {
        // The order decides precedence: a class method hides an instance method with the same
        // name.
        this.classMethods = classMethods;
        this.instanceMethods = instanceMethods;
    }

    /** XXX IS THERE A REASONABLE NAME WE CAN RETURN IN THIS CASE? XXX */
    public String getName() {
        // The name is taken from the instance source only.
        return this.instanceMethods.getName();
    }

	public FunctionDefinition getBestMatch(String functionName, int minArgs, Environment env)
		throws RequiresArgumentsException {
		FunctionDefinition match = null;

		// Class methods first
		if (classMethods != null) {
			// A class-method match is returned without looking at instance methods, even if an
			// instance method would fit better.
			match = classMethods.getBestMatch(functionName, minArgs, env);

			if (match != null) {
				return match;    // Good match in a class method
			}
		}

		// Now look in the object methods
		if (instanceMethods != null) {
			match = instanceMethods.getBestMatch(functionName, minArgs, env);
		}

		return match;
	}
	
	// Same search as the minArgs-only version
	public FunctionDefinition getBestMatch(String functionName, ListExpression fullargs,
										   Environment env) throws AmbiguousMethodException {
		FunctionDefinition match = null;

		// Class methods first
		if (classMethods != null) {
			match = classMethods.getBestMatch(functionName, fullargs, env);

			if (match != null) {
				return match;    // Good match in a class method
			}
		}

		// Now look in the object methods
		if (instanceMethods != null) {
			match = instanceMethods.getBestMatch(functionName, fullargs, env);
		}

		return match;
	}

    public Enumeration<FunctionDescriptor> getFunctionDescriptors() {
        // Descriptors come out with all class methods before all instance methods.
        EnumerationStacker<FunctionDescriptor> methodDescriptors = new EnumerationStacker<FunctionDescriptor>();

        // descriptors for class methods first
        methodDescriptors.addEnumeration(classMethods.getFunctionDescriptors());

        // then the object methods
        methodDescriptors.addEnumeration(instanceMethods.getFunctionDescriptors());

        return methodDescriptors;
    }
}
