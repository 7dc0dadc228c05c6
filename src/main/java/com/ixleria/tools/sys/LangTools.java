/*
 * Reads the default locale on every call, so a locale change is seen at once.
 */
package com.ixleria.tools.sys;

import java.util.Locale;

public class LangTools {

	/**
	 * True when the default locale's language is Chinese.
	 */
	public static boolean isZh() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}
}
