package calrira.object;

import calrira.units.Source;

import java.util.Enumeration;

/**
 * A simple interface that describes the interface to managers of CalriraInterfaces
 */

public interface InterfaceManager {

    /**
     * Return the interface with the given name, or null if no such interface
     * exists.
     *
     * @param name the name of the interface in question
     * @return     The interface declaration, as a CalriraInterface
     */
    public CalriraInterface getInterface(String name);

    /**
     * Return an enumeration of all the names of interfaces available
     * in this collection.
     * @return     an enumeration of all the names of interfaces available
     *             in this collection.
     */
    public Enumeration<String> getNames();

    /**
     * Adds the given source for Interface definitions to the
     * current list of sources.  Sources may be added at any time,
     * and previously defined interfaces will continue to be available.
     *
     * @param vs   a Source to add to the current InterfaceManager
     */
    public void addSource(Source<CalriraInterface> vs);


    /**
     * Get the source with the given name, or null if no such source
     * is registered.
     */
    public Source<CalriraInterface> getSource(String name);


    /**
     * Removes the source with the given name
     *
     * @param sourceName   the String getName() of the source to remove
     */
    public void removeSource(String sourceName);

}
