/*
 * Checks the disk cache that DiskCacheService keeps for @MethodCache methods of DwrTestService,
 * and its JavaScript compression. One test calls the methods over HTTP through WebTestServer,
 * reads the JSON files they leave under the cache dir, then drops them by expiry with
 * checkWebCache and by Property changes made through PropertyService. The other writes a script
 * under WEB-INF/classes/js and reads what compressJs writes under js/.
 */
package com.gd.web.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.property.PropertyService;
import com.gd.web.servlet.WebTestServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/** @MethodCache files under the static web dir's cache/, and compressJs */
public class DiskCacheServiceTest {
	/**
	 * Both tests share this service, so the cache dir that cached() builds is the one the running
	 * server writes to.
	 */
	DiskCacheService disk = MagicFactory.getService(DiskCacheService.class);

	File cached(String method) {
		// The file mirrors the request path with the /app context prefix, so "shortLived" maps to
		// app/dwr/dwrTestService/shortLived.json under the cache dir.
		return new File(disk.getCacheDir(), "app/dwr/dwrTestService/" + method + ".json");
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void methodCacheDroppedByExpiryAndEntityChange() throws Exception {
		// the first check clears the whole cache directory (rm -r in another process)
		if (!disk.webCacheCleared) {
			File stale = new File(disk.getCacheDir(), "stale.json");
			new FileWriter(stale).close();
			disk.checkWebCache();
			// Polls at most 100 times at 100 ms, about 10 s, until the cache dir under the static
			// web dir is gone, because the removal runs in another process.
			for (int i = 0; i < 100 && new File(disk.getStaticWebDir() + DiskCacheService.CACHE_DIR).exists(); i++) Thread.sleep(100);
			assertFalse(stale.exists());
		}
		WebTestServer web = new WebTestServer().start();
		PropertyService properties = MagicFactory.getProxy(PropertyService.class);
		try {
			// The ps parameter is a URL-encoded one-element array, and each reply is the argument
			// echoed back as a JSON string.
			assertEquals("\"a\"", web.get("/dwr/dwrTestService/shortLived.json?ps=%5B'a'%5D", null));
			assertEquals("\"b\"", web.get("/dwr/dwrTestService/byAnyProperty.json?ps=%5B'b'%5D", null));
			assertEquals("\"webtest.cache\"", web.get("/dwr/dwrTestService/byPropertyName.json?ps=%5B'webtest.cache'%5D", null));
			assertEquals("\"a\"", read(cached("shortLived")));
			assertEquals("\"b\"", read(cached("byAnyProperty")));
			assertTrue(cached("byPropertyName").exists());

			disk.checkWebCache(); // shortLived lives 1 s, the others an hour
			assertFalse(cached("shortLived").exists());
			// byAnyProperty has no secondsToLive, so the same check leaves its file in place.
			assertTrue(cached("byAnyProperty").exists());

			properties.setSystemProperty("webtest.other", "1"); // any Property: not the one keyed on name
			assertFalse(cached("byAnyProperty").exists());
			// byPropertyName is tied to the Property whose name equals its first argument, so a
			// change to "webtest.other" leaves its file in place.
			assertTrue(cached("byPropertyName").exists());
			properties.setSystemProperty("webtest.cache", "1");
			assertFalse(cached("byPropertyName").exists());
		} finally {
			web.stop();
			EjbService ejb = MagicFactory.getProxy(EjbService.class);
			for (String name : new String[] { "webtest.other", "webtest.cache" }) {
				// Removes the Property entities that setSystemProperty created, so a later run
				// starts without them and their changes happen again.
				if (properties.getSystemProperty(name) != null) ejb.remove(properties.getSystemProperty(name));
			}
		}
	}

	@Test
	public void compressJs() throws Exception {
		// The source goes under WEB-INF/classes/js, and its compressed copy is expected at the
		// same relative path sub/t.js under js/.
		File src = new File(disk.getStaticWebDir(), "WEB-INF/classes/js/sub/t.js");
		src.getParentFile().mkdirs();
		FileWriter w = new FileWriter(src);
		w.write("/* comment */\nfunction add(first, second) {\n  var total = first + second;\n  return total;\n}\n");
		w.close();
		File min = new File(disk.getStaticWebDir(), "js/sub/t.js");
		// Deleting the old output first makes the assertion read what this compressJs call wrote.
		min.delete();
		disk.compressJs();
		// The comment and whitespace are gone, the parameters and local are renamed, and a
		// semicolon follows the function.
		assertEquals("function add(c,a){var b=c+a;return b};", read(min));
	}
}
