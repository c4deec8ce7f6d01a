package calrira.units;

/**
 * The Dimension interface defines an immutable, basic dimension that defines
 * a single atomic measure for a quantity (e.g. length (meter) or time (second) ).
 * Basic dimensions have no subdivisions (e.g. a foot is not a basic Dimension - the
 * smallest division for length is the meter), and knows nothing of relationships between
 * other dimensions.
 */
public interface Dimension {
   /**
    * Implementations are expected to keep both values fixed once created.
    */
   public String  getName ();
   public String  getFundamentalUnitName ();
}
