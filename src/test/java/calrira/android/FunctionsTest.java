package calrira.android;

import static calrira.android.CalriraAppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/** AndroidFunctionSource's functions, typed into the interactive activity. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    Calrira a;

    @Before
    public void start() {
        a = Robolectric.buildActivity(Calrira.class).setup().get();
        waitFor(() -> out(a).contains("Version:"));
    }

    @Test
    public void speak() {
        a.doSetFromText("speak[\"hello \" + 6*7]");
        click(a, "Go");
        // The engine starts asynchronously and reports through onInit.
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
            .onInit(android.speech.tts.TextToSpeech.SUCCESS);
        waitFor(() -> out(a).contains("hello 42"));
        assertEquals("hello 42", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void location() {
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        calc(a, "startGPS[3 s, 1.5 km]", "startGPS");
        waitFor(() -> shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
        calc(a, "getGPSLocationJava[]", "undef");
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(40.5);
        loc.setLongitude(-105.25);
        shadowOf(lm).simulateLocation(loc);
        calc(a, "loc = getGPSLocationJava[]", "Location");
        calc(a, "loc.getLatitude[]", "40.5");
        // That fix is used up: waitFor... blocks until the next one.
        a.doSetFromText("loc = waitForGPSLocationJava[]");
        click(a, "Go");
        loc.setLongitude(-105.75);
        // The request asked for at least 3 s between fixes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        calc(a, "loc.getLongitude[]", "-105.75");
    }

    @Test
    public void sensors() {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        calc(a, "s = getSensorService[1]", "BasicSensorService");
        calc(a, "s.getType[]", "\n1");
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(acc).setValues(new float[] {1, 2, 9.5f}).build());
        calc(a, "s.getRawValues[]@2", "9.5");
    }

    @Test
    public void listen() {
        a.doSetFromText("listen[\"Say it\"]");
        click(a, "Go");
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        android.content.Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, i.getAction());
        assertEquals("Say it", i.getStringExtra(android.speech.RecognizerIntent.EXTRA_PROMPT));
        java.util.ArrayList<String> heard = new java.util.ArrayList<>(java.util.Arrays.asList("three feet"));
        shadowOf(a).receiveResult(i, android.app.Activity.RESULT_OK,
            new android.content.Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, heard));
        waitFor(() -> out(a).contains("three feet"));
    }

    @Test
    public void doUI() {
        calc(a, "doUI[getActivity[].getTitle[] + \" \" + 3*4]", "Calrira 12");
    }
}
