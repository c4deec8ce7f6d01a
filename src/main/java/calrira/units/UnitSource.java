package calrira.units;

import java.util.Enumeration;

/**  A UnitSource is a general interface that must be implemented to allow
     units to be looked up given their names.
  */

public interface UnitSource {


   /** Returns the name of the specified UnitSource. */

   public String getName();

   /** Returns the Unit for the specified identifier. */
   public Unit getUnit(String name);



   /** Returns an enumeration of names of all units known in this
       source. */
   public Enumeration<String> getUnitNames();


   
}
