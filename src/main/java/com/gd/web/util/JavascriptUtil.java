/*
 * Escapes text for JavaScript string literals and minifies a script file with YUI Compressor,
 * reading and writing both files in the server encoding from MagicFactory's helper. compress reads
 * the whole source while building the compressor, then writes the minified output, creating
 * missing parent directories.
 */
package com.gd.web.util;

import com.gd.magic.MagicFactory;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * javascript工具
 */
public class JavascriptUtil {

	static Logger logger = Logger.getLogger(JavascriptUtil.class);

	/**
	 * 转义为javascript字串的内容(可放在单引号或双引号中)
	 */
	public static String escapeJavaScript(String str) {
		return StringEscapeUtils.escapeJavaScript(str);
	}

	/**
	 * 用YUI compressor压缩js文件, 文件以服务器编码读写
	 * 
	 * @param srcFile
	 *            源文件
	 * @param destFile
	 *            压缩后的文件
	 */
	public static void compress(String srcFile, final String destFile) throws IOException {
		String encoding = MagicFactory.getHelper().getEncoding();
		Reader in = new InputStreamReader(new FileInputStream(srcFile), encoding);
		JavaScriptCompressor compressor;
		try {
			compressor = new JavaScriptCompressor(in, new ErrorReporter() {
				// Parser warnings are logged at debug level and errors at warn level, each tagged
				// with the destination file, line and column offset.
				public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
					logger.debug(destFile + ":" + line + ":" + lineOffset + " " + message);
				}

				public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
					logger.warn(destFile + ":" + line + ":" + lineOffset + " " + message);
				}

				public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource,
						int lineOffset) {
					// The parser throws the returned exception, so a fatal syntax error leaves
					// compress before the destination file is opened.
					return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
				}
			});
		} finally {
			// Closing here, before any output is opened, releases the source file even when
			// parsing throws.
			in.close();
		}

		File dest = new File(destFile);
		// getParentFile is null for a bare file name, which is then written in the working
		// directory.
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(dest), encoding);
		try {
			/* 不断行, 混淆局部变量名, 不保留多余的分号, 做优化 */
			compressor.compress(out, -1, true, false, false, false);
		} finally {
			out.close();
		}
	}
}
