/*
 * Represents the primes in an optional inclusive range as an enumerating expression that yields
 * them one at a time. Each getEnumeration call builds a fresh PrimesEnumerator, so every
 * enumeration keeps its own cursor. The enumerator starts at begin when Factor judges it prime,
 * otherwise at the following prime, or at two when begin is missing or below two. It then advances
 * with Factor.nextPrime. When end is null the enumeration never returns null, so callers must
 * bound it themselves.
 */
package calrira.function;

import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.TerminalExpression;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.RealMath;
import calrira.symbolic.MatchingContext;

public class Primes extends TerminalExpression implements EnumeratingExpression {
    public static final String TYPE = "Primes";

    /** Represents a list of ALL prime numbers from 2 to Infinity. */
    public static final Primes ALL_PRIMES = new Primes(null, null);

    /**
     * Both bounds are only handed to each new enumerator; this expression itself never reads them.
     */
    private CalriraInteger begin; // The lower bound of the range, may be null
    private CalriraInteger end;   // The upper bound of the range, may be null

    public Primes(CalriraInteger begin, CalriraInteger end) {
        this.begin = begin;
        this.end = end;
    }

    public Expression evaluate(Environment env) {
        return this;
    }

    public boolean isConstant() { return false; }

    /** Returns the type of this expression. */
    public String getExpressionType() { return TYPE; }

    public PrimesEnumerator getEnumeration(Environment env) throws EvaluationException {
        return new PrimesEnumerator(env, begin, end);
    }

    public boolean structureEquals(Expression expr, MatchingContext matchContext, Environment env, boolean structureOnly) {
        return (this == expr);
    }

    /**
     * An inner class that the constructor gives its own copy of end, which shadows the outer
     * field.
     */
    public class PrimesEnumerator implements CalriraEnumeration {
        private CalriraInteger nextPrime;
        private CalriraInteger end;

        public PrimesEnumerator(Environment env, CalriraInteger begin, CalriraInteger end) {
            if (begin == null)
                nextPrime = CalriraInt.TWO;
            else if (RealMath.compareInts(begin, CalriraInt.TWO) < 0)
                nextPrime = CalriraInt.TWO;
            else {
              if (Factor.isPrime(begin)) nextPrime = begin;
              else nextPrime = Factor.nextPrime(begin);
            }
            
            this.end = end;
        }
        
        public Expression getNext(Environment env) throws EvaluationException {
            CalriraInteger ans = nextPrime;
            nextPrime = Factor.nextPrime(nextPrime);

            // The bound is inclusive: a prime equal to end is still returned. The cursor has
            // already advanced, so every call after the end keeps returning null while stepping
            // further.
            if ((end != null) && (RealMath.compareInts(ans, end) > 0))
                return null;
            
            return DimensionlessUnitExpression.construct(ans);
        }

        /**
         * Clearing nextPrime means a later getNext call fails instead of continuing.
         */
        public void dispose() {
            nextPrime = null;
            end = null;
        }
    }
}
