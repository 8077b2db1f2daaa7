/*
 * Checks message lookup through I18nService: fallback from a locale's bundle to the base bundle,
 * argument formatting, and a missing key or bundle giving back the key. It also checks that a
 * changed properties file is picked up only after checkPropertyFiles, that throwI18NException
 * raises a MagicException carrying the resolved message, and what main prints. Tests that change
 * the context class loader, default locale or System.out put them back in finally blocks, so later
 * tests in the same JVM see the original state.
 */
package com.gd.magic.i18n;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

/** I18nService (MagicFactory.getService), MagicFactory.throwI18NException, I18nService main */
public class I18nServiceTest {
	/**
	 * Base name of the probe bundle. Its keys hello and onlyBase are the ones the lookup test
	 * expects.
	 */
	static final String MSG = "i18n/startprobe/msg";

	@Test
	public void getStringByLocaleFallsBackToTheBaseBundleAndFormatsArguments() {
		I18nService i18n = MagicFactory.getService(I18nService.class);
		// The French bundle's pattern gets "Ann" and 3 filled into its placeholders.
		assertEquals("Bonjour Ann, vous avez 3 messages", i18n.getString(MSG, Locale.FRANCE, "hello", new Object[] { "Ann", 3 }));
		// onlyBase is absent from the French bundle, so its value comes from the base bundle.
		// Locale.ROOT reads the base bundle directly.
		assertEquals("base text", i18n.getString(MSG, Locale.FRANCE, "onlyBase"));
		assertEquals("base text", i18n.getString(MSG, Locale.ROOT, "onlyBase"));
		// The locale "xx" has no bundle of its own, so the base bundle's English pattern is used.
		assertEquals("Hello Bob, you have 2 messages", i18n.getString(MSG, new Locale("xx"), "hello", new Object[] { "Bob", 2 }));
		// An unknown key, and below an unknown bundle, return the key itself instead of throwing.
		assertEquals("noSuchKey", i18n.getString(MSG, Locale.FRANCE, "noSuchKey"));
		assertEquals("hello", i18n.getString("i18n/startprobe/noSuchBundle", Locale.FRANCE, "hello"));
	}

	@Test
	public void checkPropertyFilesReloadsAChangedBundle() throws Exception {
		File dir = Files.createTempDirectory("i18n 重载+").toFile(); // a path that the bundle's URL escapes
		File f = new File(dir, "startReload.properties");
		Files.write(f.toPath(), "k=one\n".getBytes("ISO-8859-1"));
		ClassLoader saved = Thread.currentThread().getContextClassLoader();
		I18nService i18n = MagicFactory.getService(I18nService.class);
		try {
			// The bundle "startReload" is looked up through the thread's context class loader.
			// This loader over the temp dir makes it visible, and its parent is the saved loader.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { new URL(dir.toURI().toASCIIString()) }, saved));
			assertEquals("one", i18n.getString("startReload", Locale.FRANCE, "k"));
			Files.write(f.toPath(), "k=two\n".getBytes("ISO-8859-1"));
			// The modification time moves 5 seconds ahead, so the change shows even if the rewrite
			// falls within the file system's timestamp resolution.
			f.setLastModified(f.lastModified() + 5000);
			// The cached value stays until checkPropertyFiles runs.
			assertEquals("one", i18n.getString("startReload", Locale.FRANCE, "k"));
			i18n.checkPropertyFiles();
			assertEquals("two", i18n.getString("startReload", Locale.FRANCE, "k"));
			// A directory with a bundle's file name exists but cannot be read as a file.
			new File(dir, "unreadable.properties").mkdir(); // a bundle that cannot be read is reported
			try {
				i18n.getString("unreadable", Locale.FRANCE, "k");
				fail();
			} catch (MagicException e) {
				assertTrue(e.getCause() instanceof java.io.IOException);
			}
		} finally {
			// The loader is restored before the temp files and directory are removed.
			Thread.currentThread().setContextClassLoader(saved);
			f.delete();
			new File(dir, "unreadable.properties").delete();
			dir.delete();
		}
	}

	@Test
	public void throwI18NExceptionThrowsTheMessage() {
		try {
			// The key plus argument "t1" give the formatted message. The next key takes no
			// arguments.
			MagicFactory.throwI18NException("MAGIC_TASK_DUP", new Object[] { "t1" });
			fail();
		} catch (MagicException e) {
			assertEquals("自动任务的代码或操作重复: t1", e.getMessage());
		}
		try {
			MagicFactory.throwI18NException("MAGIC_TASK_ACTION_NULL");
			fail();
		} catch (MagicException e) {
			assertEquals("自动任务的action不能为空", e.getMessage());
		}
	}

	@Test
	public void mainPrintsTheLocaleSuffixes() {
		Locale locale = Locale.getDefault();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// The default locale is Simplified Chinese, so main prints the zh and zh_CN suffixes,
			// each followed by the platform line separator.
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			System.setOut(new PrintStream(buf, true));
			I18nService.main(new String[0]);
		} finally {
			System.setOut(out);
			Locale.setDefault(locale);
		}
		assertEquals("exception_zh" + System.lineSeparator() + "exception_zh_CN" + System.lineSeparator(), buf.toString());
	}
}
