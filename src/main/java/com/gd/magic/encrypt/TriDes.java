/*
 * Static helpers around the JCE DESede cipher. encrypt zero-pads the data and decrypt reverses it.
 * Both go through doCipher, which stretches the key with fitKey and wraps any cipher error in
 * MagicException.
 */
package com.gd.magic.encrypt;

import com.gd.magic.MagicException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES(DESede/ECB)加解密: 数据以0补足为8字节的整数倍, 不另加填充;
 * 任意长度的密钥循环重复(或截取)为24字节的DESede密钥。
 */
public abstract class TriDes {

	private static final String ALGORITHM = "DESede";

	private static final String TRANSFORMATION = "DESede/ECB/NoPadding";

	/**
	 * 加密, 结果长度为8的整数倍
	 */
	public static byte[] encrypt(byte[] key, byte[] data) {
		// Rounds the length up to a multiple of 8: 13 bytes give (13+7)/8*8 = 16, and an empty
		// array stays 0.
		int len = (data.length + 7) / 8 * 8;
		byte[] padded = new byte[len];
		System.arraycopy(data, 0, padded, 0, data.length);
		return doCipher(Cipher.ENCRYPT_MODE, key, padded);
	}

	/**
	 * 解密, 结果含加密时补足的0字节
	 */
	public static byte[] decrypt(byte[] key, byte[] data) {
		// Data whose length is not a multiple of 8 makes doFinal fail, which surfaces as a
		// MagicException.
		return doCipher(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] doCipher(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(fitKey(key), ALGORITHM));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new MagicException("3des error", e);
		}
	}

	/* 密钥字节循环填满24字节 */
	private static byte[] fitKey(byte[] key) {
		// Example: a 16-byte key K becomes K followed by the first 8 bytes of K; a key of 24 bytes
		// or more is cut to its first 24.
		if (key.length == 0) {
			throw new MagicException("3des key is empty");
		}
		byte[] k = new byte[24];
		for (int i = 0; i < k.length; i++) {
			k[i] = key[i % key.length];
		}
		return k;
	}
}
