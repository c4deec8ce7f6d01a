package calrira.io;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *  This singleton can determine whether web browsing is possible from the
 *  application -- either by using the java.awt.Desktop feature, or
 *  by using a platform-specific callback provided by another class.
 */
public class BrowserHelper {

	/**
	 * The instance is created eagerly, so the Desktop probe runs once, when the class loads.
	 */
	private static final BrowserHelper INSTANCE = new BrowserHelper();

	// Other classes can provide callbacks that can open URLs/URIs.
	private URLLauncher launcher = null;

	// Whether java.awt.Desktop is supported, and its class, if available
	private boolean hasDesktopFlag = false;
	private Class desktopClass = null;

	private BrowserHelper()  {
		// See if we can open the desktop.
		hasDesktopFlag = false;

		try {
			// Desktop is reached only by reflection, so this class has no link-time dependency on
			// it. Where Desktop is absent or fails, the flag stays false.
			desktopClass = Class.forName("java.awt.Desktop");

			Class[] signature = {};
			Object[] args = {};

			Method isDesktopSupported = desktopClass.getMethod("isDesktopSupported", signature);
			Boolean supported = (Boolean)isDesktopSupported.invoke(null, args);

			// If we have throws an exception or returned false, hasDesktopFlag is already set to false.

			if (supported.equals(Boolean.TRUE)) {
				hasDesktopFlag = true;
			}
		} catch (Throwable t) {
			// Any of a dozen things could go wrong.
			// But the point is, hasDesktopFlag is already false.
		}
	}

	/** 
	 * Returns true if the BrowserHelper is able to open a web browser or some other 
	 * place to display a URL on the current platform, false otherwise.
	 */
	public static boolean canOpenURLs() {
		// A launcher, when set, is used instead of Desktop in openURL.
		return INSTANCE.launcher != null || INSTANCE.hasDesktopFlag;
	}

	/**
	 * This can set a custom URL launcher for those classes that provide alternate
	 * facilities for the urlopen[] function to launch other mechanisms to open URL's.
	 */
	public static void setURLLauncher(URLLauncher launcher) {
		// This is shared by the whole process. Passing null goes back to Desktop, if it is
		// supported.
		INSTANCE.launcher = launcher;
	}

	/**
	 * Opens the specified URL if permitted.
	 *
	 */
	public static void openURL(String url, Environment env, boolean trusted) throws CalriraSecurityException {
		if (INSTANCE.launcher != null) {
			// No relative resolution or read check happens on this path. The launcher gets the raw
			// string and the trusted flag.
			INSTANCE.launcher.launchURL(url, env, trusted);
		} else if (INSTANCE.hasDesktopFlag && INSTANCE.desktopClass != null) {

			// If this isn't a "trusted" URL, check for read permissions before
			// continuing.  Also, if this is a relative URL, convert it to an absolute one
			// and check read permissions before continuing.
			URL u = null;

			try {
				// Relative URLs are resolved against the working directory, so "docs/a.html" with
				// user.dir /home/x becomes file:/home/x/docs/a.html. Absolute URLs are used
				// unchanged.
				URL dir = new URL("file:" + System.getProperty("user.dir") + "/");
				u = new URL(dir, url);

				if (!trusted) {
					// A refused read throws CalriraSecurityException out of openURL before any
					// browsing.
					env.getSecurityHelper().checkRead(u);
				}
			} catch (MalformedURLException e) {
				if (env != null) {
					env.outputln("Could not open " + url + ":\n  " + e);
				} else {
					System.err.println("Could not open " + url + ": " + e);
				}
				return;
			}

			try {
				Class[] signature = {};
				Object[] args = {};

				Method toURI = URL.class.getMethod("toURI", signature);
				Object uri = toURI.invoke(u, args);

				Class uriClass = Class.forName("java.net.URI");
				Class[] signatureForBrowse = {uriClass};
				Object[] argumentsForGetDesktop = {};
				Object[] argumentsForBrowse = new Object[1];

				Method getDesktop = INSTANCE.desktopClass.getMethod("getDesktop", signature);
				Object desktop = getDesktop.invoke(null, argumentsForGetDesktop);

				Method browse = INSTANCE.desktopClass.getMethod("browse", signatureForBrowse);
				argumentsForBrowse[0] = uri;
				browse.invoke(desktop, argumentsForBrowse);
			} catch (InvocationTargetException e) {
				System.err.println("Error in opening URL: " + e);
				System.err.println("Original cause: " + e.getTargetException());
			} catch (Exception e) {
				System.err.println("Error in opening URL: " + e);
			}
		}
	}

}
