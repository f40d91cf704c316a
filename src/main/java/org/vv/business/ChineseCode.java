package org.vv.business;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * 简繁转换
 */
public class ChineseCode {

	/**
	 * @return true when the default locale is Taiwan's
	 */
	public static boolean isTW() {
		// Compares only the country, so any language with region TW counts, such as en_TW.
		return Locale.TAIWAN.getCountry().equals(Locale.getDefault().getCountry());
	}

	/**
	 * 简体转繁体, through the platform's ICU transliterator.
	 */
	public static String toLong(String text) {
		// Uses the ICU simplified-to-traditional transform, so characters outside Chinese pass
		// through unchanged.
		return Transliterator.getInstance("Hans-Hant").transliterate(text);
	}
}
