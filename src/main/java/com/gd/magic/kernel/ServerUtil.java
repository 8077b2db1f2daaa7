/*
 * Holds the heartbeat and shutdown command strings and the ok reply, plus encrypt, which
 * TriDes-encrypts a string's default-charset bytes with the fixed class key and returns hex.
 */
package com.gd.magic.kernel;

import com.gd.magic.encrypt.TriDes;
import com.gd.magic.util.StringUtil;

public class ServerUtil {

 private static final byte[] key = StringUtil.hexStrToBytes("00000000000000");

 public static final String CMD_HEARTBEAT = "heartbeat"; // 心跳包

 public static final String CMD_SHUTDOWN = "shutdown"; // 关闭命令

 public static final String REPLY_OK = "ok"; // 心跳返回值

 static String encrypt(String str) {
  return StringUtil.bytesToHexStr(TriDes.encrypt(key, str.getBytes()));
 }

}
