package calrira.expr;

import calrira.date.DateMath;
import calrira.date.CalriraDate;
import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * An expression of the form "x to y" or "range(x, y)"
 */
public class RangeExpression extends NonTerminalExpression implements
    EnumeratingExpression
{
    public final static String TYPE = "range";

    /**
     * Creates a new RangeExpression.
     *
     * @param a the first argument
     * @param b the second argument
     */
    public RangeExpression(Expression a, Expression b)
    {
        super(2);
        appendChild(a);
        appendChild(b);
    }

    /**
     * Creates a new RangeExpression.
     *
     * @param a    the first argument
     * @param b    the second argument
     * @param step the step
     */
    public RangeExpression(Expression a, Expression b, Expression step)
    {
        super(3);
        appendChild(a);
        appendChild(b);
        appendChild(step);
    }


    /**
     * Get an enumeration over this expression.
     */
    public CalriraEnumeration getEnumeration(Environment env)
        throws EvaluationException
    {
        // The range is evaluated again on every call, so each enumeration is a fresh enumerator
        // that starts at the first value.
        return evaluate(env).getEnumeration(env);
    }


    /**
     * Calculates the range, if possible
     *
     * @throw EvaluationException
     */
    public EnumeratingExpression evaluate(Environment env)
        throws EvaluationException
    {
        Expression a = getChild(0).evaluate(env);
        Expression b = getChild(1).evaluate(env);

        EnumeratingExpression result;

        // Both bounds must be of the same kind. Mixed kinds, such as a unit and a date, are
        // rejected below.
        if ((a instanceof UnitExpression) && (b instanceof UnitExpression))
        {
            result = evaluateUnit(a, b, env);
        }
        else if ((a instanceof BooleanExpression) && (b instanceof BooleanExpression))
        {
            result = new BooleanRangeEnumerator(
                ((BooleanExpression) a).getBoolean(),
                ((BooleanExpression) b).getBoolean(),
                env);
        }
        else if ((a instanceof DateExpression) && (b instanceof DateExpression))
        {
            result = evaluateDate(
                ((DateExpression) a).getCalriraDate(),
                ((DateExpression) b).getCalriraDate(),
                env
            );
        }
        else
        {
            throw new InvalidArgumentException("Bounds in range expression are of unsupported types: (" +
                env.format(a) + ", " + env.format(b) + ")", this);
        }

        return result;
    }


    /**
     * Return an enumeration for a range for dates.  A step must have been
     * specified.
     */
    public EnumeratingExpression evaluateDate(CalriraDate a, CalriraDate b, Environment env)
     throws EvaluationException
    {
        // Dates have no default step, so the three-child form is required.
        if (getChildCount() < 3)
            throw new InvalidArgumentException("Range expression: if boundaries are dates, step must be specified.", this);

        Expression stepExpr = getChild(2).evaluate(env);

        if (!(stepExpr instanceof UnitExpression))
            throw new InvalidArgumentException("Step in range expression is not a unit.", stepExpr);

        Unit step = ((UnitExpression) stepExpr).getUnit();

        try
        {
            return new DateRangeEnumerator( a, b, step );
        }
        catch (NumericException e)
        {
            throw new InvalidArgumentException("Expressions not valid in range operator: " + e, this);
        }
        catch (OverlapException e)
        {
            throw new InvalidArgumentException("Expressions not valid in range operator: " + e, this);
        }
    }


    /**
     * Return an enumeration for a range for UnitExpressions.
     */
    private EnumeratingExpression evaluateUnit(Expression a, Expression b, Environment env)
        throws EvaluationException
    {
        Unit aUnit = ((UnitExpression) a).getUnit();
        Unit bUnit = ((UnitExpression) b).getUnit();

        // Defaults
        boolean enteredStep = false;
        // Default step of 1, used only when no step child is present.
        Unit    stepUnit = DimensionlessUnitExpression.ONE;

        if (getChildCount() == 3)
        {
            Expression step = getChild(2).evaluate(env);

            if (!(step instanceof UnitExpression))
                throw new InvalidArgumentException("Step in range expression is not a unit.", step);

            stepUnit = ((UnitExpression) step).getUnit();
            enteredStep = true;
        }

        // See if we're dealing with integers or not.
        try
        {
            // If start, end or step is not an int, NotAnIntegerException sends the range to the
            // general RangeEnumerator below.
            int start = UnitMath.getIntegerValue(aUnit);
            int end = UnitMath.getIntegerValue(bUnit);
            int step;

            if (enteredStep)
                step = UnitMath.getIntegerValue(stepUnit);
            else
                step = 1;

            // The enumerator adds step after emitting the last value, so current can reach end +
            // step. That must fit in an int. Example: end = Integer.MAX_VALUE with step 1 fails
            // the test and uses RangeEnumerator instead.
            boolean okay;

            // Make sure we will not overflow.
            if (step >= 0)
            {
                // Equivalent of end+stepUnit <= java.lang.Integer.MAX_VALUE
                okay = (java.lang.Integer.MAX_VALUE - step >= end);
            }
            else
            {
                // Equivalent of end+stepUnit >= java.lang.Integer.MIN_VALUE
                okay = (java.lang.Integer.MIN_VALUE - step <= end);
            }

            if (okay)
                return new IntegerRangeEnumerator(start, end, step);
        }
        catch (NotAnIntegerException e) { /* ignored */ }

        // Nope, we're not an integer.  Use the standard stuff.

        try
        {
            // Used for non-integer bounds and for integer ranges near the int limits. Conformance
            // errors between bounds and step only show up in getNext.
            return new RangeEnumerator(aUnit, bUnit, stepUnit);
        }
        catch (NumericException e)
        {
            throw new InvalidArgumentException("Expressions not valid in range operator: " + e, this);
        }
        catch (OverlapException e)
        {
            throw new InvalidArgumentException("Expressions not valid in range operator: " + e, this);
        }
    }

    /** RangeExpressions are not known to be constant at parse time, so this
        always returns false. */
    public boolean isConstant()
    {
        return false;
    }


//////////////////////////////////////////////////////////////////////
//
// Methods to reimplement to be an AbstractExpression.
//

    /**
     * Two RangeExpressions are equal if they have structurally equal children.
     */
    public boolean structureEquals(Expression o, MatchingContext context, Environment env, boolean bidirectional)
    {
        if (this == o)
            return true;

        // Check type
        if (!(o instanceof RangeExpression))
            return false;

        return childrenEqual(o, context, env, bidirectional);
    }



    public String getExpressionType()
    {
        return RangeExpression.TYPE;
    }



    /**
     * This is the preferred way to instantiate a RangeExpression.  The step
     * may be null, in which case a two-argument RangeExpression is created.
     *
     * @param a    the first argument
     * @param b    the second argument
     * @param step the step
     */
    public static Expression construct(Expression a, Expression b, Expression step, Environment env)
    {
        // A null step gives the two-child form. evaluateUnit then defaults the step to 1, and
        // evaluateDate rejects the range.
        if (step == null)
            return new RangeExpression(a, b);

        return new RangeExpression(a, b, step);
    }



    /**
     * An enumeration that enumerates over every value of dimensionless unit x
     * from dimensionless unit a to dimensionless unit b, inclusive,
     * in steps of dimensionless unit s.
     */
    private static class RangeEnumerator extends TerminalExpression
                                        implements EnumeratingExpression, CalriraEnumeration
    {
        public final static String TYPE = "RangeEnumerator";

        private Unit current;
        private Unit to;
        private Unit step;
        private boolean countsUp;

        public RangeEnumerator(Unit current, Unit to, Unit step)
            throws NumericException, OverlapException
        {
            this.current = current;
            this.to = to;
            this.step = step;

            // The direction is fixed once from the sign of step. A step that is not positive uses
            // the counting-down test (current >= to).
            countsUp = UnitMath.isPositive(step);
        }

        public String getExpressionType()
        {
            return RangeEnumerator.TYPE;
        }

        /** Get an enumeration over this expression.  In the case of
            RangeEnumerator, it simply returns itself as an Enumeration. */
        public CalriraEnumeration getEnumeration(Environment env)
            throws EvaluationException
        {
            return this;
        }

        /**
         * Get the next element in the range.
        */
        public Expression getNext(Environment env) throws EvaluationException
        {
            try
            {
                UnitExpression result = null;
                // The end is inclusive. Once current passes to, this and every later call return
                // null.
                if (countsUp ?
                    (UnitMath.compare(current, to) <= 0) :
                    (UnitMath.compare(current, to) >= 0))
                {
                    if (!countsUp && !UnitMath.isNegative(step))
                        throw new InvalidArgumentException("Step in range expression must not be zero.", BasicUnitExpression.construct(step));
                    result = BasicUnitExpression.construct(current);
                    // UnitMath.add throws ConformanceException when step is not conformal with
                    // current; the handler below reports it.
                    current = UnitMath.add(current, step);
                }

                return result;
            }
            catch (ConformanceException e)
            {
                // If the endpoints aren't conformal, the range itself is
                // invalid.  Otherwise the step is at fault.
                if (!UnitMath.areConformal(current, to))
                {
                    // Checks whether the bounds or the step caused the conformance error, so the
                    // message names the right one.
                    throw new EvaluationConformanceException("Expressions at endpoints not conformal in range operator.",
                        e, this, env);
                }
                else
                {
                    throw new EvaluationConformanceException("Range operator endpoints are conformal," +
                        " but require you to specify an conformal step.", e, this ,env);
                }
            }
            catch (NumericException e)
            {
                throw new InvalidArgumentException("Expressions not valid in range operator: " + e, this);
            }
            catch (OverlapException e)
            {
                throw new InvalidArgumentException("Expressions not valid in range operator: " + e, this);
            }
        }

        /**
         * Releases the references held by this enumeration.
         */
        public void dispose()
        {
            current = null;
            to = null;
            step = null;
        }

        // Implement evaluate, even though it doesn't really make any sense.
        public Expression evaluate(Environment env)
        {
            System.out.println("Evaluating RangeEnumerator... this is probably unexpected.");
            System.out.println("RangeEnumerator should be used in a context that expects an enumerating expression.");
            return this;
        }

        /** This is NOT constant. */
        public boolean isConstant()
        {
            return false;
        }

        /** This is an Expression method that is defined. */
        public boolean structureEquals(Expression o, MatchingContext context,
                                       Environment env, boolean bidirectional)
        {
            return this == o;
        }
    }

    /**
     * An enumeration that enumerates over every value of integer x from
     * dimensionless integer a to the dimensionless integer b, inclusive,  in
     * steps of integer s.
     */
    private static class IntegerRangeEnumerator extends TerminalExpression
                                        implements EnumeratingExpression, CalriraEnumeration<DimensionlessUnitExpression>
    {
        public final static String TYPE = "IntegerRangeEnumerator";

        private int current;
        private int to;
        private int step;
        private boolean countsUp;

        public IntegerRangeEnumerator(int current, int to, int step)
        {
            this.current = current;
            this.to = to;
            this.step = step;

            // A step of 0 counts as counting down. current never changes, so getNext reports an
            // error while start >= to, and returns nothing when start < to.
            countsUp = step > 0;
        }

        public String getExpressionType()
        {
            return IntegerRangeEnumerator.TYPE;
        }

        /** Get an enumeration over this expression.  In the case of
            IntegerRangeEnumerator, it simply returns itself as an Enumeration. */
        public CalriraEnumeration<DimensionlessUnitExpression> getEnumeration(Environment env)
            throws EvaluationException
        {
            return this;
        }

        /**
         * Get the next element in the range.
        */
        public DimensionlessUnitExpression getNext(Environment env) throws EvaluationException
        {
            DimensionlessUnitExpression result = null;
            if (countsUp ?
                (current <= to) : (current >= to))
            {
                if (step == 0)
                    throw new InvalidArgumentException("Step in range expression must not be zero.", DimensionlessUnitExpression.construct(step));
                result = DimensionlessUnitExpression.construct(current);
                // Cannot overflow, because current lies between start and to when this is reached,
                // and evaluateUnit checked that to + step fits in an int.
                current += step;
            }

            return result;
        }

        /**
         * I don't know anything interesting to do here.
         */
        public void dispose()
        {
        }

        // Implement evaluate, even though it doesn't really make any sense.
        public Expression evaluate(Environment env)
        {
            System.out.println("Evaluating IntegerRangeEnumerator... this is probably unexpected.");
            System.out.println("IntegerRangeEnumerator should be used in a context that expects an enumerating expression.");
            return this;
        }

        /** This is NOT constant. */
        public boolean isConstant()
        {
            return false;
        }

        /** This is an Expression method that is defined. */
        public boolean structureEquals(Expression o, MatchingContext context,
                                       Environment env, boolean bidirectional)
        {
            return this == o;
        }
    }


    /**
     * An enumeration that enumerates over every value of boolean x from
     * initial value a to the final value b, inclusive.
     */
    private static class BooleanRangeEnumerator extends TerminalExpression
                                        implements EnumeratingExpression, CalriraEnumeration
    {
        public final static String TYPE = "BooleanRangeEnumerator";

        private int numStates;
        private boolean[] states;

        private int currentState;

        public String getExpressionType()
        {
            return BooleanRangeEnumerator.TYPE;
        }


        public BooleanRangeEnumerator(boolean from, boolean to,
                                    Environment env)
        {
            // Equal bounds yield one value. Otherwise from comes first, then to; for example true
            // to false yields true, false.
            if (from == to)
                numStates = 1;
            else
                numStates = 2;

            states = new boolean[numStates];
            states[0] = from;

            if (numStates == 2)
                states[1] = to;

            currentState = 0;
        }

        /**
         * Get an enumeration over this expression.  In the case of
         * BooleanRangeEnumerator, it simply returns itself as an Enumeration.
         */
        public CalriraEnumeration getEnumeration(Environment env)
            throws EvaluationException
        {
            return this;
        }


        /**
         * Get the next element in the range.
         */
        public Expression getNext(Environment env) throws EvaluationException
        {
            Expression result = null;

            // Returns null once all states have been produced.
            if (currentState != numStates)
                result = CalriraBoolean.create(states[currentState++]);

            return result;
        }


        /**
         * Releases the states held by this enumeration.
         */
        public void dispose()
        {
            states = null;
        }


        // Implement evaluate, even though it doesn't really make any sense.
        public Expression evaluate(Environment env)
        {
            System.out.println("Evaluating BooleanRangeEnumerator... this is probably unexpected.");
            System.out.println("BooleanRangeEnumerator should be used in a context that expects an enumerating expression.");
            return this;
        }


        /** This is NOT constant. */
        public boolean isConstant()
        {
            return false;
        }


        /** This is an Expression method that is defined. */
        public boolean structureEquals(Expression o, MatchingContext context,
                                       Environment env, boolean bidirectional)
        {
            return this == o;
        }
    }


    /**
     * An enumeration that enumerates over dates from date a to date b,
     * inclusive, in steps of the given time unit.
     */
    private static class DateRangeEnumerator extends TerminalExpression
                                        implements EnumeratingExpression, CalriraEnumeration
    {
        public final static String TYPE = "DateRangeEnumerator";

        private CalriraDate current;
        private Numeric to;
        private Unit step;
        private boolean countsUp;

        public DateRangeEnumerator( CalriraDate current, CalriraDate to,
                                    Unit step)
            throws NumericException, OverlapException
        {
            this.current = current;
            // Only the end's Julian value is kept. Each step compares the current date's Julian
            // value against it.
            this.to = to.getJulian();
            this.step = step;

            // As in RangeEnumerator, a step that is not positive counts down.
            countsUp = UnitMath.isPositive(step);
        }

        public String getExpressionType()
        {
            return DateRangeEnumerator.TYPE;
        }

        /** Get an enumeration over this expression.  In the case of
            DateRangeEnumerator, it simply returns itself as an Enumeration. */
        public CalriraEnumeration getEnumeration(Environment env)
            throws EvaluationException
        {
            return this;
        }

        /**
         * Get the next element in the range.
        */
        public Expression getNext(Environment env) throws EvaluationException
        {
            try
            {
                BasicDateExpression result = null;

                if (countsUp ?
                    (NumericMath.compare(current.getJulian(), to) <= 0) :
                    (NumericMath.compare(current.getJulian(), to) >= 0))
                {
                    if (!countsUp && !UnitMath.isNegative(step))
                        throw new InvalidArgumentException("Step in range expression must not be zero.", BasicUnitExpression.construct(step));
                    result = new BasicDateExpression(current);
                    current = DateMath.add(current, step, env.getUnitManager());
                }

                return result;
            }
            catch (ConformanceException e)
            {
                throw new EvaluationConformanceException("Expressions not conformal in range operator.", e, this, env);
            }
            catch (NumericException e)
            {
                throw new InvalidArgumentException("Numeric error in range operator:\n " + e, this);
            }
            catch (OverlapException e)
            {
                throw new InvalidArgumentException("Invalid arguments to range operator:\n " + e, this);
            }
        }

        /**
         * Releases the references held by this enumeration.
         */
        public void dispose()
        {
            current = null;
            to = null;
            step = null;
        }

        // Implement evaluate, even though it doesn't really make any sense.
        public Expression evaluate(Environment env)
        {
            System.out.println("Evaluating DateRangeEnumerator... this is probably unexpected.");
            System.out.println("DateRangeEnumerator should be used in a context that expects an enumerating expression.");
            return this;
        }

        /** This is NOT constant. */
        public boolean isConstant()
        {
            return false;
        }

        /** This is an Expression method that is defined. */
        public boolean structureEquals(Expression o, MatchingContext context,
                                       Environment env, boolean bidirectional)
        {
            return this == o;
        }
    }



}
