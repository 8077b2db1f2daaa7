/*
 * Exercises JdbcService on a live MySQL-style database: first the shared service, then fresh
 * instances built from a temporary database file named by the magicDbFile system property. db()
 * renders one database element of that file and dbName() asks a connection which schema it is on.
 * The second test rewrites the file, and after each persistDbDef it creates a new JdbcService and
 * calls onCreate, so the assertions read what was written to disk. Its finally block clears the
 * property and deletes the file, so later tests fall back to the normal configuration.
 */
package com.gd.magic.db;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.mchange.v2.c3p0.PooledDataSource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Pooled connections for the current and a named database, persistDbDef, encrypted passwords */
public class JdbcServiceTest {
	/**
	 * Shared factory instance; pooledConnections expects its current database to be the one the
	 * magicDb system property names.
	 */
	final JdbcService jdbc = MagicFactory.getService(JdbcService.class);

	/**
	 * Runs MySQL's select database() and returns the schema name; the connection is closed in
	 * finally, so callers must pass a fresh one and cannot reuse it.
	 */
	static String dbName(Connection con) throws Exception {
		try {
			ResultSet rs = con.createStatement().executeQuery("select database()");
			rs.next();
			return rs.getString(1);
		} finally {
			con.close();
		}
	}

	/**
	 * The url's ampersands become &amp; because a bare & is not allowed in an XML attribute; pwd
	 * is inserted as raw attribute text, for example password="" or an empty string for no
	 * password attribute.
	 */
	static String db(String name, String url, String pwd) {
		return "<database name=\"" + name + "\" dialect=\"org.hibernate.dialect.MySQLDialect\" driver=\"com.mysql.jdbc.Driver\" url=\""
				+ url.replace("&", "&amp;") + "\" username=\"root\" " + pwd + "/>";
	}

	@Test
	public void pooledConnections() throws Exception {
		DbDef current = jdbc.getCurrentDb();
		assertEquals(System.getProperty("magicDb"), current.getName());
		// The schema the connection reports must sit between a slash and the query string, e.g.
		// .../magic_test?... for schema magic_test.
		assertTrue(current.getUrl().contains("/" + dbName(jdbc.getConnection()) + "?"));
		assertTrue(jdbc.getDataSource() instanceof PooledDataSource);
	}

	@Test
	public void encryptedPasswordAndPersistDbDef() throws Exception {
		String url = jdbc.getCurrentDb().getUrl();
		File file = MagicFactory.getPreferenceFile("/conf/jdbcServiceTest.xml");
		FileWriter w = new FileWriter(file);
		w.write("<magicDb>" + db("plain", url, "password=\"\"")
				+ db("enc", url, "encryptPwd=\"true\" password=\"b70504c6ab487c2f\"") // the empty password
				+ db("secret", url, "encryptPwd=\"true\" password=\"a3d81a2ec80733b2\"") + "</magicDb>");
		w.close();
		// Set before any new JdbcService is created, because the test expects onCreate to read
		// this file.
		System.setProperty("magicDbFile", "/conf/jdbcServiceTest.xml");
		try {
			JdbcService js = new JdbcService();
			js.onCreate();
			// plain is the first element written, and it is expected to become the current
			// database.
			assertEquals("plain", js.getCurrentDb().getName());
			assertEquals("", js.getDbDef("enc").getPassword());
			assertEquals("secret", js.getDbDef("secret").getPassword());
			// enc uses the same url, so a connection by name must reach the same schema as the
			// current one.
			assertEquals(dbName(jdbc.getConnection()), dbName(js.getConnection("enc"))); // a named database

			DbDef plain = js.getDbDef("plain");
			// Appending with & relies on the url already having a query string, which
			// pooledConnections checks.
			plain.setUrl(url + "&connectTimeout=5000");
			js.persistDbDef(plain);
			js = new JdbcService();
			js.onCreate();
			assertEquals(url + "&connectTimeout=5000", js.getDbDef("plain").getUrl());
			assertEquals("", js.getDbDef("enc").getPassword());

			// an encrypted password stays encrypted, a database not in the file is added, the file is GBK as it says
			js.persistDbDef(js.getDbDef("secret"));
			// copy gives an independent DbDef, so renaming it leaves plain untouched.
			DbDef added = SetupServiceTest.copy(plain);
			added.setName("added");
			added.setUsername("用户");
			js.persistDbDef(added);
			js = new JdbcService();
			js.onCreate();
			assertEquals("secret", js.getDbDef("secret").getPassword());
			assertEquals("用户", js.getDbDef("added").getUsername());

			// strings are bound as CHAR when the current database is Oracle
			w = new FileWriter(file);
			// Only the dialect changes to org.hibernate.dialect.Oracle9Dialect; the driver
			// com.mysql.jdbc.Driver has lowercase mysql and stays as it is.
			w.write("<magicDb>" + db("ora", url, "").replace("MySQL", "Oracle9") + "</magicDb>");
			w.close();
			js = new JdbcService();
			js.onCreate();
			List<Object> calls = new ArrayList<Object>();
			// The proxy records each call as its name plus its arguments; the handler's boolean
			// from add is discarded for void setObject, so a CHAR binding reads [setObject[1, x,
			// 1]].
			js.setCharValue((PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PreparedStatement.class},
					(proxy, m, args) -> calls.add(m.getName() + Arrays.asList(args))), 1, "x");
			assertEquals("[setObject[1, x, " + Types.CHAR + "]]", calls.toString());
		} finally {
			System.clearProperty("magicDbFile");
			file.delete();
		}
	}
}
