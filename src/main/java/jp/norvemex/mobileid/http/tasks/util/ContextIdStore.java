package jp.norvemex.mobileid.http.tasks.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device context id that the register call returns, in the app's own preferences.
 */
public class ContextIdStore {

	private static final String PREFS_NAME = "mts_context";

	private static final String KEY_CONTEXT_ID = "contextId";

	private static SharedPreferences getPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the device has not registered yet.
	 */
	public static String getContextId(Context context) {
		return getPreferences(context).getString(KEY_CONTEXT_ID, null);
	}

	public static void saveContextId(Context context, String contextId) {
		getPreferences(context).edit().putString(KEY_CONTEXT_ID, contextId).apply();
	}

	public static void clearContextId(Context context) {
		getPreferences(context).edit().remove(KEY_CONTEXT_ID).apply();
	}
}
