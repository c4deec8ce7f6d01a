/*
 * Shows the programming preferences screen, loading its items from the programmingpreferences
 * resource.
 */
package calrira.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ProgrammingPreferences extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.programmingpreferences);
	}
}
