/*
 * Static helpers without state. getTimeStr formats a millisecond count, getDataDir builds the
 * app's folder path under the storage path and creates it, and getStatusString joins three
 * formatted resource strings for the repeat screen.
 */
package com.ixleria.repeat;

import android.content.Context;

import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.sys.SysTools;

import java.io.File;

/**
 * Shared helpers of the player: time and status texts, the app's data folder and the keys
 * handed to Umeng analytics.
 */
public class RepeatTools {
	/**
	 * Handed to Umeng analytics and update; no real key is kept here.
	 */
	public static final String mUmengAppKey = "";
	public static final String mUmengChannel = "default";

	/**
	 * Minutes and seconds, e.g. 65000 ms gives "01:05".
	 */
	public static String getTimeStr(int ms) {
		int sec = ms / 1000;
		// Minutes are not carried into hours: 3725000 ms gives "62:05".
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	/**
	 * The app's own folder on external storage, made when missing. It ends in "/", as the
	 * explorer's data path does.
	 */
	public static String getDataDir() {
		String path = SysTools.getSdPath() + File.separator + "lrepeat/";
		FileTools.checkDir(path);
		return path;
	}

	/**
	 * The status line while repeating: pass + 1 of totalTimes, then the sentence length and the
	 * gap in seconds.
	 */
	public static String getStatusString(Context context, int pass, int totalTimes, int blankMs,
			int lengthMs) {
		// pass is zero-based, so the first pass shows as 1. Lengths are passed as seconds, e.g.
		// 2500 ms as 2.5.
		return context.getString(R.string.lrepeat_format_times, pass + 1, totalTimes) + "  "
				+ context.getString(R.string.lrepeat_format_length, lengthMs / 1000f) + "  "
				+ context.getString(R.string.lrepeat_format_blank, blankMs / 1000f);
	}
}
