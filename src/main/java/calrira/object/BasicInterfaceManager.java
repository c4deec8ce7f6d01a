/*
 * Resolves interface names to CalriraInterface objects through the lookup inherited from
 * BasicManager.
 */
package calrira.object;

import calrira.units.BasicManager;

public class BasicInterfaceManager extends BasicManager<CalriraInterface> implements InterfaceManager {
    /**
     * Delegates to the inherited get, so its lookup rules apply unchanged.
     */
    public CalriraInterface getInterface(String name) {
        return get(name);
    }
}
