/*
 * Declares a speech service that speaks text and can block until speaking ends.
 */
package calrira.android;

public interface SpeechService extends AndroidService {
	public void speak(String text);
	public void waitUntilDoneSpeaking();
}
