package calrira.android;

import android.app.Activity;
import android.content.Intent;

/**
 * An ActivityResultListener interface that registers with the ActivityResultManager
 * to handle requests for Activities started with startActivityForResult()
 */
public interface ActivityResultListener {
    /**
     * Get the request code that this listener will dispatch
     *
     * @return The request code that identifies this listener
     */
    public int getRequestCode();
    
    /**
     * Handle the result from invoking an Activity with startActivityForResult()
     * 
     * @param activity The current activity
     * @param requestCode The code indicating this particular request
     * @param resultCode The result code
     * @param data The result data
     */
    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data);
}
