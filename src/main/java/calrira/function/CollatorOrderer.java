/*
 * Compares expressions by their string values with a java.text.Collator, and also acts as a
 * two-argument function that returns that comparison as a dimensionless number. Orderers built
 * from a Locale are cached per locale in a shared static table, so repeated lookups reuse one
 * object. Orderers built directly from a Collator are not cached. When either argument has no
 * string value, comparison falls back to DefaultOrderer.
 */
package calrira.function;

import calrira.errors.NotAStringException;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionUtils;
import calrira.expr.InvalidArgumentException;
import calrira.expr.NotSupportedException;

import java.text.Collator;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This class uses natural language collators to compare the string
 * values of expressions.
 *
 * Falls back to the default orderer if the arguments are not strings.
 */
public class CollatorOrderer extends TwoArgFunction implements Orderer {

    /**
     * Cache keyed by locale and filled only by getInstance(Locale); entries are never removed.
     */
    private static final Hashtable<Locale,CollatorOrderer> localeDict = new Hashtable<Locale, CollatorOrderer>();
    private Collator collator;

    public CollatorOrderer( final Collator c ) {
        super( true );
        collator = c;
    }


    private CollatorOrderer( final Locale l ) {
        super( true );
        collator = Collator.getInstance( l );
    }


    public static CollatorOrderer getInstance() {
        return getInstance( Locale.getDefault() );
    }


    /**
     * Returns the cached orderer for l, creating and storing one on first request, so later calls
     * with an equal locale get the same object.
     */
    public static CollatorOrderer getInstance( final Locale l ) {
        CollatorOrderer c = localeDict.get( l );
        if ( c == null ) {
            c = new CollatorOrderer( l );
            localeDict.put( l, c );
        }

        return c;
    }


    public static CollatorOrderer getInstance( final String l )
        throws NotSupportedException
    {
        return getInstance( LocaleFactory.getInstance( l ) );
    }


    @Override
    public int compare( final Expression a,
                        final Expression b,
                        final Environment env,
                        final Expression data )
        throws InvalidArgumentException
    {
        int ret;
        try {
            final int r =
                collator.compare( ExpressionUtils.getStringValue( a ),
                                  ExpressionUtils.getStringValue( b ) );
            // Collator.compare may return any negative or positive int; this maps it to -1, 0 or
            // 1, so a raw result of 7 becomes 1.
            if ( r < 0 ) {
                ret = -1;
            } else if ( r == 0 ) {
                ret = 0;
            } else {
                ret = 1;
            }
        } catch ( NotAStringException nase ) {
            // Reached when either argument lacks a string value; a failure here is rethrown as
            // InvalidArgumentException that names a as the offending expression.
            try {
                ret = DefaultOrderer.INSTANCE.compare( a, b, env, data );
            } catch ( EvaluationException ee ) {
                throw new InvalidArgumentException( "Arguments to CollatorOrderer.compare were not comparable, even after comparing as non-strings: ["  +
                                                    a + ", " + b + "]\n   " + ee,
                                                    a );
            }
        }
        return ret;
    }


    @Override
    protected Expression doFunction( Environment env, Expression a, Expression b )
        throws EvaluationException
    {
        // Passes null as the data argument and wraps the int result as a dimensionless value.
        return DimensionlessUnitExpression.construct( compare( a, b, env, null ) );
    }

}
