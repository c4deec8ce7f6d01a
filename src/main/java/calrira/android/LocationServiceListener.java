package calrira.android;

/**
 * A listener for LocationService objects.
 *
 */

public interface LocationServiceListener {
	/**
	 * Called on the service's own thread once location updates have been requested.
	 */
	public void locationServiceEnabled(LocationService service, String s);
}
