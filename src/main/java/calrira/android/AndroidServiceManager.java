/*
 * Creates Android-backed services (speech, sensors, GPS) for one activity and shuts them all down
 * together. Sensor and speech classes are loaded by name through reflection once AndroidUtils
 * reports support. Each new service goes through addService, which shuts down at once any service
 * that arrives after shutdown(). GPS starts asynchronously: startGPS asks
 * LocationService.construct for a service, which arrives later through locationServiceEnabled and
 * wakes threads blocked in waitForGPSLocationJava. doUI evaluates an expression on the UI thread
 * while the calling thread blocks for the result.
 */
package calrira.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.UndefExpression;

import java.lang.reflect.Constructor;
import java.util.Vector;

public class AndroidServiceManager implements LocationServiceListener {
    /**
     * Source of system services and of the UI thread used by doUI.
     */
    private Activity activity;

    // Services started on demand, which are shut down by shutdown().
    private Vector<AndroidService> loadedServices;
    /**
     * Set inside the loadedServices lock; once true, addService shuts down new services instead of
     * keeping them.
     */
    private boolean isShutdown;

    private SpeechService speaker = null;
    /**
     * Set only by the locationServiceEnabled callback and cleared by stopGPS and shutdown.
     */
    private LocationService GPSService = null;
    /**
     * True from startGPS until the callback arrives; it stops a second construct call and makes
     * GPS readers wait.
     */
    private boolean GPSInitializing = false;
    /**
     * A separate monitor, so GPS waiters block without holding the manager's own lock that the
     * synchronized methods use.
     */
    private Object GPSLocker = new Object();

    public AndroidServiceManager(Activity activity) {
        this.activity = activity;

        loadedServices = new Vector<AndroidService>();
        isShutdown = false;
    }

    private void addService(AndroidService service) {
        if (isShutdown) {
            service.shutdown();
            return;
        }
        synchronized (loadedServices) {
            // Checked again under the lock, because shutdown() may have finished between the first
            // check and acquiring the lock.
            if (isShutdown) {
                service.shutdown();
                return;
            }

            if (loadedServices != null)
                loadedServices.addElement(service);
        }
    }

    public SpeechService getSpeechService() {
        // Each call retries startTTS while speaker is null, and still returns null when TTS is
        // unavailable or fails to load.
        if (speaker == null) {
            startTTS();
        }

        return speaker;
    }

    /**
     * Each call builds and registers a new service, so two calls for the same sensor type register
     * two listeners.
     */
    public synchronized SensorService getSensorService(int type)
            throws Exception {
        if (AndroidUtils.hasSensor() == false) {
            // Sensors are not available.
            return null;
        }

        Class serviceClass = Class.forName("calrira.android.BasicSensorService");
        if (serviceClass != null) {
            Class args[] = {Integer.TYPE, SensorManager.class};
            // The constructor is found by its parameter types (int, SensorManager), with the
            // sensor type boxed to match.
            Constructor constr = serviceClass.getConstructor(args);
            Object cargs[] = new Object[]{new Integer(type),
                    (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)};

            SensorService service = (SensorService) constr.newInstance(cargs);
            addService(service);
            return service;
        }

        return null;
    }

    public synchronized SensorService getSensorService(int type, int updateClass)
            throws Exception {
        if (AndroidUtils.hasSensor() == false) {
            // Sensors are not available.
            return null;
        }

        Class serviceClass = Class.forName("calrira.android.BasicSensorService");
        if (serviceClass != null) {
            // The third int is the delay class, which BasicSensorService passes to
            // registerListener as the update rate.
            Class args[] = {Integer.TYPE, SensorManager.class, Integer.TYPE};
            Constructor constr = serviceClass.getConstructor(args);
            Object cargs[] = new Object[]{new Integer(type),
                    (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE),
                    new Integer(updateClass)};

            SensorService service = (SensorService) constr.newInstance(cargs);
            addService(service);
            return service;
        }

        return null;
    }

    /**
     * Synchronized so that concurrent callers create only one speaker; a load failure is logged
     * and leaves speaker null, so a later call tries again.
     */
    public synchronized void startTTS() {
        if (speaker == null) {
            if (AndroidUtils.hasTTS() == false)
                return;

            Log.d("Calrira Speech", "Has TextToSpeech class!");

            try {
                Class serviceClass = Class.forName("calrira.android.TextToSpeechService");
                if (serviceClass != null) {
                    Class args[] = {Context.class};
                    Constructor constr = serviceClass.getConstructor(args);
                    Object cargs[] = new Object[]{activity};

                    speaker = (SpeechService) constr.newInstance(cargs);
                    addService(speaker);
                }
            } catch (Exception e) {
                Log.w("Calrira Speech", e.toString());
            }
        }
    }

    /**
     * Returns before the service exists; calls made while initializing are ignored, so the first
     * call's minTimeMs and minDistM apply.
     */
    public synchronized void startGPS(long minTimeMs, float minDistM) {
        if (GPSService != null)
            return;

        if (GPSInitializing)
            return;

        GPSInitializing = true;

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        LocationService.construct(locationManager,
                LocationManager.GPS_PROVIDER,
                this, minTimeMs, minDistM);
    }

    public synchronized void stopGPS() {
        if (GPSService == null)
            return;

        // Also wakes readers waiting for a fix and ends the service's Looper thread.
        GPSService.shutdown();
        // Cleared, so a later startGPS() registers again.
        GPSService = null;
    }

    /**
     * Returns the latest known fix without waiting, or null while GPS is not running.
     */
    public synchronized Location getGPSLocationJava() {
        if (GPSService != null) {
            return GPSService.getLocationJava();
        }

        return null;
    }

    /**
     * Returns null at once if GPS was never started. Otherwise it waits out initialization, then
     * blocks in the service outside GPSLocker so that other readers are not held up.
     */
    public Location waitForGPSLocationJava() {
        LocationService service;
        synchronized (GPSLocker) {
            // We may be in the middle of initializing location services.
            // Wait until it's done.
            while (GPSService == null && GPSInitializing) {
                try {
                    GPSLocker.wait();
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller before giving up.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            service = GPSService;
        }
        if (service != null) {
            return service.waitForLocationJava();
        }

        return null;
    }

    @Override
    public void locationServiceEnabled(LocationService service, String provider) {
        // Only the GPS provider is handled; callbacks for other providers change nothing.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            GPSInitializing = false;
            GPSService = service;
            addService(service);

            // The service has been set up.  Wake up anyone waiting.
            synchronized (GPSLocker) {
                GPSLocker.notifyAll();
            }
        }
    }

    // Do something on the user interface thread while we wait.
    // Returns the value to which arg evaluates.
    public Expression doUI(final Environment env, final Expression arg) {
        // The holder is both the result slot and the monitor the two threads use.
        final ExpressionHolder holder = new ExpressionHolder();

        Runnable r = new Runnable() {
            public void run() {
                // When called off the UI thread, the caller holds holder from before posting until
                // wait() releases it, so this notifyAll cannot come before the caller is waiting.
                synchronized (holder) {
                    try {
                        holder.value = arg.evaluate(env);
                    } catch (EvaluationException ee) {
                        env.outputln("Error in doUI:\n" + ee);
                        // A failed evaluation yields UNDEF; the finally block wakes the caller on
                        // both paths.
                        holder.value = UndefExpression.UNDEF;
                        return;
                    } finally {
                        holder.notifyAll();
                    }
                }
            }
        };

        synchronized (holder) {
            try {
                activity.runOnUiThread(r);
                holder.wait();
            } catch (InterruptedException ie) {
                env.outputln("Interrupted when waiting for input:\n" + ie);
            }
        }

        // Still null if the wait was interrupted before evaluation finished.
        return holder.value;
    }

    /**
     * Shuts down services in the order they were registered; afterwards addService shuts down any
     * newly created service at once.
     */
    public synchronized void shutdown() {
        if (isShutdown)
            return; // Already shut down
        if (loadedServices == null)
            return; // Already shut down

        synchronized (loadedServices) {
            int size = loadedServices.size();
            for (int i = 0; i < size; i++) {
                AndroidService s = loadedServices.elementAt(i);
                s.shutdown();
            }
            isShutdown = true;
        }

        loadedServices = null;
        speaker = null;
        GPSService = null;
    }
}
