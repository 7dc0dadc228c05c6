package com.umeng.update;

import android.content.Context;

/**
 * Do-nothing stand-in for the Umeng update-check service: no server is asked and no update is
 * offered.
 */
public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
