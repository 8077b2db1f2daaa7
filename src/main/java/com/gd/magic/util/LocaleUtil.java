/*
 * Looks up a fixed set of locales by their Locale.toString() form, such as "en" or "zh_TW",
 * registered once at class load; any other key returns null.
 */
package com.gd.magic.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleUtil {

	private static void registerLocale(Locale locale) {
		localeMap.put(locale.toString(), locale);
	}

	/**
	 * Static initializers run in source order, so this map exists before the static block below
	 * fills it.
	 */
	static Map<String, Locale> localeMap = new HashMap<String, Locale>();
	
	static {
		registerLocale(Locale.ENGLISH);
		registerLocale(Locale.CHINESE);
		registerLocale(Locale.TRADITIONAL_CHINESE);
		registerLocale(Locale.GERMAN);
		registerLocale(Locale.FRENCH);
		registerLocale(Locale.JAPANESE);
	}

	public static Locale getLocale(String localeKey) {
		return localeMap.get(localeKey);
	}

}
