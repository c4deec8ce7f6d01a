package calrira.expr;

import calrira.date.DateFormatterManager;
import calrira.date.DateParserManager;
import calrira.date.CalriraDateFormatter;
import calrira.format.ExpressionFormatterManager;
import calrira.format.FormatOptions;
import calrira.format.UnitFormatterManager;
import calrira.function.FunctionManager;
import calrira.graphics.CalriraImageLoader;
import calrira.graphics.GraphicsViewFactory;
import calrira.io.InputItem;
import calrira.io.InputManager;
import calrira.io.OutputManager;
import calrira.object.ClassManager;
import calrira.object.InterfaceManager;
import calrira.object.ObjectManager;
import calrira.parser.IncludeManager;
import calrira.security.SecurityHelper;
import calrira.symbolic.TransformationRuleManager;
import calrira.units.DimensionListManager;
import calrira.units.DimensionManager;
import calrira.units.UnitManager;

import java.util.TimeZone;
import java.util.Vector;

/**
 * An Expression is given one of these objects when it is evaluated, so that
 * the expression can access program state, output output, etc.
 *
 */

public interface Environment {
	// ------------------------------
	// Variable allocation

	boolean isVariableDefined(String name);
	boolean isSymbolDefined(String name);
	/**
	 * constraintNames lists the constraints for the new variable; each failure has its own checked
	 * exception.
	 */
	SymbolDefinition declareVariable(String varName, Vector<String> constraintNames, Expression value) throws VariableExistsException, CannotAssignException, UnknownConstraintException, CalriraSecurityException;
	SymbolDefinition declareGlobalVariable(String varName, Vector<String> constraintNames, Expression value) throws VariableExistsException, CannotAssignException, UnknownConstraintException, CalriraSecurityException;

	/**
	 *  Get a symbol definition.  If necessary, add to current context.  If necessary
	 *  add to global context if adding to current context doesn't work.
	 */
	SymbolDefinition getSymbolDefinition(String name, boolean addToContext) throws CannotAssignException, CalriraSecurityException;

	/**
	 * Every push must be matched by removeContextFrame. EvalExpression pops in a finally block,
	 * and passes true when it was built with hideLocals.
	 */
	void addContextFrame(ContextFrame context, boolean hideLocals);

	/**  Removes the current context frame and returns it. */
	ContextFrame removeContextFrame();

	/**
	 *  Get a symbol definition.  If it doesn't exist, add definition with the
	 *  specified value into global context.
	 */
	SymbolDefinition setSymbolDefinition(String name, Expression value) throws CannotAssignException, CalriraSecurityException;

	boolean getSymbolicMode();
	void setSymbolicMode(boolean symbolicMode);

	// ------------------------------
	// Convenience functions

	/**  Retrun the singleton FunctionManager object. */
	FunctionManager getFunctionManager();

	/**  Retrun the singleton ClassManager object. */
	ClassManager getClassManager();

	/**  Retrun the singleton ObjectManager object. */
	ObjectManager getObjectManager();

	/**  Retrun the singleton InterfaceManager object. */
	InterfaceManager getInterfaceManager();

	/** Return the SecurityHelper for the current operation. */
	SecurityHelper getSecurityHelper();

	/** Set the SecurityHelper for the current operation. */
	void setSecurityHelper(SecurityHelper helper);
	
	/**
	 * Set the security to the rather restrictive level where no external files
	 * can be read or written
	 * @param restrictiveSecurity This is meant to control if scripts are allowed to
	 * read and write files.
	 */
	void setRestrictiveSecurity(boolean restrictiveSecurity);

	// -----------------------------
	// Input/output

	/** Return the DateParserManager being used for this environment. */
	DateParserManager getDateParserManager();

	/** Return the DateFormatterManager being used for this environment. */
	DateFormatterManager getDateFormatterManager();

	/**  Get the expression formatter manager used for this environment. */
	ExpressionFormatterManager getExpressionFormatterManager();

	/**
	 * Get the factory used for building linear Graphics2D views.
	 */
	GraphicsViewFactory getGraphicsViewFactory();

	/**
	 * Get the factory used for building images.
	 */
	CalriraImageLoader getCalriraImageLoader();

	/**
	 * Set the factory used for building linear Graphics2D views.
	 */
	void setGraphicsViewFactory(GraphicsViewFactory m);

	/**
	 * Get the expression which manages input
	 */
	InputManager getInputManager();

	/**
	 * Set the InputManager which handles getting user input.
	 */
	void setInputManager(InputManager m);

	/**
	 * Get the expression which manages output.
	 */
	OutputManager getOutputManager();

	/**
	 * Set the OutputManager which handles output.
	 */
	void setOutputManager(OutputManager m);

	/**
	 * The ln variants end the output with a line break. EvalExpression reports an invalid child
	 * through outputln.
	 */
	void output(Expression expr);

	void outputln(Expression expr);

	void output(String str);

	void outputln(String str);

	/**
	 *  Get a list of values from the user.  The value specifies the prompt,
	 *  and the input item array each have a corresponding input line.
	 *
	 *  Note that the values in the array may be modified!
	 */
	String[] input(String prompt, InputItem[] values);

	/**
	 *  Push up an dialog box asking for the input corresponding to the given
	 *  prompt, placing defaultValue as a default return value. Return the
	 *  value given by the user as a string.
	 */
	String input(String prompt, String defaultValue);

	/** Parses the input and evaluates it in this environment. */
	Expression eval(String input) throws Exception;

	/***  Format the given expression, using the current output object */
	String format(Expression expr);
	/**
	 * Overloads choose formatting by type name, or by style number plus options, instead of the
	 * current output object.
	 */
	String format(Expression expr, String type);
	String format(Expression expr, int style, FormatOptions options);

	/**
	 *  Get the nuts and bolts "IncludeManager", which controls loading of files,
	 *  opening of URLs, etc.
	 */
	IncludeManager getIncludeManager();

	// -------------------------------
	// Units handling

	/**  Get the unit manager managing units for this instance of Calrira. */
	UnitManager getUnitManager();

	/**
	 * Get the dimension manager maintaining dimension names and their classes
	 * for this instance of Calrira.
	 */
	DimensionManager getDimensionManager();

	/**  Get the dimension list manager maintaining dimension list names
	 *   and custom base dimension lists for this instance of Calrira.
	 */
	DimensionListManager getDimensionListManager();

	/**
	 * Get the current date/time formatter being used by function which don't
	 * explicitly specify a formatter.
	 */
	CalriraDateFormatter getOutputDateFormatter();

	/**
	 * Change the current date/time formatter being used by function which don't
	 * explicitly specify a formatter.
	 */
	void setOutputDateFormatter(CalriraDateFormatter f);

	/**
	 * Get the current unit formatter manager  being used by function which don't
	 * explicitly specify a formatter.
	 */
	UnitFormatterManager getUnitFormatterManager();

	/** Get the TransformationRuleManager used by symbolic transforms in this environment. */
	TransformationRuleManager getTransformationRuleManager();

	// -------------------------------
	// Constraint handling

	/** Factory for making Constraints */
	ConstraintFactory getConstraintFactory();

	// -------------------------------
	// Time zone handling
	TimeZone getDefaultTimeZone();
	/**
	 * Takes a zone name, while getDefaultTimeZone returns a TimeZone object.
	 */
	void setDefaultTimeZone(String timeZoneName); 
}
