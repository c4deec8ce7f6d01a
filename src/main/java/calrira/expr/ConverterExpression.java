package calrira.expr;

import calrira.date.CalriraDateFormatter;
import calrira.date.TimeZoneSource;
import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.function.NoSuchFunctionException;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.NumericException;
import calrira.numeric.RealInterval;
import calrira.symbolic.MatchingContext;
import calrira.units.DimensionListMath;
import calrira.units.DimensionlessList;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.TimeZone;

/**
 * Implements the "->" conversion operator. Child 0 is the value and child 1 is the target.
 * doOperation passes the target to convertPart unevaluated, so a bare symbol's name can still
 * serve as a formatter or function name.
 */
public class ConverterExpression extends CachingExpression
	 implements OperatorExpression{

	public static final String TYPE = "convert";

	/** Instantiates a new ConverterExpression
	 */
	public ConverterExpression(Expression e1, Expression e2) {
		super(2);

		appendChild(e1);
		appendChild(e2);
	}

	/** Converts one numeric part/amount into another.
		@param e the already-evaluated expression to convert, e.g. some
		expression such as "2 feet + 10 mm"
		@param target the unevaluated 'to' expression, e.g. an
		expression that evaluates to UnitExpression(inch)
		@return a string giving the value converted to whatever the right-hand
		side is, or null if it could not be converted.

		NOTE!!! This may contain a side effect and define symbols in this
		environment based on input.
	 */
	public static String convertPart(Expression e, Expression target,
									 Environment envt)
		throws NumericException, EvaluationException {

		StringBuffer sb = new StringBuffer();

		// The target is evaluated only once, here. Later branches still look at target
		// itself when it was a bare symbol.
		Expression value = target.evaluate(envt);

		// A list target with a unit value gives a mixed-unit breakdown. Each element takes the
		// whole amount it can and passes the remainder on.
		if ((value instanceof ListExpression) &&
			(e instanceof UnitExpression)) {

			int num = value.getChildCount();

			Unit totalResult = ((UnitExpression) e).getUnit();

			// An interval is converted bound by bound, giving "[(lower), (upper)]", with each
			// bound broken down the same way.
			if (totalResult.getScale().isInterval()) {
				RealInterval ri = (RealInterval) totalResult.getScale();

				return "[(" + convertPart(
					new CondensedUnitExpression(ri.getLower(),
												totalResult.getDimensionList()),
					value, envt) + "), (" +
					convertPart(
						new CondensedUnitExpression(ri.getUpper(),
												totalResult.getDimensionList()
												),
						value, envt) + ")]";
			}

			// Set after a zero-valued first element is skipped. It suppresses the next ", "
			// separator and any zero amounts that follow, until an amount is actually shown.
			boolean lastDimensionless = false;
			for (int i=0; i<num; i++) {
				Expression result = value.getChild(i);

				String name = null;
				// A string element is looked up as a symbol name, and that name is later printed
				// after its amount.
				if (result instanceof StringExpression) {
					name = ((StringExpression) result).getString();
					SymbolDefinition sd = envt.getSymbolDefinition(name,
															       false);

					if (sd == null) {
						throw new InvalidArgumentException(
							"ConverterExpression: Error: unknown string " +
							"\"" + name + "\" in conversion.", result);
					}

					result = sd.getValue();
				}

				// Any element that is not a unit abandons the whole breakdown, and the text
				// already built is discarded.
				if (!(result instanceof UnitExpression))
				    return null;

				Unit resultUnit = ((UnitExpression) result).getUnit();

				try {
					try {
						// A value that is not an integer throws NotAnIntegerException and is
						// treated as nonzero.
						if ((i==0) && UnitMath.getIntegerValue(resultUnit) == 0) {
							// Skip zero-valued first elements in conversions
							// since they have the right units, but we don't provide
							// anything for them.
							lastDimensionless = true;
							continue;
						}
					} catch (NotAnIntegerException nai) {
						// Not a problem
					}

					if (i < num-1) {
						if (i > 0 && !lastDimensionless)
							sb.append(", ");

						// Example: 2 feet + 10 mm (0.6196 m) against feet gives floor(2.03) = 2.
						// The remaining 0.01 m goes to the next element, so a final inch element
						// shows about 0.3937.
						Unit quantity = UnitMath.floor(UnitMath.divide(
							totalResult, resultUnit));

						totalResult = UnitMath.subtract(totalResult,
							UnitMath.multiply(quantity, resultUnit));

						// If we just showed zero units, don't show the integer
						// that goes with it!
						if (lastDimensionless) {
							// This continue also skips the name, so a suppressed zero leaves no
							// trace in the output.
							try {
								if (UnitMath.getIntegerValue(quantity) == 0)
									continue;
							} catch (NotAnIntegerException nai) {
								// Not a problem
							}
						}

						sb.append(envt.format(
							BasicUnitExpression.construct(quantity)));
						lastDimensionless = false;

					} else {
						try {
							// A zero-valued last element ends the output here, so the remainder is
							// never shown.
							if (UnitMath.getIntegerValue(resultUnit) == 0) {
								// Skip zero-valued final elements in conversions
								// since they have the right units, but we don't
								// provide anything for them.
								return new String(sb);
							}
						} catch (NotAnIntegerException nai) {
							// Not a problem
						}

						if (i > 0 && !lastDimensionless)
							sb.append(", ");

						// Only the last element may be fractional. It is converted by recursing on
						// the remainder, which goes through the single-unit branch.
						String convertedPart =
							convertPart(BasicUnitExpression.construct(totalResult),
										result, envt);

						sb.append(convertedPart);
					}


					if (name != null) {  // We have a name of this symbol; add it
						sb.append(" ");
					    sb.append(name);
					}
				} catch (ConformanceException ce) {
					throw new EvaluationConformanceException(
						"Arguments not conformal in conversion.", ce,
						target, envt);
				}
			}

			return new String(sb);

		} else if (e instanceof UnitExpression) {
			String nameOfValue = null;

			// A string target is parsed and evaluated as an expression, and its text is printed
			// after the number. Security exceptions propagate unchanged; every other failure
			// becomes InvalidArgumentException.
			if (value instanceof StringExpression) {
				nameOfValue = ((StringExpression)value).getString();

				try {
					value = envt.eval(nameOfValue).evaluate(envt);
				} catch (CalriraSecurityException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new InvalidArgumentException(
						"ConverterExpression:  error in parsing string: " +
							nameOfValue + ":\n " + ex,
							value);
				}
			}


			if (value instanceof UnitExpression) {
				Expression divisionResult = null;
				try {
					// The value divided by the target is dimensionless exactly when the two
					// conform, and that quotient is the answer.
					divisionResult = MultiplyExpression.divide(e, value, envt).evaluate(envt);
				} catch (InvalidDenominatorException ide) {
					throw new InvalidArgumentException("Divide by zero", value);
				} catch (ConformanceException ce) {
					throw new EvaluationConformanceException("Conformance exception:", ce, value, envt);
				} catch (EvaluationNumericException ene) {
					throw new EvaluationNumericException("Conversion would require dividing by zero: ", value);
				}

				if (divisionResult instanceof UnitExpression) {
					Unit divisionUnit = ((UnitExpression)divisionResult).getUnit();

					if (UnitMath.isDimensionless(divisionUnit)) {
						sb.append(envt.format(divisionResult));
						if (nameOfValue != null) {
							sb.append(" " + nameOfValue);
						}

						return new String(sb);
					} else {
						// Try the reciprocal
						try {
							// Example: 2 s -> Hz fails directly, but (1/2 s)/Hz is 0.5, which is
							// printed after a warning line.
							Expression reciprocalE = PowerExpression.reciprocal(e, envt);

							divisionResult = MultiplyExpression.divide(reciprocalE, value, envt).evaluate(envt);

							if (UnitMath.isDimensionless(((UnitExpression)divisionResult).getUnit())) {
								// Success!
								sb.append(" Warning: reciprocal conversion\n");
								sb.append(envt.format(divisionResult));
								if (nameOfValue != null) {
									sb.append(" " + nameOfValue);
								}

								return new String(sb);
							}
						} catch (ConformanceException ce) {
							throw new EvaluationConformanceException("Conformance error:", ce, value, envt);
						} catch (InvalidArgumentException | InvalidDenominatorException | EvaluationNumericException he) {
						}
					}

					// Okay, we have a conformance problem.  Print it.
					sb.append(" Conformance error\n");

					Unit leftSide = ((UnitExpression) e).getUnit();
					sb.append("   Left side is: " + UnitMath.toString(leftSide, envt.getDimensionManager()));
					sb.append(" (" + envt.getDimensionListManager().getNameOrDefault(leftSide.getDimensionList()) + ")\n");

					Unit rightSide = ((UnitExpression) value).getUnit();
					sb.append("  Right side is: " + UnitMath.toString(rightSide, envt.getDimensionManager()));
					sb.append(" (" + envt.getDimensionListManager().getNameOrDefault(rightSide.getDimensionList()) + ")\n");

					// Suggestions come from the dimensions of the value/target quotient.
					String potentialFixes = makeSuggestions(envt, divisionUnit);

					if (potentialFixes != null) {
						sb.append(potentialFixes);
					}
				}
			}
		}

		// Try to do a date conversion
		if (e instanceof DateExpression) {
			// Try to find a date formatter in underlying value
			CalriraDateFormatter fdf = null;
			// Stays null unless a [formatter, zone name] list supplies a zone.
			TimeZone outputTimeZone = null;

			// Formatter sources, in order: a formatter value, a string naming a registered
			// formatter, a two-element [formatter, zone name] list, or the name of a symbol
			// target.
			if (value instanceof DateFormatterExpression) {
				DateFormatterExpression dfe = (DateFormatterExpression) value;

				fdf = dfe.getFormatter();

			} else if (value instanceof StringExpression) {
				fdf = envt.getDateFormatterManager().getFormatter(
					((StringExpression) value).getString());
			} else if (value instanceof ListExpression &&
					   value.getChildCount() == 2) {
				Expression child0 = value.getChild(0);
				if (child0 instanceof DateFormatterExpression) {
					fdf = ((DateFormatterExpression) child0).getFormatter();
					Expression child1 = value.getChild(1);

					if (child1 instanceof StringExpression) {
						String timeZoneStr =
							((StringExpression) child1).getString();

						outputTimeZone = TimeZoneSource.getTimeZone(timeZoneStr);
						// An unknown zone prints a warning and drops the formatter, so the date
						// falls through to the later branches.
						if (outputTimeZone == null) {
							envt.outputln("Warning: Converting time " + envt.format(e) +
											  " failed.  No timezone named '" +
											  envt.format(child1) + "' found.");

							fdf = null;
						}
					} else {
						fdf = null;
					}


				}

			} else if (target instanceof SymbolExpression) {
				// Maybe something.formatter?
				fdf = envt.getDateFormatterManager().getFormatter(
					((SymbolExpression)target).getName());
			}

			// Without a formatter, a date goes on to the function and division fallbacks.
			if (fdf != null) {
				return fdf.format(((DateExpression)e).getCalriraDate(), outputTimeZone, envt);
			}
		}

		// If we have a list of units on the left side, map each of them
		// separately.
		if (e instanceof ListExpression) {
			ListExpression le = (ListExpression) e;

			int len = e.getChildCount();

			sb.append("[");
			for (int i=0; i<len; i++) {
				if (i > 0)
					sb.append(", \n ");

				// Special case: A StringExpression referencing a Unit
				Expression child = le.getChild(i);
				boolean doneYet = false;
				// A string naming a known unit prints as "name = converted". Any other string is
				// converted as an expression itself.
				if (child instanceof StringExpression) {
					String unitName = ((StringExpression) child).getString();
					Unit u = envt.getUnitManager().getUnit(unitName);
					if (u != null) {
						String converted = convertPart(
							BasicUnitExpression.construct(u), value, envt);

						if (converted == null) {
							sb.append(unitName);
						} else {
							sb.append(unitName + " = " + converted);
						}

						doneYet = true;
					}
				}

				if (!doneYet) {
					String converted = convertPart(le.getChild(i), value, envt);
					// An element that cannot be converted is printed unchanged rather than failing
					// the whole list.
					if (converted == null) {
						sb.append(envt.format((le.getChild(i))));
					} else {
						sb.append(converted);
					}
				}
			}
			sb.append("]");

			return new String(sb);
		}

		// See if the "to" is a symbol that is the name of a function. (units
		// and timezones are two that are real examples of this situation.)
		// If it is, attempt to evaluate that function.
		String functionName = null;
		// A symbol from the evaluated target takes precedence over the symbol name of the
		// unevaluated target. The value becomes the function's single argument.
		if (value instanceof SymbolExpression) {
			functionName = ((SymbolExpression)value).getName();
		} else if (target instanceof SymbolExpression) {
			functionName = ((SymbolExpression)target).getName();
		}

		if (functionName != null) {
			BasicListExpression basicList =
				new BasicListExpression(1);

			basicList.appendChild(e);

			try {
				Expression result =
					envt.getFunctionManager().execute(functionName, envt,
						basicList, null, true, null);

				return envt.format(result);
			} catch (NoSuchFunctionException nsfe) {
				// We expect that you may be trying to name functions that
				// aren't real, so just be quiet.
			} catch (EvaluationException ee) {
				envt.outputln("Warning: Tried to call " + functionName +
					"[] but it didn't work.");

				envt.outputln(ee.toString());
			}
		}

		// At this point sb can only hold a conformance report, since every successful branch above
		// returns directly.
		if (sb.length() > 0) {
			return new String(sb);
		} else {
			// Let's assume that if we can form a ratio that is dimensionless,
			// we're done (and we would like to print that out.)

			if ((value instanceof SymbolExpression) &&
				(!envt.getSymbolicMode())) {
				envt.outputln("Unknown symbol \"" +
					((SymbolExpression)value).getName() + "\"");
			}

			// Last resort: any target giving a dimensionless quotient counts. Conformance failures
			// just leave the result null.
			try {
				Expression divisionResult = MultiplyExpression.divide(e, value, envt);

				divisionResult = divisionResult.evaluate(envt);

				if (ExpressionUtils.isDimensionless(divisionResult)) {
					return envt.format(divisionResult);
				}
			} catch (ConformanceException ce) {
				// Do nothing.  That's fine.
			}
		}

		// null means unconvertible; doOperation turns it into a symbolic expression or an error
		// string.
		return null;
	}

	/**
	 * Lists named dimensions that would cancel the quotient dimensions D. The options are
	 * multiplying the left side by 1/D, by (1/D^(1/2))^2 or by (1/D^2)^(1/2), or dividing it by D,
	 * (D^(1/2))^2 or (D^2)^(1/2). Returns null when none of the six has a name.
	 */
	private static String makeSuggestions(Environment envt, Unit u) {
		StringBuffer suggestions = new StringBuffer();
		StringBuffer subSuggestions = new StringBuffer();

		String possibleUnit;

		possibleUnit = envt.getDimensionListManager().getName(
			DimensionListMath.divide(DimensionlessList.INSTANCE, u.getDimensionList()));

		addSuggestion(possibleUnit, "multiply", "", suggestions, subSuggestions);

		possibleUnit = envt.getDimensionListManager().getName(
			DimensionListMath.divide(DimensionlessList.INSTANCE,
				DimensionListMath.power(u.getDimensionList(), 1, 2)));

		addSuggestion(possibleUnit, "multiply", "^2", suggestions, subSuggestions);

		possibleUnit = envt.getDimensionListManager().getName(
			DimensionListMath.divide(DimensionlessList.INSTANCE,
				DimensionListMath.power(u.getDimensionList(), 2)));

		addSuggestion(possibleUnit, "multiply", "^(1/2)", suggestions, subSuggestions);


		possibleUnit = envt.getDimensionListManager().getName(u.getDimensionList());

		addSuggestion(possibleUnit, "divide", "", suggestions, subSuggestions);


		possibleUnit = envt.getDimensionListManager().getName(
			DimensionListMath.power(u.getDimensionList(), 1, 2));

		addSuggestion(possibleUnit, "divide", "^2", suggestions, subSuggestions);

		possibleUnit = envt.getDimensionListManager().getName(
			DimensionListMath.power(u.getDimensionList(), 2));

		addSuggestion(possibleUnit, "divide", "^(1/2)", suggestions, subSuggestions);

		if (subSuggestions.length() != 0) {
			subSuggestions.append("\n                   to list known units with these dimensions.");
			suggestions.append(subSuggestions);
		}

		if (suggestions.length() != 0) {
			return new String(suggestions);
		}

		return null;
	}

	/**
	 * A null name adds nothing. The first suggestion gets the "Suggestion:" heading and later ones
	 * get "or"; each also adds a units[...] help entry.
	 */
	private static void addSuggestion(String possibleUnit, String action, String exponent,
		StringBuffer suggestions, StringBuffer subSuggestions) {
		if (possibleUnit != null) {
			if (suggestions.length() != 0) {
				suggestions.append("              or ");
			} else {
				suggestions.append("     Suggestion: ");
			}

			suggestions.append(action + " left side by " + possibleUnit + exponent +"\n");

			if (subSuggestions.length() == 0) {
			    subSuggestions.append("\n For help, type: ");
			} else {
				subSuggestions.append("\n                   or\n                 ");
			}

			subSuggestions.append("units[" + possibleUnit + "]");
		}
	}

	/**
	 Internal routine that does the operator.
	 */
	protected Expression doOperation (Environment envt)
		 throws EvaluationException {
		Expression result = this;

		if (getChildCount() != 2) {
			throw new InvalidArgumentException(
				"ConverterExpression requires exactly two arguments.", this);
		}

		Expression value;
		Expression e;
		try {
			value = getChild(0).evaluate(envt);
			e = getChild(1);
		} catch (InvalidChildException ic) {
			envt.outputln(ic.toString());
			// An invalid child is reported and this expression is returned unchanged.
			return result;
		}

		try {
			String converted = convertPart(value, e, envt);

			if (converted == null) {
				if (envt.getSymbolicMode()) {
					// In symbolic mode an unconvertible conversion stays an expression with both
					// sides evaluated. The target is evaluated a second time here.
					result = new ConverterExpression(value, e.evaluate(envt));
				} else {
					// Return a string describing it all...

					ConverterExpression internalConverter =
						new ConverterExpression(
							value, e.evaluate(envt));

					result = new BasicStringExpression(
						"Unconvertable expression:\n  " +
						envt.format(internalConverter));
				}
			} else {
			    result = new BasicStringExpression(converted);
			}

			return result;
		} catch (NumericException nd) {
			throw new EvaluationNumericException(nd.toString(), this);
		}

	}

	/**
	 * Returns a string representation of the operator.
	 */
	public String getSymbol() {
		return " -> ";
	}

	/**
	 * Returns the precedence value of this operator.  (See the Precedence
	 * interface for documentation.)
	 */
	public int getPrecedence() {
		return PREC_CONVERT;
	}

	/**
	 * Returns a value indicating whether this operation is performed from
	 * left to right or right to left.  (See the Precedence interface for
	 * documentation.)
	 */
	public int getAssociativity() {
		return ASSOC_LEFT;
	}



	/**
	 * Matches any ConverterExpression whose children match.
	 */
	public boolean structureEquals(Expression expr, MatchingContext mc, Environment envt, boolean doDeep) {
		if (this == expr) return true;

		if (expr instanceof ConverterExpression) {
			return childrenEqual(expr, mc, envt, doDeep);
		} else {
			return false;
		}
	}

	/**
	 *  Gets a string representing the type of this expression.
	 */
	public String getExpressionType() {
		return TYPE;
	}
}
