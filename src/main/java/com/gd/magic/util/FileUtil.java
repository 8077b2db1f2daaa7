/*
 * Reports the platform path separator and a recursive directory-delete command chosen from the
 * os.name property.
 */
package com.gd.magic.util;

import java.io.File;

/**
 * 文件系统相关工具
 */
public abstract class FileUtil {

	/**
	 * 当前文件系统的路径分隔符
	 */
	public static String getFileSlash() {
		return File.separator;
	}

	/**
	 * 当前操作系统下删除整个目录的命令(后接目录名)
	 */
	public static String getRmDirCmd() {
		// Any name starting with windows, ignoring case, gets the cmd form; every other system
		// gets rm -rf.
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			return "cmd /c rd /s /q";
		}
		return "rm -rf";
	}
}
