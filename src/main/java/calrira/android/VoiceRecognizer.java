/*
 * Starts Android speech recognition and hands the recognized phrase back through a StringHolder,
 * waking threads that wait on a shared lock. listen stores the lock, the holder and the wanted
 * result count, waits for the speech service to finish, then launches the recognizer activity;
 * handleResult later receives its answer. A single match or a count of 1 gives the first match at
 * once, while several matches with a count above 1 open a pick list whose OK, tap or cancel sets
 * the value. listen must run before handleResult, since locker and resultHolder start out null.
 */
package calrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import calrira.expr.Environment;

import java.util.ArrayList;

/**
 * Provides a hook for Android's voice recognition engine to work with Calrira.
 *
 */

public class VoiceRecognizer implements ActivityResultListener {
    /**
     * Request code passed to startActivityForResult and matched in handleResult; getRequestCode
     * returns it as well.
     */
    public static final int VOICE_RECOGNITION_COMPLETE = 1301367263;
	private Object locker = null;
    private StringHolder resultHolder = null;
    private int resultCount = 0;
    private ListView mList = null;
    private ArrayList<String> matches = null;
    
    public VoiceRecognizer() {
    }
    
	public void listen(Activity activity, String prompt, String defaultValue, final Environment env,
	                   final calrira.parser.Calrira locker, StringHolder resultHolder,
			           int resultCount, SpeechService speechService) {
		this.locker = locker;
	    this.resultHolder = resultHolder;
	    this.resultCount = resultCount;

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        // resultCount caps how many alternatives are requested, and handleResult checks it again
        // to decide whether to show a pick list.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, resultCount);
        
        // Wait until the full prompt is read to print voice recognition dialog.
		speechService.waitUntilDoneSpeaking();

	    activity.startActivityForResult(intent, VOICE_RECOGNITION_COMPLETE);
	}

    @Override
	public void handleResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_COMPLETE && resultCode == Activity.RESULT_OK) {
				matches = data
				 .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// An empty match list also sets null and wakes the waiter.
				if (matches.size() > 0) {
					// If there's more than one possibility and the user's asked
					// for more than one, let the user pick from a list.
					if (matches.size() > 1 && resultCount > 1) {
						mList = new ListView(activity);
						mList
						 .setAdapter(new ArrayAdapter(
						  activity,
						  android.R.layout.simple_list_item_1,
						  matches));
						mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						// The first match is pre-checked, so pressing OK without tapping returns
						// matches.get(0).
						mList.setItemChecked(0, true);
					
						AlertDialog.Builder alert = new AlertDialog.Builder(
						 activity);
					
						alert.setTitle("Select phrase");
						alert.setCancelable(true);
						alert.setView(mList);
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								synchronized (locker) {
								    resultHolder.value = matches
								     .get(mList.getCheckedItemPosition());
								    locker.notifyAll();
								}
							}
						});
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								synchronized (locker) {
									resultHolder.value = null;
									locker.notifyAll();
								}
							}
						});
						final AlertDialog dialog = alert.create();
						mList
						 .setOnItemClickListener(new AdapterView.OnItemClickListener(){
								public void onItemClick(
								 AdapterView<?> parent,
								 View view, int position, long idx) {
									synchronized (locker) {
								    	resultHolder.value = matches
								 		 .get(position);
										// dismiss does not fire the cancel listener, so the chosen
										// phrase is not overwritten with null.
										dialog.dismiss();
									    locker.notifyAll();
									}
								}
							});
						dialog.show();
					} else {
					    // For example, three matches with resultCount 1 take matches.get(0) with
					    // no dialog.
					    resultHolder.value = matches.get(0);
					    synchronized(locker) {
					    	locker.notifyAll();
					    }
					}
				} else {
				    resultHolder.value = null;

				    synchronized(locker) {
				    	locker.notifyAll();
				    }
				}
		} else {
		    // A cancelled recognizer or a different request code also ends with null, so the
		    // waiting thread is woken in this case too.
		    resultHolder.value = null;

		    synchronized(locker) {
		    	locker.notifyAll();
		    }
		}
	}
    
    public int getRequestCode() {
    	return VOICE_RECOGNITION_COMPLETE;
    }
}
