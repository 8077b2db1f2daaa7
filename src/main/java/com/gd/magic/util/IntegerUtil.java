/*
 * Converts between integers and packed BCD bytes or big-endian byte arrays.
 */
package com.gd.magic.util;

public abstract class IntegerUtil {

	/**
	 * 一个BCD码字节(两位十进制数)转换为整数
	 */
	public static int bcdByte2int(byte value) {
		// Each nibble is one digit: 0x42 gives 4*10+2=42; masking after the shift keeps sign
		// extension out of the high digit.
		return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
	}

	/**
	 * 两位十进制整数(0~99)转换为一个BCD码字节
	 */
	public static byte int2BCDByte(int value) {
		// Only the last two decimal digits survive: 123 gives 0x23.
		return (byte) ((((value / 10) % 10) << 4) | (value % 10));
	}

	/**
	 * 把byte型数组按高字节在前转换为int型数
	 * 
	 * @param buf
	 *            转换数组
	 * @param offset
	 *            跳过byte数组的前 offset位
	 * @param len
	 *            转换长度
	 */
	public static int bytesToInt(byte[] buf, int offset, int len) {
		int value = 0;
		for (int i = offset; i < offset + len; ++i) {
			value <<= 8;
			// The 0xFF mask stops negative bytes sign-extending; with more than four bytes only
			// the last four remain.
			value |= (buf[i] & 0xFF);
		}
		return value;
	}

	/**
	 * 把int型数按高字节在前转换为长度为len的byte型数组
	 */
	public static byte[] intToBytes(int value, int len) {
		byte[] buf = new byte[len];
		for (int r = len - 1; r >= 0; r--) {
			buf[r] = (byte) value;
			// Arithmetic shift: a negative value fills extra leading bytes with 0xFF.
			value >>= 8;
		}
		return buf;
	}
}
