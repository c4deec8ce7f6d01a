package calrira.android;

import android.app.Activity;
import android.content.Intent;

import java.util.Hashtable;

/**
 *  This handles callbacks to the activity, dispatching each result to the
 *  listener registered for its request code.
 */
public class ActivityResultManager {
    /** Connection to the VoiceRecognizer */
    private VoiceRecognizer voiceRecognizer;
    
    /** 
     *  Table mapping request codes to the listeners that handle them.
     */
    private Hashtable<Integer,ActivityResultListener> dispatchTable = new Hashtable<Integer,ActivityResultListener>();
    
    
    /**
     *  Get the associated VoiceRecognizer
     */
    public synchronized VoiceRecognizer getVoiceRecognizer() {
        // The recognizer is created on first use and registered once; synchronized so concurrent
        // callers share a single recognizer and dispatch entry.
        if (voiceRecognizer == null) {
            voiceRecognizer = new VoiceRecognizer();
            addListener(voiceRecognizer);
        }
        
        return voiceRecognizer;
    }
    
    
    /**
     * Add a ActivityResultListener to the dispatcher.
     */
    public void addListener(ActivityResultListener are) {
        // Keyed by request code, so a later listener with the same code replaces the earlier one.
        dispatchTable.put(new Integer(are.getRequestCode()), are);
    }
    
    
    /**
     * Handle a result from starting an Activity via startActivityForResult()
     * 
     * @param activity The activity that started this activity
     * @param requestCode The unique request code
     * @param resultCode The result code that this activity sets
     * @param data The data that this activity returned
     */
    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) { 
        ActivityResultListener listener = dispatchTable.get(new Integer(requestCode));
        // Results whose request code has no registered listener are silently dropped.
        if (listener != null) {
            listener.handleResult(activity, requestCode, resultCode, data);
        }        
    }
}
