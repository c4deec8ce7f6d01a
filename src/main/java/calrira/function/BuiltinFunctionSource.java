/*
 * Registers every built-in Calrira function into one shared function source, and provides static
 * helpers that turn argument expressions into Java and Calrira numeric values. The private
 * constructor runs initializeFunctions, which calls addFunctionDefinition once for each name. Many
 * names are registered several times with different argument counts, and one definition object is
 * often registered under two names. Each definition is an anonymous or local subclass of an arity
 * class that overrides doFunction. State is shared in two places: the static Random behind every
 * random function and randomSeed, and the formatter, precision and symbolic settings changed
 * through the environment after a security check.
 */
package calrira.function;

import calrira.date.DateMath;
import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.errors.NotComparableException;
import calrira.errors.NotRealException;
import calrira.expr.ArrayUtils;
import calrira.expr.BasicDateExpression;
import calrira.expr.BasicDictionaryExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.CondensedUnitExpression;
import calrira.expr.DateExpression;
import calrira.expr.DeepCopyable;
import calrira.expr.DictUtils;
import calrira.expr.DictionaryExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.EnumerationWrapper;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.EvaluationNumericException;
import calrira.expr.ExitException;
import calrira.expr.Expression;
import calrira.expr.ExpressionUtils;
import calrira.expr.CalriraBoolean;
import calrira.expr.CalriraEnumeration;
import calrira.expr.CalriraSecurityException;
import calrira.expr.GraphicsExpression;
import calrira.expr.HashingExpression;
import calrira.expr.IdentityExpressionFactory;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.RegexpExpression;
import calrira.expr.SetExpression;
import calrira.expr.SetUtils;
import calrira.expr.StringExpression;
import calrira.expr.StringExpressionFactory;
import calrira.expr.SymbolExpression;
import calrira.expr.TerminalExpression;
import calrira.expr.ThreeWayComparison;
import calrira.expr.Truth;
import calrira.expr.UndefExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UnitNameToNameAndValueFactory;
import calrira.expr.VoidExpression;
import calrira.format.BasicExpressionFormatter;
import calrira.format.ExpressionFormatter;
import calrira.format.InputFormatterInfo;
import calrira.format.OutputFormatterInfo;
import calrira.format.UnicodeInputFormatterInfo;
import calrira.graphics.BoundingBox;
import calrira.io.Base64;
import calrira.io.InputItem;
import calrira.io.SystemInputManager;
import calrira.java.JavaArray;
import calrira.java.JavaObject;
import calrira.java.JavaObjectFactory;
import calrira.numeric.BaseConverter;
import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraReal;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.object.CalriraObject;
import calrira.parser.JSONUtils;
import calrira.symbolic.BasicMatchingContext;
import calrira.symbolic.ExpressionConstructor;
import calrira.symbolic.MatchingContext;
import calrira.symbolic.SymbolicUtils;
import calrira.text.BasicRegexpExpression;
import calrira.text.BasicSubstitutionExpression;
import calrira.text.BreakEnumeration;
import calrira.text.EditDistance;
import calrira.text.StringUtils;
import calrira.text.TempURLEncoder;
import calrira.text.TextAligner;
import calrira.text.UnicodeNormalizer;
import calrira.units.DimensionList;
import calrira.units.Unit;
import calrira.units.UnitMatcher;
import calrira.units.UnitMath;
import calrira.expr.EvaluationConformanceException;
import calrira.numeric.CalriraRational;
import calrira.numeric.InvalidDenominatorException;
import calrira.security.SecurityHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.math.BigDecimal;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Util;

/** Function source holding the builtin functions of Calrira. */

public class BuiltinFunctionSource extends BasicFunctionSource {

    /**
     * The random number generator used by the random[] functions
     */
    static final Random random = new Random();

    /**
     * Default encoding
     */
    private static final String DEFAULT_ENCODING = "UTF8";
    /**
     * Shared string expression for DEFAULT_ENCODING, installed as the default second argument of
     * stringToBytes and bytesToString. It is read while INSTANCE is being built, so it has to stay
     * declared above INSTANCE: static fields are initialised in textual order. getByteArrayValue
     * spells the same encoding name as a literal instead of using this constant, so changing one
     * does not change the other.
     */
    private static final StringExpression DEFAULT_ENCODING_EXPR = new BasicStringExpression(DEFAULT_ENCODING);

    /**
     * The single instance of this class
     */
    public static final BasicFunctionSource INSTANCE = new BuiltinFunctionSource();


    // Private constructor
    private BuiltinFunctionSource() {
        // The name given here identifies this function source to the base class.
        super("BuiltinFunctionSource");

        // Every registration happens in this one call. The constructor is private and only
        // INSTANCE creates an object, so within this file the definitions are built once, during
        // class initialisation.
        initializeFunctions();
    }

    /** Registers all the builtin functions. */
    @SuppressWarnings("OverlyLongMethod")
    private void initializeFunctions() {

/////////////////////////////////////////////////////////////
//               Input and output
/////////////////////////////////////////////////////////////

        addFunctionDefinition("input", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction( Environment environment, Expression arg1 ) {

                // The argument is formatted to a string and used as the prompt. Passing a null
                // second argument selects the environment's string-reply form of input.
                String result = environment.input(environment.format(arg1), (String)null);
                // A null reply from the environment becomes undef rather than an empty string, so
                // scripts can tell "no input" apart from an empty answer.
                if (result == null)
                    return UndefExpression.UNDEF;

                return new BasicStringExpression(result);
            }
        });


        // This second "input" takes two arguments. A list as the second argument asks for several
        // values at once; any other value is formatted and passed with the prompt to the
        // single-string form.
        addFunctionDefinition("input", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction( Environment environment, Expression arg1, Expression arg2 ) {

                // In the list form each child describes one requested field, and the reply is a
                // list with one string or undef per returned entry.
                if (arg2 instanceof ListExpression) {
                    int n = ((ListExpression) arg2).getChildCount();
                    // An empty request list returns an empty list at once, without prompting.
                    if (n==0)
                        return new BasicListExpression(0);

                    // The InputItem array has exactly as many slots as the request list, so the
                    // results can line up with the requests index by index.
                    InputItem[] items = new InputItem[n];

                    try {
                        // Each InputItem is built from a child and the environment. The loop stops
                        // at the first child that cannot be fetched.
                        for (int i=0; i<n; i++) {
                            items[i] = new InputItem(arg2.getChild(i), environment);
                        }
                    } catch (InvalidChildException ice) {
                        // The remaining items stay null.
                    }

                    // The environment returns one string per item, or null when the whole request
                    // produced nothing.
                    String[] results = environment.input(environment.format(arg1),
                                                         items);
                    // A null array means no answer at all, and the caller gets undef instead of a
                    // list.
                    if (results == null)
                        return UndefExpression.UNDEF;

                    int len = results.length;
                    // The output list is sized from the returned array, not from the request count
                    // n, so it follows whatever the environment handed back.
                    BasicListExpression ret = new BasicListExpression(len);
                    for (int i=0; i<len; i++) {
                        String r = results[i];

                        // A single null entry becomes undef in its own position, and the other
                        // answers stay where they are.
                        if (r != null)
                            ret.appendChild(new BasicStringExpression(r));
                        else
                            ret.appendChild(UndefExpression.UNDEF);
                    }

                    return ret;
                } else {
                    // Non-list second argument: both arguments are formatted to strings and the
                    // one-string input call is used. A null reply again maps to undef.
                    String result = environment.input(environment.format(arg1), environment.format(arg2));
                    if (result == null)
                        return UndefExpression.UNDEF;

                    return new BasicStringExpression(result);
                }
            }
        });

        addFunctionDefinition("readStdin", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction( Environment environment) {

                // Reads straight from SystemInputManager's shared instance with no prompt and no
                // default. This bypasses environment.input, so whatever input handling the
                // environment adds is not involved here.
                String result = SystemInputManager.INSTANCE.input((String)null,
                                                                  (String)null,
                                                                  environment);
                if (result == null)
                    return UndefExpression.UNDEF;

                return new BasicStringExpression(result);
            }
        });


        addFunctionDefinition("print", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction( Environment environment, Expression arg1 ) {

                // Output goes through the environment, which decides how the expression is
                // written. The function itself yields VOID, not the printed value.
                environment.output(arg1);
                return VoidExpression.VOID;
            }
        });


        addFunctionDefinition("println", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction( Environment environment, Expression arg1 ) {

                // Same as print, but through outputln, so a line ending follows the expression.
                environment.outputln(arg1);
                return VoidExpression.VOID;
            }
        });

        addFunctionDefinition("println", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction( Environment environment ) {

                // The zero-argument println prints an empty string through outputln, which gives a
                // bare line break.
                environment.outputln("");
                return VoidExpression.VOID;
            }
        });

/////////////////////////////////////////////////////////////
//                  ARRAY functions
/////////////////////////////////////////////////////////////


        addFunctionDefinition("length", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // The instanceof tests run in a fixed order. A value that is both a list and
                // enumerating is counted by child count, and a dictionary by its own getSize,
                // before the generic enumeration walk is ever tried.
                int len;

                if (arg1 instanceof ListExpression) {
                    len = arg1.getChildCount();
                } else if (arg1 instanceof StringExpression) {
                    String s = ((StringExpression) arg1).getString();
                    // Strings are measured with StringUtils.length, unlike lengthRaw below, which
                    // uses String.length.
                    len = StringUtils.length(s);
                } else if (arg1 instanceof DictionaryExpression) {
                    DictionaryExpression dict = (DictionaryExpression) arg1;
                    // Dictionaries report their size through the environment, because getSize
                    // takes it as an argument.
                    len = dict.getSize(environment);
                } else if (arg1 instanceof SetExpression) {
                    SetExpression setExpr = (SetExpression) arg1;
                    len = setExpr.getSize();
                } else if (arg1 instanceof EnumeratingExpression) {
                    EnumeratingExpression arr = (EnumeratingExpression) arg1;
                    // Other enumerating values are counted by pulling items until getNext returns
                    // null. Cost grows with the number of items, and the count is only known after
                    // the whole sequence has been produced.
                    CalriraEnumeration en = arr.getEnumeration(environment);

                    len = 0;
                    while (en.getNext(environment) != null)
                        len++;
                } else {
                    // Anything else, such as a function call expression, reports its child count.
                    len = arg1.getChildCount();
                }

                return DimensionlessUnitExpression.construct(len);
            }
        });

        // lengthRaw[string] - returns the raw UTF-16 length of a string.
        addFunctionDefinition("lengthRaw", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // lengthRaw accepts only strings. Any other type is an error here instead of
                // falling back to a child count as length does.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("Argument to lengthRaw should be a string.", this);

                String s = ((StringExpression)arg1).getString();

                // String.length counts UTF-16 code units. A string holding one character outside
                // the Basic Multilingual Plane gives 2 here, while length, through
                // StringUtils.length, works from codepoints.
                return DimensionlessUnitExpression.construct(s.length());
            }
        });


        // One definition object serves both "array" and "toArray", so any change to it affects
        // both names.
        SingleArgFunction array = new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                return ArrayUtils.toArray(arg1, environment);
            }
        };
        addFunctionDefinition("array", array);
        addFunctionDefinition("toArray", array);

        addFunctionDefinition("toSet", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // Conversion to a set, including what counts as convertible, is decided entirely
                // by SetUtils.toSet.
                return SetUtils.toSet(arg1, environment);
            }
        });

        addFunctionDefinition("toDict", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // DictUtils.makeDict decides which input shapes can become a dictionary; this
                // wrapper only forwards the evaluated argument.
                return DictUtils.makeDict(arg1, environment);
            }
        });



/////////////////////////////////////////////////////////////
//                  REGEXP functions
/////////////////////////////////////////////////////////////

        addFunctionDefinition("regex", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // The pattern text is handed to BasicRegexpExpression unchanged. Any syntax
                // problem surfaces from that constructor, not from this check.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("Argument to regex must be a string.", arg1);

                return new BasicRegexpExpression(((StringExpression) arg1).getString());
            }
        });

        addFunctionDefinition("regex", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // The two-argument regex adds an options string. Both arguments must be strings,
                // and each has its own error message.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("Argument to regex must be a string.", arg1);
                if (!(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Options to regex must be a string.", arg2);

                return new BasicRegexpExpression(((StringExpression) arg1).getString(),
                                                 ((StringExpression) arg2).getString());
            }
        });

/////////////////////////////////////////////////////////////
//                  Substitution functions
/////////////////////////////////////////////////////////////

        addFunctionDefinition("subst", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // subst[from, to] builds a substitution expression from two strings. The
                // three-argument form adds an options string.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to subst[from, to] must be a string.", arg1);
                if (!(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Second argument to subst[from, to] must be a string.", arg2);

                return new BasicSubstitutionExpression(((StringExpression) arg1).getString(),
                                                       ((StringExpression) arg2).getString());
            }
        });

        addFunctionDefinition("subst", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // The three type checks run in argument order, so the first non-string argument is
                // the one reported.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to subst[from, to, options] must be a string.", arg1);
                if (!(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Second argument to subst[from, to, options] must be a string.", arg2);
                if (!(arg3 instanceof StringExpression))
                    throw new InvalidArgumentException("Third argument to subst[from, to, options] must be a string.", arg3);

                return new BasicSubstitutionExpression(((StringExpression) arg1).getString(),
                                                       ((StringExpression) arg2).getString(),
                                                       ((StringExpression) arg3).getString());
            }
        });


/////////////////////////////////////////////////////////////
//                  Split, join
/////////////////////////////////////////////////////////////

        addFunctionDefinition("split", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // The text to split is the second argument, and it is checked before the separator
                // so a wrong text type is reported first.
                if (!(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Second argument to split must be a string.", arg2);

                if (arg1 instanceof RegexpExpression) {

                    // A regexp separator splits through the ORO library. A new Perl5Matcher is
                    // made on each call, so no matcher state carries over between calls.
                    Pattern reg = ((RegexpExpression) arg1).getPattern();

                    // Util.split returns a raw Vector of String pieces, which are copied into a
                    // new list one by one.
                    Vector v = Util.split(new Perl5Matcher(), reg, ((StringExpression) arg2).getString());

                    int l = v.size();
                    BasicListExpression ret = new BasicListExpression(l);
                    for (int i=0; i<l; i++)
                        ret.appendChild(new BasicStringExpression((String) v.elementAt(i)));

                    return ret;

                } else if (arg1 instanceof StringExpression) {
                    // A plain string separator uses StringSplitter.split. Note the argument order
                    // there: the text expression first, then the separator string.
                    return StringSplitter.split((StringExpression) arg2,
                                                ((StringExpression) arg1).getString());
                } else {
                    throw new InvalidArgumentException("First argument to split must be a pattern or a string.", arg1);
                }
            }
        });

        addFunctionDefinition("splitLines", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // splitLines takes only a string. Line-ending rules are those of
                // StringSplitter.splitOnNewlines.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("Argument to splitLines must be a string.", arg1);

                Vector<String> v = StringSplitter.splitOnNewlines(((StringExpression) arg1).getString());

                int l = v.size();
                BasicListExpression ret = new BasicListExpression(l);

                // Children are placed with setChild at index i, not appended, on a list created
                // with capacity l.
                for (int i=0; i<l; i++)
                    ret.setChild(i, new BasicStringExpression(v.elementAt(i)), environment);

                return ret;
            }
        });


        addFunctionDefinition("join", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // The separator is the first argument and the collection the second; Join.join
                // walks the collection through the environment.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to join must be a string.", arg1);

                String separator = ((StringExpression) arg1).getString();

                return new BasicStringExpression(Join.join(arg2,
                                                           separator,
                                                           environment));
            }
        });

        addFunctionDefinition("joinln", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // joinln takes only the collection. The line separator is chosen inside
                // Join.joinln.
                return new BasicStringExpression(Join.joinln(arg1, environment));
            }
        });


/////////////////////////////////////////////////////////////
//           Select and remove functions
/////////////////////////////////////////////////////////////

        addFunctionDefinition("select", new DoubleArgFunction(false) {
            // select and remove both call SelectFunction.select. The final boolean is true here
            // and false in remove, and the third argument is null when no extra argument is given.
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // arg1 is array, arg2 is select criteria.
                return SelectFunction.select(arg1,
                                             arg2,
                                             null,
                                             environment,
                                             true);
            }
        });


        // The three-argument form forwards the extra argument to SelectFunction.select in place of
        // null.
        addFunctionDefinition("select", new TripleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // arg1 is array, arg2 is select function, arg3 is extra select argument.
                return SelectFunction.select(arg1,
                                             arg2,
                                             arg3,
                                             environment,
                                             true);
            }
        });

/////////////////////////////////////////////////////////////
//           Other functions
/////////////////////////////////////////////////////////////

        addFunctionDefinition("keys", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws InvalidArgumentException {

                // Only dictionaries have keys. The key collection comes from the dictionary's own
                // keys method.
                if (!(arg1 instanceof DictionaryExpression))
                    throw new InvalidArgumentException("Argument to keys must be a " +
                                                 "dictionary.", arg1);

                return ((DictionaryExpression) arg1).keys(environment);
            }
        });


/////////////////////////////////////////////////////////////
//                  Sort and flatten
/////////////////////////////////////////////////////////////

        addFunctionDefinition("sort", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // Non-list input is first converted with ArrayUtils.toArray, so sets and
                // enumerations can be sorted too.
                if (!(arg1 instanceof ListExpression))
                    arg1 = ArrayUtils.toArray(arg1, environment);

                // Sorter.sort reorders the list in place using DefaultOrderer, with a null sort
                // modifier.
                Sorter.sort((ListExpression) arg1,
                            DefaultOrderer.INSTANCE,
                            environment,
                            null); // sortModifier.

                // The list that was sorted is returned. When the argument was already a list, the
                // caller's list has itself been reordered.
                return arg1;
            }
        });


        addFunctionDefinition("sort", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                if (!(arg1 instanceof ListExpression))
                    arg1 = ArrayUtils.toArray(arg1, environment);

                // The comparator must be a FunctionDefinition. It is checked after the array
                // conversion, so a bad first argument is converted before this error is raised.
                if (!(arg2 instanceof FunctionDefinition))
                    throw new InvalidArgumentException("Second argument to sort must be a proc.", arg2);

                FunctionDefinition sortFunction = (FunctionDefinition) arg2;

                // The user function is wrapped in a CalriraFunctionOrderer, which Sorter uses for
                // every comparison.
                Sorter.sort((ListExpression) arg1,
                            new CalriraFunctionOrderer(sortFunction),
                            environment,
                            null); // sortModifier

                return arg1;
            }
        });


        addFunctionDefinition("sort", new TripleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression sortModifier) throws EvaluationException {

                if (!(arg1 instanceof ListExpression))
                    arg1 = ArrayUtils.toArray(arg1, environment);

                if (!(arg2 instanceof FunctionDefinition))
                    throw new InvalidArgumentException("Second argument to sort must be a proc.", arg2);

                FunctionDefinition sortFunction = (FunctionDefinition) arg2;

                // The three-argument sort forwards its third argument as the sort modifier; the
                // one- and two-argument forms pass null.
                Sorter.sort((ListExpression) arg1,
                            new CalriraFunctionOrderer(sortFunction),
                            environment,
                            sortModifier);

                return arg1;
            }
        });

        addFunctionDefinition("reverse", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // Strings are reversed by grapheme, through BreakEnumeration.reverseGraphemes, so
                // clusters such as a base letter with combining marks keep their inner order.
                if (arg1 instanceof StringExpression) {
                    return new BasicStringExpression(BreakEnumeration.reverseGraphemes(((StringExpression) arg1).getString()));
                }

                ListExpression arr;
                // Lists are reversed in place and returned; any other value is first converted to
                // a new array.
                if (arg1 instanceof ListExpression)
                    arr = (ListExpression) arg1;
                else
                    arr = ArrayUtils.toArray(arg1, environment);

                int n = arr.getChildCount();

                // Only the first half is visited, and each step swaps with its mirror index. For
                // n=5, s=2: swaps (0,4) and (1,3), and index 2 stays put. For n=0 or 1 the loop
                // does not run.
                int s = n/2;
                for (int i=0; i<s; i++) {
                    int y = n-i-1;

                    // The child is held in t before the first setChild overwrites slot i.
                    Expression t = arr.getChild(i);
                    arr.setChild(i, arr.getChild(y), environment);
                    arr.setChild(y, t, environment);
                }

                return arr;
            }
        });



        SingleArgFunction randomFunction = new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                Expression ret;

                try {
                    // An integer argument n gives a uniform value in 0..n-1 from randomInt. For
                    // example random[6] gives 0 to 5.
                    CalriraInteger intValue = getCalriraIntegerValue(arg1);

                    // randomInt picks the int or BigInteger path depending on how large the
                    // CalriraInteger is.
                    ret = DimensionlessUnitExpression.construct(randomInt(intValue));

                } catch (NotAnIntegerException e) {

                    // If they didn't pass in an integer, assume it's some
                    // other type of array and return a random element.
                    if (!(arg1 instanceof ListExpression))
                        throw new InvalidArgumentException("Argument to random[x] must be an integer or an array.", arg1);

                    // A list argument picks one element: randomInt(count) gives an index from 0 to
                    // count-1, and that child is returned itself, not a copy.
                    int x = arg1.getChildCount();
                    x = randomInt(x);

                    // The NotAnIntegerException route also covers non-integer units such as 2.5;
                    // those reach here and are rejected unless they are lists.
                    ret = arg1.getChild(x);
                }

                return ret;
            }
        };
        addFunctionDefinition("random", randomFunction);
        addFunctionDefinition("rand", randomFunction);


        addFunctionDefinition("randomBits", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                try {
                    // The result is uniform over 0 to 2^nbits - 1. nbits must be at least 1.
                    int nbits = getIntegerValue(arg1);

                    if (nbits<=0)
                        throw new InvalidArgumentException("Argument to randomBits[x] must be a positive integer, argument was " + nbits, arg1);

                    // Below 31 the bound 1<<nbits still fits a positive int; 1<<31 would overflow
                    // to a negative int. Example: nbits=3 gives randomInt(8), so 0 to 7.
                    if (nbits < 31) {
                        return DimensionlessUnitExpression.construct(randomInt(1<<nbits));
                    } else {
                        // From 31 bits up, BigInteger(nbits, random) draws nbits uniform random
                        // bits, covering 0 to 2^nbits - 1 with no int limit.
                        return DimensionlessUnitExpression.construct(CalriraInteger.construct(new BigInteger(nbits, random)));
                    }


                } catch (NotAnIntegerException e2) {
                    throw new InvalidArgumentException("Argument to randomBits[x] must be a positive integer", arg1);
                }
            }
        });

        addFunctionDefinition("randomBytes", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                try {
                    // The byte count must be a positive integer that fits an int. Zero and
                    // negative counts are rejected before anything is allocated.
                    int nbytes = getIntegerValue(arg1);

                    if (nbytes<=0)
                        throw new InvalidArgumentException("Argument to randomBytes[x] must be a positive integer, argument was " + nbytes, arg1);

                    // Fills exactly nbytes bytes from the shared generator. The result is a
                    // wrapped Java byte array, not a Calrira list.
                    byte[] buff = new byte[nbytes];

                    random.nextBytes(buff);

                    // JavaObjectFactory.create wraps the byte array, so the result is a Java
                    // object expression.
                    return JavaObjectFactory.create(buff);

                } catch (NotAnIntegerException e2) {
                    throw new InvalidArgumentException("Argument to randomBytes[x] must be a positive integer", arg1);
                }
            }
        });


        DoubleArgFunction builtinRandomRange = new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // Both ends are included. The width val2 - val1 + 1 is passed to randomInt and
                    // the low end is added back.
                    int val1 = getIntegerValue(arg1);
                    int val2 = getIntegerValue(arg2);

                    // Example: random[3,5] calls randomInt(3), which returns 0, 1 or 2, giving 3,
                    // 4 or 5.
                    return DimensionlessUnitExpression.construct(val1 + randomInt(val2 - val1 + 1));

                } catch (NotAnIntegerException e) {
                    // The values don't fit in an int; retry with BigInteger.
                    try {
                        // The same inclusive formula in BigInteger arithmetic, reached when either
                        // end does not fit an int.
                        BigInteger integerValue1 = getBigIntegerValue(arg1);
                        // width = to - from + 1, and randomInt(BigInteger) returns a value in
                        // 0..width-1 by rejection sampling.
                        BigInteger d = randomInt(getBigIntegerValue(arg2).subtract(integerValue1).add(BigInteger.ONE));
                        return DimensionlessUnitExpression.construct(d.add(integerValue1));
                    } catch (NotAnIntegerException e2) {
                        throw new InvalidArgumentException("Arguments to random[from, to] must be integers.", arg1);
                    }
                }
            }
        };
        addFunctionDefinition("random", builtinRandomRange);
        addFunctionDefinition("rand", builtinRandomRange);


        addFunctionDefinition("randomFloat", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // Both bounds must be dimensionless reals; a unit with dimensions fails in
                    // getCalriraRealValue with NotRealException.
                    CalriraReal val1 = getCalriraRealValue(arg1);
                    CalriraReal val2 = getCalriraRealValue(arg2);

                    // nextDouble is in [0, 1), so the result lies in [from, to) when from < to.
                    Numeric rand = new CalriraFloat(random.nextDouble());

                    // Scales by (to - from) and then shifts by from. Example: randomFloat[2, 4]
                    // with a draw of 0.25 gives 0.25*2 + 2 = 2.5.
                    rand = NumericMath.multiply(rand, NumericMath.subtract(val2, val1));
                    rand = NumericMath.add(rand, val1);

                    return DimensionlessUnitExpression.construct(rand);
                } catch (NotRealException e) {
                    throw new InvalidArgumentException("Arguments to randomFloat[from, to] must be dimensionless real numbers", arg1);
                } catch (NumericException ne) {
                    throw new EvaluationNumericException("Unexpected numeric exception when calling randomFloat[" + environment.format(arg1) + "," + environment.format(arg2) + "]:\n " + ne, arg1);
                }
            }
        });

        addFunctionDefinition("randomGaussian", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    CalriraReal mean = getCalriraRealValue(arg1);
                    CalriraReal sd = getCalriraRealValue(arg2);

                    // nextGaussian gives mean 0 and standard deviation 1. Multiplying by sd and
                    // adding mean turns it into a normal draw with the requested parameters.
                    Numeric rand = new CalriraFloat(random.nextGaussian());

                    rand = NumericMath.multiply(rand, sd);  // If sd is negative, this just does the right thing.
                    // Example: mean 10, sd 2 and a draw of -0.5 give -0.5*2 + 10 = 9.
                    rand = NumericMath.add(rand, mean);

                    return DimensionlessUnitExpression.construct(rand);
                } catch (NotRealException e) {
                    throw new InvalidArgumentException("Arguments to randomGaussian[from, to] must be dimensionless real numbers", arg1);
                } catch (NumericException ne) {
                    throw new EvaluationNumericException("Unexpected numeric exception when calling randomGaussian[" + environment.format(arg1) + "," + environment.format(arg2) + "]:\n " + ne, arg1);
                }
            }
        });




        addFunctionDefinition("randomSeed", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {
                try {
                    // The seed is a global setting, so check permission first.
                    environment.getSecurityHelper().checkSetGlobalFlag();

                    // The seed is read as a long. Any integer that getLongValue accepts works,
                    // including zero and negatives, despite the wording of the error message.
                    long x = getLongValue(arg1);

                    // The generator is a static field shared by every random function and every
                    // environment, so reseeding makes all later draws repeatable from this point.
                    random.setSeed(x);

                    return VoidExpression.VOID;

                } catch (NotAnIntegerException e2) {
                    throw new InvalidArgumentException("Argument to randomSeed[x] must be a positive integer", arg1);
                }
            }
        });

        addFunctionDefinition("bitLength", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                try {
                    // Any integer size is accepted, because the value is read as a BigInteger.
                    BigInteger x = getBigIntegerValue(arg1);

                    // BigInteger.bitLength counts bits excluding the sign. Examples: 8 gives 4, 0
                    // gives 0, -1 gives 0, -8 gives 3.
                    return DimensionlessUnitExpression.construct(x.bitLength());

                } catch (NotAnIntegerException e2) {
                    throw new InvalidArgumentException("Argument to bitLength[x] must be an integer", arg1);
                }
            }
        });

        addFunctionDefinition("getBit", new DoubleArgNumericFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Numeric arg1, Numeric bitToTest) throws EvaluationException {

                // Both arguments arrive as Numeric values. The bit index must be a small
                // CalriraInt, otherwise control falls to the error at the bottom.
                if (bitToTest.isInt()) {
                    int bit = ((CalriraInt) bitToTest).getInt();
                    if (arg1.isInt()) {
                        int arg1int = ((CalriraInt) arg1).getInt();
                        // For a small int, indexes above 31 test the sign bit, which matches
                        // two's-complement sign extension. Examples: getBit[5,0]=1, getBit[5,1]=0,
                        // getBit[-1,40]=1.
                        int mask = (bit>31) ? 0x80000000 : (1<<bit);
                        return ((mask&arg1int) != 0) ? DimensionlessUnitExpression.ONE : DimensionlessUnitExpression.ZERO;
                    }

                    // Values too large for an int are tested with BigInteger.testBit, which also
                    // uses two's-complement meaning for negative numbers.
                    if (arg1.isCalriraInteger()) {
                        BigInteger arg1BigInteger = ((CalriraInteger) arg1).getBigInt();
                        return arg1BigInteger.testBit(bit) ? DimensionlessUnitExpression.ONE : DimensionlessUnitExpression.ZERO;
                    }
                }

                // Reached when the bit index is not an int, or when the value is neither a small
                // int nor a CalriraInteger, for example a float.
                throw new InvalidArgumentException("Arguments to getBit[num, bit] must both be integers.", this);

            }
        });


        addFunctionDefinition("oldToString", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                try {
                    // Decimal text comes from BigInteger.toString, the library conversion;
                    // newToString uses BaseConverter instead.
                    BigInteger x = getBigIntegerValue(arg1);

                    return new BasicStringExpression(x.toString());

                } catch (NotAnIntegerException e2) {
                    throw new InvalidArgumentException("Argument to oldToString[x] must be an integer.", arg1);
                }
            }
        });

        addFunctionDefinition("oldToString", new TwoArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    BigInteger x = getBigIntegerValue(arg1);
                    int radix = getIntegerValue(arg2);

                    // BigInteger.toString(radix) falls back to base 10 when the radix is outside
                    // Character.MIN_RADIX..MAX_RADIX (2..36).
                    return new BasicStringExpression(x.toString(radix));

                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Arguments to oldToString[x, radix] must be integers.", this);
                }
            }
        });

        addFunctionDefinition("newToString", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                try {
                    BigInteger x = getBigIntegerValue(arg1);

                    // Same contract as oldToString, but digits come from
                    // BaseConverter.recursiveToString.
                    return new BasicStringExpression(BaseConverter.recursiveToString(x, 10));

                } catch (NotAnIntegerException e2) {
                    throw new InvalidArgumentException("Argument to newToString[x] must be an integer", arg1);
                }
            }
        });

        addFunctionDefinition("newToString", new TwoArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    BigInteger x = getBigIntegerValue(arg1);
                    int radix = getIntegerValue(arg2);

                    // The radix is passed to BaseConverter.recursiveToString without a range check
                    // here, so that method decides which radixes it accepts.
                    return new BasicStringExpression(BaseConverter.recursiveToString(x, radix));

                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Arguments to newToString[x, radix] must be integers.", this);
                }
            }
        });


        addFunctionDefinition("flatten", new SingleArgFunction(false) {

            // Depth-first recursive helper that appends every non-list descendant to ret in
            // reading order. Example: [1,[2,[3]],4] becomes [1,2,3,4].
            private void flatten(ListExpression arg1, BasicListExpression ret) throws EvaluationException {
                int n = arg1.getChildCount();
                for (int i=0; i<n; i++) {
                    Expression child = arg1.getChild(i);

                    // Only ListExpression children are opened up; sets, dictionaries and other
                    // values are appended as single elements.
                    if (child instanceof ListExpression)
                        flatten((ListExpression) child, ret);
                    else
                        ret.appendChild(child);
                }
            }

            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // A non-list argument is converted to an array first, so the top level of, say, a
                // set is flattened too.
                if (!(arg1 instanceof ListExpression)) {
                    arg1 = ArrayUtils.toArray(arg1, environment);
                }

                // Initial capacity is the size of the outer dimension.
                BasicListExpression ret = new BasicListExpression(arg1.getChildCount());
                // Nested lists are descended by recursion, so depth is limited by the Java call
                // stack.
                flatten((ListExpression) arg1, ret);

                return ret;
            }
        });


        @SuppressWarnings("MethodMayBeStatic")
        class UnitsFunction extends ZeroArgFunction {
            UnitsFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment ) throws EvaluationException {
                // Wraps the unit manager's name enumeration with StringExpressionFactory, so each
                // unit name comes out as a string expression.
                return new EnumerationWrapper<>(environment.getUnitManager().getNames(),
                                                              StringExpressionFactory.INSTANCE);
            }
        }

        addFunctionDefinition("units", new UnitsFunction());

        @SuppressWarnings("MethodMayBeStatic")
        class AllUnitsFunction extends SingleArgFunction {
            AllUnitsFunction() {
                super(false);
            }

            /**
             * Because shouldEvaluateFirst returns false, the argument arrives unevaluated. This
             * lets a bare dimension name be used as a symbol without being looked up as a
             * variable.
             */
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                // A symbol naming a dimension is used without evaluating it.

                String unitDim = null;
                DimensionList dim = null;

                // A symbol is first tried as a dimension name. Only if that fails is it evaluated.
                // unitDim keeps the symbol name either way.
                if (arg1 instanceof SymbolExpression) {
                    unitDim = ((SymbolExpression)arg1).getName();
                    dim = environment.getDimensionListManager().getDimensionList(unitDim);
                    // When the symbol is not a dimension, its value replaces it but unitDim still
                    // holds the name, so the unit lookup below can use it.
                    if (dim == null)
                        arg1 = arg1.evaluate(environment);
                } else {
                    // We need to evaluate no matter what.
                    arg1 = arg1.evaluate(environment);
                }

                // A string, given directly or produced by evaluation, is treated as a name and
                // overrides unitDim; it is tried as a dimension first.
                if (arg1 instanceof StringExpression) {
                    unitDim = ((StringExpression)arg1).getString();
                    dim = environment.getDimensionListManager().getDimensionList(unitDim);
                }

                // A dimension becomes a unit of scale 1 with that dimension list, which is enough
                // for the conformance search.
                if (dim != null) {
                    arg1 = new CondensedUnitExpression(CalriraInt.ONE, dim);
                } else if (unitDim != null) {
                    // When the name is not a dimension, it is looked up as a unit. If that also
                    // fails, the argument is evaluated, which for a symbol has already happened
                    // once.
                    Unit u = environment.getUnitManager().getUnit(unitDim);
                    if (u != null)
                        arg1 = BasicUnitExpression.construct(u);
                    else
                        arg1 = arg1.evaluate(environment);
                }

                // Whatever path was taken, only a unit expression can be searched. Example:
                // "length", a dimension name, or m, a unit, both end up here as units.
                if ( !(arg1 instanceof UnitExpression) ) {
                    throw new InvalidArgumentException("Argument to units[x] must be a unit, a symbol or a string.  Actual argument was " + environment.format(arg1), arg1);
                }


                // UnitMatcher.getConformalUnits gives the names of units with the same dimensions,
                // each name turned into a string expression.
                return new EnumerationWrapper<>(UnitMatcher.getConformalUnits(((UnitExpression)arg1).getUnit(), environment.getUnitManager()),
                                                              StringExpressionFactory.INSTANCE);
            }

            /**
             * Returning false is what lets the symbol checks above see the raw argument.
             */
            @Override
            public boolean shouldEvaluateFirst() {
                return false;
            }
        }

        addFunctionDefinition("units", new AllUnitsFunction());


        class UnitsWithValuesFunction extends ZeroArgFunction {
            UnitsWithValuesFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment ) throws EvaluationException {
                // Same as the zero-argument units, but UnitNameToNameAndValueFactory turns each
                // name into a name-and-value expression instead of a plain string.
                return new EnumerationWrapper<>(environment.getUnitManager().getNames(),
                                                              UnitNameToNameAndValueFactory.INSTANCE);
            }

            /**
             * There are no arguments, so this flag has no argument to hold back here.
             */
            @Override
            public boolean shouldEvaluateFirst() {
                return false;
            }
        }

        addFunctionDefinition("unitsWithValues", new UnitsWithValuesFunction());

        @SuppressWarnings("MethodMayBeStatic")
        class AllUnitsWithValuesFunction extends SingleArgFunction {
            AllUnitsWithValuesFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {

                // A symbol naming a dimension is used without evaluating it.

                String unitDim = null;
                DimensionList dim = null;

                // Same resolution as the one-argument units: dimension by symbol, then by string,
                // then unit by name, and evaluation as a last resort.
                if (arg instanceof SymbolExpression) {
                    unitDim = ((SymbolExpression)arg).getName();
                    dim = environment.getDimensionListManager().getDimensionList(unitDim);
                    if (dim == null)
                        arg = arg.evaluate(environment);
                } else {
                    // We need to evaluate no matter what.
                    arg = arg.evaluate(environment);
                }

                if (arg instanceof StringExpression) {
                    unitDim = ((StringExpression)arg).getString();
                    dim = environment.getDimensionListManager().getDimensionList(unitDim);
                }

                if (dim != null) {
                    arg = new CondensedUnitExpression(CalriraInt.ONE, dim);
                } else if (unitDim != null) {
                    Unit u = environment.getUnitManager().getUnit(unitDim);
                    if (u != null) {
                        arg = BasicUnitExpression.construct(u);
                    } else {
                        arg = arg.evaluate(environment);
                    }
                }

                if ( !(arg instanceof UnitExpression) ) {
                    throw new InvalidArgumentException("Argument to unitsWithValues[x] must be a unit, a symbol or a string.  Actual argument was " + environment.format(arg), arg);
                }


                // Only the factory differs from units[x]: each conformal unit name is paired with
                // its value.
                return new EnumerationWrapper<>(UnitMatcher.getConformalUnits(((UnitExpression)arg).getUnit(), environment.getUnitManager()),
                                                              UnitNameToNameAndValueFactory.INSTANCE);
            }

            @Override
            public boolean shouldEvaluateFirst() {
                return false;
            }
        }

        addFunctionDefinition("unitsWithValues", new AllUnitsWithValuesFunction());


        addFunctionDefinition("dimensions", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment ) throws EvaluationException {
                // Lists dimension names from the environment's dimension list manager as string
                // expressions.
                return new EnumerationWrapper<>(environment.getDimensionListManager().getNames(),
                                                              StringExpressionFactory.INSTANCE);
            }
        });


        addFunctionDefinition("unit", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                // A unit passes straight through. A symbol or string is treated as a unit name and
                // looked up in the unit manager.
                if (!(arg1 instanceof UnitExpression)) {

                    String s = null;
                    if (arg1 instanceof SymbolExpression) {
                        s = ((SymbolExpression) arg1).getName();
                    } else if (arg1 instanceof StringExpression) {
                        s = ((StringExpression) arg1).getString();
                    }

                    // Any other type, such as a number in a list, is rejected. The message
                    // mentions only strings, but symbols are accepted above.
                    if (s == null)
                        throw new InvalidArgumentException("Argument to unit[x] must be a string.", arg1);

                    Unit u = environment.getUnitManager().getUnit(s);
                    // An unknown name gives undef, not an error, so scripts can test whether a
                    // unit exists.
                    if (u == null)
                        arg1 = UndefExpression.UNDEF;
                    else
                       arg1 = BasicUnitExpression.construct(u);
                }

                return arg1;
            }
        });


        addFunctionDefinition("char", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                Expression ret;

                // A string is mapped to codepoints, and any other value to a string built from
                // codepoints.
                if (arg1 instanceof StringExpression) {

                    String input = ((StringExpression)arg1).getString();
                    int strlen = input.length();

                    // A string holding a single codepoint returns that codepoint;
                    // otherwise a list of all its codepoints is returned.

                    if (strlen <= 2 && (StringUtils.length(input) == 1)) {
                        // The single-codepoint case returns a bare number instead of a list.
                        // strlen <= 2 allows a surrogate pair. Example: "A" gives 65, while "AB"
                        // gives [65, 66].
                        int codepoint = StringUtils.codePointAt(input, 0);
                        return DimensionlessUnitExpression.construct(codepoint);
                    }

                    // Capacity is the UTF-16 length, an upper bound on the number of codepoints.
                    BasicListExpression arr = new BasicListExpression(strlen);
                    // The index moves by whole codepoints through offsetByCodePoints, so a
                    // surrogate pair yields one value rather than two.
                    for (int i=0; i< strlen; i=StringUtils.offsetByCodePoints(input, i, 1)) {
                        int c = StringUtils.codePointAt(input, i);

                        arr.appendChild(DimensionlessUnitExpression.construct(c));
                    }

                    ret = arr;
                } else {
                    try {
                        // An integer becomes a one-codepoint string. Example: char[65] gives "A".
                        int i = getIntegerValue(arg1);

                        ret = new BasicStringExpression(StringUtils.makeStringFromCodePoint(i));

                    } catch (NotAnIntegerException e) {
                        // If they didn't pass in an integer, assume it's some
                        // other type of array and return a string based on the
                        // array of integers
                        Expression arr = ArrayUtils.toArray(arg1, environment);

                        // Each element of the converted array must be an integer codepoint; the
                        // first element that is not aborts with an error naming the array.
                        int arrlen = arr.getChildCount();
                        StringBuffer sb = new StringBuffer(arrlen);
                        for (int i=0; i<arrlen; i++) {
                            Expression child = arr.getChild(i);

                            try {
                                // Codepoints are appended with StringUtils.appendCodePoint, so
                                // values above the BMP produce surrogate pairs in the result.
                                int codepoint = getIntegerValue(child);

                                StringUtils.appendCodePoint(sb, codepoint);
                            } catch (NotAnIntegerException e2) {
                                throw new InvalidArgumentException("Invalid argument to char--must be a string, an integer, or an array of integers.", arr);
                            }
                        }

                        ret = new BasicStringExpression(sb.toString());
                    }
                }

                return ret;
            }
        });



        addFunctionDefinition("chars", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                // Unlike char, chars always returns a list, even for a one-character string.
                // Example: "A" gives [65].
                if (!(arg1 instanceof StringExpression)) {
                    throw new InvalidArgumentException("Argument to chars[x] must be a string.", arg1);
                }

                String input = ((StringExpression)arg1).getString();
                int strlen = input.length();

                BasicListExpression arr = new BasicListExpression(strlen);
                // Moves by codepoints, so each supplementary character gives one entry.
                for (int i=0; i< strlen; i=StringUtils.offsetByCodePoints(input, i, 1)) {
                    int c = StringUtils.codePointAt(input, i);

                    arr.appendChild(DimensionlessUnitExpression.construct(c));
                }

                return arr;
            }
        });



        addFunctionDefinition("charsRaw", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                // Returns raw UTF-16 code units. A character outside the BMP gives two surrogate
                // values instead of one codepoint.
                if (!(arg1 instanceof StringExpression)) {
                    throw new InvalidArgumentException("Argument to charsRaw[x] must be a string.", arg1);
                }

                String input = ((StringExpression)arg1).getString();
                int strlen = input.length();

                BasicListExpression arr = new BasicListExpression(strlen);
                // Each char widens to its unsigned 16-bit value, 0 to 65535.
                for (int i=0; i<strlen; i++) {
                    char c = input.charAt(i);
                    arr.appendChild(DimensionlessUnitExpression.construct((int) c));
                }

                return arr;
            }
        });

        // Returns a list of one-codepoint strings that make up a string.
        addFunctionDefinition("charList", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                if (!(arg1 instanceof StringExpression)) {
                    throw new InvalidArgumentException("Argument to charList[x] must be a string.", arg1);
                }

                String input = ((StringExpression)arg1).getString();
                int strlen = input.length();

                // The list is sized by codepoint count, which is the exact number of entries
                // appended below.
                int len = StringUtils.length(input);
                BasicListExpression arr = new BasicListExpression(len);

                // Each codepoint becomes its own string, so surrogate pairs stay together.
                // Example: "ab" gives ["a", "b"].
                for (int i=0; i< strlen; i= StringUtils.offsetByCodePoints(input, i, 1)) {
                    int codepoint = StringUtils.codePointAt(input, i);
                    String s = StringUtils.makeStringFromCodePoint(codepoint);
                    arr.appendChild(new BasicStringExpression(s));
                }

                return arr;
            }
        });


        SingleArgFunction toUpperCase = new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // The same definition serves uc and uppercase; non-strings are rejected.
                if (!(arg1 instanceof StringExpression)) {
                    throw new InvalidArgumentException("Argument to uppercase must be a string.", arg1);
                }

                // String.toUpperCase() without an argument uses the JVM default locale, so results
                // can depend on where the program runs.
                return new BasicStringExpression(((StringExpression) arg1).getString().toUpperCase());
            }


            // isMappable returning true marks this function as mappable, unlike most functions in
            // this file.
            @Override
            public boolean isMappable() {
                return true;
            }

        };
        addFunctionDefinition("uc", toUpperCase);
        addFunctionDefinition("uppercase", toUpperCase);


        SingleArgFunction toLowerCase = new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                if (!(arg1 instanceof StringExpression)) {
                    throw new InvalidArgumentException("Argument to lowercase must be a string.", arg1);
                }

                // The lowercase twin of toUpperCase, also using the default locale and also
                // mappable.
                return new BasicStringExpression(((StringExpression) arg1).getString().toLowerCase());
            }

            @Override
            public boolean isMappable() {
                return true;
            }
        };
        addFunctionDefinition("lc", toLowerCase);
        addFunctionDefinition("lowercase", toLowerCase);

        addFunctionDefinition("charName", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                Expression ret;

                // A number is read as a codepoint. A codepoint with no name gives an empty string,
                // not undef.
                if (arg1 instanceof UnitExpression) {
                    try {
                        int i = getIntegerValue(arg1);

                        String s = StringUtils.codepointName(i);

                        if (s == null)
                            s = "";

                        ret = new BasicStringExpression(s);

                    } catch (NotAnIntegerException e) {
                        throw new InvalidArgumentException("Argument to charName[x] must be a dimensionless integer.", arg1);
                    }
                } else if (arg1 instanceof StringExpression) {
                    String input = ((StringExpression)arg1).getString();
                    int strlen = StringUtils.length(input);

                    // A single codepoint gives a single name; otherwise a list
                    // of names is returned.

                    if (strlen == 1) {
                        // A one-codepoint string gives a single name string, with the same
                        // empty-string fallback as the numeric case.
                        int codepoint = StringUtils.codePointAt(input, 0);
                        String s = StringUtils.codepointName(codepoint);
                        if (s == null)
                            s = "";

                        return new BasicStringExpression(s);
                    } else {
                        // Longer or empty strings get a list of names from
                        // StringUtils.codepointNames.
                        return StringUtils.codepointNames(input);
                    }
                } else {
                    throw new InvalidArgumentException("Argument to charName[x] must be a dimensionless integer or a string..", arg1);
                }

                return ret;
            }
        });



        addFunctionDefinition("charNames", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1 ) throws EvaluationException {

                Expression ret;

                // Unlike charName, strings always go through codepointNames and give a list. Other
                // values are converted to an array of integers.
                if (arg1 instanceof StringExpression) {
                    ret = StringUtils.codepointNames(((StringExpression)arg1).getString());
                } else {

                    ListExpression arr = ArrayUtils.toArray(arg1, environment);

                    try {
                        // ArrayUtils.getIntArray rejects elements that are not integers; its
                        // exception is replaced by a message naming both accepted forms.
                        int[] codePoints = ArrayUtils.getIntArray(arr, environment);

                        return StringUtils.codepointNames(codePoints);

                    } catch (InvalidArgumentException e) {
                        throw new InvalidArgumentException("Argument to charNames[x] must be a string or an array of positive integers.", arg1);
                    }

                }

                return ret;
            }
        });


        /////////////////////////////////////////////////////////////////////
        //   Setting global precision and default input/output modes
        /////////////////////////////////////////////////////////////////////

        addFunctionDefinition("setPrecision", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment,
                                         Expression arg1)
                throws InvalidArgumentException, CalriraSecurityException {

                // This is a global setting, so check permission first.
                environment.getSecurityHelper().checkSetGlobalFlag();

                // The precision setting is global, so the permission check comes before the
                // argument is even examined.
                if (! (arg1 instanceof UnitExpression))
                    throw new InvalidArgumentException("Argument to setPrecision[num] should be integer.", arg1);

                try {

                    int digits = (int) UnitMath.getIntegerValue(((UnitExpression) arg1).getUnit());

                    // Precision is set through the static NumericMath.setPrecision, which
                    // getPrecision reads back.
                    NumericMath.setPrecision(digits);
                    return VoidExpression.VOID;
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Argument to setPrecision[num] should be an integer.", arg1);
                }
            }
        });

        addFunctionDefinition("getPrecision", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment)
                throws EvaluationException {

                // Reports the current precision through the static NumericMath.getPrecision, as a
                // dimensionless number.
                int digits = NumericMath.getPrecision();

                return DimensionlessUnitExpression.construct(digits);
            }
        });


        addFunctionDefinition("format", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // The three-argument format is fixed-point formatting: it calls the same
                // formatFixed helper as formatFix and formatFixed.
                return formatFixed(environment, arg1, arg2, arg3);
            }
        });


        addFunctionDefinition("formatSig", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {


                // Significant-figure formatting; argument checks and divisor resolution happen in
                // the formatSig helper.
                return formatSig(environment, arg1, arg2, arg3);
            }
        });

        addFunctionDefinition("formatSci", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // Scientific formatting through the formatSci helper.
                return formatSci(environment, arg1, arg2, arg3);
            }
        });


        addFunctionDefinition("formatEng", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // Engineering formatting through the formatEng helper.
                return formatEng(environment, arg1, arg2, arg3);
            }
        });

        // One object is registered as both formatFix and formatFixed. The three-argument "format"
        // above does the same work through a separate object.
        TripleArgFunction formatFixed = new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                return formatFixed(environment, arg1, arg2, arg3);
            }
        };
        addFunctionDefinition("formatFix", formatFixed);
        addFunctionDefinition("formatFixed", formatFixed);


        TripleArgFunction substringLenRaw = new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {


                int start;
                int size1;

                // Both integers are read before the string type is checked, so bad positions are
                // reported ahead of a bad string.
                try {
                    start = getIntegerValue(arg2);
                    size1 = getIntegerValue(arg3);
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second and third arguments to substrLenRaw must be integers.", arg2);
                }

                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to substrLenRaw must be a string.", arg1);

                String str = ((StringExpression) arg1).getString();

                // The size is turned into an exclusive end index. Start and end count UTF-16 code
                // units.
                int end = start+size1;
                int len = str.length();

                // A start at or past the end gives the empty string.
                if (start >= len) {
                    arg1 = BasicStringExpression.EMPTY_STRING;
                } else {
                  // The end is clipped to the string length. Example: "hello", start 3, size 10
                  // gives end 13, clipped to 5, so "lo"; "hello", 1, 3 gives "ell".
                  int se = end > len ? len : end;

                  arg1 = new BasicStringExpression(str.substring(start, se));
                }

                return arg1;
            }
        };
        addFunctionDefinition("substrLenRaw", substringLenRaw);
        addFunctionDefinition("substringLenRaw", substringLenRaw);

        // substrLen - extract a string of the given length from a starting position (in Unicode codepoints.)
        TripleArgFunction substrLen = new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                int start;
                int size1;

                try {
                    start = getIntegerValue(arg2);
                    size1 = getIntegerValue(arg3);
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second and third arguments to substrLen must be integers.", arg2);
                }

                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to substrLen must be a string.", arg1);

                String str = ((StringExpression) arg1).getString();

                // A zero length gives the empty string without calling StringUtils.substrLen.
                if (size1 == 0)
                    return BasicStringExpression.EMPTY_STRING;

                return new BasicStringExpression(StringUtils.substrLen(str, start, size1));

            }
        };
        addFunctionDefinition("substrLen", substrLen);
        addFunctionDefinition("substringLen", substrLen);

        // substring - extract a string between a given start and an end point (in Unicode codepoints.)
        TripleArgFunction substr = new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                int start;
                int end;

                try {
                    start = getIntegerValue(arg2);
                    end = getIntegerValue(arg3);
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second and third arguments to substr must be integers.", arg2);
                }

                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to substr must be a string.", arg1);

                String str = ((StringExpression) arg1).getString();

                // A negative start is raised to 0 before use; the end is not adjusted here.
                if (start<0)
                  start = 0;

                // Equal start and end give the empty string without calling StringUtils.substr.
                if (start == end)
                    return BasicStringExpression.EMPTY_STRING;

                return new BasicStringExpression(StringUtils.substr(str, start, end));
            }
        };
        addFunctionDefinition("substr", substr);
        addFunctionDefinition("substring", substr);


        TripleArgFunction substrRaw = new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                int start;
                int end;

                try {
                    start = getIntegerValue(arg2);
                    end = getIntegerValue(arg3);
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second and third arguments to substrRaw must be integers.", arg2);
                }

                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to substrRaw must be a string.", arg1);

                String str = ((StringExpression) arg1).getString();
                int len = str.length();

                // Same clamping as substr, but indexes are UTF-16 units and the slice uses
                // String.substring.
                if (start<0)
                  start = 0;

                // A start at or past the string length gives the empty string instead of an index
                // error.
                if (start >= len) {
                    arg1 = BasicStringExpression.EMPTY_STRING;
                } else {
                  // The end is clipped to the length. Example: "hello", -2, 3 has its start
                  // clamped to 0 and gives "hel".
                  int se = end > len ? len : end;

                  arg1 = new BasicStringExpression(str.substring(start, se));
                }

                return arg1;
            }
        };
        addFunctionDefinition("substrRaw", substrRaw);
        addFunctionDefinition("substringRaw", substrRaw);


        addFunctionDefinition("dict", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment) throws EvaluationException {

                // Every call builds a new, empty dictionary.
                return new BasicDictionaryExpression();
            }
        });

        addFunctionDefinition("exit", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment) throws ExitException {
                // Leaving is done by throwing ExitException; the function never returns a value.
                throw new ExitException(this);
            }
        });


        addFunctionDefinition("trim", new StringFunction(true) {
            @Override
            protected String doFunction(String arg1) {
                // String.trim removes leading and trailing characters up to U+0020, which includes
                // ASCII spaces and control characters but not other Unicode spaces.
                return arg1.trim();
            }

        });



        addFunctionDefinition("parseInt", new SingleArgFunction(true) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // Enumerating input gives a list with one base-10 integer per element; every
                // element must be a string.
                if (arg1 instanceof EnumeratingExpression) {

                    BasicListExpression arr = new BasicListExpression(0);

                    CalriraEnumeration enumeration = ((EnumeratingExpression) arg1).getEnumeration(environment);
                    try {
                        while (true) {
                            Expression child = enumeration.getNext(environment);
                            if (child == null)
                                break;

                            if (!(child instanceof StringExpression)) {
                                throw new InvalidArgumentException("Argument to parseInt must be a string or array of strings.", child);
                            }

                            // In this branch a malformed number string is not caught, so its
                            // NumberFormatException leaves the function instead of becoming undef.
                            arr.appendChild(DimensionlessUnitExpression.construct(CalriraInteger.construct(((StringExpression) child).getString(), 10)));
                        }
                    } finally {
                        // The enumeration is disposed in finally, so it is released even when an
                        // element is rejected.
                        enumeration.dispose();
                    }

                    return arr;
                }


                // Only a single string is accepted past this point.
                if (!(arg1 instanceof StringExpression)) {
                    throw new InvalidArgumentException("Argument to parseInt must be a string or array of strings.", arg1);
                }

                TerminalExpression result;

                try {
                    // Parsing is base 10 through CalriraInteger.construct, which throws
                    // NumberFormatException for bad text.
                    result = DimensionlessUnitExpression.construct(CalriraInteger.construct(((StringExpression) arg1).getString(), 10));
                } catch (NumberFormatException e) {
                    // A malformed string prints a note to System.out, not through the environment
                    // as the two-argument form does, and yields undef.
                    System.out.println("parseInt[x] passed non-integer argument " + environment.format(arg1));
                    result = UndefExpression.UNDEF;
                }

                return result;
            }


            // Marks the one-argument parseInt as mappable.
            @Override
            public boolean isMappable() {
                return true;
            }

        });



        addFunctionDefinition("parseInt", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {


                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to parseInt must be a string.", arg1);

                // The text must be a string. The base may be an integer or an alphabet string,
                // which is tried after the integer read fails.
                String str = ((StringExpression) arg1).getString();

                TerminalExpression result;

                try {
                    int base = getIntegerValue(arg2);

                    // Base 64 is decoded by Base64.decodeToBigInteger, and bases 2 to 36 go
                    // through CalriraInteger. Every other integer is rejected with
                    // InvalidArgumentException, which is not caught by the NotAnIntegerException
                    // handler below, so it reaches the caller.
                    if (base==64) {

                        result = DimensionlessUnitExpression.construct(Base64.decodeToBigInteger(str));

                    } else if (base>=2 && base <=36) {
                        try {
                            // A CalriraInteger parse in the requested radix; bad digits or extra
                            // whitespace lead to the catch below.
                            result = DimensionlessUnitExpression.construct(CalriraInteger.construct(str, base));
                        } catch (NumberFormatException e) {
                            // Parse failures print a hint through the environment and return undef
                            // instead of an error.
                            environment.outputln("parseInt[x," + base + "] passed invalid argument '" + environment.format(arg1) + "'.  Verify that all characters are valid in the specified base, and there is no extraneous whitespace.");
                            result = UndefExpression.UNDEF;
                        }

                    } else {
                        throw new InvalidArgumentException("Second argument to parseInt[number, base] must be a integer between 2 and 36 (inclusive), or 64.", arg2);
                    }
                } catch (NotAnIntegerException e) {
                    // Otherwise the second argument is a string giving the
                    // alphabet of digits.

                    if (!(arg2 instanceof StringExpression))
                        throw new InvalidArgumentException("Second argument to parseInt[num, base] must be an integer or a string indicating the alphabet.  Argument was " + environment.format(arg2, "Input"), arg2);

                    String alphabet = ((StringExpression) arg2).getString();
                    try {
                        // With an alphabet string, each character's position in the alphabet is
                        // its digit value, as BaseConverter.parseInt defines.
                        result = DimensionlessUnitExpression.construct(BaseConverter.parseInt(str, alphabet));
                    } catch (InvalidArgumentException iae) {
                        // Parse errors in alphabet mode are printed and turned into undef, as in
                        // the numeric-base path.
                        environment.outputln("parseInt encountered problem when parsing:\n  " + iae.getMessage());
                        result = UndefExpression.UNDEF;
                    }
                }

                return result;
            }
        });


      addFunctionDefinition("editDistance", new DoubleArgFunction(true) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws InvalidArgumentException {
            // Both arguments must be strings. Each check reports its own argument.
            if (! (arg1 instanceof StringExpression))
                throw new InvalidArgumentException("Arguments to editDistance must be strings.", arg1);

            if (! (arg2 instanceof StringExpression))
                throw new InvalidArgumentException("Arguments to editDistance must be strings.", arg2);

            String first = ((StringExpression) arg1).getString();
            String second = ((StringExpression) arg2).getString();

            // The plain distance comes from EditDistance.getEditDistance; editDistanceDamerau uses
            // the Damerau-Levenshtein variant.
            return DimensionlessUnitExpression.construct(EditDistance.getEditDistance(first, second));
        }
      });

      addFunctionDefinition("editDistanceDamerau", new DoubleArgFunction(true) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws InvalidArgumentException {
            if (! (arg1 instanceof StringExpression))
                throw new InvalidArgumentException("Arguments to editDistanceDamerau must be strings.", arg1);

            if (! (arg2 instanceof StringExpression))
                throw new InvalidArgumentException("Arguments to editDistanceDamerau must be strings.", arg2);

            String first = ((StringExpression) arg1).getString();
            String second = ((StringExpression) arg2).getString();

            // The two-argument Damerau form uses the library's default costs; the six-argument
            // form below sets each cost.
            return DimensionlessUnitExpression.construct(EditDistance.damerauLevenshteinDistance(first, second));
        }
      });


      addFunctionDefinition("editDistanceDamerau", new SixArgFunction(true) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3,
                                     Expression arg4, Expression arg5, Expression arg6) throws InvalidArgumentException {
            if (! (arg1 instanceof StringExpression))
                throw new InvalidArgumentException("Arguments to editDistanceDamerau must be strings.", arg1);

            if (! (arg2 instanceof StringExpression))
                throw new InvalidArgumentException("Arguments to editDistanceDamerau must be strings.", arg2);

            String first = ((StringExpression) arg1).getString();
            String second = ((StringExpression) arg2).getString();

            // Costs are read in the order substitution, insertion, deletion, transposition,
            // matching arguments 3 to 6.
            try {
                int substitutionCost = getIntegerValue(arg3);
                int insertionCost = getIntegerValue(arg4);
                int deletionCost = getIntegerValue(arg5);
                int transpositionCost = getIntegerValue(arg6);

                return DimensionlessUnitExpression.construct(EditDistance.damerauLevenshteinDistance(first, second, substitutionCost, insertionCost, deletionCost, transpositionCost));

            } catch (NotAnIntegerException e) {
                throw new InvalidArgumentException("Costs to editDistanceDamerau must be integers.", arg2);
            }
        }
    });




    addFunctionDefinition("min", new DoubleArgFunction(false) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws InvalidArgumentException {
            try {
                // Two units are compared by UnitMath.min and two dates by DateMath.min, each
                // building a new expression. Other pairs fall to the general three-way comparison.
                if (arg1 instanceof UnitExpression && arg2 instanceof UnitExpression)
                    arg1 = BasicUnitExpression.construct(UnitMath.min(((UnitExpression) arg1).getUnit(),
                                                                      ((UnitExpression) arg2).getUnit()));
                else if (arg1 instanceof DateExpression && arg2 instanceof DateExpression)
                    arg1 = new BasicDateExpression(DateMath.min(((DateExpression) arg1).getCalriraDate(),
                                                                ((DateExpression) arg2).getCalriraDate()));
                else {
                    // Only a positive comparison replaces arg1, so on a tie the first argument is
                    // returned.
                    int val = ThreeWayComparison.compare(arg1, arg2, environment);

                    if (val > 0) {
                        arg1 = arg2;
                    }
                }

                return arg1;

            } catch (NotComparableException e) {
                // The four catch blocks turn comparison, numeric, overlap and conformance failures
                // into InvalidArgumentException carrying both formatted arguments.
                throw new InvalidArgumentException("Arguments not comparable in min[" + environment.format(arg1) +"," + environment.format(arg2) + "]\n " + e, this);
            } catch (NumericException e2) {
                throw new InvalidArgumentException("Numeric exception in min[" + environment.format(arg1) + "," + environment.format(arg2) + "]\n " + e2, this);
            } catch (OverlapException e3) {
                throw new InvalidArgumentException("Unexpected overlap exception in min[" + environment.format(arg1) + "," + environment.format(arg2) + "]\n " + e3, this);
            } catch (ConformanceException e4) {
                throw new InvalidArgumentException("Arguments to min are not conformal.  Arguments were: [" + environment.format(arg1) + ", " + environment.format(arg2), this);
            }
        }
    });

    addFunctionDefinition("min", new SingleArgFunction(false) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1) throws InvalidArgumentException, EvaluationException {

            try {
                ListExpression arr;

                // A single argument is treated as a collection, with non-lists converted to an
                // array first.
                if (arg1 instanceof ListExpression)
                    arr = (ListExpression) arg1;
                else
                    arr = ArrayUtils.toArray(arg1, environment);

                int len = arr.getChildCount();
                // The first element seeds the running minimum; the loop starts at index 1.
                Expression minval = arr.getChild(0);

                for (int i=1; i< len; i++) {
                    Expression val = arr.getChild(i);

                    // Units and dates store the smaller of val and minval in val, which the
                    // unconditional assignment at the end of the loop then copies into minval.
                    if (minval instanceof UnitExpression && val instanceof UnitExpression)
                        val = BasicUnitExpression.construct(UnitMath.min(((UnitExpression) val).getUnit(),
                                                                         ((UnitExpression) minval).getUnit()));
                    else if (minval instanceof DateExpression && val instanceof DateExpression)
                        val = new BasicDateExpression(DateMath.min(((DateExpression) minval).getCalriraDate(),
                                                                    ((DateExpression) val).getCalriraDate()));
                    else {
                        int compareVal = ThreeWayComparison.compare(val, minval, environment);

                        // In the general branch both paths leave the running minimum in val. Trace
                        // [5,2,7]: i=1 gives 2, i=2 keeps 2, result 2.
                        if (compareVal < 0)
                            minval = val;
                        else
                            val = minval;
                    }

                    // Every branch prepares val to hold the running minimum, so this assignment is
                    // correct for all three.
                    minval = val;
                }

                return minval;

            } catch (NotComparableException e2) {
                throw new InvalidArgumentException("Arguments not comparable in min[" + environment.format(arg1) + "]\n " + e2, this);
            } catch (OverlapException e3) {
                throw new InvalidArgumentException("Arguments not comparable in min[" + environment.format(arg1) + "]\n " + e3, this);
            } catch (ConformanceException e4) {
                throw new InvalidArgumentException("Arguments not conformal in min[" + environment.format(arg1) + "]\n " + e4, this);
            } catch (NumericException e) {
                throw new InvalidArgumentException("Numeric exception in min[" + environment.format(arg1) + "]\n " + e, this);
            }

        }
    });



    addFunctionDefinition("max", new DoubleArgFunction(false) {
        @Override
        protected Expression doFunction( Environment environment, Expression arg1, Expression arg2 ) throws InvalidArgumentException {

            try {
                // Mirror image of the two-argument min: unit and date pairs use UnitMath.max and
                // DateMath.max.
                if (arg1 instanceof UnitExpression && arg2 instanceof UnitExpression)
                    arg1 = BasicUnitExpression.construct(UnitMath.max(((UnitExpression) arg1).getUnit(),
                                                                      ((UnitExpression) arg2).getUnit()));
                else if (arg1 instanceof DateExpression && arg2 instanceof DateExpression)
                    arg1 = new BasicDateExpression(DateMath.max(((DateExpression) arg1).getCalriraDate(),
                                                                ((DateExpression) arg2).getCalriraDate()));
                else {
                    // Only a negative comparison replaces arg1, so on a tie the first argument is
                    // returned.
                    if (ThreeWayComparison.compare(arg1, arg2, environment) < 0) {
                        arg1 = arg2;
                    }
                }

                return arg1;

            } catch (NotComparableException e) {
                throw new InvalidArgumentException("Arguments not comparable in max[" + environment.format(arg1) +"," + environment.format(arg2) + "]\n " + e, this);
            } catch (NumericException e2) {
                throw new InvalidArgumentException("Numeric exception in max[" + environment.format(arg1) + "," + environment.format(arg2) + "]\n " + e2, this);
            } catch (OverlapException e3) {
                throw new InvalidArgumentException("Unexpected overlap exception in max[" + environment.format(arg1) + "," + environment.format(arg2) + "]\n " + e3, this);
            } catch (ConformanceException e4) {
                throw new InvalidArgumentException("Arguments to max are not conformal.  Arguments were: [" + environment.format(arg1) + ", " + environment.format(arg2), this);
            }
        }
    });

    addFunctionDefinition("max", new SingleArgFunction(false) {
        @Override
        protected Expression doFunction( Environment environment, Expression arg1 ) throws InvalidArgumentException, EvaluationException {

            try {
                ListExpression arr;

                if (arg1 instanceof ListExpression)
                    arr = (ListExpression) arg1;
                else
                    arr = ArrayUtils.toArray(arg1, environment);

                int len = arr.getChildCount();
                // Same running-value scheme as the list min: each branch leaves the larger value
                // in val before it is copied into maxval.
                Expression maxval = arr.getChild(0);

                for (int i=1; i< len; i++) {
                    Expression val = arr.getChild(i);

                    if (maxval instanceof UnitExpression && val instanceof UnitExpression)
                        val = BasicUnitExpression.construct(UnitMath.max(((UnitExpression) val).getUnit(),
                                                                         ((UnitExpression) maxval).getUnit()));
                    else if (maxval instanceof DateExpression && val instanceof DateExpression)
                        val = new BasicDateExpression(DateMath.max(((DateExpression) maxval).getCalriraDate(),
                                                                    ((DateExpression) val).getCalriraDate()));
                    else {
                        // Trace [3,9,4]: i=1 gives 9 as maxval, i=2 keeps 9.
                        if (ThreeWayComparison.compare(val, maxval, environment) > 0)
                            maxval = val;
                        else
                            val = maxval;
                    }

                    maxval = val;
                }

                return maxval;
            } catch (NotComparableException e2) {
                throw new InvalidArgumentException("Arguments not comparable in max[" + environment.format(arg1) + "]\n " + e2, this);
            } catch (OverlapException e3) {
                throw new InvalidArgumentException("Arguments not comparable in max[" + environment.format(arg1) + "]\n " + e3, this);
            } catch (ConformanceException e4) {
                throw new InvalidArgumentException("Arguments not conformal in max[" + environment.format(arg1) + "]\n " + e4, this);
            } catch (NumericException e4) {
                throw new InvalidArgumentException("Numeric exception in max[" + environment.format(arg1) + "]\n " + e4, this);
            }
        }
    });


    addFunctionDefinition("messageDigest", new DoubleArgFunction(true) {
        @Override
        protected Expression doFunction( Environment environment, Expression arg1, Expression algorithm) throws InvalidArgumentException {

            try {
                // The input becomes bytes first: a string as UTF-8, a Java byte array as is, or a
                // list of byte-sized integers. So input errors are reported before the algorithm
                // argument is checked.
                byte[] b = getByteArrayValue(arg1);
                // A non-string algorithm skips the try body's return and reaches the generic error
                // at the end.
                if (algorithm instanceof StringExpression) {
                    String algorithmName = ((StringExpression) algorithm).getString();
                    // The digest is written as lowercase hex, two characters per byte, by toHex.
                    String digestHex = toHex(Crypto.messageDigest(b, algorithmName));
                    return new BasicStringExpression(digestHex);
                }
            } catch (NoSuchAlgorithmException nsa) {
                throw new InvalidArgumentException("messageDigest: no digest algorithm called \"" + environment.format(algorithm) + "\" is available.", this);
            } catch (UnsupportedEncodingException e) {
                throw new InvalidArgumentException("messageDigest: no UTF-8 encoding detected?", this);
            } catch (NotAnIntegerException e2) {
                throw new InvalidArgumentException("messageDigest: data did not fit into a byte.", this);
            } catch (InvalidChildException e3) {
                throw new InvalidArgumentException("messageDigest: unexpected InvalidChildException.", this);
            }

            // Only reached when the algorithm argument is not a string.
            throw new InvalidArgumentException("messageDigest: Passed invalid arguments.  First argument should be a string or Java byte array to hash and second argument should be a string indicating a hashing algorithm like \"MD5\" or \"SHA-1\".", this);
        }
    });


    addFunctionDefinition("messageDigestInt", new DoubleArgFunction(true) {
        @Override
        protected Expression doFunction( Environment environment, Expression arg1, Expression algorithm) throws InvalidArgumentException {

            try {
                byte[] b = getByteArrayValue(arg1);
                if (algorithm instanceof StringExpression) {
                    String algorithmName = ((StringExpression) algorithm).getString();
                    // The digest bytes are read as one unsigned big-endian number through their
                    // hex text. Example: bytes 01 FF give 511.
                    return DimensionlessUnitExpression.construct(toInt(Crypto.messageDigest(b, algorithmName)));
                }
            } catch (NoSuchAlgorithmException nsa) {
                throw new InvalidArgumentException("messageDigestInt: no digest algorithm called \"" + environment.format(algorithm) + "\" is available.", this);
            } catch (UnsupportedEncodingException e) {
                throw new InvalidArgumentException("messageDigestInt: no UTF-8 encoding detected?", this);
            } catch (NotAnIntegerException e2) {
                throw new InvalidArgumentException("messageDigestInt: Data did not fit into a byte.", this);
            } catch (InvalidChildException e3) {
                throw new InvalidArgumentException("messageDigestInt: unexpected InvalidChildException.", this);
            }

            throw new InvalidArgumentException("messageDigestInt: Passed invalid arguments.  First argument should be a string or Java byte array to hash and second argument should be a string indicating a hashing algorithm like \"MD5\" or \"SHA-1\".", this);
        }
    });

    addFunctionDefinition("messageDigestBytes", new DoubleArgFunction(true) {
        @Override
        protected Expression doFunction( Environment environment, Expression arg1, Expression algorithm) throws InvalidArgumentException {
            try {
                byte[] b = getByteArrayValue(arg1);
                if (algorithm instanceof StringExpression) {
                    String algorithmName = ((StringExpression) algorithm).getString();
                    // Returns the raw digest bytes wrapped in a JavaArray, with no text or integer
                    // conversion.
                    return new JavaArray(Crypto.messageDigest(b, algorithmName));
                }
            } catch (NoSuchAlgorithmException nsa) {
                throw new InvalidArgumentException("messageDigestBytes: no digest algorithm called \"" + environment.format(algorithm) + "\" is available.", this);
            } catch (UnsupportedEncodingException e) {
                throw new InvalidArgumentException("messageDigestBytes: no UTF-8 encoding detected?", this);
            } catch (NotAnIntegerException e2) {
                throw new InvalidArgumentException("messageDigestBytes: data did not fit into a byte.", this);
            } catch (InvalidChildException e3) {
                throw new InvalidArgumentException("messageDigestBytes: unexpected InvalidChildException.", this);
            }

            throw new InvalidArgumentException("messageDigestBytes: Passed invalid arguments.  First argument should be a string or Java byte array to hash and second argument should be a string indicating a hashing algorithm like \"MD5\" or \"SHA-1\".", this);
        }
    });

    addFunctionDefinition("setEngineering", new SingleArgFunction(false) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1)
                throws InvalidArgumentException, CalriraSecurityException {

            // This is a global setting, so check permission first.
            environment.getSecurityHelper().checkSetGlobalFlag();

            try {
                // The argument is judged by Truth.isTrue. An EvaluationException from that test
                // becomes an argument error.
                boolean eng = Truth.isTrue(environment, arg1);

                // The ENGINEERING option is stored as 2 when the flag is true and 1 when it is
                // false.
                int num = (eng) ? 2 : 1;

                // The change goes into the default options of the environment's default formatter,
                // so it affects later output that uses those defaults.
                environment.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions().setInt(ExpressionFormatter.ENGINEERING, num);

                return VoidExpression.VOID;
            } catch (EvaluationException e) {
                throw new InvalidArgumentException("Argument to setEngineering[x] should be boolean.", arg1);
            }
        }
    });

    addFunctionDefinition("setImaginarySymbol", new SingleArgFunction(false) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1)
                throws InvalidArgumentException, CalriraSecurityException {

            // Same global-flag permission check as the other setting functions, done before the
            // argument is checked.
            environment.getSecurityHelper().checkSetGlobalFlag();

            if (!(arg1 instanceof StringExpression))
                throw new InvalidArgumentException("Argument to setImaginarySymbol[str] should be a string.", arg1);

            // Stores the string as the IMAGINARY_NUMBER_SUFFIX formatter option, without checking
            // its content.
            environment.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions().setString(ExpressionFormatter.IMAGINARY_NUMBER_SUFFIX, ((StringExpression)arg1).getString());

            return VoidExpression.VOID;
        }
    });



    addFunctionDefinition("showApproximations", new SingleArgFunction(false) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1)
                throws InvalidArgumentException, CalriraSecurityException {

            environment.getSecurityHelper().checkSetGlobalFlag();

            try {
                // Sets the SHOW_APPROXIMATIONS option of the default formatter from the argument's
                // truth value.
                boolean show = Truth.isTrue(environment, arg1);
                environment.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions().setBoolean(ExpressionFormatter.SHOW_APPROXIMATIONS, show);

                return VoidExpression.VOID;
            } catch (EvaluationException e) {
                throw new InvalidArgumentException("Argument to showApproximations[x] should be boolean.", arg1);
            }
        }
    });

    addFunctionDefinition("rationalAsFloat", new SingleArgFunction(false) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1)
                throws InvalidArgumentException, CalriraSecurityException {

            environment.getSecurityHelper().checkSetGlobalFlag();

            try {
                boolean set = Truth.isTrue(environment, arg1);
                // Sets the RATIONAL_AS_FLOAT option of the default formatter from the argument's
                // truth value.
                environment.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions().setBoolean(ExpressionFormatter.RATIONAL_AS_FLOAT, set);

                return VoidExpression.VOID;
            } catch (EvaluationException e) {
                throw new InvalidArgumentException("Argument to rationalAsFloat[x] should be boolean.", arg1);
            }
        }
    });

    addFunctionDefinition("structureEquals", new DoubleArgFunction(false) {
        @Override
        protected Expression doFunction(Environment environment, Expression arg1, Expression arg2)
                throws EvaluationException {

            // A new matching context is made for each call, so bindings never carry over between
            // calls.
            MatchingContext mc = new BasicMatchingContext();
            // The mark records the context state before matching, so rollbackMatch can return to
            // exactly that point.
            int mark = mc.beginMatch();

            try {
                boolean eq = arg1.structureEquals(arg2, mc, environment, true);
                return CalriraBoolean.create(eq);
            } finally {
                // Rolling back in finally drops any bindings made during the comparison, even when
                // it throws.
                mc.rollbackMatch(mark);
            }
        }
    });


/////////////////////////   Tree inspection functions  ///////////////////////////////

        addFunctionDefinition("type", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException {

                // Returns the expression's own type name string. The argument is not checked.
                return new BasicStringExpression(arg1.getExpressionType());
            }
        });

        SingleArgFunction childCount = new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException {

                // Any expression has a child count; terminals give 0.
                return DimensionlessUnitExpression.construct(arg1.getChildCount());
            }
        };
        addFunctionDefinition("childCount", childCount);
        addFunctionDefinition("getChildCount", childCount);

        DoubleArgFunction child = new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2)
                    throws InvalidArgumentException, EvaluationException {

                int childNum = 0;

                try {
                    // The index is evaluated again explicitly before integer conversion. Children
                    // are numbered from 0.
                    Expression evaluatedArg2 = arg2.evaluate(environment);
                    childNum = getIntegerValue(evaluatedArg2);
                    return arg1.getChild(childNum);
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second argument to child must be integer.", arg1);
                } catch (InvalidChildException e2) {
                    String message;
                    // On a bad index the message states the valid range. Example: with 3 children
                    // it reads "indices 0 to 2".
                    int numChildren = arg1.getChildCount();
                    if (numChildren == 0)
                        message = "no children.";
                    else
                        message = "children with indices 0 to " + (numChildren-1) + ".";

                    // childNum keeps the value that was requested, so the message shows the
                    // offending index.
                    throw new InvalidArgumentException("Attempted to get child " + childNum + " of expression " + environment.format(arg1) + " which has " + message, arg1);

                }

            }
        };

        addFunctionDefinition("child", child);
        addFunctionDefinition("getChild", child);

        SingleArgFunction children = new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException {

                // ExpressionUtils.getChildren builds the list of children.
                return ExpressionUtils.getChildren(arg1);
            }
        };
        addFunctionDefinition("children", children);
        addFunctionDefinition("getChildren", children);

        SingleArgFunction childTypes = new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException {

                return ExpressionUtils.getChildTypes(arg1);
            }
        };
        addFunctionDefinition("childTypes", childTypes);
        addFunctionDefinition("getChildTypes", childTypes);

        SingleArgFunction childrenWithTypes = new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException {

                return ExpressionUtils.getChildrenWithTypes(arg1);
            }
        };
        addFunctionDefinition("childrenWithTypes", childrenWithTypes);
        addFunctionDefinition("getChildrenWithTypes", childrenWithTypes);

        DoubleArgFunction constructExpression = new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2)
                    throws InvalidArgumentException, EvaluationException, CalriraSecurityException {

                ListExpression args;

                // A single non-list argument is wrapped in a one-element list, so the constructor
                // always gets a list of children.
                if (arg2 instanceof ListExpression) {
                    args = (ListExpression) arg2;
                } else {
                    // Wrap single argument into an array.
                    BasicListExpression ret = new BasicListExpression(1);
                    ret.setChild(0, arg2, environment);
                    args = ret;
                }


                // The expression type name must be a string. The wrap above happens before this
                // check.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to constructExpression must be a string.", arg1);

                String exprType = ((StringExpression) arg1).getString();

                // The security helper is asked about this exact type name before anything is
                // built.
                environment.getSecurityHelper().checkConstructExpression(exprType);

                // ExpressionConstructor maps the type name and children to a new expression;
                // expressionConstructors lists the names it knows.
                Expression ret = ExpressionConstructor.construct(exprType, args, environment);

                return ret;
            }
        };
        addFunctionDefinition("constructExpression", constructExpression);

/////////////////////////   Strings  ///////////////////////////////


        addFunctionDefinition("left", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // The length is read before the string check. An InvalidArgumentException
                    // thrown for the string is not caught by the NotAnIntegerException handler.
                    int numChars = getIntegerValue(arg2);

                    if (!(arg1 instanceof StringExpression))
                        throw new InvalidArgumentException("First argument to left[str,len] must be a string.", arg1);

                    String s = ((StringExpression) arg1).getString();

                    // How lengths longer than the string or negative are handled is up to
                    // StringUtils.left.
                    String retvalue = StringUtils.left(s, numChars);

                    return new BasicStringExpression(retvalue);

                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second argument to left[str, len] must be integer.  Value was " + environment.format(arg2), arg2);
                }
            }
        });


        addFunctionDefinition("right", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    int numChars = getIntegerValue(arg2);

                    if (!(arg1 instanceof StringExpression))
                        throw new InvalidArgumentException("First argument to right[str,len] must be a string.", arg1);

                    String s = ((StringExpression) arg1).getString();

                    // The right-hand counterpart, with the same order of checks as left.
                    String retvalue = StringUtils.right(s, numChars);

                    return new BasicStringExpression(retvalue);

                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second argument to right[str, len] must be integer.  Value was " + environment.format(arg2), arg2);
                }

            }
        });


        addFunctionDefinition("indexOf", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                if ((arg1 instanceof StringExpression) && (arg2 instanceof StringExpression)) {
                    String str1 = ((StringExpression) arg1).getString();
                    String str2 = ((StringExpression) arg2).getString();

                    // The search starts at position 0 using StringUtils.indexOf. indexOfRaw uses
                    // String.indexOf instead.
                    int location = StringUtils.indexOf(str1, str2, 0);

                    return DimensionlessUnitExpression.construct(location);
                }

                throw new InvalidArgumentException("Both arguments to indexOf[str, substr] must be strings.", arg1);
            }
        });

        addFunctionDefinition("indexOf", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                if (!((arg1 instanceof StringExpression) && (arg2 instanceof StringExpression)))
                    throw new InvalidArgumentException("First two arguments to indexOf[str, substr, startPos] must be strings.", arg1);

                String str1 = ((StringExpression) arg1).getString();
                String str2 = ((StringExpression) arg2).getString();

                try {
                    int start = getIntegerValue(arg3);

                    // The start position is passed to StringUtils.indexOf unchanged.
                    int location = StringUtils.indexOf(str1, str2, start);

                    return DimensionlessUnitExpression.construct(location);

                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Argument 3 to indexOf[str, substr, len] must be an integer.  Value was " + environment.format(arg3), arg3);
                }

            }
        });


        addFunctionDefinition("indexOfRaw", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                if ((arg1 instanceof StringExpression) && (arg2 instanceof StringExpression)) {
                    String str1 = ((StringExpression) arg1).getString();
                    String str2 = ((StringExpression) arg2).getString();

                    // String.indexOf gives a UTF-16 index, or -1 when the substring is absent.
                    int location = str1.indexOf(str2);

                    return DimensionlessUnitExpression.construct(location);
                }

                throw new InvalidArgumentException("Both arguments to indexOfRaw[str, substr] must be strings.", arg1);
            }
        });


        addFunctionDefinition("indexOfRaw", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                if (!((arg1 instanceof StringExpression) && (arg2 instanceof StringExpression)))
                    throw new InvalidArgumentException("Arguments 1 and 2 to indexOfRaw[str, substr, pos] must be strings.", arg1);

                String str1 = ((StringExpression) arg1).getString();
                String str2 = ((StringExpression) arg2).getString();

                try {
                    int start = getIntegerValue(arg3);

                    // String.indexOf treats a negative start as 0 and gives -1 for a start past
                    // the end.
                    int location = str1.indexOf(str2, start);

                    return DimensionlessUnitExpression.construct(location);

                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Argument 3 to indexOfRaw[str, substr, startPos] must be an integer.", arg1);
                }
            }
        });


        addFunctionDefinition("expressionContains", new DoubleArgFunction(true) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // shouldEvaluateFirst returns false, so both expressions are examined
                    // unevaluated, with a new matching context per call.
                    MatchingContext mc = new BasicMatchingContext();

                    return CalriraBoolean.create(SymbolicUtils.contains(arg1, arg2, mc, environment));
                } catch (InvalidChildException e) {
                    throw new InvalidArgumentException("Invalid child in expressionContains: " + e, arg1);
                }
            }

            @Override
            public boolean shouldEvaluateFirst() {
                return false;
            }
        });

        addFunctionDefinition("freeOf", new DoubleArgFunction(true) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    MatchingContext mc = new BasicMatchingContext();

                    // freeOf shares its setup with expressionContains and delegates to
                    // SymbolicUtils.freeOf.
                    return CalriraBoolean.create(SymbolicUtils.freeOf(arg1, arg2, mc, environment));
                } catch (InvalidChildException e) {
                    throw new InvalidArgumentException("Invalid child in freeOf: " + e, arg1);
                }
            }

            @Override
            public boolean shouldEvaluateFirst() {
                return false;
            }
        });



        addFunctionDefinition("substituteExpression", new TripleArgFunction(true) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // The fourth argument is null and a new matching context is made per call.
                return SymbolicUtils.substitute(arg1, arg2, arg3, null, environment, new BasicMatchingContext());

            }
        });



        addFunctionDefinition("showUndefinedSymbols", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException, CalriraSecurityException {

                environment.getSecurityHelper().checkSetGlobalFlag();

                try {
                    boolean show = Truth.isTrue(environment, arg1);
                    // Sets the SHOW_UNDEFINED_SYMBOLS option. symbolicMode also writes this
                    // option, so the later call wins.
                    environment.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions().setBoolean(ExpressionFormatter.SHOW_UNDEFINED_SYMBOLS, show);

                    return VoidExpression.VOID;
                } catch (EvaluationException e) {
                    throw new InvalidArgumentException("Argument to showUndefinedSymbols[x] should be boolean.", arg1);
                }
            }
        });


        addFunctionDefinition("transformExpression", new SingleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws EvaluationException, CalriraSecurityException {


                // Every transform function checks checkTransformExpression before applying any
                // rule.
                environment.getSecurityHelper().checkTransformExpression();

                try {
                    // The two flags are false/false here; the Trace variants pass true/false and
                    // the Debug variants true/true.
                    return environment.getTransformationRuleManager().applyRules(arg1, false, false, environment);
                } catch (InvalidChildException ice) {
                    throw new InvalidArgumentException("transformExpression: Unexpected InvalidChildException:\n  + ice", arg1);
                }
            }
        });


        addFunctionDefinition("transformExpressionTrace", new SingleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws EvaluationException, CalriraSecurityException {

                environment.getSecurityHelper().checkTransformExpression();

                try {
                    // The same rules as transformExpression, with the first flag true.
                    return environment.getTransformationRuleManager().applyRules(arg1, true, false, environment);
                } catch (InvalidChildException ice) {
                    throw new InvalidArgumentException("transformExpressionTrace: Unexpected InvalidChildException:\n  + ice", arg1);
                }
            }
        });

        addFunctionDefinition("transformExpressionDebug", new SingleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws EvaluationException, CalriraSecurityException {

                environment.getSecurityHelper().checkTransformExpression();

                try {
                    // Both flags true; otherwise identical to transformExpression.
                    return environment.getTransformationRuleManager().applyRules(arg1, true, true, environment);
                } catch (InvalidChildException ice) {
                    throw new InvalidArgumentException("transformExpressionDebug: Unexpected InvalidChildException:\n  + ice", arg1);
                }
            }
        });


        addFunctionDefinition("transformExpression", new DoubleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException, CalriraSecurityException {

                environment.getSecurityHelper().checkTransformExpression();

                try {
                    Expression ret;

                    // A string names one ruleset. A list names several, passed on as given.
                    if (arg1 instanceof StringExpression) {
                        String ruleset = ((StringExpression) arg1).getString();

                        ret = environment.getTransformationRuleManager().applyRules(arg2, ruleset, false, false, environment);
                    } else if (arg1 instanceof ListExpression) {
                        ListExpression rulesets = (ListExpression) arg1;

                        // Any other first argument is rejected with an error naming this function.
                        ret = environment.getTransformationRuleManager().applyRules(arg2, rulesets, false, false, environment);
                    } else {
                        throw new InvalidArgumentException("The first argument to transformExpression[rulesetName, expr] must be a string or array of strings.", this);
                    }

                    return ret;
                } catch (InvalidChildException ice) {
                    throw new InvalidArgumentException("transformExpression: Unexpected InvalidChildException:\n  + ice", arg2);
                }
            }
        });


        addFunctionDefinition("transformExpressionTrace", new DoubleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException, CalriraSecurityException {

                environment.getSecurityHelper().checkTransformExpression();

                try {
                    Expression ret;

                    if (arg1 instanceof StringExpression) {
                        String ruleset = ((StringExpression) arg1).getString();

                        // Same dispatch as the two-argument transformExpression, with flags
                        // true/false.
                        ret = environment.getTransformationRuleManager().applyRules(arg2, ruleset, true, false, environment);
                    } else if (arg1 instanceof ListExpression) {
                        ListExpression rulesets = (ListExpression) arg1;

                        ret = environment.getTransformationRuleManager().applyRules(arg2, rulesets, true, false, environment);
                    } else {
                        throw new InvalidArgumentException("The first argument to transformExpressionTrace[rulesetName, expr] must be a string or array of strings.", this);
                    }

                    return ret;
                } catch (InvalidChildException ice) {
                    throw new InvalidArgumentException("transformExpressionTrace: Unexpected InvalidChildException:\n  + ice", arg2);
                }
            }
        });

        addFunctionDefinition("transformExpressionDebug", new DoubleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException, CalriraSecurityException {

                environment.getSecurityHelper().checkTransformExpression();

                try {
                    Expression ret;

                    if (arg1 instanceof StringExpression) {
                        String ruleset = ((StringExpression) arg1).getString();

                        // Same dispatch again, with both flags true.
                        ret = environment.getTransformationRuleManager().applyRules(arg2, ruleset, true, true, environment);
                    } else if (arg1 instanceof ListExpression) {
                        ListExpression rulesets = (ListExpression) arg1;

                        ret = environment.getTransformationRuleManager().applyRules(arg2, rulesets, true, true, environment);
                    } else {
                        throw new InvalidArgumentException("The first argument to transformExpressionDebug[rulesetName, expr] must be a string or array of strings.", this);
                    }

                    return ret;
                } catch (InvalidChildException ice) {
                    throw new InvalidArgumentException("transformExpressionDebug: Unexpected InvalidChildException:\n  + ice", arg2);
                }
            }
        });


        addFunctionDefinition("symbolicMode", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException, CalriraSecurityException {

                environment.getSecurityHelper().checkSetGlobalFlag();

                try {
                    // Symbolic mode and the undefined-symbol display are set together, as
                    // opposites.
                    boolean symbolic = Truth.isTrue(environment, arg1);
                    environment.setSymbolicMode(symbolic);
                    // Turning symbolic mode on hides undefined symbols, and turning it off shows
                    // them. A later showUndefinedSymbols call can override this.
                    environment.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions().setBoolean(ExpressionFormatter.SHOW_UNDEFINED_SYMBOLS, !symbolic);

                    return VoidExpression.VOID;
                } catch (EvaluationException e) {
                    throw new InvalidArgumentException("Argument to symbolicMode[x] should be boolean.", arg1);
                }
            }
        });


        addFunctionDefinition("isConstant", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws EvaluationException {

                // The value returned by evaluate is not kept; isConstant is asked of the argument
                // object as received.
                arg1.evaluate(environment);

                return CalriraBoolean.create(arg1.isConstant());
            }
        });


        addFunctionDefinition("parseToExpression", new SingleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws CalriraSecurityException, EvaluationException {

                // The string check comes before the security check, so a wrong type is reported
                // even where eval is not allowed.
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("Argument to parseToExpression must be a string.", arg1);

                // This check sits outside the try below, so a security refusal propagates instead
                // of becoming undef.
                environment.getSecurityHelper().checkUnsafeEval();
                Expression expr;

                try {
                    // Any Throwable from parsing or evaluating, including errors, is turned into
                    // undef.
                    expr = environment.eval(((StringExpression) arg1).getString());
                } catch (Throwable t) {
                    expr = UndefExpression.UNDEF;
                }

                return expr;
            }
        });


        addFunctionDefinition("CalriraVersion", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment ) {

                try {
                    // The version class is found by name at run time, so this code compiles even
                    // if that class is absent.
                    Class versionClass = Class.forName("calrira.parser.CalriraVersion");
                    Field f = versionClass.getField("VERSION");
                    // get(null) reads VERSION as a static field; a non-String value would fail the
                    // cast.
                    return new BasicStringExpression((String) f.get(null));
                } catch (ClassNotFoundException cnfe) {
                    System.out.println("Could not find version " + cnfe);
                } catch (NoSuchFieldException nse) {
                    System.out.println("Could not find version " + nse);
                } catch (IllegalAccessException iae) {
                    System.out.println("Could not find version " + iae);
                }


                // All three reflective failures print a note and end here with a fixed message.
                return new BasicStringExpression("No version number compiled in.");
            }
        });

        addFunctionDefinition("CalriraGeneration", new ZeroArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment ) {
                // Always returns the constant 0.
                return DimensionlessUnitExpression.construct(0);
            }
        });


        addFunctionDefinition("deepCopy", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws EvaluationException {

                // Non-copyable values come back as the same object. Copyable ones are copied with
                // Integer.MAX_VALUE as the argument.
                return (arg1 instanceof DeepCopyable) ? ((DeepCopyable) arg1).deepCopy(Integer.MAX_VALUE) : arg1;
            }
        });

        addFunctionDefinition("showDimensionName", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1)
                    throws InvalidArgumentException, CalriraSecurityException {

                environment.getSecurityHelper().checkSetGlobalFlag();

                try {
                    boolean show = Truth.isTrue(environment, arg1);
                    // Sets the SHOW_DIMENSION_NAME option of the default formatter, after the
                    // permission check.
                    environment.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions().setBoolean(ExpressionFormatter.SHOW_DIMENSION_NAME, show);

                    return VoidExpression.VOID;
                } catch (EvaluationException e) {
                    throw new InvalidArgumentException("Argument to showDimensionName[x] should be boolean.", arg1);
                }
            }
        });


        addFunctionDefinition("setDimensionNameDelimiters", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2)
                    throws EvaluationException {

                // The permission check comes before the argument check, as in the other global
                // setters.
                environment.getSecurityHelper().checkSetGlobalFlag();

                // The delimiters are set through a static method on BasicExpressionFormatter, not
                // through the environment's default options as the other display settings are.
                if ((arg1 instanceof StringExpression) && (arg2 instanceof StringExpression))
                    BasicExpressionFormatter.setDimensionNameDelimiters(((StringExpression) arg1).getString(),
                                                                        ((StringExpression) arg2).getString());
                else
                    throw new InvalidArgumentException("Arguments to setDimensionNameDelimiters must be strings.", arg1);

                return VoidExpression.VOID;
            }
        });

        @SuppressWarnings("MethodMayBeStatic")
        class FunctionsFunction extends ZeroArgFunction {
            FunctionsFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment ) throws EvaluationException {
                // Lists every function descriptor in the environment's function manager, turned
                // into expressions by FunctionDescriptorExpressionFactory.
                return new EnumerationWrapper<>(environment.getFunctionManager().getFunctionDescriptors(),
                                                              FunctionDescriptorExpressionFactory.INSTANCE);
            }
        }
        addFunctionDefinition("functions", new FunctionsFunction());


        @SuppressWarnings("MethodMayBeStatic")
        class RawFunctionsFunction extends ZeroArgFunction {
            RawFunctionsFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment ) throws EvaluationException {
                // Same enumeration as functions; only the factory differs,
                // IdentityExpressionFactory.
                return new EnumerationWrapper<>(environment.getFunctionManager().getFunctionDescriptors(),
                                                              IdentityExpressionFactory.INSTANCE);
            }
        }
        addFunctionDefinition("rawFunctions", new RawFunctionsFunction());


        class IsDefinedFunction extends SingleArgFunction {
            IsDefinedFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {

                CalriraBoolean ret;

                // The argument arrives unevaluated. A bare symbol is checked by name, so asking
                // about an undefined name does not first fail on evaluation.
                if (arg instanceof SymbolExpression) {
                    String name = ((SymbolExpression) arg).getName();

                    ret = CalriraBoolean.create(environment.isSymbolDefined(name));
                } else {
                    // Any other argument is evaluated and must yield a string holding the name.
                    Expression arg1 = arg.evaluate(environment);
                    String name;
                    if (arg1 instanceof StringExpression) {
                        name = ((StringExpression) arg1).getString();
                    } else {
                        throw new InvalidArgumentException("Argument to isDefined[x] should be a variable name or string.", arg1);
                    }

                    ret = CalriraBoolean.create(environment.isSymbolDefined(name));
                }

                return ret;
            }

            @Override
            public boolean shouldEvaluateFirst() {
                return false;
            }
        }
        addFunctionDefinition("isDefined", new IsDefinedFunction());


        class IsVariableDefinedFunction extends SingleArgFunction {
            IsVariableDefinedFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {

                CalriraBoolean ret;

                if (arg instanceof SymbolExpression) {
                    String name = ((SymbolExpression) arg).getName();

                    // Same argument handling as isDefined, but asks isVariableDefined instead of
                    // isSymbolDefined.
                    ret = CalriraBoolean.create(environment.isVariableDefined(name));
                } else {
                    Expression arg1 = arg.evaluate(environment);
                    String name;
                    if (arg1 instanceof StringExpression) {
                        name = ((StringExpression) arg1).getString();
                    } else {
                        throw new InvalidArgumentException("Argument to isVariableDefined[x] should be a variable name or string.", arg1);
                    }

                    ret = CalriraBoolean.create(environment.isVariableDefined(name));
                }

                return ret;
            }

            @Override
            public boolean shouldEvaluateFirst() {
                return false;
            }
        }
        addFunctionDefinition("isVariableDefined", new IsVariableDefinedFunction());


        addFunctionDefinition("sleep", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws EvaluationException {

                // The unit "ns" is used for the conversion. If it is not defined, a message is
                // printed and no sleep happens.
                Unit ns = environment.getUnitManager().getUnit("ns");
                if (ns == null) {
                    environment.outputln("In sleep[] function:  Could not get unit 'ns' (for nanoseconds.)  Unable to sleep.");
                    return VoidExpression.VOID;
                }

                // getUnitValue throws InvalidArgumentException for non-units.
                Unit time = getUnitValue(arg);

                long nanos = 0;

                try {
                    // Dividing by one nanosecond gives a dimensionless count only when the
                    // argument is a time.
                    Unit u = UnitMath.divide(time, ns);

                    if (!UnitMath.isDimensionless(u)) {
                        throw new InvalidArgumentException("Argument to sleep[time] must have dimensions of time.  Value was " + environment.format(arg), arg);
                    }

                    // Now convert to a long number of nanoseconds.
                    try {
                        // The count is rounded up, so any fraction of a nanosecond adds one. If
                        // the conversion fails, the count stays 0.
                        nanos = UnitMath.getLongValue(UnitMath.ceil(u));
                    } catch (NotAnIntegerException | ConformanceException e) {
                        // The sleep time stays at zero.
                    }

                } catch (NumericException e) {
                    throw new InvalidArgumentException("Argument to sleep[time] must be a real number with dimensions of time.  Value was " + environment.format(arg), arg);
                }

                // Splits nanoseconds for Thread.sleep(long, int). Example: 1.5 ms is 1,500,000 ns,
                // giving 1 ms and 500,000 ns.
                long millis = nanos / 1000000L; // 1000000 nanos / millisecond.

                // The remainder is always in 0..999,999, the range Thread.sleep accepts for its
                // nanosecond argument.
                int localNanos = (int) (nanos - (millis * 1000000L));

                try {
                    // An interrupt ends the sleep early without an error, and the function still
                    // returns VOID.
                    Thread.sleep(millis, localNanos);
                } catch (InterruptedException ie) {
                    // do nothing
                }

                return VoidExpression.VOID;
            }
        });


        /** Function to list all the methods available for an object */
        class MethodsFunction extends SingleArgFunction {
            MethodsFunction() {
                super(false);
            }

            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {
                // Only CalriraObject values have methods; anything else is an error.
                if (!(arg instanceof CalriraObject)) {
                    throw new InvalidArgumentException("Argument to methods is not an object.  Object was " + environment.format(arg), this);
                }

                BasicListExpression ret = new BasicListExpression(0);

                // A null function source or a null descriptor enumeration gives an empty list.
                FunctionSource src = ((CalriraObject)arg).getFunctionSource(environment);

                if (src != null) {
                    Enumeration<FunctionDescriptor> e = src.getFunctionDescriptors();
                    if (e != null) {
                        while (e.hasMoreElements()) {
                            FunctionDescriptor desc = e.nextElement();

                            // Each descriptor is formatted by the environment and prefixed with a
                            // newline.
                            ret.appendChild(new BasicStringExpression("\n" + environment.format(desc)));
                        }
                    }
                }

                return ret;
            }
        }
        addFunctionDefinition("methods", new MethodsFunction());



        addFunctionDefinition("getSymbols", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws EvaluationException {

                // Returns what SymbolicUtils.getSymbols collects from the expression.
                return SymbolicUtils.getSymbols(arg);
            }
        });

        addFunctionDefinition("getSymbolsByComplexity", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws EvaluationException {

                // Unlike getSymbols, the ordering by complexity needs the environment.
                return SymbolicUtils.getSymbolsByComplexity(arg, environment);
            }
        });


        addFunctionDefinition("getFunctionCalls", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws EvaluationException {

                // Returns the function calls that SymbolicUtils.getFunctionCalls finds.
                return SymbolicUtils.getFunctionCalls(arg);
            }
        });


        addFunctionDefinition("union", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // Two sets are merged by SetUtils.union. Otherwise units and dates are tried; any
                // other pair reaches the final error.
                if ((arg1 instanceof SetExpression) && (arg2 instanceof SetExpression)) {
                    return SetUtils.union((SetExpression) arg1,
                                          (SetExpression) arg2,
                                          environment);
                } else {

                    try {
                        // Unit union and date union go through UnitMath.union and DateMath.union;
                        // numeric and conformance failures become argument errors.
                        if ((arg1 instanceof UnitExpression) && (arg2 instanceof UnitExpression)) {
                            return BasicUnitExpression.construct(UnitMath.union(((UnitExpression) arg1).getUnit(),
                                                                                ((UnitExpression) arg2).getUnit()));
                        } else if ((arg1 instanceof DateExpression) && (arg2 instanceof DateExpression)) {
                            return new BasicDateExpression(DateMath.union(((DateExpression) arg1).getCalriraDate(),
                                                                    ((DateExpression) arg2).getCalriraDate()));
                        }
                    } catch (NumericException ne) {
                        throw new InvalidArgumentException("Arguments to union[" + environment.format(arg1) + ", " + environment.format(arg2) +
                                                           "] caused NumericException:\n  " + ne, this);
                    } catch (ConformanceException ce) {
                        throw new InvalidArgumentException("Arguments to union[" + environment.format(arg1) + ", " + environment.format(arg2) +
                                                           "] were not conformal:\n  " + ce, this);
                    }

                    // Reached when the pair is not two sets, two units or two dates.
                    throw new InvalidArgumentException("Arguments to union[a,b] must both be sets or both conformal units.  Arguments were " +
                                                       environment.format(arg1) + " and " + environment.format(arg2) + ".", this);
                }
            }

        });

        addFunctionDefinition("intersection", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // Same type dispatch as union, using the intersection operations.
                if ((arg1 instanceof SetExpression) && (arg2 instanceof SetExpression)) {
                    return SetUtils.intersection((SetExpression) arg1,
                                                 (SetExpression) arg2,
                                                 environment);
                } else {

                    try {
                        if ((arg1 instanceof UnitExpression) && (arg2 instanceof UnitExpression)) {
                            return BasicUnitExpression.construct(UnitMath.intersection(((UnitExpression) arg1).getUnit(),
                                                                                       ((UnitExpression) arg2).getUnit()));
                        } else if ((arg1 instanceof DateExpression) && (arg2 instanceof DateExpression)) {
                            return new BasicDateExpression(DateMath.intersection(((DateExpression) arg1).getCalriraDate(),
                                                                    ((DateExpression) arg2).getCalriraDate()));
                        }
                    } catch (NumericException e) {
                        // Unlike union, a NumericException here gives undef instead of an error.
                        return UndefExpression.UNDEF;
                    } catch (ConformanceException ce) {
                        throw new InvalidArgumentException("Arguments to intersection[a,b] were not conformal.  Arguments were [" +
                                                           environment.format(arg1) + "," + environment.format(arg2) + "]", this);
                    }

                    throw new InvalidArgumentException("Arguments to intersection[a,b] must both be sets or both conformal units.  Arguments were [" +
                                                       environment.format(arg1) + "," + environment.format(arg2) + "]", this);
                }
            }
        });


        addFunctionDefinition("setsIntersect", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                if ((arg1 instanceof SetExpression) && (arg2 instanceof SetExpression)) {
                    // Sets only; the result is a Calrira boolean from SetUtils.setsIntersect.
                    return CalriraBoolean.create(
                            SetUtils.setsIntersect((SetExpression) arg1,
                                                   (SetExpression) arg2,
                                                   environment));
                }

                throw new InvalidArgumentException("Arguments to setsIntersect[a,b] must both be sets.", this);
            }
        });


        addFunctionDefinition("setDifference", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // Both sides are coerced with SetUtils.toSet first, so arrays and other
                    // convertible values work. A failed coercion is reported with both arguments.
                    return SetUtils.difference(SetUtils.toSet(arg1, environment), SetUtils.toSet(arg2, environment), environment);
                } catch (InvalidArgumentException e) {
                    throw new InvalidArgumentException("Arguments to setDifference[a,b] must both be sets, or must be coercible into sets.  Arguments were " +
                                                       environment.format(arg1) + ", " +
                                                       environment.format(arg2), this);
                }
            }
        });

        addFunctionDefinition("symmetricDifference", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // Same coercion as setDifference, then SetUtils.symmetricDifference.
                    return SetUtils.symmetricDifference(SetUtils.toSet(arg1, environment), SetUtils.toSet(arg2, environment), environment);
                } catch (InvalidArgumentException e) {
                    throw new InvalidArgumentException("Arguments to symmetricDifference[a,b] must both be sets, or must be coercible into sets.  Arguments were " +
                                                       environment.format(arg1) + ", " +
                                                       environment.format(arg2), this);
                }
            }
        });


        addFunctionDefinition("isSubset", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                if ((arg1 instanceof SetExpression) && (arg2 instanceof SetExpression)) {
                    // The false flag asks for an ordinary subset test; isProperSubset passes true.
                    return CalriraBoolean.create(
                            SetUtils.isSubset((SetExpression) arg1,
                                              (SetExpression) arg2, false,
                                              environment));
                }

                throw new InvalidArgumentException("Arguments to isSubset[a,b] must both be sets.", this);
            }
        });

        addFunctionDefinition("isProperSubset", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                if ((arg1 instanceof SetExpression) && (arg2 instanceof SetExpression)) {
                    // The true flag requests a proper subset test from the same SetUtils.isSubset.
                    return CalriraBoolean.create(SetUtils.isSubset((SetExpression) arg1,
                                                                 (SetExpression) arg2, true,
                                                                 environment));
                }

                throw new InvalidArgumentException("Arguments to isProperSubset[a,b] must both be sets.", this);
            }
        });


        addFunctionDefinition("URLEncode", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // The encoding name is the second string. An unknown encoding comes back as
                // UnsupportedEncodingException and is reported.
                if ((arg1 instanceof StringExpression) && (arg2 instanceof StringExpression)) {

                    String value = ((StringExpression) arg1).getString();
                    String enc = ((StringExpression) arg2).getString();

                    try {
                        return new BasicStringExpression(TempURLEncoder.encode(value, enc));
                    } catch (UnsupportedEncodingException uee) {
                        throw new InvalidArgumentException("Unsupported encoding in call to URLEncode:\n  " + uee, this);
                    }
                }

                throw new InvalidArgumentException("Arguments to URLEncode must both be strings, with the second being a valid encoding type.", this);
            }
        });


        addFunctionDefinition("repeat", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // A non-string first argument skips the body and reaches the generic error at
                    // the end.
                    if (arg1 instanceof StringExpression) {
                        int times = getIntegerValue(arg2);

                        // Zero is accepted and gives whatever StringUtils.repeat returns for zero
                        // copies; only negative counts are rejected. This throw is not caught by
                        // the NotAnIntegerException handler.
                        if (times < 0) {
                            throw new InvalidArgumentException("Second argument to repeat[str, times] must be a positive integer.  Value was " + times + ".", this);
                        }

                        String str = ((StringExpression) arg1).getString();

                        return new BasicStringExpression(StringUtils.repeat(str, times));
                    }
                } catch (NotAnIntegerException e) {
                    // Fall through to exception.
                }

                throw new InvalidArgumentException("Arguments to repeat[str, times] must be [string, int].", this);
            }
        });


        addFunctionDefinition("padLeft", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                String str;

                // Non-string values are padded as their formatted text.
                if (arg1 instanceof StringExpression)
                    str = ((StringExpression) arg1).getString();  // If it's a string, we'll use it without the quotes.
                else
                    str = environment.format(arg1);           // Otherwise, format() it.


                // A non-string pad character or a width that is not an integer falls through to
                // the generic error at the end.
                if (arg3 instanceof StringExpression) {
                    try {
                        int width = getIntegerValue(arg2);

                        // A width of 0 is accepted; only negative widths are rejected.
                        if (width < 0) {
                            throw new InvalidArgumentException("Second argument to padLeft[str, width, padChar] must be a positive integer.  Value was " + width + ".", this);
                        }

                        String padChar = ((StringExpression) arg3).getString();

                        // The pad string must hold exactly one codepoint, so a surrogate pair
                        // counts as a single character.
                        int numCodePointsInPadChar = StringUtils.length(padChar);
                        if (numCodePointsInPadChar != 1) {
                            throw new InvalidArgumentException("Third argument to padLeft[str, width, padChar] must be a single-character string.  Value was \"" + padChar + "\".", this);
                        }

                        // The pad character is passed on as a codepoint, not as a char.
                        int padCharInt = StringUtils.codePointAt(padChar, 0);

                        return new BasicStringExpression(StringUtils.padLeft(str, width, padCharInt));
                    } catch (NotAnIntegerException e) {
                        // Fall through to exception.
                    }
                }

                throw new InvalidArgumentException("Arguments to padLeft[str, width, padChar] must be [string, int, string].", this);
            }
        });


        addFunctionDefinition("padRight", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                String str;

                // Same validation as padLeft, with padding added on the right by
                // StringUtils.padRight.
                if (arg1 instanceof StringExpression)
                    str = ((StringExpression) arg1).getString();  // If it's a string, we'll use it without the quotes.
                else
                    str = environment.format(arg1);           // Otherwise, format() it.


                if (arg3 instanceof StringExpression) {
                    try {
                        int width = getIntegerValue(arg2);

                        if (width < 0) {
                            throw new InvalidArgumentException("Second argument to padRight[str, width, padChar] must be a positive integer.  Value was " + width + ".", this);
                        }

                        String padChar = ((StringExpression) arg3).getString();

                        int numCodePointsInPadChar = StringUtils.length(padChar);
                        if (numCodePointsInPadChar != 1) {
                            throw new InvalidArgumentException("Third argument to padRight[str, width, padChar] must be a single-character string.  Value was \"" + padChar + "\".", this);
                        }

                        int padCharInt = StringUtils.codePointAt(padChar, 0);

                        return new BasicStringExpression(StringUtils.padRight(str, width, padCharInt));
                    } catch (NotAnIntegerException e) {
                        // Fall through to exception.
                    }
                }

                throw new InvalidArgumentException("Arguments to padRight[str, width, padChar] must be [string, int, string].", this);
            }
        });


        addFunctionDefinition("makeArray", new TripleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws InvalidArgumentException, EvaluationException {

                // The dimensions must be a list; ArrayUtils.makeArray also receives the second and
                // third arguments.
                if (arg1 instanceof ListExpression) {
                    try {
                        ListExpression dims = (ListExpression) arg1;

                        // An InvalidArgumentException from makeArray is replaced by the message
                        // below. Other EvaluationExceptions propagate.
                        return ArrayUtils.makeArray(dims, arg2, arg3, environment);
                    } catch (InvalidArgumentException e) {
                        // Fall through.
                    }
                }

                throw new InvalidArgumentException("First argument to makeArray must be an array of integers indicating the dimensions of the array, such as [2,3].  Value was " + environment.format(arg1), arg1);
            }
        });


        addFunctionDefinition("makeArray", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws InvalidArgumentException, EvaluationException {

                if (arg1 instanceof ListExpression) {
                    try {
                        ListExpression dims = (ListExpression) arg1;

                        // The two-argument form passes null in place of the third argument.
                        return ArrayUtils.makeArray(dims, arg2, null, environment);
                    } catch (InvalidArgumentException e) {
                        // Fall through.
                    }
                }

                throw new InvalidArgumentException("First argument to makeArray must be an array of integers indicating the dimensions of the array, such as [2,3].  Value was " + environment.format(arg1), arg1);
            }
        });


        addFunctionDefinition("makeArray", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws InvalidArgumentException {

                if (arg1 instanceof ListExpression) {
                    try {
                        ListExpression dims = (ListExpression) arg1;

                        // With only dimensions, both extra arguments are null. This form also
                        // swallows EvaluationException, so every failure gets the same message.
                        return ArrayUtils.makeArray(dims, null, null, environment);
                    } catch (InvalidArgumentException e) {
                        // Fall through.
                    } catch (EvaluationException ee) {
                        // Fall through.
                    }
                }

                throw new InvalidArgumentException("First argument to makeArray must be an array of integers indicating the dimensions of the array, such as [2,3].  Value was " + environment.format(arg1), arg1);
            }
        });


        // Creates and returns a toString of its argument.  If that argument is a
        // StringExpression already, it returns exactly the same object.
        addFunctionDefinition("toString", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) {
                if (!(arg instanceof StringExpression))
                    return new BasicStringExpression(environment.format(arg));
                else
                    return arg;
            }
        });


        addFunctionDefinition("getBoundingBox", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws InvalidArgumentException {

                // Only graphics expressions have a drawable with a bounding box.
                if (!(arg instanceof GraphicsExpression))
                    throw new InvalidArgumentException("Argument to getBoundingBox() should be a GraphicsExpression.  Value was " + environment.format(arg), arg);

                BoundingBox bbox = ((GraphicsExpression) arg).getDrawable().getBoundingBox();

                // A drawable without a bounding box gives undef.
                if (bbox == null)
                    return UndefExpression.UNDEF;

                // The list is ordered [left, top, right, bottom], each value wrapped as a unit
                // expression.
                BasicListExpression ret = new BasicListExpression(4);
                ret.appendChild(BasicUnitExpression.construct(bbox.getLeft()));
                ret.appendChild(BasicUnitExpression.construct(bbox.getTop()));
                ret.appendChild(BasicUnitExpression.construct(bbox.getRight()));
                ret.appendChild(BasicUnitExpression.construct(bbox.getBottom()));

                return ret;
            }
        });



    ///////////////////////////////////////////////////////////////////
    //               Array slicing and remove functions
    ////////////////////////////////////////////////////////////////////

        addFunctionDefinition("slice", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression start, Expression end) throws EvaluationException {
                // Slicing by start and end positions is done in ExpressionUtils.slice.
                return ExpressionUtils.slice(arg1, start, end, environment);
            }
        });


        addFunctionDefinition("sliceLength", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression start, Expression length) throws EvaluationException {
                // The same as slice, but with a start and a length.
                return ExpressionUtils.sliceLength(arg1, start, length, environment);
            }
        });


        addFunctionDefinition("removeSlice", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression start, Expression end) throws EvaluationException {

                // The input is converted with ArrayUtils.toArray before removing the range, so
                // non-list collections are accepted.
                return ArrayUtils.remove(ArrayUtils.toArray(arg1, environment), start, end, environment);
            }
        });


        addFunctionDefinition("removeSliceLength", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression start, Expression length) throws EvaluationException {


                // The start-and-length version of removeSlice.
                return ArrayUtils.removeLength(ArrayUtils.toArray(arg1, environment), start, length, environment);
            }
        });


        // Returns the hash code of this object, if it is a HashingExpression
        addFunctionDefinition("hashCode", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws InvalidArgumentException {

                // Only HashingExpression values report a hash code; everything else gives undef.
                if (arg instanceof HashingExpression)
                    return DimensionlessUnitExpression.construct(((HashingExpression) arg).hashCode());
                else
                    return UndefExpression.UNDEF;
            }
        });


        addFunctionDefinition("map", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                // map and mapList both call MapFunction.map. The third argument is false for map
                // and true for mapList.
                return MapFunction.map(arg1, arg2, false, null, environment);
            }
        });


        addFunctionDefinition("mapList", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                // The two-argument mapList passes null as the extra argument.
                return MapFunction.map(arg1, arg2, true, null, environment);
            }
        });

        addFunctionDefinition("mapList", new TripleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {
                // The three-argument mapList forwards arg3 as the extra argument.
                return MapFunction.map(arg1, arg2, true, arg3, environment);
            }
        });


        addFunctionDefinition("getFunction", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2) throws EvaluationException {
                String functionName = null;
                int numArgs = -1;

                try {
                    // A non-string name skips the lookup and reaches the final error.
                    if (arg1 instanceof StringExpression) {
                        functionName = ((StringExpression) arg1).getString();
                        numArgs = getIntegerValue(arg2);

                        // getBestMatch chooses among overloads by argument count, for example
                        // "sort" with 2.
                        FunctionDefinition ret = env.getFunctionManager().getBestMatch(functionName, numArgs, env);
                        Expression retval;

                        if (ret instanceof FunctionDefinition) {
                            // A found definition is wrapped in a FunctionDescriptor under the
                            // requested name. A null result gives undef.
                            retval = new FunctionDescriptor(functionName, ret);
                        } else {
                            if (ret != null)
                                env.outputln("Hmmm... getFunction[" + functionName + "," + numArgs + "] returned " + ret.getClass().getName());

                            retval = UndefExpression.UNDEF;
                        }
                        return retval;
                    }
                } catch (RequiresArgumentsException rae) {
                    // When the count alone cannot choose a definition, a note is printed and
                    // control reaches the final error.
                    env.outputln("Hmmm... getFunction[" + functionName + "," + numArgs + "] requires arguments to disambiguate which function you want.  This is not yet implemented.");
                } catch (NotAnIntegerException e) {
                    // don't do anything.
                }

                // Reached on a non-string name, a non-integer count or an ambiguous lookup.
                throw new InvalidArgumentException("Arguments to getFunction should be [funcname, numArgs]", this);
            }
        });


        addFunctionDefinition("zip", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // The two-argument zip passes true and undef for both of the last two options.
                return ArrayUtils.zip(arg1, arg2, true, UndefExpression.UNDEF, UndefExpression.UNDEF, environment);
            }
        });

        addFunctionDefinition("zip", new FourArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3, Expression arg4) throws EvaluationException {

                // The four-argument form passes arg3 and arg4 where the two-argument form passes
                // undef.
                return ArrayUtils.zip(arg1, arg2, true, arg3, arg4, environment);
            }
        });


        addFunctionDefinition("isArray", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                // The type predicates that follow each wrap one ExpressionUtils test in a Calrira
                // boolean.
                return CalriraBoolean.create(ExpressionUtils.isArray(arg1));
            }

        });


        addFunctionDefinition("isDict", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                return CalriraBoolean.create(ExpressionUtils.isDictionary(arg1));
            }

        });


        addFunctionDefinition("isSet", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                return CalriraBoolean.create(ExpressionUtils.isSet(arg1));
            }
        });


        addFunctionDefinition("isDate", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                return CalriraBoolean.create(ExpressionUtils.isDate(arg1));
            }
        });


        addFunctionDefinition("isString", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                return CalriraBoolean.create(ExpressionUtils.isString(arg1));
            }
        });


        addFunctionDefinition("isFunction", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                return CalriraBoolean.create(ExpressionUtils.isFunction(arg1));
            }
        });

        addFunctionDefinition("isEnumerating", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                return CalriraBoolean.create(ExpressionUtils.isEnumerating(arg1));
            }
        });


        addFunctionDefinition("parseJSON", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1) throws InvalidArgumentException {

                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("Argument to parseJSON should be a string.", arg1);

                // The JSON text is parsed by JSONUtils.parseString with the environment.
                return JSONUtils.parseString(((StringExpression)arg1).getString(), env);
            }
        });

        addFunctionDefinition("toASCII", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression orig) throws InvalidArgumentException {

                if (!(orig instanceof StringExpression))
                    throw new InvalidArgumentException("Argument to toASCII should be a string.", orig);

                String origString = ((StringExpression)orig).getString();
                String newString = StringUtils.toASCII(origString);
                // A reference check: if StringUtils.toASCII hands back the same String object, the
                // original expression is returned and no new one is built.
                if (origString == newString)
                    return orig;
                else
                    return new BasicStringExpression(newString);
            }
        });


        addFunctionDefinition("format", new TwoArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2) throws InvalidArgumentException {

                if (!(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Second argument to format[expr, format] should be a string.", arg2);

                // The second argument names a formatter, and env.format uses that formatter for
                // the first.
                return new BasicStringExpression(env.format(arg1, ((StringExpression)arg2).getString()));
            }
        });


        addFunctionDefinition("formatters", new ZeroArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env) throws EvaluationException {

                Enumeration<String> e = env.getExpressionFormatterManager().getNames();
                // Builds one [name, description] pair per registered formatter.
                BasicListExpression retval = new BasicListExpression(2);


                while (e.hasMoreElements()) {
                    BasicListExpression tmp = new BasicListExpression(2);

                    String name = e.nextElement();
                    // Names are interned expressions; descriptions are new string expressions.
                    tmp.appendChild(BasicStringExpression.intern(name));

                    // The description comes from the formatter info registered under that name.
                    String descr = env.getExpressionFormatterManager().getFormatterInfo(name).getDescription();
                    tmp.appendChild(new BasicStringExpression(descr));
                    retval.appendChild(tmp);
                }

                return retval;
            }
        });


        addFunctionDefinition("expressionConstructors", new ZeroArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env) throws EvaluationException {

                // Lists the type names ExpressionConstructor accepts, the names
                // constructExpression takes.
                Enumeration<String> e = ExpressionConstructor.getNames();
                BasicListExpression retval = new BasicListExpression(0);


                while (e.hasMoreElements()) {
                    retval.appendChild(BasicStringExpression.intern(e.nextElement()));
                }

                return retval;
            }
        });


        addFunctionDefinition("inputForm", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg) throws InvalidArgumentException {

                // Formats with the formatter named by InputFormatterInfo.
                return new BasicStringExpression(env.format(arg, InputFormatterInfo.INSTANCE.getName()));
            }
        });

        addFunctionDefinition("inputFormUnicode", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg) throws InvalidArgumentException {

                // Same as inputForm, but through the Unicode input formatter.
                return new BasicStringExpression(env.format(arg, UnicodeInputFormatterInfo.INSTANCE.getName()));
            }
        });

        addFunctionDefinition("outputForm", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg) throws InvalidArgumentException {

                // Formats with the formatter named by OutputFormatterInfo.
                return new BasicStringExpression(env.format(arg, OutputFormatterInfo.INSTANCE.getName()));
            }
        });


        // remove is select with the final flag false; see the select definitions.
        addFunctionDefinition("remove", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // arg1 is array, arg2 is remove criteria.
                return SelectFunction.select(arg1,
                                             arg2,
                                             null,
                                             environment,
                                             false);
            }
        });


        addFunctionDefinition("remove", new TripleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // arg1 is array, arg2 is remove function, arg3 is extra argument.
                return SelectFunction.select(arg1,
                                             arg2,
                                             arg3,
                                             environment,
                                             false);
            }
        });


        addFunctionDefinition("getExponent", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2) throws EvaluationException {

                // The exponent found by ExpressionUtils.getExponent is returned as a dimensionless
                // number.
                return DimensionlessUnitExpression.construct(ExpressionUtils.getExponent(arg1, arg2, env));
            }
        });


        @SuppressWarnings("MethodMayBeStatic")
        class GraphemeListFunction extends SingleArgFunction {
            GraphemeListFunction() {
                super(true);
            }

            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {
                if (!(arg instanceof StringExpression))
                    throw new InvalidArgumentException("Arguments to graphemeList[str] must be a string.  Argument was: " + environment.format(arg), this);

                // Returns BreakEnumeration's grapheme enumeration of the string.
                return BreakEnumeration.getGraphemeEnumeration(((StringExpression) arg).getString());
            }
        }

        addFunctionDefinition("graphemeList", new GraphemeListFunction());

        addFunctionDefinition("graphemeLength", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {
                if (!(arg instanceof StringExpression))
                    throw new InvalidArgumentException("Arguments to graphemeLength[str] must be a string.  Argument was: " + environment.format(arg), this);

                // Grapheme counting takes the environment, unlike the list form.
                return DimensionlessUnitExpression.construct(BreakEnumeration.getGraphemeCount(((StringExpression) arg).getString(), environment));
            }
        });

        addFunctionDefinition("wordList", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {
                if (!(arg instanceof StringExpression))
                    throw new InvalidArgumentException("Arguments to wordList[str] must be a string.  Argument was: " + environment.format(arg), this);

                // Word breaks without a locale argument.
                return BreakEnumeration.getWordEnumeration(((StringExpression) arg).getString());
            }
        });

        addFunctionDefinition("wordList", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to wordList[str, language] must be a string.  Argument was: " + environment.format(arg1), this);

                Locale locale;
                // A locale comes from a string through LocaleFactory, or from a JavaObject holding
                // a Locale. Anything else is rejected.
                if (arg2 instanceof StringExpression)
                    locale = LocaleFactory.getInstance(((StringExpression)arg2).getString());
                else if ((arg2 instanceof JavaObject) && (((JavaObject)arg2).getObject()) instanceof Locale)
                    locale = (Locale) ((JavaObject) arg2).getObject();
                else
                    throw new InvalidArgumentException("Second argument to wordList[str, language] must be a string indicating a locale or a java.util.Locale object.  Argument was: " + environment.format(arg2), this);

                return BreakEnumeration.getWordEnumeration(((StringExpression) arg1).getString(), locale);
            }
        });


        addFunctionDefinition("sentenceList", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {
                if (!(arg instanceof StringExpression))
                    throw new InvalidArgumentException("Arguments to sentenceList[str] must be a string.  Argument was: " + environment.format(arg), this);

                // Sentence breaks without a locale argument.
                return BreakEnumeration.getSentenceEnumeration(((StringExpression) arg).getString());
            }
        });

        addFunctionDefinition("sentenceList", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to sentenceList[str, language] must be a string.  Argument was: " + environment.format(arg1), this);

                Locale locale;
                // Same locale handling as wordList.
                if (arg2 instanceof StringExpression)
                    locale = LocaleFactory.getInstance(((StringExpression)arg2).getString());
                else if ((arg2 instanceof JavaObject) && (((JavaObject)arg2).getObject()) instanceof Locale)
                    locale = (Locale) ((JavaObject) arg2).getObject();
                else
                    throw new InvalidArgumentException("Second argument to sentenceList[str, language] must be a string indicating a locale or a java.util.Locale object.  Argument was: " + environment.format(arg2), this);

                return BreakEnumeration.getSentenceEnumeration(((StringExpression) arg1).getString(), locale);
            }
        });


        addFunctionDefinition("lineBreakList", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {
                if (!(arg instanceof StringExpression))
                    throw new InvalidArgumentException("Arguments to lineBreakList[str] must be a string.  Argument was: " + environment.format(arg), this);

                // Line-break positions without a locale argument.
                return BreakEnumeration.getLineBreakEnumeration(((StringExpression) arg).getString());
            }
        });

        addFunctionDefinition("lineBreakList", new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                if (!(arg1 instanceof StringExpression))
                    throw new InvalidArgumentException("First argument to lineBreakList[str, language] must be a string.  Argument was: " + environment.format(arg1), this);

                Locale locale;
                // Same locale handling as wordList.
                if (arg2 instanceof StringExpression)
                    locale = LocaleFactory.getInstance(((StringExpression)arg2).getString());
                else if ((arg2 instanceof JavaObject) && (((JavaObject)arg2).getObject()) instanceof Locale)
                    locale = (Locale) ((JavaObject) arg2).getObject();
                else
                    throw new InvalidArgumentException("Second argument to lineBreakList[str, language] must be a string indicating a locale or a java.util.Locale object.  Argument was: " + environment.format(arg2), this);

                return BreakEnumeration.getLineBreakEnumeration(((StringExpression) arg1).getString(), locale);
            }
        });


        addFunctionDefinition("reverseWords", new SingleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg ) throws EvaluationException {
                if (!(arg instanceof StringExpression))
                    throw new InvalidArgumentException("Arguments to reverseWords[str] must be a string.  Argument was: " + environment.format(arg), this);

                // Word reordering is done by BreakEnumeration.reverseWords.
                return new BasicStringExpression(BreakEnumeration.reverseWords(((StringExpression) arg).getString()));
            }
        });


        DoubleArgFunction stringToBytes = new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                // Both arguments must be strings: the text and the encoding name.
                if (!(arg1 instanceof StringExpression) || !(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Arguments to stringToBytes[str, encoding] must be strings.  The first argument is the string to encode and the second argument is the encoding, such as \"UTF-8\".", this);

                try {
                    String str = ((StringExpression) arg1).getString();
                    String encoding = ((StringExpression) arg2).getString();
                    // String.getBytes throws UnsupportedEncodingException for an unknown encoding
                    // name.
                    byte[] b = str.getBytes(encoding);

                    return new JavaArray(b);
                } catch (UnsupportedEncodingException uee) {
                    throw new InvalidArgumentException("Unsupported encoding in call to stringToBytes:\n  " + uee, this);
                }
            }
        };
        // Default index 1 is the second argument, so stringToBytes[str] uses DEFAULT_ENCODING.
        stringToBytes.setDefaultValue(1, DEFAULT_ENCODING_EXPR);
        addFunctionDefinition("stringToBytes", stringToBytes);

        DoubleArgFunction bytesToString = new DoubleArgFunction(true) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                // Only the encoding is type-checked here; getByteArrayValue validates the bytes.
                if (!(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Invalid arguments to bytesToString[bytes, encoding]. The first argument is an array of bytes to encode and the second argument is the encoding, such as \"UTF-8\".", this);

                try {
                    // A string, a Java byte array or a list of byte-sized integers are all
                    // accepted as input.
                    byte[] b = getByteArrayValue(arg1);

                    String encoding = ((StringExpression) arg2).getString();

                    return new BasicStringExpression(new String(b, encoding));
                } catch (UnsupportedEncodingException e) {
                    throw new InvalidArgumentException("Unsupported encoding in call to bytesToString:\n  " + e, this);
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Data did not fit into a byte in bytesToString:\n  " + e, this);
                }
            }
        };

        // Same default encoding as stringToBytes, for the second argument.
        bytesToString.setDefaultValue(1, DEFAULT_ENCODING_EXPR);
        addFunctionDefinition("bytesToString", bytesToString);


        DoubleArgFunction normalizeUnicode = new DoubleArgFunction(true) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws InvalidArgumentException {
                if (!(arg1 instanceof StringExpression) || !(arg2 instanceof StringExpression))
                    throw new InvalidArgumentException("Invalid arguments to normalizeUnicode[string, method].   Both arguments should be strings.", this);

                String str = ((StringExpression) arg1).getString();
                String algorithmString = ((StringExpression) arg2).getString();

                // The method name is passed to UnicodeNormalizer as is.
                return new BasicStringExpression(UnicodeNormalizer.normalize(str, algorithmString));
            }
        };
        // The method defaults to "NFC" when the second argument is left out.
        normalizeUnicode.setDefaultValue(1, new BasicStringExpression("NFC"));
        addFunctionDefinition("normalizeUnicode", normalizeUnicode);


        addFunctionDefinition("lexicalSort", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws EvaluationException {

                // This form runs every argument through ArrayUtils.toArray; the two-argument form
                // passes a list through unchanged.
                ListExpression arr = ArrayUtils.toArray(arg, environment);

                ArrayUtils.lexicalSort(arr, environment);

                return arr;
            }
        });

        addFunctionDefinition("lexicalSort", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                ListExpression arr;

                // An existing list is sorted in place.
                if (arg1 instanceof ListExpression)
                    arr = (ListExpression) arg1;
                else
                    arr = ArrayUtils.toArray(arg1, environment);

                // A locale string goes to ArrayUtils.lexicalSort.
                if (arg2 instanceof StringExpression) {
                    String locale = ((StringExpression) arg2).getString();

                    ArrayUtils.lexicalSort(arr, locale, environment);
                    return arr;
                } else if (arg2 instanceof JavaObject) {
                    Object javaObj = ((JavaObject) arg2).getObject();

                    // A Java Locale uses CollatorOrderer.getInstance; a Java Collator gets a new
                    // CollatorOrderer.
                    if (javaObj instanceof Locale) {
                        Sorter.sort(arr, CollatorOrderer.getInstance((Locale) javaObj), environment, null);
                        return arr;
                    } else if (javaObj instanceof Collator) {
                        Sorter.sort(arr, new CollatorOrderer((Collator) javaObj), environment, null);
                        return arr;
                    }
                }

                throw new InvalidArgumentException("lexicalSort[array, lang]:  argument 2 must be either a ISO-639 2-letter alphabetic code, a java.util.Locale, or a java.text.Collator.", arg2);
            }
        });

        addFunctionDefinition("lexicalCompare", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {
                // Compares two values with ExpressionUtils.lexicalCompare, using no explicit
                // locale.
                return DimensionlessUnitExpression.construct(ExpressionUtils.lexicalCompare(arg1, arg2, environment));
            }
        });

        addFunctionDefinition("lexicalCompare", new TripleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2, Expression arg3) throws EvaluationException {

                // The third argument selects the collation: a locale string, a Java Locale or a
                // Java Collator, mirroring lexicalSort.
                if (arg3 instanceof StringExpression) {
                    String locale = ((StringExpression) arg3).getString();
                    return DimensionlessUnitExpression.construct(ExpressionUtils.lexicalCompare(arg1, arg2, locale, environment));
                } else if (arg3 instanceof JavaObject) {
                    Object javaObj = ((JavaObject) arg3).getObject();

                    if (javaObj instanceof Locale) {
                        // Collator comparisons pass null as the last argument to compare.
                        return DimensionlessUnitExpression.construct(CollatorOrderer.getInstance((Locale) javaObj).compare(arg1, arg2, environment, null));
                    } else if (javaObj instanceof Collator) {
                        return DimensionlessUnitExpression.construct((new CollatorOrderer((Collator) javaObj)).compare(arg1, arg2, environment, null));
                    }
                }

                throw new InvalidArgumentException("lexicalCompare[a, b, lang]:  argument 3 must be either a ISO-639 2-letter alphabetic code, a java.util.Locale, or a java.text.Collator.", arg3);
            }
        });


        addFunctionDefinition("rangeOf", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws EvaluationException {

                // Only lists are accepted, and the error message names the actual type.
                if (!(arg instanceof ListExpression)) {
                    throw new InvalidArgumentException("Argument to rangeOf[x] must be an array.  Argument was of type " + arg.getExpressionType(), arg);
                }

                return ArrayUtils.rangeOf((ListExpression)arg, environment);
            }
        });


        addFunctionDefinition("first", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // Only enumerating expressions get a FirstEnumeration. Everything else reaches
                    // the final error.
                    if (arg1 instanceof EnumeratingExpression) {
                        // The count is passed as a CalriraInteger, so it is not limited to the int
                        // range.
                        return new FirstEnumeration((EnumeratingExpression) arg1, getCalriraIntegerValue(arg2));
                    }
                } catch (NotAnIntegerException e) {
                    // don't do anything.
                }

                throw new InvalidArgumentException("Arguments to first[expr, num] must be [enumerating expression, int]", this);
            }
        });


        addFunctionDefinition("last", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // ExpressionUtils.last reads the count itself and throws NotAnIntegerException
                    // for a bad one.
                    return ExpressionUtils.last(arg1, arg2, environment);

                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Second argument to last[expr, num] must be an integer.  Value was " + environment.format(arg2), this);
                }
            }
        });


        addFunctionDefinition("rest", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // Delegates to ExpressionUtils.rest.
                return ExpressionUtils.rest(arg1, environment);
            }
        });

        addFunctionDefinition("rest", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // The two-argument rest passes the second argument on unchanged.
                return ExpressionUtils.rest(arg1, arg2, environment);
            }
        });


        addFunctionDefinition("grayCode", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // The single argument goes to the GrayCodeEnumeration constructor as an
                // expression.
                return new GrayCodeEnumeration(arg1);
            }
        });


        addFunctionDefinition("grayCode", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                try {
                    // The two-argument form reads N and K as ints before building the enumeration.
                    int n = getIntegerValue(arg1);
                    int k = getIntegerValue(arg2);

                    return new GrayCodeEnumeration(n, k);
                } catch (NotAnIntegerException e) {
                    throw new InvalidArgumentException("Arguments to grayCode[N, K] must both be integers.", this);
                }
            }
        });


        addFunctionDefinition("first", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // Delegates to ExpressionUtils.first.
                return ExpressionUtils.first(arg1, environment);
            }
        });

        addFunctionDefinition("last", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1) throws EvaluationException {

                // Delegates to ExpressionUtils.last.
                return ExpressionUtils.last(arg1, environment);
            }
        });

        addFunctionDefinition("nth", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // The index is handled inside ExpressionUtils.nth.
                return ExpressionUtils.nth(arg1, arg2, environment);
            }
        });

        addFunctionDefinition("concat", new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg1, Expression arg2) throws EvaluationException {

                // ArrayUtils.concat joins the two values.
                return ArrayUtils.concat(arg1, arg2, environment);
            }
        });

        ////////////////////////////////////////////////
        //
        //  Text Alignment and formatting
        //
        ////////////////////////////////////////////////

        addFunctionDefinition("formatTable", new SingleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws EvaluationException {

                // The table is converted to an array first.
                Expression table = ArrayUtils.toArray(arg, environment);

                Expression ret;
                if (table instanceof ListExpression) {
                    // Fixed options: -1, -1, 0, 0, -1 and a single space as the separator. The
                    // rows are joined with Joins.joinln into one string.
                    ret = new BasicStringExpression(Join.joinln(TextAligner.format((ListExpression) table,
                            -1,
                            -1,
                            0,
                            0,
                            -1,
                            " ",
                            environment), environment));
                } else {
                    ret = new BasicStringExpression(environment.format(table));
                }

                return ret;

            }
        });

        FiveArgFunction formatTable = new FiveArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression table, Expression horizPos, Expression vertPos, Expression hsep, Expression vsep) throws EvaluationException {

                int horiz;
                int vert;
                int hsepInt = -1;

                if (!(horizPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 2 to formatTable must be a string indicating horizontal alignment: \"left\", \"right\", or \"center\".", this);

                // The alignment strings are turned into codes by TextAligner.stringToHoriz and
                // stringToVert.
                horiz = TextAligner.stringToHoriz(((StringExpression)horizPos).getString());

                if (!(vertPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 3 to formatTable must be a string indicating vertical alignment: \"top\", \"bottom\", or \"center\".", this);

                vert = TextAligner.stringToVert(((StringExpression)vertPos).getString());

                if (hsep instanceof StringExpression) {
                    String s = ((StringExpression) hsep).getString();

                    // A string separator uses its first codepoint. An empty string gives -1.
                    if (s.length() > 0)
                        hsepInt = StringUtils.codePointAt(s, 0);
                    else
                        hsepInt = -1;

                } else {
                    // A non-string separator must be an integer codepoint. The default of -1 comes
                    // in by this path.
                    try {
                        hsepInt = getIntegerValue(hsep);
                    } catch (NotAnIntegerException e) {
                        throw new InvalidArgumentException("Argument 4 to formatTable must be a string indicating horizontal separator, either as a one-character string or a integer codepoint.", this);
                    }
                }

                String vsepString;
                // The vertical separator must be a string.
                if (vsep instanceof StringExpression) {
                    vsepString = ((StringExpression) vsep).getString();
                } else {
                    throw new InvalidArgumentException("Argument 5 to formatTable must be a string indicating the vertical separator string.", this);
                }

                Expression arr = ArrayUtils.toArray(table, environment);

                Expression ret;
                if (arr instanceof ListExpression) {
                    // Same call as the one-argument formatTable, with user options, and the lines
                    // joined into one string.
                    ret = new BasicStringExpression(Join.joinln(TextAligner.format((ListExpression) arr,
                            -1,
                            -1,
                            horiz,
                            vert,
                            hsepInt,
                            vsepString,
                            environment), environment));
                } else {
                    ret = new BasicStringExpression(environment.format(arr));
                }

                return ret;

            }
        };
        // Defaults for arguments 2 to 5: empty alignment strings, a horizontal separator of -1,
        // and a vertical separator of one space.
        formatTable.setDefaultValue(1, new BasicStringExpression(""));
        formatTable.setDefaultValue(2, new BasicStringExpression(""));
        formatTable.setDefaultValue(3, DimensionlessUnitExpression.NEGATIVE_ONE);
        formatTable.setDefaultValue(4, new BasicStringExpression(" "));

        addFunctionDefinition("formatTable", formatTable);


        FiveArgFunction formatTableLines = new FiveArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression table, Expression horizPos, Expression vertPos, Expression hsep, Expression vsep) throws EvaluationException {

                int horiz;
                int vert;
                int hsepInt = -1;

                if (!(horizPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 2 to formatTableLines must be a string indicating horizontal alignment: \"left\", \"right\", or \"center\".", this);

                horiz = TextAligner.stringToHoriz(((StringExpression)horizPos).getString());

                if (!(vertPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 3 to formatTableLines must be a string indicating vertical alignment: \"top\", \"bottom\", or \"center\".", this);

                vert = TextAligner.stringToVert(((StringExpression)vertPos).getString());

                if (hsep instanceof StringExpression) {
                    String s = ((StringExpression) hsep).getString();

                    if (s.length() > 0)
                        hsepInt = StringUtils.codePointAt(s, 0);
                    else
                        hsepInt = -1;

                } else {
                    try {
                        hsepInt = getIntegerValue(hsep);
                    } catch (NotAnIntegerException e) {
                        throw new InvalidArgumentException("Argument 4 to formatTableLines must be a string indicating horizontal separator, either as a one-character string or a integer codepoint.", this);
                    }
                }

                String vsepString;
                if (vsep instanceof StringExpression) {
                    vsepString = ((StringExpression) vsep).getString();
                } else {
                    throw new InvalidArgumentException("Argument 5 to formatTableLines must be a string indicating the vertical separator string.", this);
                }

                Expression arr = ArrayUtils.toArray(table, environment);

                Expression ret;

                if (arr instanceof ListExpression) {
                    // Identical to formatTable except that TextAligner's result is returned
                    // directly, without joining the lines.
                    ret = TextAligner.format((ListExpression) arr,
                            -1,
                            -1,
                            horiz,
                            vert,
                            hsepInt,
                            vsepString,
                            environment);
                } else {
                    ret = new BasicStringExpression(environment.format(arr));
                }

                return ret;

            }
        };
        // The same defaults as formatTable.
        formatTableLines.setDefaultValue(1, new BasicStringExpression(""));
        formatTableLines.setDefaultValue(2, new BasicStringExpression(""));
        formatTableLines.setDefaultValue(3, DimensionlessUnitExpression.NEGATIVE_ONE);
        formatTableLines.setDefaultValue(4, new BasicStringExpression(" "));

        addFunctionDefinition("formatTableLines", formatTableLines);



        TripleArgFunction formatTableBoxed = new TripleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression table, Expression horizPos, Expression vertPos) throws EvaluationException {

                int horiz;
                int vert;

                if (!(horizPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 2 to formatTableBoxed must be a string indicating horizontal alignment: \"left\", \"right\", or \"center\".", this);

                horiz = TextAligner.stringToHoriz(((StringExpression)horizPos).getString());

                if (!(vertPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 3 to formatTableBoxed must be a string indicating vertical alignment: \"top\", \"bottom\", or \"center\".", this);

                vert = TextAligner.stringToVert(((StringExpression)vertPos).getString());

                Expression arr = ArrayUtils.toArray(table, environment);

                Expression ret;
                if (arr instanceof ListExpression) {
                    // formatBoxed output is joined into one string; alignments come from arguments
                    // 2 and 3.
                    ret = new BasicStringExpression(Join.joinln(TextAligner.formatBoxed((ListExpression) arr,
                            -1,
                            -1,
                            horiz,
                            vert,
                            environment), environment));
                } else {
                    ret = new BasicStringExpression(environment.format(arr));
                }

                return ret;

            }
        };
        // Both alignment arguments default to empty strings.
        formatTableBoxed.setDefaultValue(1, new BasicStringExpression(""));
        formatTableBoxed.setDefaultValue(2, new BasicStringExpression(""));

        addFunctionDefinition("formatTableBoxed", formatTableBoxed);


        TripleArgFunction formatMatrix = new TripleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression table, Expression horizPos, Expression vertPos) throws EvaluationException {

                int horiz;
                int vert;

                if (!(horizPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 2 to formatMatrix must be a string indicating horizontal alignment: \"left\", \"right\", or \"center\".", this);

                horiz = TextAligner.stringToHoriz(((StringExpression)horizPos).getString());

                if (!(vertPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 3 to formatMatrix must be a string indicating vertical alignment: \"top\", \"bottom\", or \"center\".", this);

                vert = TextAligner.stringToVert(((StringExpression)vertPos).getString());

                Expression arr = ArrayUtils.toArray(table, environment);

                Expression ret;

                if (arr instanceof ListExpression) {
                    // Matrix layout comes from TextAligner.formatMatrix; the lines are joined into
                    // one string.
                    ret = new BasicStringExpression(Join.joinln(TextAligner.formatMatrix((ListExpression) arr,
                            -1,
                            -1,
                            horiz,
                            vert,
                            environment), environment));
                } else {
                    ret = new BasicStringExpression(environment.format(arr));
                }

                return ret;
            }
        };
        // Both alignment arguments default to empty strings.
        formatMatrix.setDefaultValue(1, new BasicStringExpression(""));
        formatMatrix.setDefaultValue(2, new BasicStringExpression(""));

        addFunctionDefinition("formatMatrix", formatMatrix);


        TripleArgFunction formatTableInput = new TripleArgFunction(false) {

            @Override
            protected Expression doFunction(Environment environment, Expression table, Expression horizPos, Expression vertPos) throws EvaluationException {

                int horiz;
                int vert;

                if (!(horizPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 2 to formatTableInput must be a string indicating horizontal alignment: \"left\", \"right\", or \"center\".", this);

                horiz = TextAligner.stringToHoriz(((StringExpression)horizPos).getString());

                if (!(vertPos instanceof StringExpression))
                    throw new InvalidArgumentException("Argument 3 to formatTableInput must be a string indicating vertical alignment: \"top\", \"bottom\", or \"center\".", this);

                vert = TextAligner.stringToVert(((StringExpression)vertPos).getString());

                Expression arr = ArrayUtils.toArray(table, environment);

                Expression ret;

                if (arr instanceof ListExpression) {
                    // Input-form layout comes from TextAligner.formatInput; the lines are joined
                    // into one string.
                    ret = new BasicStringExpression(Join.joinln(TextAligner.formatInput((ListExpression) arr,
                            -1,
                            -1,
                            horiz,
                            vert,
                            environment), environment));
                } else {
                    ret = new BasicStringExpression(environment.format(arr));
                }

                return ret;
            }
        };
        // Both alignment arguments default to empty strings.
        formatTableInput.setDefaultValue(1, new BasicStringExpression(""));
        formatTableInput.setDefaultValue(2, new BasicStringExpression(""));

        addFunctionDefinition("formatTableInput", formatTableInput);


        //////   countToDict and countToArray

        addFunctionDefinition("countToDict", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws InvalidArgumentException, NumericException, EvaluationException {

               // Counting into a dictionary is done by Counter.countToDict.
               return Counter.countToDict(arg, environment);
            }
        });

        addFunctionDefinition("countToArray", new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment environment, Expression arg) throws InvalidArgumentException, NumericException, EvaluationException {
                // Counter.countToArray gives the array form of the counts.
                return Counter.countToArray(arg, environment);
            }
        });


    }



    /**
     * Every getter below rejects non-unit expressions before UnitMath does the conversion.
     */
    public static long getLongValue(final Expression expr) throws NotAnIntegerException {
        // The shared NotAnIntegerException.INSTANCE is thrown, so callers must catch it by type
        // and not rely on its stack trace.
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getLongValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Conversion to int and range checks happen in UnitMath.getIntegerValue.
     */
    public static int getIntegerValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getIntegerValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Non-units get NotAnIntegerException, even though a rational is returned.
     */
    public static CalriraRational getRationalValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getRationalValue(((UnitExpression) expr).getUnit());
    }


    /**
     * Narrowing to short is left to UnitMath.getShortValue.
     */
    public static short getShortValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getShortValue(((UnitExpression) expr).getUnit());
    }


    /**
     * getByteArrayValue uses this for each list element.
     */
    public static byte getByteValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getByteValue(((UnitExpression) expr).getUnit());
    }


    /**
     * No size limit here; the value comes from UnitMath.getBigIntegerValue.
     */
    public static BigInteger getBigIntegerValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getBigIntegerValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Non-units throw the shared NotRealException.INSTANCE, unlike the integer getters.
     */
    public static BigDecimal getBigDecimalValue(final Expression expr) throws NotRealException {
        if (!(expr instanceof UnitExpression)) {
            throw NotRealException.INSTANCE;
        }

        return UnitMath.getBigDecimalValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Keeps Calrira's integer type for paths that can go beyond the int range, such as random[n].
     */
    public static CalriraInteger getCalriraIntegerValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getCalriraIntegerValue(((UnitExpression) expr).getUnit());
    }


    /**
     * The real getters below all throw NotRealException.INSTANCE for non-units.
     */
    public static CalriraReal getCalriraRealValue(final Expression expr) throws NotRealException {
        if (!(expr instanceof UnitExpression)) {
            throw NotRealException.INSTANCE;
        }

        return UnitMath.getCalriraRealValue(((UnitExpression) expr).getUnit());
    }


    /**
     * The type check and the NotRealException come from getCalriraRealValue.
     */
    public static double getDoubleValue(final Expression expr) throws NotRealException {
        return getCalriraRealValue(expr).doubleValue();
    }


    /**
     * Returns the numeric value from UnitMath.getNumericValue.
     */
    public static Numeric getNumericValue(final Expression expr) throws NotRealException {
        if (!(expr instanceof UnitExpression)) {
            throw NotRealException.INSTANCE;
        }

        return UnitMath.getNumericValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Unlike the numeric getters, this throws a new InvalidArgumentException naming the
     * expression.
     */
    public static Unit getUnitValue(final Expression expr) throws InvalidArgumentException {
        if (!(expr instanceof UnitExpression)) {
            throw new InvalidArgumentException("Argument is not a unit.", expr);
        }

        return ((UnitExpression) expr).getUnit();
    }

    /**
     * Turns text or data into the bytes hashed or decoded by the functions above.
     */
    public static byte[] getByteArrayValue(final Expression expr) throws InvalidArgumentException, UnsupportedEncodingException, NotAnIntegerException, InvalidChildException {
        byte[] ret;

        // Strings are encoded as UTF-8 using the literal name here, not DEFAULT_ENCODING_EXPR.
        if (expr instanceof StringExpression) {
            ret = ((StringExpression) expr).getString().getBytes("UTF8");
        } else if (expr instanceof JavaArray &&
                            ((JavaArray) expr).getComponentType() == byte.class) {
            // Only Java arrays whose component type is byte qualify; other Java arrays reach the
            // error.
            ret = (byte[]) ((JavaArray) expr).getObject();
        } else if (expr instanceof ListExpression) {
            final ListExpression l = (ListExpression) expr;
            final int count = l.getChildCount();
            // List elements are converted one by one, so the first one that is not byte-sized
            // throws NotAnIntegerException.
            ret = new byte[count];
            for (int i = 0; i < count; i++) {
                ret[i] = getByteValue(l.getChild(i));
            }
        } else {
            // Every other type gets an InvalidArgumentException that includes the expression's
            // text.
            throw new InvalidArgumentException("Argument " + expr + " cannot be turned into a byte array.",
                                                      expr);
        }

        return ret;
    }


    /**
     * Get the value of this expression as an exact rational number.
     * Throws InvalidArgumentException if the expression is not a unit.
     */
    public static Unit getCalriraRationalValue(final Expression expr) throws InvalidArgumentException, NotRealException, InvalidDenominatorException {
        // Non-units get an argument error here instead of NotRealException.
        if (!(expr instanceof UnitExpression)) {
            throw new InvalidArgumentException("Argument is not a unit.", expr);
        }

        return UnitMath.getCalriraRationalValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Return true if the expression is a unit whose scale is a rational
     * number.
     */
    public static boolean isRational(final Expression expr) {
        // The scale decides: a unit whose scale is rational gives true, whatever its dimensions.
        if (expr instanceof UnitExpression) {
            return ((UnitExpression) expr).getUnit().getScale().isRational();
        }

        return false;
    }


    /**
     Return true if the expression is a unit that is less than zero.
      Return false if not a unit, or the unit is 0 or greater, or if the
      comparison fails.
    */

    public static boolean isNegativeUnit(final Expression expr) {
        try {
            if (expr instanceof UnitExpression) {
                // NumericException and OverlapException are swallowed, so an undecidable
                // comparison reads as false.
                return UnitMath.isNegative(((UnitExpression) expr).getUnit());
            }
        } catch (NumericException | OverlapException e) {
        }

        return false;
    }


    /**
     * Non-units give false, as do dimensionless units.
     */
    public static boolean isNonDimensionlessUnit(final Expression expr) {
        return (expr instanceof UnitExpression) &&
                       !UnitMath.isDimensionless(((UnitExpression) expr).getUnit());
    }


//========================================================================
//  Random number functions
//========================================================================

    public static CalriraInteger randomInt(final CalriraInteger c) {
        // Uses the int algorithm when the bound fits an int, otherwise the BigInteger rejection
        // sampler.
        CalriraInteger ret;

        try {
            // c.getInt throws NotAnIntegerException for bounds it cannot give as an int, which
            // selects the BigInteger path below.
            ret = CalriraInt.construct(randomInt(c.getInt()));
        } catch (NotAnIntegerException nai) {
            // The BigInteger result is wrapped back into a CalriraInteger.
            ret = CalriraInteger.construct(randomInt(c.getBigInt()));
        }

        return ret;
    }


    /**
     * Returns a uniform value in 0..c-1 for positive c. A bound of 0 takes the first branch and
     * gives 0.
     */
    public static int randomInt(final int c) {
        int bits, val;
        // For a power of two, -c & c equals c. Example: 8 & -8 is 8, while 6 & -6 is 2, which
        // differs from 6.
        if ((-c & c) == c) { // i.e., c is a power of 2
            // The unsigned shift keeps 31 random bits, so bits is never negative.
            bits = random.nextInt() >>> 1;
            // Scales 31 bits into [0, c) using the high bits. Example: c=8, bits=2^30 gives
            // 8*2^30>>31 = 4.
            val = (int) ((c * (long) bits) >> 31);
        } else {
            do {
                // Draws again when bits lands in the top partial block, so every remainder is
                // equally likely.
                bits = random.nextInt() >>> 1;
                // The loop condition catches int overflow: bits - val + (c - 1) goes negative only
                // when bits is in the incomplete final block of size c.
                val = bits % c;
            } while (bits - val + (c - 1) < 0);
        }

        // Sets up randomInt(BigInteger): draws len random bits and rejects results >= c.
        return val;
    }

    public static BigInteger randomInt(final BigInteger c) {
        // For positive c, 2^(len-1) <= c < 2^len, so each draw is accepted with probability above
        // one half.
        final int len = c.bitLength();
        BigInteger ret;
        do {
            // new BigInteger(len, random) is uniform over 0..2^len - 1. Example: c=5 has len 3, so
            // 5, 6 and 7 are redrawn.
            ret = new BigInteger(len, random);
        } while (ret.compareTo(c) >= 0);

        return ret;
    }


//=================================================================
//  Helper methods for the below functions
//=================================================================

    private static String toHex(final byte[] bytes) {
        // Two hex digits per byte, so the buffer is sized exactly.
        final StringBuffer hex = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a signed byte into 0..255. Example: byte -1 gives 255, which
            // becomes "ff".
            final int val = bytes[i] & 0xff;
            // Values below 16 get a leading zero, so every byte takes two characters. Example: 10
            // becomes "0a".
            if (val < 0x10) {
                hex.append("0");
            }
            // Integer.toHexString gives lowercase digits, so the whole string is lowercase.
            hex.append(Integer.toHexString(val));
        }

        return hex.toString();
    }


    private static CalriraInteger toInt(final byte[] bytes) {
        // Parsing the hex text in radix 16 gives a non-negative value, reading the bytes as
        // unsigned and big-endian.
        return CalriraInteger.construct(toHex(bytes), 16);
    }


    /**
     * Formats to significant figures. num may be a unit or an enumeration; divideByExpr is a unit,
     * a unit name, or a string to evaluate; dec is the digit count.
     */
    private static Expression formatSig(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        // Enumerating input is formatted element by element through recursion, giving a list of
        // strings. The divisor is resolved again for each element.
        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                // A null enumeration gives an empty list.
                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatSig(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                // The enumeration is disposed in finally, even when an element fails to format.
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        // This helper checks num before dec; formatFixed and formatEng check dec first, which
        // changes which error is reported when both are wrong.
        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatSig[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        // The digit count must be a unit holding an integer.
        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatSig[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatSig[num, divideBy, dec] should be an integer.", dec);
        }

        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;

        // A string divisor is tried first as a plain unit name.
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            // When the name is not a unit, the string is parsed and evaluated as an expression,
            // for example a compound unit.
            if (u == null) {
                // The current security helper is saved before restrictive security is turned on,
                // so finally can put that same object back.
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Second argument to formatSig[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    // Restoring in finally means restrictive security never outlives this call,
                    // even when evaluation throws.
                    env.setSecurityHelper(helper);
                }
            }

            // Any string divisor, name or expression, is appended to the output after a space.
            isStringUnit = true;
        }

        // A non-string divisor, or the value evaluated from a string, supplies the unit.
        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        // Reached when the divisor did not resolve to a unit.
        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatSig[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();

        // Dividing needs matching dimensions. A mismatch throws a conformance error carrying both
        // dimension lists.
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatSig[num, divideBy, dec] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        // Only the scales are passed to the formatter; matching dimensions were checked above.
        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            // The number is formatted as unitScale / divisorScale with decInt digits. The three
            // integers after decInt are the only difference in the formatting call between the
            // four helpers.
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, -1, 0, 4);
            final Expression result;
            // Example: with divisor "m", a length gives the digits followed by " m"; a
            // unit-expression divisor gives the digits alone.
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            throw new EvaluationNumericException("NumericException in formatSig[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }

    /**
     * Fixed-point twin of formatSig. The flow is the same apart from the order of the checks, the
     * messages, and the integers passed to formatDivideBy.
     */
    private static Expression formatFixed(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatFixed(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        // The digit count is checked before num, unlike formatSig.
        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.", dec);
        }

        // A non-unit num that is not enumerating is rejected after dec has been validated.
        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatFix[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;
        // The divisor is resolved as in formatSig: a unit name first, then restricted evaluation
        // with the saved security helper restored in finally.
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            if (u == null) {
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Second argument to formatFix[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    env.setSecurityHelper(helper);
                }
            }

            isStringUnit = true;
        }

        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatFix[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatFix[x,y,digits] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            // Passes -1, 3, 4 after decInt; formatSig passes -1, 0, 4.
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, -1, 3, 4);

            final Expression result;
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            throw new EvaluationNumericException("NumericException in formatFix[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }

    /**
     * Scientific-notation twin of formatSig. It checks num before dec, as formatSig does.
     */
    private static Expression formatSci(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatSci(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatSci[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatSci[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatSci[num, divideBy, dec] should be an integer.", dec);
        }


        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            if (u == null) {
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Second argument to formatSci[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    env.setSecurityHelper(helper);
                }
            }

            isStringUnit = true;
        }

        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatSci[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatSci[x,y,digits] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            // Passes 0, 1, 4 after decInt; this is the only difference in the formatting call from
            // the other helpers.
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, 0, 1, 4);

            final Expression result;
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            throw new EvaluationNumericException("NumericException in formatSci[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }


    /**
     * Engineering twin. Like formatFixed, it checks dec before num.
     */
    private static Expression formatEng(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatEng(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        // The digit count is validated before num, as in formatFixed.
        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.", dec);
        }


        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatEng[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            if (u == null) {
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Second argument to formatEng[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    env.setSecurityHelper(helper);
                }
            }

            isStringUnit = true;
        }

        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatEng[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatEng[x,y,digits] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            // Passes 0, 2, 4 after decInt; the rest follows formatSci.
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, 0, 2, 4);

            final Expression result;
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            throw new EvaluationNumericException("NumericException in formatEng[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }
}
