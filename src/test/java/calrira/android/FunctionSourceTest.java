/*
 * Checks the functions the Android build adds to the language. Calls are typed into the
 * interactive activity, and Robolectric shadows play the system's part: speech output, location,
 * sensors, speech recognition, URL opening and running code on the UI thread. Each test waits for
 * the banner and sends input. It then feeds a simulated service event or answers a started
 * activity, and waits for the resulting text. Calls that block the interpreter thread until an
 * event arrives are sent with go, which does not wait, and are satisfied afterwards.
 */
package calrira.android;

import static calrira.android.CalriraAppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.*;
import android.location.*;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** AndroidFunctionSource's functions, typed into the interactive activity. */
@RunWith(RobolectricTestRunner.class)
public class FunctionSourceTest {
    Calrira a;
    /**
     * Fetched once so the tests can inspect the listeners and requests that startGPS registers
     * with the shadow manager.
     */
    LocationManager lm;
    static final String GPS = LocationManager.GPS_PROVIDER;

    @Before
    public void start() {
        a = Robolectric.buildActivity(Calrira.class).setup().get();
        lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> out(a).contains("Version:"));
    }

    @Test
    public void speak() {
        // Sent without waiting, because the spoken text only shows up after the engine has been
        // made ready.
        go("speak[\"hello \" + 6*7]");
        ttsReady();
        waitFor(() -> out(a).contains("hello 42"));
        // 6*7 is evaluated before speaking, so the engine receives hello 42.
        assertEquals("hello 42", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    /** The engine starts asynchronously and reports through onInit. */
    static void ttsReady() {
        // The engine instance is created on demand, so the test must wait for it before it can
        // reach its init listener.
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // The test calls onInit with SUCCESS itself, which lets the queued speech go out.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
            .onInit(android.speech.tts.TextToSpeech.SUCCESS);
    }

    @Test
    public void location() {
        // The arguments are a minimum interval and a minimum distance, converted to the request's
        // units: 3 s becomes 3000 ms and 1.5 km becomes 1500 m.
        calc(a, "startGPS[3 s, 1.5 km]", "startGPS");
        // Registration happens on another thread, so the test waits until exactly one listener is
        // on the GPS provider.
        waitFor(() -> shadowOf(lm).getLocationUpdateListeners(GPS).size() == 1);
        LocationRequest r = shadowOf(lm).getLocationRequests(GPS).get(0);
        assertEquals(3000, r.getIntervalMillis());
        assertEquals(1500f, r.getMinUpdateDistanceMeters(), 0);
        // Before any fix has arrived, get... returns undef instead of blocking.
        calc(a, "getGPSLocationJava[]", "undef");
        Location loc = new Location(GPS);
        loc.setLatitude(40.5);
        loc.setLongitude(-105.25);
        // simulateLocation hands the fix to the registered listener, so the waiting call below
        // returns at once.
        shadowOf(lm).simulateLocation(loc);
        calc(a, "loc = waitForGPSLocationJava[]", "Location");
        calc(a, "loc.getLatitude[]", "40.5");
        // That fix is used up: waitFor... blocks until the next one; get... still gives it.
        calc(a, "loc = getGPSLocationJava[]", "Location");
        // Sent with go because this call blocks until the next fix, and calc would wait for output
        // that cannot appear yet.
        go("loc = waitForGPSLocationJava[]");
        loc.setLongitude(-105.75);
        // The request asked for at least 3 s between fixes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // Stamping the fix with the current elapsed time, after the clock has moved 4 s, puts it
        // past the requested 3000 ms from the first fix.
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        calc(a, "loc.getLongitude[]", "-105.75");
    }

    @Test
    public void sensors() {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // The shadow manager has no sensors until one is added. getSensorService[1] asks for type
        // 1, which is the value of Sensor.TYPE_ACCELEROMETER.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        calc(a, "s = getSensorService[1]", "BasicSensorService");
        // The event goes to every registered listener; @2 picks the third value, 9.5.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(acc).setValues(new float[] {1, 2, 9.5f}).build());
        calc(a, "s.getRawValues[]@2", "9.5");
    }

    /**
     * Unlike calc, go returns at once. It is used for input that blocks the interpreter until the
     * test supplies an answer.
     */
    void go(String from) {
        a.doSetFromText(from);
        click(a, "Go");
    }

    /** Sends from, which starts voice recognition, and answers with the phrases. */
    Intent hear(String from, int result, String... phrases) {
        go(from);
        // peek leaves the intent queued, so the get on the next line returns the same one.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returns the phrases under EXTRA_RESULTS along with the result code; with RESULT_CANCELED
        // the list is empty.
        shadowOf(a).receiveResult(i, result, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                                                                     new ArrayList<>(Arrays.asList(phrases))));
        return i;
    }

    @Test
    public void listen() {
        Intent i = hear("listen[\"Say it\"]", Activity.RESULT_OK, "three feet");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, i.getAction());
        assertEquals("Say it", i.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // The last output line is the recognized phrase itself.
        waitFor(() -> out(a).endsWith("\nthree feet"));
        // Asked for more than one phrase, the user picks among them; a failed recognition is undef.
        hear("listen[\"Which?\", 2]", Activity.RESULT_OK, "one", "two");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select phrase", shadowOf(d).getTitle().toString());
        // Position 1 is the second phrase, two.
        shadowOf(find(d.getWindow().getDecorView(), android.widget.ListView.class, null)).performItemClick(1);
        waitFor(() -> out(a).endsWith("\ntwo"));
        hear("listen[\"Which?\"]", Activity.RESULT_CANCELED);
        waitFor(() -> out(a).endsWith("\nundef"));
    }

    @Test
    public void locationAndSensorRules() {
        // A first argument that is not a time is rejected, with a message naming the expected
        // dimension and the argument.
        calc(a, "startGPS[\"x\", 1 m]", "should be a unit with dimensions of time.  Argument was x.");
        calc(a, "startGPS[]", "startGPS[]");
        waitFor(() -> shadowOf(lm).getLocationRequests(GPS).size() == 1);
        // With no arguments, the request interval is 1000 ms.
        assertEquals(1000, shadowOf(lm).getLocationRequests(GPS).get(0).getIntervalMillis());
        calc(a, "stopGPS[]", "stopGPS[]");
        // stopGPS removes the request, so the list becomes empty.
        waitFor(() -> shadowOf(lm).getLocationRequests(GPS).isEmpty());
        // Started again after a stop, it asks for updates again.
        calc(a, "startGPS[]", "startGPS[]");
        waitFor(() -> shadowOf(lm).getLocationRequests(GPS).size() == 1);
        // No network fix has been simulated, so the result is undef.
        calc(a, "getLastKnownNetworkLocationJava[]", "\nundef");
        calc(a, "getSensorService[\"x\"]", "getSensorService[]: Type of sensor should be an integer.");
    }

    /** A URL that can't be parsed is not opened, also when there is no environment to report to. */
    @Test
    public void malformedURLIsNotOpened() throws Exception {
        // Called with a null environment and true as the third argument; the only check is that no
        // activity starts.
        calrira.io.BrowserHelper.openURL("nosuch:page", null, true);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void doUI() {
        // doUI runs its body on the UI thread, and the result joins the activity title with 3*4 =
        // 12.
        calc(a, "doUI[getActivity[].getTitle[] + \" \" + 3*4]", "Calrira 12");
        calc(a, "doUI[1/0]", "Error in doUI:");
        // An exception inside doUI is reported as an error, and the call itself yields undef.
        waitFor(() -> out(a).endsWith("divide by zero.\nundef"));
    }
}
