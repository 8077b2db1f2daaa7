/*
 * Runs SetupService's command-line commands and its database settings API against the current test
 * database, and checks the results through JDBC metadata. catalog() takes the schema name from the
 * current url, and tables() and hasIndex() read that schema's tables and its tbl_Property indexes.
 * readmeCommands adds SetupActions to the factory's schema and initDb lists for its run only.
 * dbSettings writes the database config file and restores its bytes afterwards. open() and
 * restore() keep the hbm2ddl.auto system property as it was before the class ran.
 */
package com.gd.magic.db;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.property.PropertyService;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.ehcache.CacheManager;

import org.hibernate.mapping.Table;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 作业9: SetupService的命令(genSchema, dropDB, dropAndInitDB, [file])与数据库设置API。
 * 只在测试库(magic_test...)上删库。
 */
public class SetupServiceTest {
	/**
	 * The hbm2ddl.auto value seen before this class, or null if it was unset.
	 */
	static String ddl;
	static JdbcService jdbc = MagicFactory.getService(JdbcService.class);
	static PropertyService props = MagicFactory.getProxy(PropertyService.class);

	@BeforeClass
	public static void open() {
		// 先以hbm2ddl=update打开数据库(其它测试类的表), SetupService随后设为none
		ddl = System.getProperty("hibernate.hbm2ddl.auto");
		// The database is opened before SetupService runs, so tables from the other test classes
		// exist.
		MagicFactory.getService(EjbService.class).openDb();
	}

	@AfterClass
	public static void restore() {
		if (ddl == null) System.clearProperty("hibernate.hbm2ddl.auto");
		else System.setProperty("hibernate.hbm2ddl.auto", ddl);
	}

	static String catalog() {
		String url = jdbc.getCurrentDb().getUrl();
		url = url.substring(0, url.indexOf('?'));
		return url.substring(url.lastIndexOf('/') + 1);
	}

	static Set<String> tables() throws Exception {
		// A TreeSet keeps names sorted, so before and after sets compare equal regardless of
		// metadata order.
		Set<String> names = new TreeSet<String>();
		Connection c = jdbc.getConnection();
		try {
			ResultSet rs = c.getMetaData().getTables(catalog(), null, "%", new String[] {"TABLE"});
			while (rs.next()) names.add(rs.getString("TABLE_NAME"));
		} finally {
			c.close();
		}
		return names;
	}

	static boolean hasIndex() throws Exception {
		Connection c = jdbc.getConnection();
		try {
			// unique=false asks for every index, not only unique ones.
			ResultSet rs = c.getMetaData().getIndexInfo(catalog(), null, "tbl_Property", false, false);
			while (rs.next()) if ("idx_setup_name".equals(rs.getString("INDEX_NAME"))) return true;
			return false;
		} finally {
			c.close();
		}
	}

	@Test
	public void readmeCommands() throws Exception {
		// Guards the destructive commands below: they run only when the schema name starts with
		// magic_test.
		assertTrue("drops the test database only", catalog().startsWith("magic_test"));
		List<String> schemas = MagicFactory.getHelper().getSchemas();
		List<String> initDbs = MagicFactory.getHelper().getInitDbs();
		// These names are expected to resolve to SetupActions' schema() and initDb(), so the
		// generated script and the init run include its index and its counter.
		schemas.add("setupActions_schema");
		initDbs.add("setupActions_initDb");
		File sql = new File("schema_" + jdbc.getCurrentDb().getName() + ".sql");
		try {
			Set<String> before = tables();
			boolean index = hasIndex();
			// genSchema only writes schema_<db name>.sql to the working directory; the unchanged
			// table set and index state checked below show that it leaves the database alone.
			SetupService.main(new String[] {"genSchema"});
			String script = new String(Files.readAllBytes(sql.toPath()), "UTF-8");
			assertTrue(script, script.startsWith("create table "));
			assertTrue(script, script.contains("create table tbl_Property ("));
			// SetupActions' create statement was added last, so it ends the script.
			assertTrue(script, script.trim().endsWith(SetupActions.CREATE));
			assertEquals(before, tables());
			assertEquals(index, hasIndex());

			DbDef current = jdbc.getCurrentDb();
			String url = current.getUrl();
			// Checks that dropDB also copes with a url that has no parameters; the url is restored
			// in finally before tables() runs, because catalog() needs the '?'.
			current.setUrl(url.substring(0, url.indexOf('?'))); // a MySQL URL without parameters
			try {
				SetupService.main(new String[] {"dropDB"});
			} finally {
				current.setUrl(url);
			}
			assertEquals(new TreeSet<String>(), tables());
			// Cached entities refer to rows that no longer exist, so the cache is emptied.
			CacheManager.getInstance().clearAll(); // 库已重建, 缓存的实体不再有效

			SetupActions.initDbCalls = 0;
			// The counter starts at 0, so exactly one initDb call proves dropAndInitDB ran each
			// init action once.
			SetupService.main(new String[] {"dropAndInitDB"});
			Set<String> after = tables();
			// Every table Hibernate maps must exist again after the rebuild.
			for (Iterator it = MagicFactory.getService(EjbService.class).getConfiguration().getTableMappings(); it.hasNext();) {
				String t = ((Table) it.next()).getName();
				assertTrue(t, after.contains(t));
			}
			assertTrue(hasIndex());
			assertEquals(1, SetupActions.initDbCalls);
			assertEquals(".", props.getSystemPropertyValue("backup.localDir"));

			// [file]: 导入到现有的表
			SetupService.main(new String[] {"importtest/init.xml"});
			// The preceding import must leave the table set as it was, keep backup.localDir, add
			// import.p2 with its comma and quotes intact, and run initDb a second time.
			assertEquals(after, tables());
			assertEquals(".", props.getSystemPropertyValue("backup.localDir"));
			assertEquals("a, \"b\"", props.getSystemPropertyValue("import.p2"));
			assertEquals(2, SetupActions.initDbCalls);
		} finally {
			// The helper lists are shared, so the setup actions are removed even when an assertion
			// fails.
			schemas.remove("setupActions_schema");
			initDbs.remove("setupActions_initDb");
			sql.delete();
		}
	}

	@Test
	public void initDataErrors() throws Exception {
		SetupService setup = MagicFactory.getProxy(SetupService.class);
		String[][] cases = {
			{"importtest/none.xml", "初始化文件importtest/none.xml不存在"},
			{"importtest/badinit.xml", "initData的text和file都不能为空"},
			{"importtest/failinit.xml", "第2条数据处理出错,数据[ import.r2,bad ],错误为[ bad value ]"},
		};
		// fail() throws AssertionError, not MagicException, so a call that does not throw escapes
		// the catch and fails the test.
		for (String[] c : cases) {
			try {
				setup.initData(c[0]);
				fail(c[0]);
			} catch (MagicException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}

	@Test
	public void dbSettings() throws Exception {
		SetupService setup = MagicFactory.getProxy(SetupService.class);
		List supported = setup.getSupportedDb();
		assertEquals(3, supported.size());
		DbDef oracle = new DbDef();
		oracle.setName("Oracle");
		// selectDbDef fills driver, url and username from the name it is given; an unsupported
		// name throws MagicException.
		setup.selectDbDef(oracle);
		assertEquals("oracle.jdbc.driver.OracleDriver", oracle.getDriver());
		assertEquals("jdbc:oracle:thin:@localhost:1521:orcl", oracle.getUrl());
		assertEquals("sa", oracle.getUsername());
		DbDef other = new DbDef();
		other.setName("Informix");
		try {
			setup.selectDbDef(other);
			fail();
		} catch (MagicException e) {
			assertEquals("目前不支持数据库Informix", e.getMessage());
		}

		// setupDbDef写magicDb.xml(之后复原)
		File conf = new JdbcConfig().getConfigFile();
		// The raw bytes are kept so the config file can be restored exactly; setupDbDef(magic)
		// also restores the in-memory definition.
		byte[] saved = Files.readAllBytes(conf.toPath());
		DbDef magic = jdbc.getDbDef("magic");
		DbDef changed = copy(magic);
		changed.setUsername("setup_user");
		try {
			setup.setupDbDef(changed);
			// setupDbDef is expected to write the file in GBK, so it is decoded as GBK.
			String text = new String(Files.readAllBytes(conf.toPath()), "GBK");
			assertTrue(text, text.contains("username=\"setup_user\""));
		} finally {
			setup.setupDbDef(magic);
			Files.write(conf.toPath(), saved);
		}

		DbDef good = copy(jdbc.getCurrentDb());
		try {
			setup.testConnection(good);
			// A successful testConnection leaves a table named test behind, and finally drops it.
			assertTrue(tables().contains("test"));
		} finally {
			Connection c = jdbc.getConnection();
			Statement st = c.createStatement();
			st.execute("drop table if exists test");
			c.close();
		}
		DbDef bad = copy(good);
		// The same definition with a wrong password must fail with a MagicException.
		bad.setPassword("wrong password");
		try {
			setup.testConnection(bad);
			fail();
		} catch (MagicException e) {
			assertEquals("测试数据库连接时发生错误", e.getMessage());
		}
	}

	/**
	 * Copies only name, dialect, driver, url, username and password into a new DbDef, so changes
	 * to the copy leave the original alone.
	 */
	static DbDef copy(DbDef d) {
		DbDef c = new DbDef();
		c.setName(d.getName());
		c.setDialect(d.getDialect());
		c.setDriver(d.getDriver());
		c.setUrl(d.getUrl());
		c.setUsername(d.getUsername());
		c.setPassword(d.getPassword());
		return c;
	}
}
