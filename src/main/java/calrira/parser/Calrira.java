package calrira.parser;

import calrira.date.CalendarDate;
import calrira.date.DateFunctionSource;
import calrira.date.SimpleDateParser;
import calrira.errors.CalriraEvaluationException;
import calrira.errors.NotRealException;
import calrira.errors.UnexpectedTypeException;
import calrira.errors.UnknownUnitException;
import calrira.errors.UnknownVariableException;
import calrira.expr.BasicContextFrame;
import calrira.expr.BasicDateExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.ExitException;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.CalriraSecurityException;
import calrira.expr.SymbolDefinition;
import calrira.expr.UnitExpression;
import calrira.expr.UnknownConstraintException;
import calrira.expr.VariableExistsException;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FunctionManager;
import calrira.function.MathFunctionSource;
import calrira.io.IOFunctionSource;
import calrira.io.SystemInputManager;
import calrira.java.JavaFunctionSource;
import calrira.java.JavaMapper;
import calrira.java.JavaObjectFactory;
import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInteger;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.security.NoSecurityHelper;
import calrira.security.RestrictiveSecurityHelper;
import calrira.source.CPISource;
import calrira.source.CurrencySource;
import calrira.source.PoundSource;
import calrira.text.TranslatorFunctionSource;
import calrira.units.Dimension;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/** This class is responsible for initializing a Calrira program in Java
    and evaluating String expressions that you pass to it.  It takes
    a series of source expressions, encapsulates a Calrira Environment,
    units, include files, as well as an interface for getting and setting
    values in from the Java environment to the Calrira envionment, and
    the results of expressions back to a string or numeric form. */

public class Calrira {
    /** Marker for specifying the character encoding of the parsed "files" */
    private static final String ENCODING_MARKER = "--encoding";


    /** The global environment for this Calrira instance.  This is where
     all global variables and functions will reside. */
    private Environment env;

    /** The parser which will parse any expressions created. */
    private CalriraParser parser;

    /** The scanner which will scan any expressions created and feed to the parser. */
    private CalriraLexer scanner;



    /** If the user has specified a nonstandard units database, the filename to read. */
    private String nonStandardUnits;

    /** Whether to read the units database or not */
    private boolean noUnits;


    /** Whether to ignore errors encountered during parsing */
    private boolean ignoreErrors;

    /** True if we've parsed any files */
    private boolean filesParsed;

    /** True if all the built-in sources for this Calrira have been
        initialized.  This will happen the first time any expression
        is parsed. */
    private boolean initialized;

    /** If no arguments are given, read standard input. True if we should
        continue reading from standard input even if there were arguments. */
    private boolean continueAfterParse;

    /** The character encoding to use for files read by Calrira.  If this is
     * null (not set), no encoding is specified. */
    private String encoding;

    /** A context frame which contains variables that have been set manually
        by setVariable() and other calls. */
    private BasicContextFrame userVars;

    /** If "--sandbox" was specified on the command line, prohibit some operations. */
    private boolean sandbox;

    /**
     * Nothing is loaded here; units, date formats, functions and the standard include are read on
     * first use.
     */
    public Calrira()  {
        env = new BasicEnvironment();

        parser = new CalriraParser(env);

        // The lexer is created on first parse and then reused through reset(), since the parser
        // keeps the one it was given.
        scanner = null;

        nonStandardUnits = null;
        noUnits = false;

        ignoreErrors = false;
        filesParsed = false;

        initialized = false;

        continueAfterParse = false;

        encoding = null;

        userVars = null;

        sandbox = false;
    }


    /** Try to evaluate one string as an expression and return the evaluated result. */
    public String parseString(String expr) throws CalriraEvaluationException {
        // Defer initialization until first use.

        if (!initialized)
            initializeDefaultSources();

        String result;

        // Null input returns null, but only after initialization has already run.
        if (expr == null) return null;
        try {
            if (scanner == null)  {
                scanner = new CalriraLexer(new StringCodeSource(expr, "<String>"), env);
                parser.setScanner(scanner);
            }
            else
                scanner.reset(new StringCodeSource(expr, "<String>"));

            parser.parse();
        } catch (CalriraSecurityException e) {
            StringBuffer msg = new StringBuffer("Operation denied due to security policy: " + e);
            if (sandbox)
                msg.append("\nCalrira was started with the \"--sandbox\" command-line option which is probably the reason that this operation was denied.");
            else
                msg.append("\nYou appear to be running Calrira on a computer that's not your own.  Some operations are denied due to security concerns.  To use this feature, please download Calrira and run it on your own system, or use the Calrira Applet, which runs entirely on your own system.");

            throw new CalriraEvaluationException(msg.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            throw new CalriraEvaluationException(e.toString());
        }

        int errors = parser.getErrorCount();
        // With "--ignore-errors" the program is evaluated even when parsing reported errors.
        if (errors != 0 && ! ignoreErrors) {
            throw new CalriraEvaluationException(errors + " error(s) occurred during parsing.");
        } else {
            try {
                // Parsing replaces parser.program, so only the expression just parsed is
                // evaluated.
                result = env.format(parser.program.evaluate(env));
            } catch (CalriraSecurityException e) {
                StringBuffer msg = new StringBuffer("Operation denied due to security policy: " + e);
                if (sandbox)
                    msg.append("\nCalrira was started with the \"--sandbox\" command-line option which is probably the reason that this operation was denied.");
                else
                    msg.append("\nYou appear to be running Calrira on a computer that's not your own.  Some operations are denied due to security concerns.  To use this feature, please download Calrira and run it on your own system, or use the Calrira Applet, which runs entirely on your own system.");

                throw new CalriraEvaluationException(msg.toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw new CalriraEvaluationException(e.toString());
            }
        }

        return result;
    }


    /**
     * Parses without evaluating; on parse errors or exceptions it prints a message and returns
     * null instead of throwing.
     */
    public Expression parseStringToExpression(String source) {
        Expression result = null;

        if (!initialized)
            initializeDefaultSources();

        try {
            if (scanner == null)  {
                scanner = new CalriraLexer(new StringCodeSource(source, "<String>"), env);
                parser.setScanner(scanner);
            }
            else
                scanner.reset(new StringCodeSource(source, "<String>"));

            parser.parse();

            int errors = parser.getErrorCount();
            if (errors > 0 && ! ignoreErrors) {
                env.outputln(errors + " errors when parsing expression.");
                return result;
            }
        } catch (Exception e) {
            env.outputln("Error in parse: " + e);
            return result;
        }

        result = parser.program;
        return result;
    }


    /** Try to evaluate all of these strings as expressions and output the results. */
    public void parseStrings(String[] expr) throws CalriraEvaluationException {
        // Defer initialization until first use.
        if (!initialized)
            initializeDefaultSources();

        // The first expression that fails throws, and the rest are not evaluated.
        for (int i = 0; i < expr.length; i++) {
            env.outputln(parseString(expr[i]));
        }
    }


    /** Parse input from standard input and send the results to standard output. */
    private void parseStdInput() {
        // Defer initialization until first use.
        if (!initialized)
            initializeDefaultSources();

        try {
            env.outputln("Calrira - Copyright 2000-2021 Jane Doe, jdoe@mail.example.");

            // The one shared reader of System.in, so input[] reads the lines after its own.
            BufferedReader b = SystemInputManager.getBufferedReader(null);

            String lastResult = null;

            // Reading stops at end of input; an evaluation error is printed and reading continues
            // with the next line.
            while (true) {
                String line = b.readLine();
                if (line == null)
                    break;
                else {
                    try {
                        lastResult = parseString(line);
                        env.outputln(lastResult);
                    } catch (CalriraEvaluationException e) {
                        env.outputln("Error in evaluation: " + e.toString());
                    }
                }
            }

            // Holds the last successful result, or null if no line evaluated successfully.
            env.outputln("Last result was " + lastResult);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /** Given a filename, parse it and evaluate it.  Any output from the
     * file will be printed to the Environment's output. */
    public void parseFilename(String filename) {
        try {

            // The filename becomes a "file:" URL; a null encoding leaves the encoding unspecified.
            parseCodeSource(new URLCodeSource("file:" + filename, encoding));
        }
        catch (MalformedURLException e) {
            env.outputln("Calrira.parseFilename:  Malformed URL");
        }
    }


    /** Read and evaluate code from a generic source.  See CodeSource.
     */
    public void parseCodeSource(CodeSource source) {
        // Defer initialization until first use.

        if (!initialized)
            initializeDefaultSources();

        try {
            if (scanner == null)  {
                scanner = new CalriraLexer(source, env);
                parser.setScanner(scanner);
            }
            else
                scanner.reset(source);


            try {
                parser.parse();
            } catch (Exception e) {
                env.outputln("Error in parsing " + source.getURL() + " " + e);
                return;
            }
        } catch (IOException e) {
            // Raised by creating or resetting the lexer on this source, before any parsing.
            env.outputln("Can't open " + source.getURL());
            return;
        }

        try {
            int errors = parser.getErrorCount();
            // Unlike parseString, parse errors are printed, not thrown, and the program is not
            // run.
            if (errors != 0 && ! ignoreErrors)
                env.outputln(errors + " error(s) occured during parsing.  Program will not be run.");
            else {
                // Evaluate the program and output any non-empty result.
                String output = env.format(parser.program.evaluate(env));
                // Empty or null results are not printed, so scripts that produce no value stay
                // silent.
                if (output != null && output.length() != 0)
                    env.outputln(output);
            }
        } catch (ExitException e) {
            // Exit the program silently.
        } catch (EvaluationException e) {
            env.outputln("Error: " + e);

            // The expression that failed is shown when the exception carries one.
            Expression ex = e.getExpression();
            if (ex != null)
                env.outputln("   In expression:\n   " + env.format(ex));
        }
    }



    /** Parse arguments to the command-line and perform the requested actions.
     *  The first argument that is not a switch is treated as a file to run;
     *  any further such arguments are appended to the variable ARGS as string
     *  literals.  The expressions given with "-e" are returned.
     */

    public String[] parseArguments(String args[]) {
        String[] retvalue = null;

        // ARGS is a special variable which has all the command-line arguments.
        // If it already exists, the existing list is reused.
        BasicListExpression argList = new BasicListExpression(0);
        try {
            try {
                // ARGS is declared before the arguments are scanned so trailing arguments can be
                // appended to the same list.
                env.declareGlobalVariable("ARGS", null, argList);
            } catch (VariableExistsException e) {
                System.err.println("Warning:  parseArguments called multiple times or ARGS variable already exists.");
                // Get the ARGS symbol def.
                SymbolDefinition sym = env.getSymbolDefinition("ARGS", false);
                // Get the BasicListExpression which will hold ARGS. If anyone changed
                // ARGS to some other value, then we won't be able to cast it to BasicListExpression,
                // so an error will be thrown.
                argList = (BasicListExpression) sym.getValue();
            } catch (UnknownConstraintException e) {
                // For the moment, ARGS is unconstrained.
            }
        } catch (CannotAssignException e) {
            System.err.println("Warning:  could not assign to variable ARGS in Calrira.parseArguments.");
        } catch (CalriraSecurityException e) {
            // If we get a security exception, we just fail cleanly.
        }

        String unnamedFile = null;

        if (args != null) {
            // Expressions given with "-e", returned to the caller.
            Vector command = new Vector(args.length);

            for(int i = 0; i < args.length; i++) {
                // "-f" parses and runs its file at once, which triggers initialization; "-u",
                // "-nu" and "--encoding" given after it no longer affect the units or that file.
                if (args[i].equals("-f")) {     // Specify a file to read
                    // The switch consumes the next argument as its filename.
                    i++;
                    filesParsed = true;
                    parseFilename(args[i]);
                } else if (args[i].equals("-k")) {   // Keep reading standard input after other actions
                    continueAfterParse = true;
                } else if (args[i].equals("-u")) { // Specify units file to use
                    // Only takes effect if initialization has not happened yet, i.e. before any
                    // "-f" or "-e" was run.
                    i++;
                    nonStandardUnits = args[i];
                } else if (args[i].equals("-nu") || args[i].equals("--nounits")) { // Do not read units
                    noUnits = true;
                } else if (args[i].equals("--ignore-errors")) {
                    ignoreErrors = true;
                } else if (args[i].equals("-v") || args[i].equals("--version")) {
                    // print out the version and exit.
                    i++;
                    try {
                        Class v = Class.forName("calrira.parser.CalriraVersion");
                        Field f;
                        f = v.getField("VERSION");
                        System.err.println(f.get(null));
                    }
                    catch (ClassNotFoundException e) {
                        System.err.println("Could not find version " + e);
                    }
                    catch (NoSuchFieldException e) {
                        System.err.println("Could not find version " + e);
                    }
                    catch (IllegalAccessException e) {
                        System.err.println("Could not find version " + e);
                    }

                    System.exit(0);
                }
                else if (args[i].equals("-I")) { // Add a path to search for files to include
                    i++;
                    env.getIncludeManager().appendPath(args[i]);
                } else if (args[i].equals("--sandbox"))   { // Restrict Calrira program to not be able to abuse the local computer.
                    // Use "setRestrictiveSecurity" and not just "sandbox = true"
                    // in case this is called after "initializeDefaultSources()" is
                    // called and therefore the security policy is already set.
                    sandbox = true;
                    // Before initialization the flag alone is enough, because
                    // initializeDefaultSources applies it after all built-in files are read.
                    if (initialized) {
                        setRestrictiveSecurity(true);
                    }
                } else if (args[i].startsWith(ENCODING_MARKER)) { // Specify how characters are encoded in files, or use a UNIX-style --encoding=blah
                    // Accepts "--encoding=X" or "--encoding X". For "--encoding=UTF-8", thePos is
                    // 10, charAt(10) is '=', and substring(11) gives "UTF-8".
                    int thePos=ENCODING_MARKER.length();
                    if (args[i].length() > thePos) {
                        if (args[i].charAt(thePos)=='=') {
                            encoding=args[i].substring(thePos+1);
                        }
                    } else {
                        // With no following argument the encoding is cleared to null.
                        i++;
                        if ((i)<args.length) encoding=args[i];
                        else encoding=null;
                    }
                    // An empty value such as "--encoding=" means no encoding is specified.
                    if (encoding != null && encoding.length()==0) {
                        encoding=null;
                    }
                } else if (args[i].equals("-e")) { // Run an expression on the command-line
                    i++;
                    command.addElement(args[i]);
                } else {
                    // If we have already set the unnamed file, then
                    // any further options on the command line are put into
                    // variable ARGS.
                    if (unnamedFile != null) {
                        // Switches are tested first, so only non-switch arguments after the
                        // filename land in ARGS, as strings in command-line order.
                        argList.appendChild(new BasicStringExpression(args[i]));
                    } else {
                        // This "unnamed" arg holds the filename.
                        unnamedFile = args[i];
                        // Unlike "-f", this file runs only after all arguments are processed, so
                        // switches placed after its name still apply to it.
                        filesParsed = true;
                    }
                }
            }

            // Parse the unnamed file.
            if (unnamedFile != null) {
                // Runs after ARGS has been filled, so the script sees every trailing argument.
                parseFilename(unnamedFile);
            }


            // Returns an empty array when no "-e" was given, and null only when args itself is
            // null.
            retvalue = new String[command.size()];
            for(int i = 0; i < command.size(); i++)
                retvalue[i] = (String) command.elementAt(i);
        }

        return retvalue;
    }


    /** Set the nonstandard units filename.  This will cause any standard units.txt file
     * to be overridden.  The "-u" option to parseArguments will also do this. */
    public void setUnitsFile(String filename) {
        nonStandardUnits = filename;
    }


    /** Set whether this environment should have restrictive security.  If you set this
        to true, then this will enforce more restrictive security.  If false,
        this will revert to the default, no-security policy. */
    public void setRestrictiveSecurity(boolean restrictive) {
        // Both the flag and the helper are replaced so they always agree.
        env.setRestrictiveSecurity(restrictive);
        if (restrictive)
            env.setSecurityHelper(RestrictiveSecurityHelper.INSTANCE);
        else
            env.setSecurityHelper(NoSecurityHelper.INSTANCE);
    }

    /** Initialize standard units, functions, math operators, and I/O for
        this Calrira object.  This is called the first time an expression is
        parsed or assigned. */
    private synchronized void initializeDefaultSources() {

        // The method is synchronized and rechecks the flag, so concurrent first calls initialize
        // only once.
        if (!initialized) {
            try {
                Class me = this.getClass();


                CodeSource src = null;

                // Units must be parsed first: the currency lookup below reads the dimensions and
                // units they define.
                if (!noUnits) {

                    if (nonStandardUnits == null) {  // If no alternate units.txt is specified
                        URL url = me.getResource("/data/units.txt");
                        if (url == null) {
                            System.err.println("Failed to find Calrira's standard data file, which usually resides inside Calrira's jar file (in \"/data/units.txt\".)  If your jar file correctly contains this file, there is probably a bug in your Java implementation's classloader and its implementation of getResource(String) which is failing to look inside the same calrira.jar file for resources.\nThe classloader used is the one that your system provides to '" + me.getName() + "' which is '" + me.getClassLoader().getClass().getName() + "'.\nAttempting to continue without *any* units, but lots of things will probably break.\n\nTHE PLATFORM OR CALRIRA DISTRIBUTION YOU ARE RUNNING ON SHOULD PROBABLY BE CONSIDERED BROKEN AND SHOULD NOT BE USED TO RUN CALRIRA.\n");
                        } else {
                            // The built-in units file is always read as UTF-8; a nonstandard units
                            // file uses the "--encoding" setting instead.
                            src = new URLCodeSource(url, "UTF-8");
                        }
                    }


                    else {
                        try {
                            src = new URLCodeSource("file:" + nonStandardUnits, encoding);
                        } catch (Exception e) {
                            System.err.println("Can't open units file " + nonStandardUnits + ": " + e);
                        }
                    }


                    if (src != null) {
                        // A fresh lexer is made here; every later source reuses it through
                        // reset().
                        try {
                            scanner = new CalriraLexer(src, env);
                            parser.setScanner(scanner);
                            parser.parse();
                        } catch (Exception e) {
                            System.err.println("Can't read units file: " + e);
                        }
                    }
                }


                URL url = me.getResource("/data/dateformats.txt");
                if (url == null) {
                    System.err.println("Failed to find Calrira's standard date formats file, which usually resides inside Calrira's jar file (in \"/data/dateformats.txt\".)  If your jar file correctly contains this file, there is probably a bug in your Java implementation's classloader and its implementation of getResource(String) which is failing to look inside the same calrira.jar file for resources.\nThe classloader used is the one that your system provides to '" + me.getName() + "' which is '" + me.getClassLoader().getClass().getName() + "'.\nAttempting to continue without *any* date formats, so any date processing will probably break.\n\nPlease report the details of the platform you're running on and the text of this error message to jdoe@mail.example\n\nTHE PLATFORM OR CALRIRA DISTRIBUTION YOU ARE RUNNING ON SHOULD PROBABLY BE CONSIDERED BROKEN AND SHOULD NOT BE USED TO RUN CALRIRA.\n");
                } else {
                    src = new URLCodeSource(url);
                    SimpleDateParser dateParser = new SimpleDateParser("Built-in dateformats.txt");

                    try {
                        // While the built-in date formats are parsed, this parser is current, so
                        // their definitions go into it rather than into the user's parser.
                        env.getDateParserManager().setSimpleDateParser(dateParser);
                        env.getDateParserManager().addParser(dateParser, false);

                        if (scanner == null) {
                            scanner = new CalriraLexer(src, env);
                            parser.setScanner(scanner);
                        } else {
                            scanner.reset(src);
                        }

                        parser.parse();
                    } finally {
                        // Regardless of whether this parsed correctly or not, now we
                        // want the current SimpleDateParser to parse user-supplied dates.
                        SimpleDateParser sdp = new SimpleDateParser("User-defined date format");
                        // Running in finally means user-supplied date formats get their own parser
                        // even when the built-in file fails to parse.
                        env.getDateParserManager().setSimpleDateParser(sdp);
                        env.getDateParserManager().addParser(sdp, true);
                    }
                }


                String currencyAbbrevName = null;
                String currencyName = null;
                Unit currencyUnit = null;

                // Absent when no units were read, for example with "-nu"; then no currency, CPI or
                // pound source is installed.
                Dimension currencyDim = env.getDimensionManager().getDimensionByName("currency");
                if (currencyDim != null) {
                    currencyName = currencyDim.getFundamentalUnitName();
                    currencyUnit = env.getUnitManager().getUnit(currencyName);
                    if (currencyName.equals("dollar"))   {
                        currencyAbbrevName = "USD";
                        currencyUnit = env.getUnitManager().getUnit(currencyName);
                    } else if (currencyName.equals("Euro") ||
                            currencyName.equals("euro") ||
                            currencyName.equals("\u20AC")) {
                        currencyAbbrevName = "EUR";
                        currencyUnit = env.getUnitManager().getUnit(currencyName);
                    } else if (currencyName.equals("\u00A3")) {
                        currencyAbbrevName = "GBP";
                        currencyUnit = env.getUnitManager().getUnit(currencyName);
                    } else if (currencyName.equals("\u00A5")) {    //yen
                        currencyAbbrevName = "JPY";
                        currencyUnit = env.getUnitManager().getUnit(currencyName);
                    }
                }

                // Install a currency source, named by the abbreviation if known,
                // otherwise by the fundamental unit name.
                Unit troyOunce = env.getUnitManager().getUnit("troyounce");

                if (currencyUnit != null  && troyOunce != null) {
                    // For a fundamental currency unit named "dollar" the source is named "USD"; an
                    // unrecognized name is used as it stands.
                    String name = (currencyAbbrevName != null) ? currencyAbbrevName : currencyName;
                    CurrencySource currencySource = new CurrencySource(name, currencyUnit, troyOunce, env);
                    env.getUnitManager().addUnitSource(currencySource);
                }

                // Install the special-case CPISource
                Unit usd = env.getUnitManager().getUnit("USD");
                // Installed only when the units define "USD".
                if (usd != null) {
                    CPISource cpiSource = new CPISource(usd);
                    env.getUnitManager().addUnitSource(cpiSource);
                }

                // Install the special-case PoundSource.
                Unit pound = env.getUnitManager().getUnit("GBP");
                if (pound != null) {
                    PoundSource poundSource = new PoundSource(pound);
                    env.getUnitManager().addUnitSource(poundSource);
                }

                // Initialize the translator, functions, and math

                FunctionManager fm = env.getFunctionManager();

                // All function sources are registered before the standard include file is parsed,
                // so that file can call them.
                fm.addFunctionSource(new TranslatorFunctionSource(), false);
                fm.addFunctionSource(new IOFunctionSource(), false);
                fm.addFunctionSource(JavaFunctionSource.INSTANCE, false);
                fm.addFunctionSource(new DateFunctionSource(), false);
                fm.addFunctionSource(new MathFunctionSource(), false);
                fm.addFunctionSource(BuiltinFunctionSource.INSTANCE, false);

                // Read and parse the standard include file.
                CodeSource stdInclude = env.getIncludeManager().getCodeSource("/stdlib/standardinclude.calrira", "UTF8", null, env);
                if (scanner == null) {
                    scanner = new CalriraLexer(stdInclude, env);
                    parser.setScanner(scanner);
                } else {
                    scanner.reset(stdInclude);
                }

                // The standard include is parsed into the default function source; only functions
                // defined afterwards go to the user source.
                parser.parse();

                // Functions defined by the user from here on go into their own source.
                parser.setFunctionSource(new BasicFunctionSource("UserFunctionSource"));
            } catch (Throwable e) {
                System.err.println(e);
                e.printStackTrace();
            }

            // If "--sandbox" was specified on the command line, prohibit some operations.
            if (sandbox)
                setRestrictiveSecurity(true);

            initialized = true;
        }
    }




    /** Get the Environment associated with this Calrira object.  This will
     * allow you to examine any variables used in Calrira scripts that are used,
     * or register any callback functions.  This will always be non-null
     * for a constructed Calrira object.
     */
    public Environment getEnvironment() {
        return env;
    }


    //====================================================================
    // Defining and retrieving values of variables in the execution
    // context
    //====================================================================


    /** Set the following variable in the execution context
        to the given value.  The units string may be null or the empty string if
        the value is not supposed to contain units.
		*/
    public void setVariable(String variable, double val, String units)
    throws UnknownUnitException, UnexpectedTypeException {
        doSetVariable(variable, new CalriraFloat(val), units);
    }

    public void setVariable(String variable, int val, String units)
    throws UnknownUnitException, UnexpectedTypeException {
        doSetVariable(variable, CalriraInteger.construct(val), units);
    }

    public void setVariable(String variable, long val, String units)
    throws UnknownUnitException, UnexpectedTypeException {
        doSetVariable(variable, CalriraInteger.construct(val), units);
    }

    public void setVariable(String variable, BigInteger val, String units)
    throws UnknownUnitException, UnexpectedTypeException {
        doSetVariable(variable, CalriraInteger.construct(val), units);
    }

    public void setVariable(String variable, String val) {
        doSetExpression(variable,
                         new BasicStringExpression(val));
    }

    public void setVariable(String variable, boolean val) {
        doSetExpression(variable,
                         CalriraBoolean.create(val));
    }

    public void setVariable(String variable, Calendar val) {
        // The Calendar is cloned, so later changes to the caller's object do not alter the
        // variable.
        doSetExpression(variable,
                         new BasicDateExpression(new CalendarDate((Calendar)(val.clone()))));
    }

    public void setVariable(String variable, Date val) throws UnknownUnitException {
        // A Date is not a Calendar; convert it.
        Calendar cal = Calendar.getInstance();
        cal.setTime(val);
        doSetExpression(variable,
                         new BasicDateExpression(new CalendarDate(cal)));
    }

    public void setVariable(String variable, Object val) {
        doSetExpression(variable, JavaObjectFactory.create(val));
    }

    public void setVariableMapped(String variable, Object val) {
        doSetExpression(variable, JavaMapper.map(val));
    }


    /** Set the following variable in the user
        environment to the given numeric value with the given units.
		If the units string is null or empty, no units will be assumed.
	*/
    private void doSetVariable(String variable, Numeric val, String units)
    throws UnknownUnitException, UnexpectedTypeException {
        // Allocating first forces initialization, so the units database is loaded before the unit
        // name is looked up.
        if (userVars == null) allocateVars();

        Unit unit = null;
        // Null or "" means a dimensionless value; for example value 3 with units "m" stores 3
        // times the meter unit.
        if (units != null && !units.equals("")) {
            unit = env.getUnitManager().getUnit(units);

            if (unit == null)
                throw new UnknownUnitException(variable, units);
        }

        try {
            doSetExpression(variable,
                    ((unit == null) ? DimensionlessUnitExpression.construct(val) :
                        BasicUnitExpression.construct(UnitMath.multiply(val, unit))));
        } catch (NumericException e) {
            throw new UnexpectedTypeException(variable, val, units, e);
        }
    }



    /** Set the named variable to the given Expression in the user variables
     *  context frame. */
    private void doSetExpression(String variable, Expression expr) {
        // All variables set from Java go into one frame, created once and shared by every
        // setVariable overload.
        if (userVars == null) allocateVars();

        try {
            userVars.setSymbolDefinition(variable,expr, env);
        } catch (CannotAssignException e) {
            // Assignment failures are printed to the environment's output, not thrown to the
            // caller.
            env.outputln("Unexpected CannotAssignException in doSetExpression:\n  " + e);
        } catch (CalriraSecurityException e) {
            env.outputln("Unexpected CalriraSecurityException in doSetExpression:\n  " + e);
        }
    }



    /** Get the value of the named variable as a double.
     *  If "units" is a non-null, non-zero-length String, the value is divided
     *  by those units.  This will throw an exception if there is
     *  not a real part of the Numeric.
	*/
    public double getVariableAsDouble(String expr, String units)
    throws UnknownVariableException, UnexpectedTypeException, UnknownUnitException {
            // For a variable holding 5 km and units "m", dividing gives the dimensionless 5000,
            // returned as 5000.0.
            Numeric value = getVariableDividedByUnit(expr, units);

            // A variable that does not exist yields null here and is reported as unknown.
            if (value == null) throw new UnknownVariableException(expr);

            try {
                return value.doubleValue();
            } catch (NotRealException e) {
                throw new UnexpectedTypeException(expr, units, getVariableAsExpression(expr), env);
            }
        }



    /** Get the named variable divided by the given units, if any.  If the
     *  value is not a unit or cannot be divided by the given units or
     *  has additional units present, throw an UnexpectedTypeException.
     */
    private Numeric getVariableDividedByUnit(String expr, String units)
    throws UnknownUnitException, UnexpectedTypeException {

        Numeric retval = null;

        Unit value = getVariableAsUnit(expr);

        if (value != null) {
            Unit unit = null;
            if (units != null && units.length() != 0) {
                unit = env.getUnitManager().getUnit(units);

                if (unit == null)
                    throw new UnknownUnitException(expr, units);
            }

            try {
                if (unit != null)
                    value = UnitMath.divide(value, unit);

                // Anything left with dimensions throws; for example 5 km asked for in "s" is not
                // dimensionless.
                if (! UnitMath.isDimensionless(value))
                    throw new UnexpectedTypeException(expr, units,
                                                      getVariableAsExpression(expr), env);

                retval = value.getScale();
            } catch (NumericException e) {
                throw new UnexpectedTypeException(expr, units,
                                                  getVariableAsExpression(expr), env);
            }
        }

        return retval;
    }



	/** Fetch and return the specified variable in the user
	 *  execution context (expecting a unit) from the user environment.
	 *  If the object cannot be converted to a Unit, it will throw an
	 *  UnexpectedTypeException.
	 */
    public Unit getVariableAsUnit(String expr)
    throws UnexpectedTypeException {
        Expression var = getVariableAsExpression(expr);
        Unit retval = null;

        // A missing variable returns null rather than throwing; only a non-unit value throws.
        if (var == null)
            return null;
        else if (var instanceof UnitExpression)
            retval = ((UnitExpression) var).getUnit();
        else
            throw new UnexpectedTypeException(expr, "Unit", var, env);

        return retval;
    }




	/** Fetch and return the specified variable in the user execution context,
	  * or null if it cannot be found.
	  */
    public Expression getVariableAsExpression(String expr) {
        SymbolDefinition def = null;

        try {
            def = env.getSymbolDefinition(expr, false);
        } catch (CannotAssignException e) {
            // If there was an exception, for the purposes of this we don't
            // care.
        } catch (CalriraSecurityException e) {
            // Fail silently.
        }

        // Lookup failures are swallowed, so callers see only null for both missing and
        // inaccessible variables.
        return (def != null) ? def.getValue() : null;
    }


    /** Allocate the userVars BasicContextFrame in the execution context. */
    private void allocateVars() {
        // Initialization runs before the frame is added to the environment, so built-in setup
        // always comes first.
        if (userVars == null) {
            if (!initialized)
                initializeDefaultSources();

            userVars = new BasicContextFrame();
            env.addContextFrame(userVars, false);
        }
    }




    public static void main(String args[]) {
        Calrira f = new Calrira();
        String[] command;

        command = f.parseArguments(args);

        try {
            if (command.length > 0)
                f.parseStrings(command);
        } catch (CalriraEvaluationException e) {
            // The first failing "-e" expression stops the remaining ones and also skips standard
            // input, even when "-k" was given.
            System.err.println(e.toString());
            return;
        }

        // && binds tighter than ||, so standard input is read when there were neither expressions
        // nor files, or whenever "-k" was given.
        if (command.length == 0 && f.filesParsed == false || f.continueAfterParse)
            f.parseStdInput();
    }

}
