/*
 * Resolves application-relative paths against the magic home system property, falling back to the
 * working directory.
 */
package com.gd.magic.kernel;

import com.gd.magic.AppContext;
import com.gd.magic.MagicConstant;

import java.io.File;

/**
 * 缺省的应用上下文:以系统属性magichome(没有时为当前目录)为应用目录
 */
public class DefaultAppContext implements AppContext {

 public String getRealPath(String path) {
  String home = System.getProperty(MagicConstant.MAGIC_HOME);
  if (home == null) {
   home = System.getProperty("user.dir");
  }
  // Adds a trailing separator, so on Unix "/opt/app" plus "conf/a.xml" becomes
  // "/opt/app/conf/a.xml".
  if (!home.endsWith(File.separator)) {
   home = home + File.separator;
  }
  return home + path;
 }
}
