/*
 * An exception for a failed conformance check that carries up to three dimension lists alongside
 * the message; each constructor puts a fixed header before the message and fills the dimension
 * slots in argument order.
 */
package calrira.errors;

import calrira.units.DimensionList;

/**
 * Something was attempted on one or more units that
 * they don't conform to.
 * 
 */
public class ConformanceException extends CalriraException {
	/**
	 * Slots a constructor doesn't fill stay null, so callers of the getters must check for null.
	 */
	private DimensionList dimension1 = null;
	private DimensionList dimension2 = null;
	private DimensionList dimension3 = null;

	public ConformanceException(String msg, DimensionList dim1) {
		super("Conformance Exception:\n " + msg);
		dimension1 = dim1;
	}

	public ConformanceException(String msg, DimensionList dim1, DimensionList dim2) {
		super("Conformance Exception:\n " + msg);
		dimension1 = dim1;
		dimension2 = dim2;
	}

	public ConformanceException(String msg, DimensionList dim1, DimensionList dim2, DimensionList dim3) {
		super("Conformance Exception:\n " + msg);
		dimension1 = dim1;
		dimension2 = dim2;
		dimension3 = dim3;
	}
	
	public DimensionList getDimension1() {
		return dimension1;
	}

	public DimensionList getDimension2() {
		return dimension2;
	}

	public DimensionList getDimension3() {
		return dimension3;
	}
	

}
