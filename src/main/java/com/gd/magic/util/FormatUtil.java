/*
 * Formats numbers with DecimalFormat. Parses dates either with one given pattern or by trying a
 * fixed list of common patterns in order, creating a fresh formatter on each call.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数字、日期的格式化与解析
 */
public abstract class FormatUtil {

	/** parseDate(text)依次尝试的日期格式 */
	static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "HH:mm:ss" };

	/**
	 * 按DecimalFormat模式格式化数字, 如 formatNumber("#,##0.###", 1234.5)
	 */
	public static String formatNumber(String pattern, double value) {
		return new DecimalFormat(pattern).format(value);
	}

	/**
	 * 按模式解析日期
	 */
	public static Date parseDate(String pattern, String text) {
		try {
			// This form is lenient and ignores any text left after a match, unlike
			// parseDate(text).
			return new SimpleDateFormat(pattern).parse(text.trim());
		} catch (ParseException e) {
			throw new MagicException("日期格式不对(" + pattern + "):" + text, e);
		}
	}

	/**
	 * 按常用格式解析日期: yyyy-MM-dd HH:mm:ss, yyyy-MM-dd HH:mm, yyyy-MM-dd,
	 * 以及用/分隔的相应格式, HH:mm:ss
	 */
	public static Date parseDate(String text) {
		String s = text.trim();
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			// Strict parsing rejects values such as month 13 instead of rolling them over into the
			// next year.
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			// The whole trimmed text must be consumed, so yyyy-MM-dd cannot match text that has a
			// time after it and silently drop the time.
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		throw new MagicException("不能识别的日期格式:" + text);
	}
}
