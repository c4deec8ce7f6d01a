package calrira.units;

import java.util.Enumeration;

/**
 *  An interface describing methods used to manage
 *  lists of units.  Additional units can be added at runtime
 *  through unit sources.
 */

public interface UnitManager {
    /**
     * This method creates an Enumeration listing all of the known unit names.
     *
     * @return an Enumeration containing Strings describing known Unit names.
     */
    public Enumeration<String> getNames();

   
    /**
     *  Get the Unit for the given name from the manager.  Returns
     *  null if no unit exists with the given name.
     *
     *  @param unitName the name of the unit to get from the manager
     *  @return the Unit with the given name, or
     *          null if the name does not exist.
     *  @see Unit
     */
    public Unit getUnit(String unitName);


    /**
     *  This method adds a new prefix to the unit manager.  Prefixes are
     *  used to automatically generate unit names.
     *
     * @param prefixName the name of the prefix-- for example: "kilo"
     * @param prefixUnit the Unit representing the physical scale of the prefix.
     *                   for example, 1000.
     * @see Unit
     */
    public void addPrefix(String prefixName, Unit prefixUnit);

    /**
     *  This method adds a new Unit source to this UnitManager.  The Units in
     *  the source will become accessible by queried by getUnit().
     *
     *  @param source A Source object used to retrieve Unit objects.
     */
    public void addUnitSource(Source<Unit> source);


    /**
     *  This method removes the Unit source with the given name from
     *  this UnitManager.
     *
     *  @param name the name of the source to remove.
     */
    public void removeUnitSource(String name);


    /**
     *  This method gets the Unit source with the given name, or null
     *  if no source with that name exists.
     *
     *  @param name the name of the source to retrieve.
     */
    public Source<Unit> getUnitSource(String name);
}
