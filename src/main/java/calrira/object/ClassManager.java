package calrira.object;

import calrira.units.Source;

import java.util.Enumeration;

/**
 * This top-level interface is implemented by all objects that can
 * "manage" classes.  Basically you ask it for class by giving a name
 * and it gives you one if it has one.
 */
public interface ClassManager {

    /** 
     * Retrieve a class from this manager.  Returns null if there is
     * no such class in this manager.
     *
     * @param calriraClassName Name of the Calrira class
     * @return The CalriraClass by that name or null
     */
    public CalriraClass getClass(String calriraClassName);

    /**
     * Add a ClassSource to this manager.
     */
    public void addSource(Source<CalriraClass> us);

    /**
     * Remove a ClassSource from the manager by name.
     */
    public void removeSource(String name);

    /**
     * Return an Enumeration of all of the names of the ClassSources in this
     * manager.
     */
    public Enumeration<String> getNames();

    /**
     * Return the named ClassSource from this manager.
     * @param name Name of the class source to retrieve.
     */
    public Source<CalriraClass> getSource(String name);
}
