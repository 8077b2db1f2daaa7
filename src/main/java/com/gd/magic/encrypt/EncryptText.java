/*
 * Turns configuration text into an encrypted hex string and back, using TriDes with the fixed KEY
 * as the byte key. encrypt and decrypt are inverses, and decrypt accepts surrounding whitespace
 * around the hex text.
 */
package com.gd.magic.encrypt;

import com.gd.magic.MagicException;
import com.gd.magic.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * 配置文件中加密文本(如/conf/magicDb.xml中encryptPwd="true"的数据库密码)的加密与解密:
 * 加密文本为UTF-8原文以KEY经TriDes加密后的十六进制字串。
 */
public abstract class EncryptText {

	/** 加密文本所用的3DES密钥 */
	static final String KEY = "com.gd.magic.EncryptText";

	/**
	 * 加密
	 * 
	 * @param text
	 *            原文
	 * @return 十六进制的加密文本
	 */
	public static String encrypt(String text) {
		try {
			// The key bytes come from the platform default charset, while the text is always
			// encoded as UTF-8.
			return StringUtil.bytesToHexStr(TriDes.encrypt(KEY.getBytes(), text.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new MagicException(e);
		}
	}

	/**
	 * 解密
	 * 
	 * @param text
	 *            十六进制的加密文本
	 * @return 原文
	 */
	public static String decrypt(String text) {
		// Trimming first allows the hex value to be written in the configuration with spaces or
		// line breaks around it.
		byte[] plain = TriDes.decrypt(KEY.getBytes(), StringUtil.hexStrToBytes(text.trim()));
		/* 去掉加密时补足的0字节 */
		int len = plain.length;
		// The scan stops at the first non-zero byte from the end, so an all-zero result decodes to
		// an empty string.
		while (len > 0 && plain[len - 1] == 0) {
			len--;
		}
		try {
			return new String(plain, 0, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new MagicException(e);
		}
	}
}
