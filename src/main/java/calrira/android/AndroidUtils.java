package calrira.android;

import android.widget.TextView;

/**
 * Static helpers that hide differences between Android versions. Features that a device may lack
 * are probed once by loading their classes by name.
 */
public class AndroidUtils {

    /** Null until the sensor classes have been probed. */
    private static Boolean sensorAvailable = null;

    /** Null until the text-to-speech classes have been probed. */
    private static Boolean ttsAvailable = null;

    /**
     * Lets the user select and copy the text of a non-editable view.
     */
    public static void makeTextSelectable(TextView view) {
        view.setTextIsSelectable(true);
    }

    /**
     * True if the platform has the sensor API that BasicSensorService uses.
     */
    public static synchronized boolean hasSensor() {
        if (sensorAvailable == null)
            sensorAvailable = Boolean.valueOf(classExists("android.hardware.SensorManager") &&
                                              classExists("android.hardware.SensorEventListener"));
        return sensorAvailable.booleanValue();
    }

    /**
     * True if the platform has the text-to-speech API that TextToSpeechService uses.
     */
    public static synchronized boolean hasTTS() {
        if (ttsAvailable == null)
            ttsAvailable = Boolean.valueOf(classExists("android.speech.tts.TextToSpeech"));
        return ttsAvailable.booleanValue();
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            // ClassNotFoundException, or a LinkageError on a platform that lacks a dependency.
            return false;
        }
    }
}
