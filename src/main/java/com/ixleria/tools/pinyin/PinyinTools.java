/*
 * Returns an upper-cased pinyin sort key for a string, delegating to HanziToPinyin4 on Honeycomb
 * and later and to HanziToPinyin before that, and passing null through unchanged.
 */
package com.ixleria.tools.pinyin;

import android.os.Build;

public class PinyinTools {
	private static final String TAG = "PinyinTools";
	private static final boolean mDebug = false;
	public static String getSortKey(String str) {
		String pinyin = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pinyin = HanziToPinyin4.getInstance().getSortKey(str);
		} else {
			pinyin = HanziToPinyin.getInstance().getSortKey(str);
		}
		if (pinyin != null) {
			pinyin = pinyin.toUpperCase();
		}
		return pinyin;
	}
}
