package com.umeng.analytics;

import android.content.Context;

/**
 * Do-nothing stand-in for the Umeng analytics service: no online settings are fetched and no
 * page visits are recorded or sent.
 */
public class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
