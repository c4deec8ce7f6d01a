package calrira.android;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * A service to retrieve location data.
 *
 */

public class LocationService implements AndroidService, LocationListener {
    /**
     * The Android LocationManager class must run on a thread with a
     * Looper.  Thus, we run in a loop and quit the Looper when exiting.
     */
    private LocationManager locationManager;
    private String provider;
    private Location lastLocation = null;
    public boolean locationFresh = false;
	public boolean waiting = false;
	private boolean stopped = false;
	private Looper looper;
    
    /**
     * Only construct creates instances, so updates are requested from a thread that has a Looper.
     */
    private LocationService(LocationManager lm, String s, long timeBetweenUpdatesMillis, float minimumMetersBetweenPositions) {
    	locationManager = lm;
    	provider = s;
    	looper = Looper.myLooper();
		// This may be null. locationFresh stays false, so waitForLocationJava still waits for a
		// new fix.
		lastLocation = lm.getLastKnownLocation(provider);
		// This form of the call delivers callbacks through the calling thread's Looper, which is
		// the one started in construct.
		lm.requestLocationUpdates(provider, timeBetweenUpdatesMillis,
				minimumMetersBetweenPositions,
                 this);
    }

    /**
     * Returns at once; the service reaches the listener later, from the new thread.
     */
    public static void construct(final LocationManager lm, final String s, final LocationServiceListener lsl, final long timeBetweenUpdatesMillis, final float minimumMetersBetweenPositions) {
        Runnable r = new Runnable() {
			public void run() {
				// Looper.prepare throws if the thread already has a Looper.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				LocationService ls = new LocationService(lm, s, timeBetweenUpdatesMillis, minimumMetersBetweenPositions);		
				lsl.locationServiceEnabled(ls, s);
				// Blocks here, dispatching location callbacks, until the Looper is told to quit.
				Looper.loop();
				Looper.myLooper().quit();
			}
        };

        Thread t = new Thread(r, "LocationService");
        t.start();
    }

    /**
	 * Return the last location known to the service, irrespective of how
	 * stale or fresh it is.
	 */
    public Location getLocationJava() {
    	// Reading marks the fix as used, so the next waitForLocationJava blocks until a newer one
    	// arrives.
    	synchronized (this) {
       		locationFresh = false;
       		return lastLocation;
    	}
    }

    /**
     * Return a fresh Location, waiting if necessary.  Calling thread will be paused
     * if there is no fresh fix.
     */
    public Location waitForLocationJava() {
        synchronized (this) {
        	// The loop ends as soon as any location exists, so a wake-up from shutdown can return
        	// an old fix. While there is no location at all it keeps waiting, even through
        	// interrupts, until the service is shut down.
        	if (!locationFresh || lastLocation == null) {
        		while (true) {
        			waiting = true;
	        		try {
	        			wait();
	        		} catch (InterruptedException ie) {	        		}
	        		if (lastLocation != null || stopped) break;
        		}
        	}
        	waiting = false;
        }
        return getLocationJava();
    }

	@Override
	public void onLocationChanged(Location location) {
		System.err.println(location);
		// A null location replaces the stored one but neither marks it fresh nor wakes waiters.
		synchronized(this) {
			lastLocation = location;
			if (location != null) {
				locationFresh = true;
				if (waiting) {
					notifyAll();
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void shutdown() {
		// Wakes blocked readers before updates stop.
		synchronized(this) {
			stopped = true;
			if (waiting)
				notifyAll();
		}
		locationManager.removeUpdates(this);
		looper.quit();
	}
}
