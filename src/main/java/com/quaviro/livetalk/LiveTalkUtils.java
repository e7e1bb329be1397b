package com.quaviro.livetalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Small settings kept for sign-up: the user's push token, gender, push sender id and the app
 * key that analytics was started with. All values live in the default preferences.
 */
public final class LiveTalkUtils {

	private LiveTalkUtils() {
	}

	/**
	 * Records the push token of the user. With both values it marks the device as registered;
	 * with a missing one it clears the token and the mark, as (null, null) does on sign-out.
	 */
	public static void sendToken(String userId, String gcmToken, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (userId != null && gcmToken != null) {
			editor.putString("GCM_TOKEN", gcmToken).putBoolean("GCM_REGISTERED", true);
		} else {
			editor.remove("GCM_TOKEN").remove("GCM_REGISTERED");
		}
		editor.apply();
	}

	public static boolean isGcmRegistered(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GCM_REGISTERED", false);
	}

	public static void saveGender(String gender, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GENDER", gender).apply();
	}

	public static void saveSenderId(String senderId, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SENDER_ID", senderId).apply();
	}

	/**
	 * The app key stored by initFlurry, or null when analytics was never started.
	 */
	public static String getStoredAppKey(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("APP_KEY", null);
	}

	/**
	 * Starts analytics. Analytics is not part of this app; this only stores the app key it was
	 * started with (MainActivity.flurryAppId) and logs it.
	 */
	public static void initFlurry(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("APP_KEY", MainActivity.flurryAppId).apply();
		Log.d("LiveTalkUtils", "analytics initialised");
	}
}
