/*
 * Runs CompressJs.main the way the command line does and compares the output file byte for byte.
 * Several inputs are merged in order and compressed into the -o file, --nomunge keeps the names,
 * and a single input goes straight to the compressor. The files live in a temporary directory that
 * is deleted at the end.
 */
package com.gd.web.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** README's CompressJs command merges the .js files and writes one compressed file */
public class CompressJsTest {

	/**
	 * Writes the text as UTF-8 and returns the file, so its path can be passed to main.
	 */
	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void mergeAndCompress() throws Exception {
		File dir = Files.createTempDirectory("compressjs").toFile();
		File a = write(dir, "a.js", "/* a */\nvar greeting = '你好';\n");
		File b = write(dir, "b.js", "function twice(value) {\n  return value * 2;\n}\n");
		File out = new File(dir, "all-min.js");
		// Options come first, then the inputs, whose contents appear in the output in the order
		// given.
		CompressJs.main(new String[] { "--charset", "UTF-8", "-o", out.getPath(), a.getPath(), b.getPath() });
		// The comment is dropped, the single-quoted literal gets double quotes, and value is
		// renamed to a.
		assertEquals("var greeting=\"你好\";function twice(a){return a*2};", new String(Files.readAllBytes(out.toPath()), "UTF-8"));

		// a switch without a value before the files
		CompressJs.main(new String[] { "--nomunge", "--charset", "UTF-8", "-o", out.getPath(), a.getPath(), b.getPath() });
		assertEquals("var greeting=\"你好\";function twice(value){return value*2};", new String(Files.readAllBytes(out.toPath()), "UTF-8"));

		// one file: YUI compressor's own run
		CompressJs.main(new String[] { "--charset", "UTF-8", "-o", out.getPath(), b.getPath() });
		assertEquals("function twice(a){return a*2};", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// Deletes the files first, because File.delete does not remove a directory that still has
		// files in it.
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}
}
