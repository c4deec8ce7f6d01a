package calrira.android;

/**
 * An interface for receiving events related to OutputManager objects.
 *
 */

public interface OutputManagerListener {
	/**
	 * Called when the user has closed OutputManger's dialog, and it is no
	 * longer visible.
	 */
	public void outputManagerClosed();
	
	/**
	 * Called when another output entry has been added.
	 */
	public void outputProduced();
}
