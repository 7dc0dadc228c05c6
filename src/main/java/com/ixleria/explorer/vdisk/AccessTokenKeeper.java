/*
 * Stores one token string under a fixed key in a private preferences file. keepAccessToken writes
 * it, readAccessToken reads it back, and clear empties the file, which is how a sign-out forgets
 * it.
 */
package com.ixleria.explorer.vdisk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the VDisk access token in SharedPreferences, so a later sign-in can reuse it.
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "lex_vdisk_token";

	private static final String KEY_TOKEN = "access_token";

	public static void keepAccessToken(Context context, String token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so a read right after this sees the new token.
		pref.edit().putString(KEY_TOKEN, token).commit();
	}

	/** Null when no token is kept. */
	public static String readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(KEY_TOKEN, null);
	}

	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Clears every entry in the file, not just the token key.
		pref.edit().clear().commit();
	}
}
