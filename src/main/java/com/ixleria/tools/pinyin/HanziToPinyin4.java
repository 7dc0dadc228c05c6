/*
 * A lazily created singleton whose getSortKey walks the string by code point and sends each Han
 * character alone to an ICU transliterator, which is made on first need.
 */
package com.ixleria.tools.pinyin;

import android.icu.text.Transliterator;

/**
 * Sort keys for names: each Chinese character becomes its pinyin syllable, without tone marks,
 * and other text stays as it is. "中文abc" gives "zhong wenabc".
 */
public class HanziToPinyin4 {
	private static HanziToPinyin4 sInstance = null;
	private Transliterator mTransliterator = null;

	protected HanziToPinyin4() {
	}

	public static synchronized HanziToPinyin4 getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin4();
		}
		return sInstance;
	}

	public synchronized String getSortKey(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder key = new StringBuilder();
		boolean lastHan = false;
		// Stepping by code point keeps surrogate pairs together, so characters outside the basic
		// plane are tested and copied whole.
		for (int i = 0; i < str.length(); ) {
			int cp = str.codePointAt(i);
			String ch = new String(Character.toChars(cp));
			i += ch.length();
			if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
				if (mTransliterator == null) {
					mTransliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
				}
				// A space goes only between two Han syllables: in "中文abc" it falls between the
				// syllables, and none comes before "abc".
				if (lastHan) {
					key.append(' ');
				}
				key.append(mTransliterator.transliterate(ch));
				lastHan = true;
			} else {
				key.append(ch);
				lastHan = false;
			}
		}
		return key.toString();
	}
}
