package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.expr.ArrayUtils;
import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.ContextFrame;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListEnumerator;
import calrira.expr.ListExpression;
import calrira.expr.NotSupportedException;
import calrira.expr.Truth;
import calrira.graphics.CalriraImageExpression;
import calrira.graphics.GraphicsUtils;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;
import calrira.units.DimensionList;
import calrira.units.Unit;

/**
 * This class represents a 2 dimensional array of complex numbers, stored as
 * real and imaginary components, and provides methods to operate on them.
 *
 * It implements the ListExpression interface, which means that generic
 * functions that work on lists can transparently process this as if it
 * was a 2D Calrira array.
 */

public class ComplexArray2D implements ListExpression, CalriraObject {

	/** The type name of this object, as used by isA() and for the
	 * functions specific to 2D complex arrays. */
	private static final String TYPE = "ComplexArray2D";

	/** The functions specific to 2D complex arrays. */
	private static final ComplexArray2DFunctionSource methods;
	static {
		methods = new ComplexArray2DFunctionSource();
	}

	
	/**
	 * Stays null until getContextFrame first asks for it.
	 */
	private EmptyObjectContextFrame contextFrame;

	/**
	 *  The underlying row-major storage for this array.
	 */
	public ComplexArray[] rows;

	/**
	 *  Create a new 2D array with all values initialized to 0.
	 */
	public ComplexArray2D(final int numRows, final int numColumns) {
		// A negative count throws NegativeArraySizeException. At least one row is needed, because
		// getColumnCount reads rows[0].
		rows = new ComplexArray[numRows];
		for (int i=0; i<numRows; i++)
			rows[i] = new ComplexArray(numColumns);
	}

	/**
	 *  Create a new 2D array based on the given ComplexArrays, where each
	 *  ComplexArray represents *one row* of this array.
	 */
	public ComplexArray2D(final ComplexArray[] r) {
		// The given array is stored as-is, so later changes to r or to its rows show up in this
		// object.
		rows = r;
	}


	/**
	 *  Create a new 2D array from a list of rows, each of which is a list
	 *  of numeric values.
	 */
	public ComplexArray2D(final ListExpression e) throws InvalidChildException, InvalidArgumentException, NumericException {
		final int rC = e.getChildCount();
		rows = new ComplexArray[rC];
		
		for (int i=0; i<rC; i++) {
			final Expression row = e.getChild(i);
			// Each row takes its own child count, so rows of unequal length give rows of unequal
			// length here.
			final int cC = row.getChildCount();
			final ComplexArray rA;
			
			rA = rows[i] = new ComplexArray(cC);
			for (int j=0; j<cC; j++) {
				// If any element fails to convert, the exception leaves the constructor and no
				// array is produced.
				rA.set(j, BuiltinFunctionSource.getUnitValue(row.getChild(j)));
			}
		}
	}


	/**
	 *  Create a new 2D array based on the given ComplexArray2D, with the
	 *  given number of rows and columns.  Columns will be truncated if
	 *  necessary, and new values will be filled with zeroes.
	 */
	public ComplexArray2D(final ComplexArray2D a, final int newNumRows, final int newNumColumns) {
		rows = new ComplexArray[newNumRows];
		final int oldRows = a.getRowCount();
		// For example, resizing a 3x4 array to 5x2 copies 3 rows cut to 2 columns, then adds 2
		// zeroed rows. Resizing it to 2x4 copies only the first 2 rows.
		final int numRowsToCopy = (newNumRows > oldRows) ? oldRows : newNumRows;

		// Declared outside the loop so that the blank-row loop carries on from the first row that
		// was not copied.
		int i;
		for (i=0; i<numRowsToCopy; i++) {
			rows[i] = new ComplexArray(a.getRow(i), newNumColumns);
		}

 		// Now create blank rows if necessary.
		for (; i < newNumRows; i++)
			rows[i] = new ComplexArray(newNumColumns);
	}

	/**
	 *  Return the number of rows in this 2D array.
	 */
	public int getRowCount() {
		return rows.length;
	}

	/**
	 *  Return the number of columns in this 2D array.
	 */
	public int getColumnCount() {
		// Only the first row's length is reported, so this throws when there are no rows.
		return rows[0].getLength();
	}

	/**
	 *  Set the complex value at the given 0-based location.
	 */
	public void set(final int x, final int y, final double real, final double imaginary) {
		// x selects the row and y the column, matching the row-major storage and getRow.
		rows[x].set(y, real, imaginary);
	}

	/**
	 *  Set the complex value at the given 0-based location.  This throws
	 *  {@link calrira.numeric.NumericException} if the value is not real or
	 *  complex.
	 */
	public void set(final int x, final int y, final Numeric n) throws NumericException {
		rows[x].set(y, n);
	}

	/**
	 *  Set the complex value at the given 0-based location.  This throws
	 *  {@link calrira.numeric.NumericException} if the value is not real or
	 *  complex.
	 */
	public void set(final int x, final int y, final Unit u) throws NumericException {
		rows[x].set(y, u);
	}

	public double getReal(final int x, final int y) {
		return rows[x].getReal(y);
	}

	public double getImag(final int x, final int y) {
		return rows[x].getImag(y);
	}

	/**
	 *  Return the CalriraComplex at the given location.
	 */
	public Numeric getCalriraComplex(final int x, final int y) throws NumericException {
		return rows[x].getCalriraComplex(y);
	}

	/**
	 *  Return the internal ComplexArray storage for the given row.  Note
	 *  that it is dangerous to modify this array because it is shared
	 *  with this object.
	 */
	public ComplexArray getRow(final int row) {
		// The returned row is the live storage, not a copy. Writes to it change this array.
		return rows[row];
	}

	/**
	 *  Convert the data in this array from real/imaginary values to
	 *  magnitude/phase.  The dimensions and size are unchanged.  Return
	 *  a new array with the result.
	 */
	public ComplexArray2D toMagnitudePhase() {
		// This local shadows the field, so the field is reached as this.rows.
		final int rows = getRowCount();
		final ComplexArray[] ra = new ComplexArray[rows];

		for (int i=0; i<rows; i++) {
			ra[i] = this.rows[i].toMagnitudePhase();
		}

		return new ComplexArray2D(ra);
	}

	/**
	 *  Convert the data in this array from magnitude/phase values to
	 *  real/imaginary representation.  The dimensions and size are
	 *  unchanged.  Return a new array with the result.
	 */
	public ComplexArray2D toRealImaginary() {
		final int rows = getRowCount();
		final ComplexArray[] ra = new ComplexArray[rows];

		for (int i=0; i<rows; i++) {
			ra[i] = this.rows[i].toRealImaginary();
		}

		return new ComplexArray2D(ra);
	}

	/**
	 *  This method linearly rescales the arrays values to a new min and max.
	 */
	public ComplexArray2D normalize(final double newMinReal, final double newMaxReal,
		final double newMinImag, final double newMaxImag) {
		final double oldMinReal = getMinReal();
		final double oldMaxReal = getMaxReal();
		final double oldMinImag = getMinImaginary();
		final double oldMaxImag = getMaxImaginary();

		// With old reals 0..10 and new reals 0..1, the scale is 0.1. A component that is the same
		// everywhere makes the divisor zero, which gives an infinite or NaN scale rather than an
		// exception.
		final double xRealScale = (newMaxReal - newMinReal) / (oldMaxReal - oldMinReal);
		final double xImagScale = (newMaxImag - newMinImag) / (oldMaxImag - oldMinImag);

		final int rows = getRowCount();
		final ComplexArray[] ra = new ComplexArray[rows];

		for (int i=0; i<rows; i++) {
			ra[i] = this.rows[i].normalize(oldMinReal, xRealScale, newMinReal,
				oldMinImag, xImagScale, newMinImag);
		}

		return new ComplexArray2D(ra);
	}

	/**
	 *  Get the maximum real component in this entire array.
	 */
	public double getMaxReal() {
		final int rows = getRowCount();
		// Starting value for the search. An array with no rows returns -1E308 here, and
		// Double.MAX_VALUE from the min methods.
		double m = -1E308;

		for (int i=0; i<rows; i++) {
			final double t = this.rows[i].getMaxReal();
			if (t > m)
				m = t;
		}

		return m;
	}

	/**
	 *  Get the minimum real component in this entire array.
	 */
	public double getMinReal() {
		final int rows = getRowCount();
		double m = Double.MAX_VALUE;

		for (int i=0; i<rows; i++) {
			final double t = this.rows[i].getMinReal();
			if (t < m)
				m = t;
		}

		return m;
	}

	/**
	 *  Get the maximum imaginary component in this entire array.
	 */
	public double getMaxImaginary() {
		final int rows = getRowCount();
		double m = -1E308;

		for (int i=0; i<rows; i++) {
			final double t = this.rows[i].getMaxImaginary();
			if (t > m)
				m = t;
		}

		return m;
	}

	/**
	 *  Get the minimum imaginary component in this entire array.
	 */
	public double getMinImaginary() {
		final int rows = getRowCount();
		double m = Double.MAX_VALUE;

		for (int i=0; i<rows; i++) {
			final double t = this.rows[i].getMinImaginary();
			if (t < m)
				m = t;
		}

		return m;
	}

	/**
	 *  Create and return a new 2D array that has the y components transposed
	 *  with the x components, i.e. swapped.  This is used to turn a row-major
	 *  2D array to a column-major 2D array.
	 */
	public ComplexArray2D transpose() {
		final int rC = getRowCount();
		final int cC = getColumnCount();
		// The dimensions are swapped. A 2x3 source gives a 3x2 result, and source element (row,
		// col) lands at (col, row).
		final ComplexArray2D transformed = new ComplexArray2D(cC, rC);

		for (int row = 0; row < rC; row++) {
			final ComplexArray src = this.rows[row];
			for (int col = 0; col < cC; col++) {
				transformed.set(col, row, src.getReal(col), src.getImag(col));
			}
		}
		return transformed;
	}

	/**
	 *  Subtract another array from this one, then return a new array with
	 *  the result.
	 */
	public ComplexArray2D subtract(final ComplexArray2D other) {
		final int theseRows = getRowCount();
		final int otherRows = other.getRowCount();
		// The result has the smaller row count. Subtracting a 3-row array from a 4-row array gives
		// 3 rows.
		final int minRows = (theseRows < otherRows) ? theseRows : otherRows;
		final ComplexArray[] ra = new ComplexArray[minRows];

		for (int i=0; i<minRows; i++) {
			ra[i] = this.rows[i].subtract(other.rows[i]);
		}

		return new ComplexArray2D(ra);
	}

	/**
	 *  Return a conjugate of this array.
	 */
	public ComplexArray2D conjugate() {
		final int theseRows = getRowCount();
		final ComplexArray[] ra = new ComplexArray[theseRows];

		for (int i=0; i<theseRows; i++) {
			ra[i] = this.rows[i].conjugate();
		}

		return new ComplexArray2D(ra);
	}

	/**
	 *  Make a ListExpression of ListExpressions containing the numeric data
	 *  from this array.
	 */
	public ListExpression toListExpression(final DimensionList dims, final Environment env)
		throws NumericException {
		final int rows = getRowCount();
		// The outer list holds one element per row. Each element is that row's own list of values.
		final BasicListExpression result = new BasicListExpression(rows);

		for (int i=0; i<rows; i++) {
			result.appendChild(this.rows[i].toListExpression(dims, env));
		}

		return result;
	}

	public void setChild(final int i, final Expression e, final Environment env) throws CannotAssignException {
		// Only ComplexArray rows are accepted, so every entry of rows stays a ComplexArray, which
		// all the row operations rely on.
		if ( ! (e instanceof ComplexArray))
			throw new CannotAssignException("ComplexArray2D.setChild:  Rows "
				+ "can only be replaced with ComplexArray.", e);

		rows[i] = (ComplexArray)e;
	}

	public int hashCode() {
		// The hash is computed over list contents, the same basis equals uses, so equal lists hash
		// alike.
		return ArrayUtils.hashCode(this);
	}

	public boolean equals(final Object o) {
		if (o instanceof ListExpression) {
			// The comparison is by list contents, so this can equal a ListExpression that is not a
			// ComplexArray2D.
			return ArrayUtils.equals(this, (ListExpression)o);
		} else {
			return false;
		}
	}

	public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}

	/**
	 *  ListExpression-related methods below this line.
	 */

	/**
	 *  There's really no sense in evaluating these objects, so this
	 *  always returns this object.
	 */
	public Expression evaluate(final Environment env) {
		return this;
	}

	public int getChildCount() {
		return getRowCount();
	}

	public Expression getChild(final int i) throws InvalidChildException {
		// Returns the live row object; changes made through it alter this array.
		return rows[i];
	}

	public boolean isConstant() {
		// Reported as non-constant because the contents can change through set and setChild.
		return false;
	}

	public boolean structureEquals(final Expression e, final MatchingContext mc, final Environment env,
		final boolean matchIAmThis) {
		if ( ! (e instanceof ListExpression))
			return false;

		return ArrayUtils.childrenEqual(this, e, mc, env, matchIAmThis);
	}

	/**
	 *  This method returns the object type as a string, as used for
	 *  overriding specific functions for types of expressions.
	 */
	public String getExpressionType() {
		// Reporting "array" lets generic array functions apply to this object. isA accepts the
		// same name.
		return "array";
	}

	/**
	 *  This object provides functions to Calrira programs.  (See
	 *  {@link ComplexArray2DFunctionSource}.)
	 */
	public FunctionSource getFunctionSource(final Environment env) {
		return methods;
	}

	/**
	 *  This object has a ContextFrame which is created lazily on first use.
 	 */
	public ContextFrame getContextFrame(final Environment env) {
		if (contextFrame == null)
			contextFrame = new EmptyObjectContextFrame(this);

		return contextFrame;
	}


	public boolean isA(final String type) {
		return "array".equals(type) ||
			TYPE.equals(type);
	}

	/** Create and return a new Enumerator for the elements contained in
	 *  this List.  */
	public CalriraEnumeration getEnumeration(final Environment env)
		throws EvaluationException {
		return new ListEnumerator(this);
	}


	/**
	 *  This holds the functions specific to a ComplexArray2D object.
	 */
	private static class ComplexArray2DFunctionSource extends BasicFunctionSource {
		ComplexArray2DFunctionSource() {
			// The functions below are registered under TYPE, so they apply to ComplexArray2D
			// objects only.
			super(TYPE);

			addFunctionDefinition("transpose",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return this2dArray.transpose();
				}
			});

			addFunctionDefinition("toMagnitudePhase",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return this2dArray.toMagnitudePhase();
				}
			});

			addFunctionDefinition("toRealImaginary",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return this2dArray.toRealImaginary();
				}
			});

			addFunctionDefinition("resize",
				new TwoArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray,
					final Expression newNumRowsExpr,
					final Expression newNumColumnsExpr)
					throws EvaluationException {

					int newNumRows, newNumColumns;
					try {
						newNumRows = BuiltinFunctionSource.getIntegerValue(newNumRowsExpr);
						newNumColumns = BuiltinFunctionSource.getIntegerValue(newNumColumnsExpr);
					} catch (NotAnIntegerException nae) {
						throw new InvalidArgumentException(
							"ComplexArray2D.resize["
							+ env.format(newNumRowsExpr) + ","
							+ env.format(newNumColumnsExpr)
							+ "]:  Arguments must be integers.", this);
					}

					return new ComplexArray2D(this2dArray, newNumRows, newNumColumns);
				}
			});

			addFunctionDefinition("normalize",
				new FourArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray,
					final Expression minRealExpr,
					final Expression maxRealExpr,
					final Expression minImaginaryExpr,
					final Expression maxImaginaryExpr)
					throws EvaluationException {

					double minReal, maxReal, minImaginary, maxImaginary;
					try {
						minReal = BuiltinFunctionSource.getDoubleValue(minRealExpr);
						maxReal = BuiltinFunctionSource.getDoubleValue(maxRealExpr);
						minImaginary = BuiltinFunctionSource.getDoubleValue(minImaginaryExpr);
						maxImaginary = BuiltinFunctionSource.getDoubleValue(maxImaginaryExpr);
					} catch (NotRealException nae) {
						throw new InvalidArgumentException(
							"ComplexArray2D.normalize["
							+ "]:  Arguments must be "
							+ "dimensionless real numbers.", this);
					}

					return this2dArray.normalize(minReal, maxReal,
						minImaginary, maxImaginary);
				}
			});

			addFunctionDefinition("getRowCount",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return DimensionlessUnitExpression.
						construct(this2dArray.getRowCount());
				}
			});

			addFunctionDefinition("getColumnCount",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return DimensionlessUnitExpression.
						construct(this2dArray.getColumnCount());
				}
			});

			addFunctionDefinition("getMinReal",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return DimensionlessUnitExpression.
						construct(this2dArray.getMinReal());
				}
			});

			addFunctionDefinition("getMaxReal",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return DimensionlessUnitExpression.
						construct(this2dArray.getMaxReal());
				}
			});

			ZeroArgMethod getMinImagMethod = new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return DimensionlessUnitExpression.
						construct(this2dArray.getMinImaginary());
				}
			};
			// The same method object is registered under both names, so getMinImag is an alias.
			addFunctionDefinition("getMinImaginary", getMinImagMethod);
			addFunctionDefinition("getMinImag", getMinImagMethod);

			ZeroArgMethod getMaxImagMethod = new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws EvaluationException {

					return DimensionlessUnitExpression.
						construct(this2dArray.getMaxImaginary());
				}
			};
			// The same method object is registered under both names, so getMaxImag is an alias.
			addFunctionDefinition("getMaxImaginary", getMaxImagMethod);
			addFunctionDefinition("getMaxImag", getMaxImagMethod);

			// Interpret the complex values as intensities and return
			// a visual image of the underlying array.
			addFunctionDefinition("toImage",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws NotSupportedException {

					int height = this2dArray.getRowCount();
					int width = this2dArray.getColumnCount();

					return new CalriraImageExpression(
						GraphicsUtils.createImageFromComplexArray2D(
						this2dArray, width, height, env));
				}
			});

			addFunctionDefinition("toImage",
				new TwoArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray,
					final Expression widthExpr,
					final Expression heightExpr)
					throws NotSupportedException, InvalidArgumentException {

					try {
						int w = BuiltinFunctionSource.getIntegerValue(widthExpr);
						int h = BuiltinFunctionSource.getIntegerValue(heightExpr);

						return new CalriraImageExpression(
							GraphicsUtils.createImageFromComplexArray2D(
							this2dArray, w, h, env));
					} catch (NotAnIntegerException nai) {
						throw new InvalidArgumentException(
							"ComplexArray2D.toImage[w, h] requires "
							+ "integer arguments.", this);
					}
				}
			});

			SingleArgMethod toLogImageFunc =
				new SingleArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray,
					final Expression logYExpr)
					throws NotSupportedException, InvalidArgumentException {

					int height = this2dArray.getRowCount();
					int width = this2dArray.getColumnCount();
					try {
						// A logY argument that is not boolean is reported as an
						// InvalidArgumentException naming toLogImage.
						boolean logY = Truth.isTrue(env, logYExpr);

						return new CalriraImageExpression(
							GraphicsUtils.createLogImageFromComplexArray2D(
							this2dArray, width, height, true, true, logY, env));
					} catch (EvaluationException ee) {
						throw new InvalidArgumentException(
							"toLogImage: " + env.format(logYExpr)
									+ " is not of type boolean.", this);
					}
				}
			};

			// Defaults the logY argument to false, so toLogImage can be called with no arguments.
			toLogImageFunc.setDefaultValue(0, CalriraBoolean.FALSE);
			addFunctionDefinition("toLogImage", toLogImageFunc);

			addFunctionDefinition("subtract",
				new SingleArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray,
					final Expression otherArrayExpr)
					throws NotSupportedException, InvalidArgumentException {

					// Only another ComplexArray2D is accepted, not an arbitrary list.
					if ( ! (otherArrayExpr instanceof ComplexArray2D)) {
						throw new InvalidArgumentException("ComplexArray2D"
							+ ".subtract[other] was not passed a "
							+ "ComplexArray2D", this);
					}

					return this2dArray.subtract((ComplexArray2D)otherArrayExpr);
				}
			});

			addFunctionDefinition("conjugate",
				new ZeroArgMethod<ComplexArray2D>(true) {
				protected Expression doMethod(final Environment env,
					final ComplexArray2D this2dArray)
					throws NotSupportedException {

					return this2dArray.conjugate();
				}
			});
		}
	}
}
