package calrira.units;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is used with the implementation of a Manager.  An
 * object of this type enumerates all user-defined objects for a manager and
 * sub-managers (e.g. units, prefixes, keywords).  The outer manager is kept
 * apprised of change via its Vector sub-component.
 */
public class BasicObjectEnumeration<T>  implements Enumeration<String> {
	private Enumeration<String> objIter;		/* current enumerator  */
	private BasicManager<T> manager;			/* outer manager containing sub-manager info  */
	/**
	 * This is the index of the source objIter came from. It is -1 before the first source and
	 * getSourceCount() once all sources are used.
	 */
	private int sourcesIndex;

	protected BasicObjectEnumeration (BasicManager<T> m) {
		manager = m;
		sourcesIndex = -1;
		// Positions on the first non-empty source, so hasMoreElements is correct from the start.
		getNextSource();
	}

	public boolean hasMoreElements () {
		if (objIter != null) {
			if (objIter.hasMoreElements()) return true;
		} 
		// Moves to the next non-empty source; if there is none, sourcesIndex passes the end.
		getNextSource(); 
		if (sourcesIndex >= manager.getSourceCount()) return false;
		return true;
	}


	public String nextElement () {
		if (objIter == null || !objIter.hasMoreElements()) {
			getNextSource();
			if (sourcesIndex >= manager.getSourceCount()) 
				throw new NoSuchElementException ("BasicManager.java.ObjectEnumeration.nextElement:  no more units exist. ");
		} 
		return  objIter.nextElement();
	}


	private void getNextSource () {
		// Once past the end there is nothing left to advance to.
		if (sourcesIndex >= manager.getSourceCount())
			/* exausted all enumerations */
			return;

		/* look for enumeration that has at least one element.  The
			present enumerator probably didn't, but instead of connecting
			sources that never had any elements to the list with HasMoreElements
			being true, we keep checking.  Walks past sources with no
			units in their list  */

		while (sourcesIndex < manager.getSourceCount()-1) {
			sourcesIndex++;
			/* actually, just get next enumerator */
			Source<T> us = manager.getSourceAtIndex(sourcesIndex);
			if (us != null) {
				objIter = us.getNames();
				if ((objIter != null) && objIter.hasMoreElements())
					return;
			}
		}
		// Leaves sourcesIndex equal to getSourceCount(), the exhausted state both callers test
		// for.
		sourcesIndex++;
		objIter = null;  /* no more */
	}
}
