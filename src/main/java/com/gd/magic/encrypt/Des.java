/*
 * Builds a byte blob from the ServerSeed class file. It reads the class bytes from the classpath
 * and encrypts them with TriDes under a new random 16-byte key. A reader takes the last four bytes
 * as the key length, here 16, the bytes just before them as the key, and the rest as ciphertext
 * padded to a multiple of 8.
 */
package com.gd.magic.encrypt;

import com.gd.magic.MagicException;
import com.gd.magic.kernel.ServerSeed;
import com.gd.magic.util.IntegerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * 提供加密的启动类:启动类的字节码以TriDes加密,后接密钥和4字节的密钥长度
 */
public class Des {

	public static byte[] getSeed() {
		try {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			byte[] enc = TriDes.encrypt(key, readSeedClass());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(enc);
			out.write(key);
			// IntegerUtil.intToBytes with width 4 writes the length in four bytes; their byte
			// order is whatever that helper uses.
			out.write(IntegerUtil.intToBytes(key.length, 4));
			return out.toByteArray();
		} catch (IOException e) {
			throw new MagicException("读取启动类失败", e);
		}
	}

	private static byte[] readSeedClass() throws IOException {
		// The class file is looked up next to ServerSeed under its simple name; a null stream
		// means it is not available as a resource.
		InputStream in = ServerSeed.class.getResourceAsStream(ServerSeed.class.getSimpleName() + ".class");
		if (in == null) {
			throw new MagicException("启动类不存在");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
