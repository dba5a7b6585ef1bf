package Helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
	/**
	 * Writes into "MyPreferences", the file that MyApplication.preferences reads, and commits at
	 * once so that the next screen reads the new value.
	 */
	public static void writeStringPreference(String key, String value, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit() writes synchronously and blocks this thread. apply() would return before the
		// file is written.
		editor.commit();
	}
}
