/*
 * Converts byte arrays to and from hex text with two digits per byte, and pads or cuts strings to
 * a fixed length; the methods are static and share only the digit table.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

/**
 * 字串工具
 */
public abstract class StringUtil {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 十六进制字串(大小写均可, 每字节两位)转换为字节数组
	 */
	public static byte[] hexStrToBytes(String hex) {
		// Odd-length input drops its last character; the pair "1F" gives 1 << 4 | 15 = 31.
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			int hi = JSONTokener.dehexchar(hex.charAt(2 * i));
			int lo = JSONTokener.dehexchar(hex.charAt(2 * i + 1));
			if (hi < 0 || lo < 0) {
				throw new MagicException("not a hex string: " + hex);
			}
			buf[i] = (byte) ((hi << 4) | lo);
		}
		return buf;
	}

	/**
	 * 字节数组转换为十六进制字串(小写, 每字节两位)
	 */
	public static String bytesToHexStr(byte[] bytes) {
		char[] buf = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking undoes sign extension: (byte) 0xA5 >> 4 is -6, and -6 & 0x0F is 10, so 0xA5
			// gives "a5".
			buf[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			buf[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(buf);
	}

	/**
	 * 把字串调整为定长: 不足时以pad补足, 超长时截断
	 * 
	 * @param str
	 *            字串
	 * @param length
	 *            长度
	 * @param pad
	 *            补足用的字符
	 * @param padRight
	 *            true: 在右边补足、截去右边多余部分; false: 在左边补足、截去左边多余部分
	 */
	public static String lengthFix(String str, int length, char pad, boolean padRight) {
		int len = str.length();
		// With length 4, "abcdef" gives "abcd" when padding right and "cdef" when padding left;
		// "abc" with pad '0' and length 5 gives "abc00" or "00abc".
		if (len >= length) {
			return padRight ? str.substring(0, length) : str.substring(len - length);
		}
		StringBuilder sb = new StringBuilder(length);
		if (padRight) {
			sb.append(str);
		}
		for (int i = len; i < length; i++) {
			sb.append(pad);
		}
		if (!padRight) {
			sb.append(str);
		}
		return sb.toString();
	}
}
