package calrira.units;

/**
 * The Dimension interface defines an immutable, basic dimension that defines
 * a single atomic measure for a quantity (e.g. length (meter) or time (second) ).
 * Basic dimensions have no subdivisions (e.g. a foot is not a basic Dimension - the
 * smallest division for length is the meter), and knows nothing of relationships between
 * other dimensions.
 * 
 * Once it is created, a Dimension's (name, fundamentalUnitName) never change.
 */

public class BasicDimension implements Dimension {
   /**
    * These fields are set only in the constructor and have no setters, so the (name,
    * fundamentalUnitName) pair never changes after creation.
    */
   private String name;
   private String fundamentalUnitName;	/* base unit (like "kg", "m", "s", "$", etc.) */

   //__________Construction_______________________Building of new Dimension____
   public BasicDimension (String name, String fundamentalUnitName
   ) {
   	// No null check: a null name or unit name is stored as given.
   	this.name = name;
      this.fundamentalUnitName = fundamentalUnitName;
   }
   
   
	//__________Readers____________________Access of fields of the Dimension____

	public String  getName () {
   	return name;
   }
   
   public String  getFundamentalUnitName () {
	   return fundamentalUnitName;
   }

}
