/*
 * Converts between long values and byte arrays in three layouts: packed BCD with two decimal
 * digits per byte and the most significant byte first, big-endian binary, and little-endian
 * binary. The BCD methods use IntegerUtil for each byte.
 */
package com.gd.magic.util;

public abstract class LongUtil {

	/**
	 * Each byte is read as a two-digit value weighted by a power of 100 from the right, so bytes
	 * holding 12 and 34 give 12*100+34 = 1234.
	 */
	public static long bcd2long(byte[] value) {
		long ret = 0;
		long baseValue = 1;
		for (int i = value.length - 1; i >= 0; i--) {
			ret += IntegerUtil.bcdByte2int(value[i]) * baseValue;
			baseValue *= 100;
		}
		return ret;
	}

	public static long bcd2long(byte[] value, int offset, int len) {
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) {
			buf[i] = value[offset + i];
		}
		return bcd2long(buf);
	}

	/**
	 * 把byte型数组转换为long型数<BR>
	 * byte型数组大于八位时，取末八位
	 * 
	 * @param buf
	 *            转换数组
	 * @return 转换后长整形数
	 */
	public static final long bytesToLong(byte[] buf) {
		return bytesToLong(buf, 0, buf.length);
	}

	/**
	 * 把byte型数组转换为long型数<BR>
	 * byte型数组大于八位时，取末八位
	 * 
	 * @param buf
	 *            转换数组
	 * @param offset
	 *            跳过byte数组的前 offset位
	 * @param len
	 *            转换长度
	 * @return 转换后长整形数
	 */
	public static final long bytesToLong(byte[] buf, int offset, int len) {
		long l = 0;
		for (int i = offset; i < offset + len; ++i) {
			l <<= 8;
			// Each byte is shifted in from the right, so {0x01, 0x02} gives 258.
			l ^= (buf[i] & 0xFF);
		}
		return l;
	}

	// 把byte型数组按低字节在前转换为long型数
	public static long inverseBytes2long(byte[] buf, int offset, int len) {
		long ret = 0;
		long baseNum = 1;
		for (int i = 0; i < len; i++) {
			ret += (buf[offset + i] & 0xFF) * baseNum;
			baseNum <<= 8;
		}
		return ret;
	}

	/**
	 * len is the number of bytes needed for the decimal digits. For 1234, log10 is about 3.09, so
	 * (int)(5.09) = 5, and 5/2 gives 2 bytes. A value of zero or below gets one byte.
	 */
	public static byte[] long2Bcd(long value) {
		int len = value <= 0 ? 1 : (int) (2 + Math.log(value)
				/ Math.log(10))
				/ 2;
		byte[] buf = new byte[len];
		for (int i = buf.length - 1; i >= 0; i--) {

			buf[i] = IntegerUtil.int2BCDByte((int) (value % 100));
			value /= 100;
		}
		return buf;
	}

	/**
	 * Fills all of buf from the right, padding the higher bytes with BCD zeros. Returns false when
	 * the value needs more bytes than buf has; the leading digits are then dropped.
	 */
	public static boolean long2Bcd(long value, byte[] buf) {
		int len = value <= 0 ? 1 : (int) (2 + Math.log(value)
				/ Math.log(10))
				/ 2;
		boolean flag = true;
		if (len > buf.length) {
			flag = false;
		}
		for (int i = buf.length - 1; i >= 0; i--) {

			buf[i] = IntegerUtil.int2BCDByte((int) (value % 100));
			value /= 100;
		}
		return flag;
	}

	/**
	 * Works like the two-argument form, limited to buf[offset] through buf[offset+len-1].
	 */
	public static boolean long2Bcd(long value, byte[] buf, int offset, int len) {
		int l = value <= 0 ? 1 : (int) (2 + Math.log(value)
				/ Math.log(10))
				/ 2;
		boolean flag = true;
		if (l > len) {
			flag = false;
		}
		for (int i = offset + len - 1; i >= offset; i--) {

			buf[i] = IntegerUtil.int2BCDByte((int) (value % 100));
			value /= 100;
		}
		return flag;
	}

	public static void long2InverseBytes(long value, byte[] buf, int offset,
			int len) {
		// Writes the low len bytes with the least significant first. The arithmetic shift fills
		// bytes above the eighth with 0x00, or 0xFF for negative values.
		buf[offset] = (byte) value;
		for (int i = 1; i < len; i++) {
			value >>= 8;
			buf[offset + i] = (byte) value;
		}
	}

	/**
	 * 把long型数转换为byte型数组<BR>
	 * 返回长度为8的数组
	 * 
	 * @param num
	 *            转换数
	 * @return 转换后数组
	 */
	public static byte[] longToBytes(long num) {
		byte[] buf = new byte[8];
		longToBytes(num, buf, 0, 8);
		return buf;
	}

	/**
	 * 把long型数据转换为byte型数据<BR>
	 * 
	 * @param num
	 *            转换数
	 * @param buf
	 *            转换存储数组
	 * @param offset
	 *            转换后数据存储偏移量
	 * @param len
	 *            转换长度
	 */
	public static void longToBytes(long num, byte[] buf, int offset, int len) {
		// Writes the low len bytes so the last one lands at offset+len-1; 258 with len 2 gives
		// {0x01, 0x02}.
		for (int r = offset + len - 1; r >= offset; r--) {
			buf[r] = (byte) num;
			num >>= 8;
		}
	}

}
