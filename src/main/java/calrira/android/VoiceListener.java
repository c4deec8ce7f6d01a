package calrira.android;

import calrira.expr.Environment;

/**
 * A listener interface with a single method to get spoken input from the
 * user.
 *
 */

public interface VoiceListener {
	/**
	 * resultCount and speechService are passed as in VoiceRecognizer.listen.
	 */
	public String listen(String prompt, String defaultValue, Environment env, int resultCount, SpeechService speechService);
}
