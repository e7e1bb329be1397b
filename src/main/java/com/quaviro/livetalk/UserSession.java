package com.quaviro.livetalk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The signed-in user as the match server sees it: the user id, the auth token and the device's
 * Google account, all read from the default preferences or the account manager.
 */
public final class UserSession {

	private UserSession() {
	}

	public static String getUserId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", null);
	}

	public static void saveToken(String idToken, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ID_TOKEN", idToken).apply();
	}

	public static String getToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("ID_TOKEN", null);
	}

	/**
	 * The name of the device's first Google account, or null when there is none.
	 */
	public static String getAccountName(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : null;
	}
}
