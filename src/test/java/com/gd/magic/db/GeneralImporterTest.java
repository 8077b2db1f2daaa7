/*
 * Tests GeneralImporter against the property table. It imports CSV files that carry their own
 * header script, and it imports plain data using a column definition looked up by name. The tests
 * check counts, the stop at a failing row, quoted values, and the messages for a missing header, a
 * missing file, absent columns and an unknown definition. With a bad encoding, the data file must
 * not remain open. The JVM's open descriptors are read through /proc for that check, and the
 * upload test reuses this. cleanup removes the imported import.* rows and clears the Ehcache
 * caches, so later tests do not see cached property values.
 */
package com.gd.magic.db;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.property.PropertyService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * 作业10: GeneralImporter导入CSV数据(文件内的文件头脚本, 或importdata下的外部脚本)。
 */
public class GeneralImporterTest {
	GeneralImporter importer = MagicFactory.getService(GeneralImporter.class);
	PropertyService props = MagicFactory.getProxy(PropertyService.class);

	@AfterClass
	public static void cleanup() throws Exception {
		Connection c = MagicFactory.getService(JdbcService.class).getConnection();
		// Every property this class imports is named import.something, so one delete removes them
		// all.
		c.createStatement().execute("delete from tbl_Property where name like 'import.%'");
		c.close();
		net.sf.ehcache.CacheManager.getInstance().clearAll();
	}

	/** whether this JVM holds the file, or a file under the folder, open */
	static boolean holdsOpen(File file) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to a file this JVM holds open, so this
		// check works only on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Path.startsWith compares whole name components, so a folder matches the files
				// inside it but not a sibling that shares its prefix.
				if (Files.readSymbolicLink(fd.toPath()).startsWith(file.getCanonicalFile().toPath())) return true;
			} catch (IOException e) { // closed meanwhile
			}
		}
		return false;
	}

	@Test
	public void importDataFile() throws Exception {
		ImportResult r = importer.importDataFile("importtest/props.csv");
		assertNull(r.getError());
		assertEquals(2, r.getTotal());
		assertEquals(2, r.getSuccess());
		assertEquals("1", props.getSystemPropertyValue("import.p1"));
		// The stored value keeps the comma and the inner quotes, which shows that the importer
		// handles CSV quoting.
		assertEquals("a, \"b\"", props.getSystemPropertyValue("import.p2"));
	}

	@Test
	public void failingRowStopsTheImport() throws Exception {
		ImportResult r = importer.importDataFile("importtest/rows.csv");
		// All three rows count toward the total, but only the row before the failing one succeeds.
		// The third row is never imported.
		assertEquals(3, r.getTotal());
		assertEquals(1, r.getSuccess());
		assertEquals(Arrays.asList("import.r2", "bad"), Arrays.asList(r.getLine()));
		assertEquals("第2条数据处理出错,数据[ import.r2,bad ],错误为[ bad value ]", r.toException().getMessage());
		assertEquals("1", props.getSystemPropertyValue("import.r1"));
		assertNull(props.getSystemPropertyValue("import.r3"));
	}

	@Test
	public void badFiles() throws Exception {
		try {
			importer.importDataFile("importtest/noheader.csv");
			fail();
		} catch (MagicException e) {
			// The header error arrives as the cause of the MagicException, not in its own message.
			assertEquals("错误的文件头,文件头必须是<header", e.getCause().getMessage());
		}
		try {
			importer.importDataFile("importtest/none.csv");
			fail();
		} catch (MagicException e) {
			assertEquals("没有发现文件importtest/none.csv", e.getMessage());
		}
	}

	@Test
	public void importDataOnly() throws Exception {
		List<ImportColumn> cols = importer.getImportColumns("importtest");
		assertEquals(2, cols.size());
		assertEquals("name", cols.get(0).getName());
		assertEquals("值", cols.get(1).getTitle());

		String data = new File(getClass().getResource("/importtest/only.csv").toURI()).getPath();
		// The column names passed in choose which definition columns the data fills, in the file's
		// column order.
		ImportResult r = importer.importDataOnly("importtest", data, new String[] {"name", "value"}, "UTF-8");
		assertNull(r.getError());
		assertEquals(2, r.getSuccess());
		assertEquals("y", props.getSystemPropertyValue("import.o2"));

		try {
			importer.importDataOnly("importtest", data, null, "UTF-8");
			fail();
		} catch (MagicException e) {
			assertEquals("没有定义数据列", e.getMessage());
		}
		try {
			importer.importDataOnly("importtest", data, new String[] {"name", "value"}, "nope");
			fail();
		} catch (UnsupportedEncodingException e) {
			// Even when the encoding name is rejected, the importer must not keep the data file
			// open.
			assertFalse(holdsOpen(new File(data)));
		}
		try {
			importer.getImportColumns("nosuch");
			fail();
		} catch (MagicException e) {
			assertEquals("head file nosuch not found", e.getMessage());
		}
	}
}
