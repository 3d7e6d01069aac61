/*
 * Reads and writes string values in one private preferences file used by both methods; a key that
 * was never written reads as an empty string.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPrefs {

	// 拿到SharedPreferences
	public static String readString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(
				"SharedPreferencesHelperData", Activity.MODE_PRIVATE);
		return sp.getString(key, "");


	}

	public static void writeString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(
				"SharedPreferencesHelperData", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
}
