package calrira.parser;

import calrira.date.BasicDateFormatterManager;
import calrira.date.BasicDateParserManager;
import calrira.date.CalendarDate;
import calrira.date.DateFormatterManager;
import calrira.date.DateParserManager;
import calrira.date.EmptyDateParser;
import calrira.date.CalriraDateFormatter;
import calrira.date.JulianDateFormatterSource;
import calrira.date.JulianDateParser;
import calrira.date.SimpleCalriraDateFormatter;
import calrira.date.TimeZoneDateFormatterSource;
import calrira.date.TimeZoneSource;
import calrira.expr.AbstractEnvironment;
import calrira.expr.BasicConstraintFactory;
import calrira.expr.BasicContext;
import calrira.expr.BasicContextFrame;
import calrira.expr.BasicDateFormatterExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.BuiltinConstraintSource;
import calrira.expr.BuiltinObjectSource;
import calrira.expr.CannotAssignException;
import calrira.expr.ConstraintFactory;
import calrira.expr.Context;
import calrira.expr.ContextFrame;
import calrira.expr.DimensionListConstraintSource;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.FunctionConstraintSource;
import calrira.expr.SymbolDefinition;
import calrira.expr.UnitExpression;
import calrira.expr.UnknownConstraintException;
import calrira.expr.UnmodifiableConstantSymbolDefinition;
import calrira.expr.VariableExistsException;
import calrira.format.BasicExpressionFormatterManager;
import calrira.format.BasicUnitFormatterManager;
import calrira.format.ExpressionFormatter;
import calrira.format.ExpressionFormatterManager;
import calrira.format.FormatOptions;
import calrira.format.InputFormatterInfo;
import calrira.format.OutputFormatterInfo;
import calrira.format.UnicodeInputFormatterInfo;
import calrira.format.UnitFormatterManager;
import calrira.function.BasicFunctionManager;
import calrira.function.FunctionManager;
import calrira.graphics.BasicCalriraImageLoader;
import calrira.graphics.BasicGraphicsViewFactory;
import calrira.graphics.CalriraImageLoader;
import calrira.graphics.GraphicsObjectSource;
import calrira.graphics.GraphicsViewFactory;
import calrira.io.IOObjectSource;
import calrira.io.InputManager;
import calrira.io.OutputManager;
import calrira.io.SystemInputManager;
import calrira.io.SystemOutputManager;
import calrira.object.BasicClassManager;
import calrira.object.BasicInterfaceManager;
import calrira.object.BasicObjectManager;
import calrira.object.ClassManager;
import calrira.object.CalriraClassConstraintSource;
import calrira.object.InterfaceManager;
import calrira.object.ObjectManager;
import calrira.security.NoSecurityHelper;
import calrira.security.RestrictiveSecurityHelper;
import calrira.security.SecurityHelper;
import calrira.symbolic.AddFixup;
import calrira.symbolic.BasicTransformationRuleManager;
import calrira.symbolic.TransformationRuleManager;
import calrira.units.BasicDimensionListManager;
import calrira.units.BasicDimensionManager;
import calrira.units.DimensionListManager;
import calrira.units.DimensionManager;
import calrira.units.EnglishUnitManager;
import calrira.units.Unit;
import calrira.units.UnitManager;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This contains a basic implementation of Calrira's environment.  It is ready to use
 * out of the box but can also be customized.
 */
public class BasicEnvironment extends AbstractEnvironment
{
	/**
	 * The manager of dimensions
	 **/
	private DimensionManager dMgr = new BasicDimensionManager();

	/**
	 * The manager of dimension lists
	 **/
	private DimensionListManager dListMgr = new BasicDimensionListManager();
	
	/**
	 * The manager of units
	 **/
	private UnitManager uMgr = new EnglishUnitManager();

	/**
	 * The manager of date parsers
	 **/
	private DateParserManager dateParserMgr = null;

	/**
	 * Default output formatter for dates.
	 **/
	private CalriraDateFormatter outputDateFormatter = null;
	
	/**
	 * The manager of date formatters
	 **/
	private DateFormatterManager dateFormatMgr = null;

	/**
	 * The default timezone for this environment.  This is lazily set to the
	 * local timezone in getDefaultTimeZone().
	 */
	private TimeZone timezone = null;

	/**
	 *  The stack of contexts (AKA scopes) for this object.  This includes user variables in scope.  
	 *  Sometimes these are objects/blocks in the user's program such as 
	 *  a function call or a "procedure-style" function call which may be treated
	 *  as the procedure's variables going into scope, but they can also 
	 *  be special contexts defined by a compound statement in the code such as a
	 *  "for" loop or "while" loop or a block of code that the user introduced
	 *  with a left bracket "{".
	 */
	private Context context = new BasicContext();
	
	/**
	 * The Map of ExpressionFormatters registered for this environment, along
	 * with a default formatter.
	 */
	private ExpressionFormatterManager formatterMgr = 
		new BasicExpressionFormatterManager(OutputFormatterInfo.INSTANCE);
	
	/**
	 * The function manager for this environment
	 */
	private FunctionManager funcManager;

	/**
	 * The interface manager for this environment
	 */
	private InterfaceManager interfaceManager;

	/**
	 * The class manager for this environment
	 */
	private BasicClassManager classManager;
	
	/**
	 * My scanner;
	 */
	private CalriraLexer scanner;
	
	/**
	 * My builtin parser;
	 */
	private CalriraParser parser;

	/**
	 * Where to send output.
	 **/
	private OutputManager outputManager;

	/**
	 * Where to receive input.
	 **/
	private InputManager inputManager;

	/**
	 * Our security helper.
	 **/
	private SecurityHelper securityHelper;

	/**
	 * Cache of symbol definitions for units, keyed by unit name.
	 */
	private Hashtable<String, UnmodifiableConstantSymbolDefinition> unitCache;

	/**
	 * The input/output/display formatter for Units.  This must be per Environment so it
	 * can be set on a per-environment basis.
	 * For now, lazily instantiate it
	 */
	private UnitFormatterManager unitFormatterMgr;

	/**
	 * The IncludeManager for this environment.  It is lazily created in getIncludeManager().
	 */
	private IncludeManager includeManager;

	/**
	 * The ConstrainFactory for this environment.
	 */
	private ConstraintFactory constraintFactory;
	
	/**
	 * The ObjectManager for this environment.
	 * It is lazily instantiated.
	 */
	private ObjectManager objectManager;
	
	/**
	 * The global context frame for this environment.
	 */
	private ContextFrame globals;	

	/**
	 * The rule manager to use to specify rules for transforming
	 * computation trees into equivalent forms.  This is lazily instantiated.
	 */
	private TransformationRuleManager transformationRuleManager;
	
	/**
	 * The GraphicsViewFactory for this environment.  This is lazily instantiated
	 * unless it's explicitly overridden by calling setGraphicsViewFactory().
	 * If you override it with your own views, you should do so at creation time
	 * before it is instantiated and try not to change it later.
	 */
	private GraphicsViewFactory graphicsViewFactory;
	
	/**
	 * The CalriraImageLoader for this environment.
	 * This is lazily instantiated.
	 */
	private CalriraImageLoader calriraImageLoader;
	
	/**
	 * Whether we're in symbolic mode.
	 */
	private boolean symbolicMode;
	
	/**
	 * Only the function manager, parser, I/O managers, unit cache and globals frame are built
	 * here. Every other manager stays null until its getter first runs, so code in this class
	 * should reach those managers through their getters rather than by reading the fields.
	 */
	public BasicEnvironment()
	{
		// Register the builtin formatters
		formatterMgr.addExpressionFormatter(InputFormatterInfo.INSTANCE);
		// The default formatter passed in the field initializer stays the output formatter; these
		// two are only registered so they can be chosen by name.
		formatterMgr.addExpressionFormatter(UnicodeInputFormatterInfo.INSTANCE);
		
		// Instantiate manager for functions.
		funcManager = new BasicFunctionManager();
		
		// The interface manager is lazily instantiated.
		interfaceManager = null;

		// The class manager is lazily instantiated.		
		classManager = null;
		
		// Instantiate the builtin parser; the scanner is created lazily in eval().
		scanner = null;
		// The parser holds a reference to this environment and has no scanner until eval() first
		// runs.
		parser = new CalriraParser(this);
		
		// Output manager for default output.
		outputManager = SystemOutputManager.INSTANCE;
		
		// Input manager for input.
		inputManager = SystemInputManager.INSTANCE;
		
		// The security helper is lazily instantiated.
		securityHelper = null;
		
		// Set up cache for units (so that IsCompatible, etc., do not have to
		// do multiple lookups of units.)
		unitCache = new Hashtable<String, UnmodifiableConstantSymbolDefinition>();
		
		// The unit formatter manager is lazily instantiated.
		unitFormatterMgr = null;
		
		// The include manager is lazily instantiated.
		includeManager = null;
		
		// The constraint factory is lazily instantiated.
		constraintFactory = null;
		
		// The object manger is lazily instantiated
		objectManager = null;
		
		// Set up global context
		globals = new BasicContextFrame();
		
		// The transformation rule manager is lazily instantiated.
		transformationRuleManager = null;
		
		// The GraphicsViewFactory is lazily instantiated.
		graphicsViewFactory = null;
		
		// The CalriraImageLoader is lazily instantiated.
		calriraImageLoader = null;
		
		// Initially we're in non-symbolic mode.
		symbolicMode = false;
	}

	/**
	 * Returns true if a variable with the specified name exists in the
	 * BasicEnvironment's current context.
	 */
	public boolean isVariableDefined(String name)
	{
		// Only the context stack is searched here. The globals frame held by this class, units and
		// date formatters are not consulted, so a global-only or unit name gives false. Any
		// exception is logged to System.err and the result stays false.
		boolean found = false;
		try
		{
			SymbolDefinition def = context.getSymbolDefinition(name, 
										false, this);
			if (def != null)
				found = true;
		}
		catch (CannotAssignException cannotEx)
		{
			// Not expected, since we're only searching.
			System.err.println("BasicEnvironment.isVariableDefined:  Unexpected CannotAssignException:\n  " + 
				cannotEx);
		}
		catch (CalriraSecurityException securityEx)
		{
			// Not expected, since we're not trying to write to variables.
			System.err.println("BasicEnvironment.isVariableDefined:  Unexpected CalriraSecurityException:\n  " + 
				securityEx);
		}
		
		return found;
	}
	
	/**
	 * Returns true if a global or local symbol is defined with the specified name.
	 * This looks up symbols by walking backwards 
	 * up the context stack to find variables defined by name in the nearest 
	 * containing block.  If it's not found there, it looks in the global 
	 * context.  If that's not found, it looks for a unit with the given name.
	 */
	public boolean isSymbolDefined(String name)
	{
		// This runs the whole lookup chain of getSymbolDefinition. Asking about a unit name
		// therefore also fills unitCache, and asking about a date formatter name builds a
		// definition that is then discarded.
		boolean found = false;
		try
		{
			SymbolDefinition def = getSymbolDefinition(name, false);
			if (def != null)
				found = true;
		}
		catch (CannotAssignException cannotEx)
		{
			// Not expected, since we're only searching.
			System.err.println("BasicEnvironment.isSymbolDefined:  Unexpected CannotAssignException:\n  " + 
				cannotEx);
		}
		catch (CalriraSecurityException securityEx)
		{
			// Not expected, since we're not trying to write to variables.
			System.err.println("BasicEnvironment.isSymbolDefined:  Unexpected CalriraSecurityException:\n  " + 
				securityEx);
		}
		
		return found;
	}
	
	
	/**
	 * Returns a (possibly the) SymbolDefinition for the object with the
	 * specified name, `create`ing a variable defined in local scope
	 * if argument is specified.  This looks up symbols by walking backwards 
	 * up the context stack to find variables defined by name in the nearest 
	 * containing block.  If it's not found there, it looks in the global 
	 * context.  If that's not found, it looks for a unit with the given name,
	 * and then for a date formatter with the given name.
	 */
	public SymbolDefinition getSymbolDefinition(String name, boolean create)
		throws CannotAssignException, CalriraSecurityException
	{
		// The create flag reaches only the local context. If that call creates or finds a
		// variable, the method returns it at once, and the globals, units and date formatters are
		// never searched.
		SymbolDefinition def = context.getSymbolDefinition(name, create, this);
		
		if (def == null)
		{
			// See if it's in the global scope.
			def = globals.getSymbolDefinition(name, false, this);
			
			if (def == null)
			{
				// Now see if we can look up the units.
				// Note that this uses a cache of SymbolDefinitions and
				// keeps a pointer to them based on the name.  If
				// the cached definition no longer refers to the Unit in the
				// UnitManager, the cache is invalid and it will force a new
				// SymbolDefinition to be created.
				Unit ut = getUnitManager().getUnit(name);
				// Lookup order gives precedence: local variables shadow globals, globals shadow
				// units, and a unit shadows a date formatter of the same name.
				if (ut != null)
				{
					// See if it's already in the cache
					UnmodifiableConstantSymbolDefinition uDef = unitCache.get(name);
					
					// A cache entry is reused only if it wraps the very Unit object the
					// UnitManager returns now (identity comparison). If the unit was redefined, a
					// new definition replaces the stale entry.
					if ((uDef == null) || (((UnitExpression)uDef.getValue()).getUnit() != ut))
					{
						def = new UnmodifiableConstantSymbolDefinition(BasicUnitExpression.construct(ut));
						unitCache.put(name, (UnmodifiableConstantSymbolDefinition) def);
					}
					else
					{
						// Our cache hit and is for the correct unit.  Note
						// that the Unit can be replaced with another one of the
						// same name in the UnitManager if someone changes the
						// definition of the unit between looking at its value
						// and looking at its symbol or if multiple threads
						// use the same Unit name.
						def = uDef;
					}
				}
				else
				{
					// See if it's a date formatter
					CalriraDateFormatter dateFormat = getDateFormatterManager().getFormatter(name);
					if (dateFormat != null)
					{
						// Date formatter definitions are not cached; each lookup wraps the
						// formatter in a new definition.
						def = new UnmodifiableConstantSymbolDefinition(new BasicDateFormatterExpression(dateFormat));
					}
					else
					{
						def = null;
					}
				}
			}
		}
		
		return def;
	}

	/**
	 * Sets a variable with the specified name in the smallest containing scope that contains a variable with that name,
	 * or in the current scope if none contains the variable.
	 */
	public SymbolDefinition setSymbolDefinition(String name, Expression expr) throws CannotAssignException,
		CalriraSecurityException
	{
		try
		{
			return context.setSymbol(name, expr, this);
		}
		catch (CannotAssignException e)
		{
			throw e;
		}
	}

	/**
	 * Declares and initializes a new local variable in the current scope with the
	 * given name, constraints, and value.
	 * <p>
	 * This will throw an exception if a variable with the specified name already exists
	 * in the current scope.
	 * @throws CalriraSecurityException if we do not have permission to declare the variable.
	 * @throws CannotAssignException if the declaration would shadow a variable that
	 *         we don't have permission to write to.
	 */
	public SymbolDefinition declareVariable(String name, Vector<String> constraintNames, Expression value)
		throws VariableExistsException, CannotAssignException, UnknownConstraintException,
		CalriraSecurityException
	{
		// Constraint names are resolved before the context is touched, so an unknown name throws
		// UnknownConstraintException and nothing is declared. Getting the factory may also create
		// the class manager.
		ConstraintFactory constraintFactory = this.getConstraintFactory();
		return context.declareVariable(name, constraintFactory.createConstraints(constraintNames), value, this);
	}
	
	/**
	 * Declares and initializes a new global variable with the given name,
	 * constraints, and value.
	 * <p>
	 * This will throw an exception if a variable with the specified name already exists
	 * in the global scope.
	 * @throws CalriraSecurityException if we do not have permission to declare the variable.
	 * @throws CannotAssignException if the declaration would shadow a variable that
	 *         we don't have permission to write to.
	 */
	public SymbolDefinition declareGlobalVariable(String name, Vector<String> constraintNames, Expression value)
		throws VariableExistsException, CannotAssignException, UnknownConstraintException,
		CalriraSecurityException
	{
		ConstraintFactory constraintFactory = this.getConstraintFactory();
		// Declares straight into the globals frame, however many local frames are currently
		// pushed.
		return globals.declareVariable(name, constraintFactory.createConstraints(constraintNames), value, this);
	}

	/**
	 * Returns the manager of all the dimensions in this Environment.
	 */
	public DimensionManager getDimensionManager()
	{
		return dMgr;
	}

	/**
	 * Returns the manager of all the dimension lists in this Environment.
	 */
	public DimensionListManager getDimensionListManager()
	{
		return dListMgr;
	}

	/**
	 * Returns the manager of all the units currently defined in this Environment.
	 */
	public UnitManager getUnitManager()
	{
		return uMgr;
	}

	/**
	 * Returns the manager of all date parsers registered for use in this Environment.  
	 * This is lazily created.
	 **/
	public synchronized DateParserManager getDateParserManager()
	{
		// Synchronized so that two threads making the first call cannot each install their own
		// manager and parsers.
		if (dateParserMgr == null)
		{
			dateParserMgr = new BasicDateParserManager();
		
			// Initialize this with some basic date parsers.  Add other date parsers by
			// calling addParser(myParser, false).
			// The "no format" parser is added before the Julian date parser.
			dateParserMgr.addParser(new EmptyDateParser(), false);		
			dateParserMgr.addParser(new JulianDateParser(), false);		
		}
		
		return dateParserMgr;
	}
	

	/**
	 * Returns the default format used to print output messages giving the value of
	 * an expression or message.  This defaults to the format emitted by
	 * @see DateFormat.getDateTimeInstance()
	 **/
	public synchronized CalriraDateFormatter getOutputDateFormatter()
	{
		// Built from the JVM's default locale and time zone on first use. A formatter set through
		// setOutputDateFormatter() before then means no default is ever built. Setting null causes
		// the default to be rebuilt on the next call.
		if (outputDateFormatter == null)
		{
			DateFormat format = DateFormat.getDateTimeInstance();
			
			// Theoretically, we should never be returned null.
			
			if (format == null)
			{
				System.out.println("DateFormat.getDateTimeInstance() returned null!");
			}
			
			outputDateFormatter = new SimpleCalriraDateFormatter(format);
		}
		
		return outputDateFormatter;
	}
	
	/**
	 * Sets the default format used to print output messages giving the value of
	 * an expression or message.
	 **/
	public synchronized void setOutputDateFormatter(CalriraDateFormatter format)
	{
		outputDateFormatter = format;
	}
	

	/**
	 * Returns the manager of all date formatters/styles available in this
	 * Environment.   This is lazily created.
	 **/
	public synchronized DateFormatterManager getDateFormatterManager()
	{
		if (dateFormatMgr == null)
		{
			dateFormatMgr = new BasicDateFormatterManager();
		
			// Initialize this with some basic date formatter sources.
			// Note that these may be searched in the order in which they are added to the
			// Environment.
			dateFormatMgr.addFormatterSource(new JulianDateFormatterSource());
			dateFormatMgr.addFormatterSource(new TimeZoneDateFormatterSource());
		}
		
		return dateFormatMgr;
	}
	
	/**
	 * Push a context frame to introduce variables in local scope.
	 */
	public void addContextFrame(ContextFrame frame, boolean parseTime)
	{
		// parseTime is handed to the context unchanged. removeContextFrame() takes off the most
		// recently added frame, so pushes and removals must pair up.
		context.addContextFrame(frame, parseTime);
	}
	
	/**
	 * Get rid of the top level of scope frames in this environment.
	 */
	public ContextFrame removeContextFrame()
	{
		return context.removeContextFrame();
	}
	
	/**
	 * Formats the specified expression as a string using the default expression formatter for 
	 * this environment.
	 */
	public String format(Expression expr)
	{
		// Always get the default formatter in this case.
		
		ExpressionFormatter formatter = formatterMgr.getDefaultFormatter();
		
		// Uses column 0 and the formatter's own default options; the overload below lets callers
		// supply both.
		return formatter.format(expr, this, 0, formatter.getDefaultOptions());
	}
	
	/**
	 * Formats the specified expression as a string using the default ExpressionFormatter, 
	 * assuming that we have an expression that starts at a given column.
	 * @param expr An expression to format
	 * @param startColumn The starting column in which we expect the expression to
	 *         be located. This enables formatters to put fractions on a separate line
	 *         if the expression starts halfway across the screen or in other such
	 *         nifty formatting type scenarios.
	 * @param options Formatter-specific options.
	 * @returns A string containing the formatted result.
	 **/
	public String format(Expression expr, int startColumn, FormatOptions options)
	{
		ExpressionFormatter formatter = formatterMgr.getDefaultFormatter();

		return 
		formatter.format(expr, this, startColumn, options);
	}
	
	/**
	 * Formats the specified expression as a string using the named expression formatter for 
	 * this environment.
	 */
	public String format(Expression expr, String formatName)
	{
		ExpressionFormatter formatter = formatterMgr.getFormatter(formatName);
		
		// If we didn't find this formatter, print an error and just use the default.
		
		if (formatter == null)
		{
			// An unknown name is not reported to the caller. The message goes to System.err and
			// the default formatter is used instead, so the call still returns formatted text.
			System.err.println("Error:  No expression formatter \"" + formatName + 
				"\" registered.");
			formatter = formatterMgr.getDefaultFormatter();
		}
		
		return formatter.format(expr, this, 0, formatter.getDefaultOptions());
	}
	
	/**
	 * Returns a manager for the list of expression formatters
	 * available for use in this Environment.
	 */
	public ExpressionFormatterManager getExpressionFormatterManager()
	{
		return formatterMgr;
	}
	
	/**
	 * Return the FunctionManager for this environment.
	 */
	public FunctionManager getFunctionManager()
	{
		return funcManager;
	}

	
	/**
	 * Returns the default GraphicsViewFactory used in this enviroment.  This is
	 * lazily instantiated unless it is explicitly overriden by a call 
	 * to setGraphicsViewFactory().  It will be based on BasicGraphicsViewFactory and
	 * choose a "deferred drawing" default GraphicsView.
	 */
	public synchronized GraphicsViewFactory getGraphicsViewFactory()
	{
		if (graphicsViewFactory == null)
		{
			// Calling setGraphicsViewFactory() before the first get means this default is never
			// built. Callers that fetched a factory earlier keep the one they already have.
			graphicsViewFactory = new BasicGraphicsViewFactory("DeferredWindow");
		}
		
		return graphicsViewFactory;
	}
	
	/**
	 * Sets the GraphicsViewFactory used for this Environment, overriding the
	 * default.  For normal Calrira interaction, this is almost never necessary.
	 */
	public void setGraphicsViewFactory(GraphicsViewFactory viewFactory)
	{
		graphicsViewFactory = viewFactory;
	}
	
	
	/**
	 * A convenience function to allow you to generate and execute a bit of Calrira
	 * code in an environment (usually the one in which this function is called).
	 * Note that this affects the state of the BasicEnvironment's data, functions, etc.
	 */
	public Expression eval(String expr) throws Exception
	{
		// One lexer and one parser serve every eval on this environment. The first call creates
		// the lexer, and later calls reset it with the new input, which replaces whatever the
		// previous call was reading.
		if (scanner == null)
		{
			// A semicolon is appended so the final statement is terminated. For example, "2+3" is
			// parsed as "2+3;".
			scanner = new CalriraLexer(
				new StringCodeSource(expr + ";", "eval[] function"), this);
			parser.setScanner(scanner);
		}
		else
		{
			scanner.reset(new StringCodeSource(expr + ";", "eval[] function"));
		}
		
		parser.parse();
		return parser.program;
	}
	
	
	/**
	 * Get the default timezone for this environment.  This is used only when a
	 * timezone cannot be inferred in a context.
	 */
	public synchronized TimeZone getDefaultTimeZone()
	{
		// The JVM default is captured on the first call. Later changes to TimeZone.getDefault()
		// are not seen unless setDefaultTimeZone() is called.
		if (timezone == null)
			timezone = TimeZone.getDefault();
			
		return timezone;
	}

		
	/**
	 * Sets the default timezone for this environment.  If this name 
	 * is not recognized as a timezone, this prints an error message and
	 * the default timezone is not modified.
	 * <p>
	 * This routine also initializes CalendarDate's default timezone.
	 */
	public void setDefaultTimeZone(String zone)
	{
		// An unrecognized name is reported through outputln. It leaves both this environment's
		// zone and CalendarDate's default untouched.
		TimeZone toUse = TimeZoneSource.getTimeZone(zone);
		
		if (toUse == null)
		{
			outputln("Could not find timezone named \"" + zone + "\".  Default timezone unchanged.");
		}
		else
		{
			timezone = toUse;
			// This is a static call on CalendarDate, not tied to this environment instance.
			CalendarDate.initDefaultTimezone(timezone);
		}
	}
	
	/**
	 * Returns the manager which handles the output of information
	 * to the user.
	 */
	public OutputManager getOutputManager()
	{
		return outputManager;
	}

	/**
	 * Sets the manager which handles the output of information
	 * to the user.
	 */
	public void setOutputManager(OutputManager outputManager)
	{
		this.outputManager = outputManager;
	}

	/**
	 * Returns the manager which handles the input of information
	 * from the user.  At the moment, this defaults to a manager
	 * using System.in.
	 */
	public InputManager getInputManager()
	{
		return inputManager;
	}

	/**
	 * Sets the manager which handles the input of information
	 * from the user.
	 */
	public void setInputManager(InputManager inputManager)
	{
		this.inputManager = inputManager;
	}


	/**
	 * Returns the current SecurityHelper.  This is lazily
	 * instantiated.
	 */
	public synchronized SecurityHelper getSecurityHelper()
	{
		if (securityHelper == null)
		{
			securityHelper = NoSecurityHelper.INSTANCE;
		}
		
		return securityHelper;
	}

	/**
	 * Sets the current SecurityHelper.
	 */
	public synchronized void setSecurityHelper(SecurityHelper secHelper)
	{
		securityHelper = secHelper;
	}
	
	/**
	 * Returns the UnitFormatterManager for this Environment, which manages the
	 * registered implementations of each kind of Unit formatter.  This is lazily
	 * instantiated.
	 */
	public synchronized UnitFormatterManager getUnitFormatterManager()
	{
		if (unitFormatterMgr == null)
		{
			unitFormatterMgr = new BasicUnitFormatterManager();
		}
		
		return unitFormatterMgr;
	}

	/**
	 * Returns the IncludeManager for this Environment, which manages the
	 * external Calrira files from which data types, functions, and units
	 * may be loaded on demand or at runtime.  This is lazily
	 * instantiated.
	 */
	public synchronized IncludeManager getIncludeManager()
	{
		if (includeManager == null)
		{
			includeManager = new BasicIncludeManager();
		}
		
		return includeManager;
	}

	/**
	 * Returns the ConstraintFactory for this Environment, which creates
	 * constraints from their names.  This is lazily instantiated.
	 */
	public synchronized ConstraintFactory getConstraintFactory()
	{
		if (constraintFactory == null)
		{
			constraintFactory = new BasicConstraintFactory();
			// DimensionListConstraintSource takes dListMgr directly; that field is never null
			// because it is set in its initializer.
			constraintFactory.addConstraintSource(
				BuiltinConstraintSource.INSTANCE); 
			constraintFactory.addConstraintSource(
				new DimensionListConstraintSource(dListMgr));
			constraintFactory.addConstraintSource(
				new FunctionConstraintSource(this));
			
			// Force a class manager to be instantiated if we don't have
			// one.
			if (classManager == null)
				getClassManager();
			
			// The interface manager is obtained through getInterfaceManager(), which creates it
			// if needed.
			constraintFactory.addConstraintSource(
				new CalriraClassConstraintSource(classManager, getInterfaceManager()));
		}
		
		return constraintFactory;
	}
	
	/**
	 * Returns the ObjectManager for this Environment, which is used to instantiate
	 * and manipulate objects.  This is lazily instantiated.
	 */
	public synchronized ObjectManager getObjectManager()
	{
		if (objectManager == null)
		{
			// Same forcing of the class manager as in getConstraintFactory(). The class manager is
			// registered as a source after the builtin, graphics and I/O sources.
			objectManager = new BasicObjectManager();
			objectManager.addSource(BuiltinObjectSource.INSTANCE);
			objectManager.addSource(GraphicsObjectSource.INSTANCE);
			objectManager.addSource(IOObjectSource.INSTANCE);
						
			// Force a class manager to be instantiated if we don't have
			// one.
			if (classManager == null)
				getClassManager();
			
			objectManager.addSource(classManager);
		}
		
		return objectManager;
	}

	/**
	 * Returns the InterfaceManager for this Environment, which is used to handle
	 * Calrira interfaces.  This is lazily instantiated.
	 */
	public synchronized InterfaceManager getInterfaceManager()
	{
		if (interfaceManager == null)
		{
			interfaceManager = new BasicInterfaceManager();
		}
		
		return interfaceManager;
	}

	/**
	 * Returns the ClassManager for this Environment, which is used to convert a name into a
	 * CalriraClass, and so forth.  This is lazily instantiated to resolve circular loading 
	 * dependencies.
	 */
	public synchronized ClassManager getClassManager()
	{
		if (classManager == null)
		{
			classManager = new BasicClassManager();
		}
		
		return classManager;
	}

	/**
	 * Returns the TransformationRuleManager for this Environment, which is used to transform
	 * one expression tree into another mathematically equivalent one, either to implement
	 * matching functions or logical deduction or to simplify computations for better
	 * mathematical accuracy.  This is lazily instantiated.
	 */
	public synchronized TransformationRuleManager getTransformationRuleManager()
	{
		if (transformationRuleManager == null)
		{
			transformationRuleManager = new BasicTransformationRuleManager();
			// AddFixup is registered before the parsing rule set is named, so it is present from
			// the first parse that uses this manager.
			transformationRuleManager.add(AddFixup.INSTANCE);
			
			// Use the "default" rule set when parsing.
			transformationRuleManager.setParsingTransformationRuleSet("default");
		}
		
		return transformationRuleManager;
	}

	/**
	 * Returns the CalriraImageLoader object for the Environment, which is used to load images
	 * (and perform other graphics operations) using a CalriraImage interface instead
	 * of AWT-specific stuff.
	 */
	public synchronized CalriraImageLoader getCalriraImageLoader()
	{
		if (calriraImageLoader == null)
		{
			// This class is a singleton.
			calriraImageLoader = BasicCalriraImageLoader.INSTANCE;
		}
		
		return calriraImageLoader;
	}

	/**
	 * Sets whether we're in symbolic mode.
	 */
	public void setSymbolicMode(boolean symbolic)
	{
		symbolicMode = symbolic;
	}

	/**
	 * Gets whether we're in symbolic mode.
	 */
	public boolean getSymbolicMode()
	{
		return symbolicMode;
	}

	/**
	 * Turn on or off security restrictions by switching between the
	 * RestrictiveSecurityHelper and the NoSecurityHelper.
	 * @param restrictive true to enable security or false to turn it off.
	 */
	public void setRestrictiveSecurity(boolean restrictive)
	{
		if (restrictive)
		{
			// Goes through the synchronized setter, so the switch is ordered with concurrent
			// getSecurityHelper() calls.
			setSecurityHelper(RestrictiveSecurityHelper.INSTANCE);
		}
		else
		{
			setSecurityHelper(NoSecurityHelper.INSTANCE);
		}
	}
}
