/*
 * A lazily created singleton subclass of HanziToPinyin4 that adds nothing, so getSortKey behaves
 * the same; the parent's protected constructor is what allows the subclass.
 */
package com.ixleria.tools.pinyin;

/**
 * The sort keys for systems before API 11, where PinyinTools turns here; same rules as
 * HanziToPinyin4.
 */
public class HanziToPinyin extends HanziToPinyin4 {
	private static HanziToPinyin sInstance = null;

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}
}
