package calrira.android;

import android.widget.EditText;

/**
 *  Interface to provide an "active" EditText field to a VoiceRecognizer
 */
public interface ActiveTextProvider {
    /**
     * Implementations return whichever EditText should currently receive recognized text.
     */
    public EditText getActiveField();
}
