package calrira.date;

import calrira.errors.Cat;
import calrira.errors.ConformanceException;
import calrira.errors.Log;
import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.errors.Sev;
import calrira.expr.ArrayUtils;
import calrira.expr.BasicDateExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.DateExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumerationWrapper;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.expr.StringExpressionFactory;
import calrira.expr.UndefExpression;
import calrira.expr.UnitExpression;
import calrira.expr.ValueNotFoundException;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.DoubleArgFunction;
import calrira.function.FourArgFunction;
import calrira.function.SelectFunction;
import calrira.function.SingleArgFunction;
import calrira.function.TripleArgFunction;
import calrira.function.ZeroArgFunction;
import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraReal;
import calrira.numeric.NotImplementedException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.RealInterval;
import calrira.units.Unit;
import calrira.units.UnitManager;
import calrira.units.UnitMath;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Apart from the two cached units, instances keep no state between calls, so every function
 * registered here shares the same DAY and SECOND values once they are set.
 */
public class DateFunctionSource extends BasicFunctionSource {

	// Looked up lazily on first use.
	private Unit DAY = null;
	/**
	 * Holds the unit named "s"; getDeltaTAsUnit and getTAIMinusUTCAsUnit multiply their
	 * dimensionless counts by it, so both return quantities measured in seconds.
	 */
	private Unit SECOND = null;

	/**
	 * The name passed to the superclass identifies this source; all function definitions exist
	 * once the constructor returns, because initializeFunctions runs inside it.
	 */
	public DateFunctionSource() {
		super("DateFunctionSource");
		initializeFunctions();
	}

	private void initializeFunctions() {

		// Enumerates every timezone name TimeZoneSource knows, wraps each as a string expression
		// through the factory, and collects them into a list value.
		addFunctionDefinition("timezones",
			new ZeroArgFunction(true) {
				protected Expression doFunction(final Environment env) throws EvaluationException {
					ListExpression array = ArrayUtils.toArray(
						new EnumerationWrapper(
							TimeZoneSource.getTimeZoneNames(),
							StringExpressionFactory.INSTANCE
						), env
					);

					// The sort reorders the list in place, so the same list object is returned
					// already ordered by name.
					ArrayUtils.lexicalSort(array, env);

					return array;
				}
						});

		addFunctionDefinition("timezones",
			new SingleArgFunction(true) {
				// This overload passes the names through SelectFunction.select with the argument
				// as the selection criterion before building the list, so only matching names
				// reach the sort.
				protected Expression doFunction(final Environment env, final Expression expr) throws EvaluationException {
					// Only the timezone names matched by the argument are returned.
					ListExpression array = ArrayUtils.toArray(
						SelectFunction.select(
							new EnumerationWrapper(
								TimeZoneSource.getTimeZoneNames(),
								StringExpressionFactory.INSTANCE
							), expr, null,
							env, true
						), env
					);
					ArrayUtils.lexicalSort(array, env);

					return array;
				}
						});

		addFunctionDefinition("timezone",
			new ZeroArgFunction(false) {
				protected Expression doFunction(final Environment env) throws EvaluationException {
					// Reports the ID of the environment's default timezone, which
					// setDefaultTimezone changes, not the JVM default.
					return new BasicStringExpression(env.getDefaultTimeZone().getID());
				}
						});

		addFunctionDefinition("setDefaultTimezone",
			new SingleArgFunction(false) {
				protected Expression doFunction(final Environment env, final Expression arg0)
				throws EvaluationException, CalriraSecurityException {
					// The type check comes before the security check, so a non-string argument is
					// rejected with an argument error even when the caller lacks permission.
					if (!(arg0 instanceof StringExpression))
						throw new InvalidArgumentException("Argument to setDefaultTimezone must be a string.", arg0);

					// The permission check runs before the environment is changed, so if it
					// throws, the default timezone stays as it was.
					env.getSecurityHelper().checkSetGlobalFlag();

					env.setDefaultTimeZone(((StringExpression) arg0).getString());
					return VoidExpression.VOID;
				}
						});

		addFunctionDefinition("now",
			new ZeroArgFunction(false) {
				protected Expression doFunction(final Environment env) throws EvaluationException {
					// Calendar.getInstance holds the current instant in the JVM's default timezone
					// and locale, independent of the environment's default timezone.
					return new BasicDateExpression(new CalendarDate(Calendar.getInstance()));
				}
						});

		addFunctionDefinition("JD",
			new SingleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0)
				throws EvaluationException, NumericException {
					// A date becomes its Julian day number times the day unit; for example a date
					// whose getJulian is 2451545 yields the quantity 2451545 day.
					if (arg0 instanceof DateExpression) {
						if (DAY == null)
							initDay(env, this);
						return BasicUnitExpression.construct(
							UnitMath.multiply(
								DimensionlessUnitExpression.construct(
									((DateExpression) arg0).getCalriraDate().getJulian()),
								DAY));
					}

					if (arg0 instanceof UnitExpression) {
						if (DAY == null)
							initDay(env, this);

						// Dividing by the day unit turns any time quantity into a plain count of
						// days, for example 36 hours / day gives a dimensionless 1.5, read as
						// Julian day 1.5; quantities of other dimensions or with non-real scales
						// fall through to the error below.
						Unit u = UnitMath.divide(((UnitExpression) arg0).getUnit(), DAY);
						if (UnitMath.isDimensionless(u)) {
							Numeric jd = u.getScale();
							if (jd.isReal())
								return new BasicDateExpression(new JulianDate((CalriraReal) jd));
						}
					}

					throw new InvalidArgumentException("Argument to JD[x] must be a date or a unit with dimensions of time.", arg0);
				}
						});

		addFunctionDefinition("MJD",
			new SingleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0)
				throws EvaluationException, NumericException {
					// The modified Julian day is the Julian number minus
					// JulianDateFormatterSource.MJDOffset, again expressed as a quantity in days.
					if (arg0 instanceof DateExpression) {
						if (DAY == null)
							initDay(env, this);
						return BasicUnitExpression.construct(
							UnitMath.multiply(
								DimensionlessUnitExpression.construct(
									NumericMath.subtract(((DateExpression) arg0).getCalriraDate().getJulian(),
										JulianDateFormatterSource.MJDOffset
									)
								),
								DAY));
					}

					if (arg0 instanceof UnitExpression) {
						if (DAY == null)
							initDay(env, this);

						Unit u = UnitMath.divide(((UnitExpression) arg0).getUnit(), DAY);
						if (UnitMath.isDimensionless(u)) {
							// The inverse conversion adds the same offset back, so MJD applied to
							// the result of MJD returns a date with the original Julian number.
							Numeric mjd = NumericMath.add(u.getScale(), JulianDateFormatterSource.MJDOffset);
							if (mjd.isReal())
								return new BasicDateExpression(new JulianDate((CalriraReal) mjd));
						}
					}

					throw new InvalidArgumentException("Argument to MJD[x] must be a date or unit with dimensions of time.", arg0);
				}
						});

		addFunctionDefinition("JDE", // This is new dynamical time
			new SingleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0)
				throws EvaluationException, NumericException {
					if (arg0 instanceof DateExpression) {
						if (DAY == null)
							initDay(env, this);

						// For a date, deltaT in seconds is added to the Julian quantity in days;
						// UnitMath.add reconciles the two units, which is why a dimension mismatch
						// between them is the only conformance failure expected here.
						CalriraDate fd = ((DateExpression) arg0).getCalriraDate();

						Unit deltaT = getDeltaTAsUnit(fd, env, this);

						try {
							return BasicUnitExpression.construct(
								UnitMath.add(
									UnitMath.multiply(
										DimensionlessUnitExpression.construct(fd.getJulian()),
										DAY
									),
									deltaT
								)
							);
						} catch (ConformanceException e) {
							// Only happens when day and second are not
							// commensurate in the data file.
							throw new EvaluationConformanceException(
								"JDE[x]: Data error: 'day' and 's' (indicating second) don't have the same dimensions in the data file.",
								e, this, env
							);
						}
					}

					if (arg0 instanceof UnitExpression) {
						try {
							// A quantity argument must reduce to a real number, read as a Julian
							// day; a NotRealException skips the conversion and lands on the
							// argument error.
							CalriraReal julian = UnitMath.getCalriraRealValue(((UnitExpression) arg0).getUnit());

							double jd = julian.doubleValue();

							// Get dynamical time offset
							double deltaT = DynamicalTime.getDeltaT(julian);
							// deltaT comes back as a plain number of seconds, so dividing by
							// 86400, the seconds in a day, turns it into days; for example 64 s
							// becomes about 0.00074 day.
							double jde = jd - deltaT / 86400.0;

							return new BasicDateExpression(new JulianDate(jde));
						} catch (NotRealException e) {
							// Not a real value; fall through to the error below.
						}
					}

					throw new InvalidArgumentException("Argument to JDE[x] must be a date or a dimensionless number.", arg0);
				}
						});

		addFunctionDefinition("deltaT",
			new SingleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0)
				throws EvaluationException, NumericException {
					// Only dates are accepted; the offset is returned as a quantity in seconds
					// built by getDeltaTAsUnit.
					if (!(arg0 instanceof DateExpression))
						throw new InvalidArgumentException("Argument to deltaT[x] must be a date.", arg0);

					return BasicUnitExpression.construct(
						getDeltaTAsUnit(
							((DateExpression) arg0).getCalriraDate(), env, this));
				}
						});

		addFunctionDefinition("TAIMinusUTC",
			new SingleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0)
				throws EvaluationException, NumericException {
					if (!(arg0 instanceof DateExpression))
						throw new InvalidArgumentException("Argument to TAIMinusUTC[x] must be a date.", arg0);

					// Same pattern as deltaT, but the seconds come from the leap-second table
					// through getTAIMinusUTCAsUnit.
					return BasicUnitExpression.construct(
						getTAIMinusUTCAsUnit(
							((DateExpression) arg0).getCalriraDate(), env, this));
				}
						});

		// argument must be a string
		addFunctionDefinition("parseDate",
			new SingleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0)
				throws EvaluationException {
					if (arg0 instanceof StringExpression) {
						// Surrounding whitespace is trimmed before parsing, and an unparseable
						// string gives undef rather than an error; only a non-string argument
						// raises.
						CalriraDate d = env.getDateParserManager().parse(((StringExpression) arg0).getString().trim());
						return (d == null) ? UndefExpression.UNDEF
								   : new BasicDateExpression(d);
					}

					throw new InvalidArgumentException("Argument to parseDate[str] must be a string with a valid date format.", arg0);
				}
						});


		addFunctionDefinition("subtractLeap",
			new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					// The first argument is the later date: the result is arg0 minus arg1, so
					// subtractLeap[d2, d1] is positive when d2 comes after d1.
					if ((arg0 instanceof DateExpression) && (arg1 instanceof DateExpression)) {
						try {
							// We're not bothering to check here that both dates have the same timezone, etc.:
							// subtractWithLeapSeconds will subtract UTCs to get the result.
							Unit u = subtractWithLeapSeconds(
								((DateExpression) arg0).getCalriraDate()
								, ((DateExpression) arg1).getCalriraDate(), env);
							return BasicUnitExpression.construct(u);
						} catch (ConformanceException ce) {
							throw new EvaluationConformanceException(
								"subtractLeap: Unexpected ConformanceException", ce, this, env);
						}
					}

					throw new InvalidArgumentException("Arguments to subtractLeap[d2, d1] must be dates.", null);
				}
						});

		addFunctionDefinition("addLeap",
			new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					// The offset may be any quantity the unit system can add to a date;
					// addWithLeapSeconds returns the shifted date with the leap-second correction
					// applied.
					if ((arg0 instanceof DateExpression) && (arg1 instanceof UnitExpression)) {
						try {
							// We're not bothering to check here that the date has a particular timezone, etc.:
							// addWithLeapSeconds applies the leap-second correction itself.
							CalriraDate d = addWithLeapSeconds(
								((DateExpression) arg0).getCalriraDate()
								, ((UnitExpression) arg1).getUnit(), env);
							return new BasicDateExpression(d);
						} catch (ConformanceException ce) {
							throw new EvaluationConformanceException(
								"addLeap: Unexpected ConformanceException", ce, this, env);
						}
					}

					throw new InvalidArgumentException("Arguments to addLeap[date, offset] must be date and offset.", null);
				}
						});

		// arg0 is a date
		// arg1 is an integer field to cut down to beginning of (from java.util.Calendar)
		// arg2 is an offset
		// arg3 is optional and is a timezone
		// returns a new date which is the beginning of the requested field.
		FourArgFunction beginPlusOffsetFunc = new FourArgFunction(true) {
			// Truncates the date to the start of the given Calendar field and then moves by offset
			// units of that field, all computed by DateMath.beginPlusOffset.
			protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1,
			final Expression arg2, final Expression arg3)
			throws EvaluationException {
				if (arg0 instanceof DateExpression) {
					CalriraDate d = ((DateExpression) arg0).getCalriraDate();

					int field;
					try {
						// The field is the integer value of a java.util.Calendar field constant
						// such as Calendar.MONTH; non-integer values are rejected here.
						field = BuiltinFunctionSource.getIntegerValue(arg1);
					} catch (NotAnIntegerException nai) {
						throw new InvalidArgumentException("beginPlusOffset[date, field, offset=0, timezone=undef]: field is not an integer.", this);
					}

					int offset;
					try {
						offset = BuiltinFunctionSource.getIntegerValue(arg2);
					} catch (NotAnIntegerException nai) {
						throw new InvalidArgumentException("beginPlusOffset[date, field, offset=0, timezone=undef]: offset is not an integer.", this);
					}

					// Null timezone means to use the default timezone.
					TimeZone tz = null;

					// The timezone must be a name known to TimeZoneSource or undef; any other
					// value, and any unknown name, is an argument error, while undef leaves tz
					// null so the default is used.
					if (arg3 instanceof StringExpression) {
						String tzname = ((StringExpression) arg3).getString();

						tz = TimeZoneSource.getTimeZone(tzname);
						if (tz == null)
							throw new InvalidArgumentException("beginPlusOffset:  Unknown timezone '" + tzname + "'", this);
					} else if (arg3 == UndefExpression.UNDEF) {
						// Use default timezone
					} else
						throw new InvalidArgumentException("beginPlusOffset:  Timezone was not a string or undef", this);

					// Numeric failures inside DateMath are reported as argument errors with the
					// original exception text appended.
					try {
						return new BasicDateExpression(
							DateMath.beginPlusOffset(d, tz, field, offset));
					} catch (NumericException ne) {
						throw new InvalidArgumentException("beginPlusOffset: nueric exception:\n  " + ne, null);
					}
				} else
					throw new InvalidArgumentException("Arguments to beginPlusOffset[date, field, offset=0, timezone=undef] must be date and (optional) timezone name.", null);
			}
		};

		// Default positions count from zero like arg0..arg3, so beginPlusOffset[d, f] runs with
		// offset 0 and the default timezone.
		beginPlusOffsetFunc.setDefaultValue(2, DimensionlessUnitExpression.ZERO);
		beginPlusOffsetFunc.setDefaultValue(3, UndefExpression.UNDEF);

		addFunctionDefinition("beginPlusOffset", beginPlusOffsetFunc);

		// One variable is reused for each length function so its default can be set after the
		// object is registered; the registered object and the variable are the same reference, so
		// the default still takes effect.
		DoubleArgFunction lengthFunc;

		addFunctionDefinition("lengthOfDay",
			lengthFunc = new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					if (arg0 instanceof DateExpression) {
						CalriraDate d = ((DateExpression) arg0).getCalriraDate();

						// A timezone name is resolved and must exist; undef passes a null timezone
						// to DateMath so the default applies; any other second argument falls to
						// the error below.
						if (arg1 instanceof StringExpression) {
							String tzname = ((StringExpression) arg1).getString();

							TimeZone tz = TimeZoneSource.getTimeZone(tzname);
							if (tz == null)
								throw new InvalidArgumentException("lengthOfDay:  Unknown timezone '" + tzname + "'", this);

							return BasicUnitExpression.construct(
								DateMath.lengthOfDay(d, tz, env.getUnitManager()));
						} else if (arg1 == UndefExpression.UNDEF) {
							return BasicUnitExpression.construct(
								DateMath.lengthOfDay(d, null, env.getUnitManager()));
						}
					}

					throw new InvalidArgumentException("Arguments to lengthOfDay[date, timezone] must be date and (optional) timezone name.", null);
				}
									  });
		lengthFunc.setDefaultValue(1, UndefExpression.UNDEF);
		addFunctionDefinition("lengthOfMonth",
			lengthFunc = new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					if (arg0 instanceof DateExpression) {
						CalriraDate d = ((DateExpression) arg0).getCalriraDate();

						if (arg1 instanceof StringExpression) {
							String tzname = ((StringExpression) arg1).getString();

							TimeZone tz = TimeZoneSource.getTimeZone(tzname);
							if (tz == null)
								throw new InvalidArgumentException("lengthOfMonth:  Unknown timezone '" + tzname + "'", this);

							return BasicUnitExpression.construct(
								DateMath.lengthOfMonth(d, tz, env.getUnitManager()));
						} else if (arg1 == UndefExpression.UNDEF) {
							return BasicUnitExpression.construct(
								DateMath.lengthOfMonth(d, null, env.getUnitManager()));
						}
					}

					throw new InvalidArgumentException("Arguments to lengthOfMonth[date, timezone] must be date and (optional) timezone name.", null);
				}
									  });
		lengthFunc.setDefaultValue(1, UndefExpression.UNDEF);
		addFunctionDefinition("lengthOfYear",
			lengthFunc = new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					if (arg0 instanceof DateExpression) {
						CalriraDate d = ((DateExpression) arg0).getCalriraDate();

						if (arg1 instanceof StringExpression) {
							String tzname = ((StringExpression) arg1).getString();

							TimeZone tz = TimeZoneSource.getTimeZone(tzname);
							if (tz == null)
								throw new InvalidArgumentException("lengthOfYear:  Unknown timezone '" + tzname + "'", this);

							// Unlike the day and month versions, the year length is given the
							// whole environment rather than only its UnitManager.
							return BasicUnitExpression.construct(
								DateMath.lengthOfYear(d, tz, env));
						} else if (arg1 == UndefExpression.UNDEF) {
							return BasicUnitExpression.construct(
								DateMath.lengthOfYear(d, null, env));
						}
					}

					throw new InvalidArgumentException("Arguments to lengthOfYear[date, timezone] must be date and (optional) timezone name.", null);
				}
									   });
		lengthFunc.setDefaultValue(1, UndefExpression.UNDEF);


		// The Leap variants share the argument handling of the plain length functions but measure
		// elapsed time including leap seconds, and wrap a ConformanceException from the unit
		// arithmetic as an evaluation error.
		addFunctionDefinition("lengthOfDayLeap",
			lengthFunc = new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					if (arg0 instanceof DateExpression) {
						CalriraDate d = ((DateExpression) arg0).getCalriraDate();

						if (arg1 instanceof StringExpression) {
							String tzname = ((StringExpression) arg1).getString();

							TimeZone tz = TimeZoneSource.getTimeZone(tzname);
							if (tz == null)
								throw new InvalidArgumentException("lengthOfDayLeap:  Unknown timezone '" + tzname + "'", this);

							try {
								return BasicUnitExpression.construct(lengthOfDayLeap(d, tz, env));
							} catch (ConformanceException ce) {
								throw new EvaluationConformanceException(
									"lengthOfDayLeap[date, timezone]:  Conformance Exception", ce, this, env);
							}
						} else if (arg1 == UndefExpression.UNDEF) {
							try {
								return BasicUnitExpression.construct(lengthOfDayLeap(d, null, env));
							} catch (ConformanceException ce) {
								throw new EvaluationConformanceException(
									"lengthOfDayLeap[date, timezone]:  Conformance Exception", ce, this, env);
							}
						}
					}

					throw new InvalidArgumentException("Arguments to lengthOfDayLeap[date, timezone] must be date and (optional) timezone name.", null);
				}
									  });
		lengthFunc.setDefaultValue(1, UndefExpression.UNDEF);
		addFunctionDefinition("lengthOfMonthLeap",
			lengthFunc = new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					if (arg0 instanceof DateExpression) {
						CalriraDate d = ((DateExpression) arg0).getCalriraDate();

						if (arg1 instanceof StringExpression) {
							String tzname = ((StringExpression) arg1).getString();

							TimeZone tz = TimeZoneSource.getTimeZone(tzname);
							if (tz == null)
								throw new InvalidArgumentException("lengthOfMonthLeap:  Unknown timezone '" + tzname + "'", this);

							try {
								return BasicUnitExpression.construct(lengthOfMonthLeap(d, tz, env));
							} catch (ConformanceException ce) {
								throw new EvaluationConformanceException(
									"lengthOfMonthLeap[date, timezone]:  Conformance Exception", ce, this, env);
							}
						} else if (arg1 == UndefExpression.UNDEF) {
							try {
								return BasicUnitExpression.construct(lengthOfMonthLeap(d, null, env));
							} catch (ConformanceException ce) {
								throw new EvaluationConformanceException(
									"lengthOfMonthLeap[date, timezone]:  Conformance Exception", ce, this, env);
							}
						}
					}

					throw new InvalidArgumentException("Arguments to lengthOfMonthLeap[date, timezone] must be date and (optional) timezone name.", null);
				}
									  });
		lengthFunc.setDefaultValue(1, UndefExpression.UNDEF);
		addFunctionDefinition("lengthOfYearLeap",
			lengthFunc = new DoubleArgFunction(true) {
				protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
				throws EvaluationException, NumericException {
					if (arg0 instanceof DateExpression) {
						CalriraDate d = ((DateExpression) arg0).getCalriraDate();

						if (arg1 instanceof StringExpression) {
							String tzname = ((StringExpression) arg1).getString();

							TimeZone tz = TimeZoneSource.getTimeZone(tzname);
							if (tz == null)
								throw new InvalidArgumentException("lengthOfYearLeap:  Unknown timezone '" + tzname + "'", this);

							try {
								return BasicUnitExpression.construct(lengthOfYearLeap(d, tz, env));
							} catch (ConformanceException ce) {
								throw new EvaluationConformanceException(
									"lengthOfYearLeap[date, timezone]:  Conformance Exception", ce, this, env);
							}
						} else if (arg1 == UndefExpression.UNDEF) {
							try {
								return BasicUnitExpression.construct(lengthOfYearLeap(d, null, env));
							} catch (ConformanceException ce) {
								throw new EvaluationConformanceException(
									"lengthOfYearLeap[date, timezone]:  Conformance Exception", ce, this, env);
							}
						}
					}

					throw new InvalidArgumentException("Arguments to lengthOfYearLeap[date, timezone] must be date and (optional) timezone name.", null);
				}
									   });
		lengthFunc.setDefaultValue(1, UndefExpression.UNDEF);

		addFieldFunctions();
	}

	/**
	 * Converts a date's Julian value into deltaT seconds, evaluating DynamicalTime.getDeltaT at
	 * the single value or at each bound of an interval.
	 */
	private Unit getDeltaTAsUnit(CalriraDate fd, Environment env, Expression sourceExpr) throws EvaluationException, NumericException {
		if (SECOND == null)
			initSecond(env, sourceExpr);

		Numeric julian = fd.getJulian();

		Unit result;

		// For an interval date the result is itself an interval: deltaT is computed at the lower
		// and upper bounds, and also at the main value when one exists, and those become the new
		// interval's lower, main and upper.
		if (julian.isInterval()) {
			RealInterval r = (RealInterval) julian;
			CalriraReal main = r.getMain();

			result = UnitMath.multiply(
				DimensionlessUnitExpression.construct(
					(main == null)
					// No main value: make an interval over lower, upper
					? RealInterval.construct(
						new CalriraFloat(DynamicalTime.getDeltaT(r.getLower())),
						new CalriraFloat(DynamicalTime.getDeltaT(r.getUpper()))
					)
					// else enclose main between lower and upper
					: RealInterval.construct(
						new CalriraFloat(DynamicalTime.getDeltaT(r.getLower())),
						new CalriraFloat(DynamicalTime.getDeltaT(main)),
						new CalriraFloat(DynamicalTime.getDeltaT(r.getUpper()))
					)
				),
				SECOND
			);
		} else if (julian.isReal()) {
			result = UnitMath.multiply(
				DimensionlessUnitExpression.construct(
					DynamicalTime.getDeltaT((CalriraReal) julian)),
				SECOND
			);
		} else {
			// Julian values that are neither intervals nor reals give a null result after a
			// message on standard error; no exception is thrown here.
			System.err.println("DateFunctionSource:  Passed unexpected date.");
			result = null;
		}

		return result;
	}


	/**
	 * Mirrors getDeltaTAsUnit, but reads TAI minus UTC from LeapSeconds at the single value or at
	 * each interval bound, and is visible to the rest of the package.
	 */
	Unit getTAIMinusUTCAsUnit(CalriraDate fd, Environment env, Expression sourceExpr) throws EvaluationException, NumericException {
		if (SECOND == null)
			initSecond(env, sourceExpr);

		Numeric julian = fd.getJulian();

		Unit result;

		if (julian.isInterval()) {
			RealInterval r = (RealInterval) julian;
			CalriraReal main = r.getMain();

			result = UnitMath.multiply(
				DimensionlessUnitExpression.construct(
					(main == null)
					// No main value: make an interval over lower, upper
					? RealInterval.construct(
						LeapSeconds.getTAIMinusUTC(r.getLower()),
						LeapSeconds.getTAIMinusUTC(r.getUpper())
					)
					// else enclose main between lower and upper
					: RealInterval.construct(
						LeapSeconds.getTAIMinusUTC(r.getLower()),
						LeapSeconds.getTAIMinusUTC(main),
						LeapSeconds.getTAIMinusUTC(r.getUpper())
					)
				),
				SECOND
			);
		} else if (julian.isReal()) {
			result = UnitMath.multiply(
				DimensionlessUnitExpression.construct(
					LeapSeconds.getTAIMinusUTC((CalriraReal) julian)
				),
				SECOND
			);
		} else {
			System.err.println("DateFunctionSource:  Passed unexpected date.");
			result = null;
		}

		return result;
	}


	/**
	 * The callers test DAY before calling, which avoids the lock once it is set; the repeated test
	 * inside this synchronized method means only one thread performs the lookup, and a missing
	 * "day" unit is logged and raised as an error.
	 */
	private synchronized void initDay(Environment env, Expression expr) throws EvaluationException {
		if (DAY == null) {
			DAY = env.getUnitManager().getUnit("day");

			if (DAY == null) {
				Log.message("DateFunctionSource.dayNotFound", Sev.UNRECOVERABLE_ERROR, Cat.Units, "DateFunctionSource could not find a needed unit called 'day'.");
				throw new ValueNotFoundException("DateFunctionSource could not find a needed unit called 'day'.", expr);
			}
		}
	}


	/**
	 * Looks up the unit by the symbol "s"; if the unit manager has no such unit the failure is
	 * logged and evaluation stops with ValueNotFoundException.
	 */
	private synchronized void initSecond(Environment env, Expression expr) throws EvaluationException {
		if (SECOND == null) {
			SECOND = env.getUnitManager().getUnit("s");

			if (SECOND == null) {
				Log.message("DateFunctionSource.secondNotFound", Sev.UNRECOVERABLE_ERROR, Cat.Units, "DateFunctionSource could not find a needed unit called 'second'.");
				throw new ValueNotFoundException("DateFunctionSource could not find a needed unit called 's' (for second.)", expr);
			}
		}
	}


	/**
	 * Whatever timezones these dates are in, this computes the length of the interval
	 * between the dates in UTC time.
	 */
	public Unit subtractWithLeapSeconds(CalriraDate fd2, CalriraDate fd1, Environment env)
	throws NumericException, EvaluationException, ConformanceException {
		// The plain difference ignores leap seconds, so the change in TAI minus UTC between the
		// two dates is added; for example across a day holding one leap second, 86400 s plus (37 s
		// - 36 s) gives 86401 s.
		return UnitMath.add(
			// Get elapsed time in non-leap seconds
			DateMath.subtract(fd2, fd1, env.getUnitManager()),
			// Add leap second correction.
			UnitMath.subtract(
				getTAIMinusUTCAsUnit(fd2, env, null),
				getTAIMinusUTCAsUnit(fd1, env, null)
			)
		);
	}


	/**
	 * Whatever timezones these dates are in, this adds the offset in UTC, accounting for leap-second offsets.
	 */
	public CalriraDate addWithLeapSeconds(CalriraDate fd, Unit offset, Environment env)
	throws NumericException, EvaluationException, ConformanceException {
		// Add the offset without worrying about leap seconds, then add the
		// difference in TAI-UTC between the original and the intermediate date.
		UnitManager unitManager = env.getUnitManager();
		// The offset is first added as if no leap seconds existed; if TAI minus UTC grows from 36
		// s at fd to 37 s at the intermediate date, the correction is -1 s and the returned date
		// is one second earlier.
		CalriraDate intermediate = DateMath.add(fd, offset, unitManager);
		Unit correctionAmount = UnitMath.subtract(
							getTAIMinusUTCAsUnit(fd, env, null),
							getTAIMinusUTCAsUnit(intermediate, env, null)
						);
		return DateMath.add(intermediate, correctionAmount, unitManager);
	}


	/**
	 * To get the actual length of a day, we need the offset between two UTC dates.
	 * We'll compute the length of a day as a *time interval* not a date interval
	 * by subtracting UTC.
	 */
	public Unit lengthOfDayLeap(CalriraDate fd, TimeZone tz, Environment env) throws
	ConformanceException, InvalidArgumentException, NumericException, EvaluationException {
		// Interval dates are refused before any work; otherwise the length is the leap-aware
		// difference between the start of the next day and the start of the current day in the
		// given or default timezone.
		if (DateMath.isInterval(fd))
			throw new NotImplementedException("DateMath: lengthOfDayLeap not currently implemented for interval arguments.", false);

		return subtractWithLeapSeconds(
			DateMath.beginPlusOffset(fd, tz, Calendar.DATE, 1),
			DateMath.beginPlusOffset(fd, tz, Calendar.DATE, 0), env);
	}


	public Unit lengthOfMonthLeap(CalriraDate fd, TimeZone tz, Environment env) throws
	ConformanceException, InvalidArgumentException, NumericException, EvaluationException {
		if (DateMath.isInterval(fd))
			throw new NotImplementedException("DateMath: lengthOfMonthLeap not currently implemented for interval arguments.", false);

		return subtractWithLeapSeconds(
			DateMath.beginPlusOffset(fd, tz, Calendar.MONTH, 1),
			DateMath.beginPlusOffset(fd, tz, Calendar.MONTH, 0), env);
	}


	public Unit lengthOfYearLeap(CalriraDate fd, TimeZone tz, Environment env) throws
	ConformanceException, InvalidArgumentException, NumericException, EvaluationException {
		if (DateMath.isInterval(fd))
			throw new NotImplementedException("DateMath: lengthOfYearLeap not currently implemented for interval arguments.", false);

		return subtractWithLeapSeconds(
			DateMath.beginPlusOffset(fd, tz, Calendar.YEAR, 1),
			DateMath.beginPlusOffset(fd, tz, Calendar.YEAR, 0), env);
	}

	/**
	 * Add a bunch of functions to the calrira environment for moving from
	 * beginning of day-1 to beginning of day, beginning of day to beginning of day+1
	 */
	private void addFieldFunctions() {
		// Each call registers four functions for one Calendar field, for example "Day" yields
		// beginningOfDay, beginningOfNextDay, beginningOfPreviousDay and beginningOfDayPlus.
		addFieldFunctions(Calendar.YEAR, "Year");
		addFieldFunctions(Calendar.MONTH, "Month");
		addFieldFunctions(Calendar.DATE, "Day");
		addFieldFunctions(Calendar.HOUR_OF_DAY, "Hour");
		addFieldFunctions(Calendar.MINUTE, "Minute");
		addFieldFunctions(Calendar.SECOND, "Second");
		addFieldFunctions(Calendar.MILLISECOND, "Millisecond");
	}

	private void addFieldFunctions(int calendarField, String name) {
		//      Standard beginningOf function.
		String funcNameBeginningOf = "beginningOf" + name;

		DoubleArgFunction fieldFunc = new DoubleArgFunction(true) {
			// The captured field and name are copied into the function object so doFunction reads
			// them on every call without depending on this method's locals.
			private int field = calendarField;
			private String funcName = funcNameBeginningOf;

			protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
			throws EvaluationException, NumericException {
				if (arg0 instanceof DateExpression) {
					CalriraDate d = ((DateExpression) arg0).getCalriraDate();

					if (arg1 instanceof StringExpression) {
						String tzname = ((StringExpression) arg1).getString();

						TimeZone tz = TimeZoneSource.getTimeZone(tzname);
						if (tz == null)
							throw new InvalidArgumentException(funcName + ":  Unknown timezone '" + tzname + "'", this);

						// Offset 0 returns the start of the field containing the date, such as
						// midnight of the same day for Calendar.DATE.
						return new BasicDateExpression(DateMath.beginPlusOffset(d, tz, field, 0));
					} else if (arg1 == UndefExpression.UNDEF) {
						return new BasicDateExpression(DateMath.beginPlusOffset(d, null, field, 0));
					}
				}

				throw new InvalidArgumentException("Arguments to " + funcName + "[date, timezone] must be date and (optional) timezone name.", null);
			}
							   };
		fieldFunc.setDefaultValue(1, UndefExpression.UNDEF);
		addFunctionDefinition(funcNameBeginningOf, fieldFunc);

		//      Beginning of next unit of time
		String funcNameBeginningOfNext = "beginningOfNext" + name;

		fieldFunc = new DoubleArgFunction(true) {
			private int field = calendarField;
			final String funcNameBeginningOfNext = "beginningOfNext" + name;

			protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
			throws EvaluationException, NumericException {
				if (arg0 instanceof DateExpression) {
					CalriraDate d = ((DateExpression) arg0).getCalriraDate();

					if (arg1 instanceof StringExpression) {
						String tzname = ((StringExpression) arg1).getString();

						TimeZone tz = TimeZoneSource.getTimeZone(tzname);
						if (tz == null)
							throw new InvalidArgumentException(funcNameBeginningOfNext + ":  Unknown timezone '" + tzname + "'", this);

						// Offset 1 moves to the start of the following unit, for example the first
						// day of next month for Calendar.MONTH.
						return new BasicDateExpression(DateMath.beginPlusOffset(d, tz, field, 1));
					} else if (arg1 == UndefExpression.UNDEF) {
						return new BasicDateExpression(DateMath.beginPlusOffset(d, null, field, 1));
					}
				}

				throw new InvalidArgumentException("Arguments to " + funcNameBeginningOfNext + "[date, timezone] must be date and (optional) timezone name.", null);
			}
					};
		fieldFunc.setDefaultValue(1, UndefExpression.UNDEF);
		addFunctionDefinition(funcNameBeginningOfNext, fieldFunc);


		//      Beginning of previous unit of time
		String funcNameBeginningOfPrevious = "beginningOfPrevious" + name;

		fieldFunc = new DoubleArgFunction(true) {
			private int field = calendarField;
			final String funcNameBeginningOfPrevious = "beginningOfPrevious" + name;

			protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1)
			throws EvaluationException, NumericException {
				if (arg0 instanceof DateExpression) {
					CalriraDate d = ((DateExpression) arg0).getCalriraDate();

					if (arg1 instanceof StringExpression) {
						String tzname = ((StringExpression) arg1).getString();

						TimeZone tz = TimeZoneSource.getTimeZone(tzname);
						if (tz == null)
							throw new InvalidArgumentException(funcNameBeginningOfPrevious + ":  Unknown timezone '" + tzname + "'", this);

						// Offset -1 moves to the start of the preceding unit of the same field.
						return new BasicDateExpression(DateMath.beginPlusOffset(d, tz, field, -1));
					} else if (arg1 == UndefExpression.UNDEF) {
						return new BasicDateExpression(DateMath.beginPlusOffset(d, null, field, -1));
					}
				}

				throw new InvalidArgumentException("Arguments to " + funcNameBeginningOfPrevious + "[date, timezone] must be date and (optional) timezone name.", null);
			}
					};
		fieldFunc.setDefaultValue(1, UndefExpression.UNDEF);
		addFunctionDefinition(funcNameBeginningOfPrevious, fieldFunc);


		//      Beginning of x plus arbitrary number of units
		String funcNameBeginningOfPlus = "beginningOf" + name + "Plus";
		// Generalises the three fixed-offset functions: the caller supplies the offset, and the
		// timezone handling matches beginPlusOffset.
		TripleArgFunction beginningOfPlusFunc = new TripleArgFunction(true) {
			private int field = calendarField;
			final String beginningOfXPlus = "beginningOf" + name + "Plus";

			protected Expression doFunction(final Environment env, final Expression arg0, final Expression arg1,
			final Expression arg2)
			throws EvaluationException {
				if (!(arg0 instanceof DateExpression))
					throw new InvalidArgumentException("Arguments to " + beginningOfXPlus + "[date, offset=0, timezone=undef] must be date and (optional) timezone name.", null);

				CalriraDate d = ((DateExpression) arg0).getCalriraDate();

				int offset;
				try {
					// The offset at position 1 has no default, so it must always be given; only
					// the timezone at position 2 defaults to undef.
					offset = BuiltinFunctionSource.getIntegerValue(arg1);
				} catch (NotAnIntegerException nai) {
					throw new InvalidArgumentException(beginningOfXPlus + "[date, offset, timezone=undef]: offset is not an integer.", this);
				}

				// Null timezone means to use the default timezone.
				TimeZone tz = null;

				if (arg2 instanceof StringExpression) {
					String tzname = ((StringExpression) arg2).getString();

					tz = TimeZoneSource.getTimeZone(tzname);
					if (tz == null)
						throw new InvalidArgumentException(beginningOfXPlus + ":  Unknown timezone '" + tzname + "'", this);
				} else if (arg2 == UndefExpression.UNDEF) {
					// Use default timezone
				} else
					throw new InvalidArgumentException(beginningOfXPlus + ":  Timezone was not a string or undef", this);

				try {
					return new BasicDateExpression(
						DateMath.beginPlusOffset(d, tz, field, offset));
				} catch (NumericException ne) {
					throw new InvalidArgumentException(beginningOfXPlus + ": numeric exception:\n  " + ne, null);
				}
			}
				 };
		beginningOfPlusFunc.setDefaultValue(2, UndefExpression.UNDEF);
		addFunctionDefinition(funcNameBeginningOfPlus, beginningOfPlusFunc);
	}
}
