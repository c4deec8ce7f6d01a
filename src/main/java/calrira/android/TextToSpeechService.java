package calrira.android;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

/**
 * Text-to-speech service for Android.
 * 
 * Note that Android's text-to-speech engine usually plays asynchronously in
 * a different thread.  For our Calrira service, we want to make sure everything
 * spoken has been spoken before exiting our script.  
 *
 */

public class TextToSpeechService implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, AndroidService, SpeechService {
	/**
	 * statusLocker guards utterance completion; initLocker signals the end of engine startup.
	 */
	private Object statusLocker = new Object();
	private Object initLocker = new Object();
	private Context context;
	private TextToSpeech tts;
	private boolean initialized;
	private int utteranceCount;
	private int utteranceID;
	private boolean speechFailed;
	
    /**
     * The engine is created on the first speak call, not here.
     */
    public TextToSpeechService(Context context) {
       this.context = context;
       initialized = false;
       speechFailed = false;
       utteranceCount = 0;
       utteranceID = 0;
       tts = null;
    }

	/**
	 * Runs on the engine's thread. Any status other than SUCCESS or ERROR leaves both flags false,
	 * so speak waits until it times out.
	 */
	public void onInit(int status) {
    	Log.i("Calrira Speech", "Entering onInit.  Status is " + status);
		synchronized(initLocker) {
		    Log.i("Calrira Speech", "in synchronized block.");
			
			if (status == TextToSpeech.SUCCESS) {
				setInitialized(true);
				Log.i("Calrira Speech", "Voice engine is initialized.");
			}
			if (status == TextToSpeech.ERROR) {
				speechFailed = true;
				Log.i("Calrira Speech", "Voice engine failed to initialize.");
			}
			initLocker.notifyAll();
		}
	}

    /**
     * Once speechFailed is set, every later call returns without speaking.
     */
    public synchronized void speak(String text) {
		if (speechFailed) {
			return;
		}

		if (tts == null) {
	        tts = new TextToSpeech(context, this);
		}

		// Wait up to ten seconds for the engine to initialize.
		int count = 0;
		// At most ten waits of 1000 ms, about ten seconds. onInit's notify ends a wait early. If
		// the engine still is not ready, the text is dropped without notice.
		while (count < 10 && !getInitialized()) {
			count++;
			try {
				synchronized(initLocker) {
					initLocker.wait(1000);
				}
			} catch (InterruptedException ie) {
                Log.i("Calrira Speech", "Interrupted during initialization.\n" + ie);
			}
		}				
		if (getInitialized()) {
			// The listener is set before speaking, so this utterance's completion is counted.
			tts.setOnUtteranceCompletedListener(this);
			doSpeak(text, TextToSpeech.QUEUE_ADD);
		}
}

	/**
	 * @return the initialized
	 */
	public boolean getInitialized() {
		return initialized;
	}

	/**
	 * @param initialized the initialized to set
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

    public void shutdown() {
    	// An engine that never initialized has nothing to drain, but it is still released.
    	if (tts == null) return;
    	if (!getInitialized()) {
    		tts.shutdown();
    		tts = null;
    		return;
    	}
    	try {
    		// The count and isSpeaking are checked again every second, because completion only
    		// notifies when the count reaches zero.
    		while (utteranceCount > 0 || tts.isSpeaking()) { 
                Log.i("Calrira Speech", "Shutdown, utterance count = " + utteranceCount + ", isSpeaking = " + tts.isSpeaking());
    			
    			// Wait for utterances to finish.
        		synchronized(statusLocker) {
	    			statusLocker.wait(1000);
	    		}
    		}
        } catch (InterruptedException e) {
    	} finally {
    		// Release the engine once speaking is done or the wait was interrupted.
            Log.i("Calrira Speech", "Shutting down TTS service.");
            // Because this is in finally, the engine is released even if the wait is interrupted.
            setInitialized(false);
            tts.shutdown();
            tts = null;
    	} 
    }

    // This speaks using TTS.  Note that we use addUtterance to count how
    // many there are.
    private synchronized void doSpeak(String s, int queueMode) {
		// The count goes up before speaking, so the completion callback lowers a count that
		// already includes this utterance.
		String id = addUtterance();
		
		HashMap<String, String> params = new HashMap<String, String>();
		// Without an utterance ID the engine does not call onUtteranceCompleted, and the count
		// would never drop.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
		tts.speak(s, queueMode, params);
    }

    // Handle finished utterances.  Decrement count and notify any waiting threads if the count becomes zero.
	public void onUtteranceCompleted(String id) {
		synchronized(statusLocker) {
			utteranceCount--;
			Log.i("Calrira Speech", "Finished id " + id);
			
			// Waiters wake only once all queued speech has finished.
			if (utteranceCount == 0) {
				statusLocker.notifyAll();
			}
		}
	}

	// Block until an external thread tells us this object is done speaking.
	public void waitUntilDoneSpeaking() {
		// The count is checked again after each wake-up. An interrupt returns early, while speech
		// may still be pending.
		synchronized(statusLocker) {
				
			while (utteranceCount > 0) {
            Log.i("Calrira Speech", "waitUntilDoneSpeaking, utterance count = " + utteranceCount + ", tts = " + tts);
				try {
					statusLocker.wait();
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
        Log.i("Calrira Speech", "exiting waitUntilDoneSpeaking, utterance count = " + utteranceCount + ", tts = " + tts);
	}

	// Increase the count of utterances.  This method is synchronized.
    public synchronized String addUtterance() {
    	synchronized(statusLocker) {
    		utteranceCount++;
    	}
    	utteranceID++;
    	// IDs run 1, 2, 3 and are unique within one instance.
    	return Integer.toString(utteranceID);
    }
}
