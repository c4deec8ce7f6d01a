package calrira.function;

import calrira.expr.BasicListExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.numeric.CalriraInteger;

import java.util.Enumeration;
import java.util.Vector;

/** This class contains a nice list of factors, along with the corresponding
 * power for each factor.
 * When you add factors to the list, it keeps them sorted by factor, largest
 * first, making them available for fast output later.
 */
public class FactorList {

	/** The vector for storing the list of factors. */
	private Vector<Factors> factors;


	/** Create an empty factor list. */
	public FactorList() {
		factors = new Vector<Factors>();
	}


	/** Add a factor to the list.
	 * @param factor the number to add
	 * @param power its power/multiplicity
	 */
	public void addFactor(CalriraInteger factor, int power) {
		// The list is kept in descending order of factor. For example, adding 3, then 5, then 3
		// with power 2 leaves [5^1, 3^3].
		int size = factors.size();

		for (int i = 0; i < size; i++) {
			int compare = CalriraInteger.compare(factor, factors.elementAt(i).num);
			// A factor that is already present has its power increased, so no factor appears
			// twice.
			if (compare == 0) {
				// We already have this factor.  Bump the power.
				factors.elementAt(i).power += power;
				return;
			}

			// This is the first stored factor smaller than the new one. Inserting here keeps the
			// order descending.
			if (compare > 0) {
				factors.insertElementAt(new Factors(factor, power), i);
				return;
			}
		}

		// Smaller than every stored factor, or the list is empty, so the new factor goes at the
		// end.
		factors.insertElementAt(new Factors(factor, power), size);
	}

	/** Get an enumeration for this factor list. */
	public Enumeration<Factors> getEnumeration() {
		return factors.elements();
	}

	/** Get the smallest factor in the factor list. */
	public Factors getSmallestFactor() {
		// The list must not be empty. Vector.elementAt throws for index -1.
		return factors.elementAt(factors.size() -1);
	}

	/** Get the largest factor in the factor list. */
	public Factors getLargestFactor() {
		// The list must not be empty.
		return factors.elementAt(0);
	}


	/** Return an expression for this factor list. */
	public BasicListExpression toExpression() {
		int size = factors.size();

		BasicListExpression ble = new BasicListExpression(size);

		// Walks backwards, so the output lists factors in ascending order as [factor, power]
		// pairs.
		for (int i = size - 1; i >= 0; i--) {
			Factors frel = factors.elementAt(i);
			BasicListExpression ble2 = new BasicListExpression(2);
			ble2.appendChild(DimensionlessUnitExpression.construct(frel.num));
			ble2.appendChild(DimensionlessUnitExpression.construct(frel.power));
			ble.appendChild(ble2);
		}

		return ble;
	}

	/** Return an expression for this factor list, flattened repeated prime factors. */
	public BasicListExpression toExpressionFlat() {
		int size = factors.size();
		int p;

		BasicListExpression ble = new BasicListExpression(size);

		for (int i = size - 1; i >= 0; i--) {
			Factors frel = factors.elementAt(i);
			// The same expression object is appended power times. For example, 2^3 yields 2, 2, 2.
			DimensionlessUnitExpression e = DimensionlessUnitExpression.construct(frel.num);
			int limit = frel.power;
			for (p = 0; p < limit; p++)
				ble.appendChild(e);
		}

		return ble;
	}


	/** Utility class for keeping track of factors and their power. */
	public static class Factors {
		/** The integer value of the factor. */
		public CalriraInteger num;

		/** The power/multiplicity of the factor. */
		public int power;

		/** Construct an entry in the factor list with the given factor and power 1. */
		public Factors(CalriraInteger n) {
			num = n;
			power = 1;
		}

		/** Construct an entry in the factor list with the given factor and power. */
		public Factors(CalriraInteger n, int pow) {
			num = n;
			power = pow;
		}

		/** Get the factor. */
		public CalriraInteger getFactor() {
			return num;
		}

		/** Get the power. */
		public int getPower() {
			return power;
		}
	}
}
