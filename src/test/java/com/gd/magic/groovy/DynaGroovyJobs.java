/*
 * Runs Groovy scripts and services from the dynamic loader inside a running magic environment.
 * Each script goes through the GroovyService proxy with books.* imported; the tests cover
 * generated finders on entities, service calls, recompiling changed scripts, GroovyMain, and
 * Groovy JUnit tests. change() rewrites a script for the loader's check task to recompile, and
 * CLEAR removes every book and author the tests create. Listed restarts the loader with a
 * groovy.xml that lists the scripts, one of them broken.
 */
package com.gd.magic.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;

import groovy.lang.Binding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The Groovy jobs in a JVM of their own (GroovyServiceTest starts it): -Ddynagroovy=true, the magic home's
 * ../groovy and ../../test/groovy hold src/test/dynagroovy's scripts, and the loader starts first, as at the real start.
 */
public class DynaGroovyJobs {

	/**
	 * Proxy set in startLoader; Listed resets it when it starts the loader again.
	 */
	static GroovyService groovy;

	@BeforeClass
	public static void startLoader() {
		// The loader is started on the plain service before the proxy is taken.
		MagicFactory.getService(GroovyService.class).startLoader();
		groovy = MagicFactory.getProxy(GroovyService.class);
	}

	static Object run(String script) {
		return groovy.runScript("import books.*\n" + script);
	}

	static Object run(String script, Map vars) {
		// The variables are copied into a mutable HashMap, so the caller's map, here an immutable
		// singletonMap, is never written to.
		return groovy.runScript("import books.*\n" + script, new Binding(new HashMap(vars)));
	}

	static String messages(Throwable e) {
		StringBuilder sb = new StringBuilder();
		// One line for each exception in the cause chain, so assertions find messages nested at
		// any depth.
		for (; e != null; e = e.getCause()) sb.append(e).append('\n');
		return sb.toString();
	}

	/**
	 * Removes every title and author used below, so each test starts and ends without leftover
	 * rows.
	 */
	static final String CLEAR = "['Dune', 'Emma', 'Solaris', 'Eden', 'Kept', 'Rolled Back'].each { Book.removeByTitle(it) }\n"
			+ "['Herbert', 'Lem', 'Lem2'].each { Author.removeByName(it) }";

	@Test
	public void entitiesAndFinders() {
		run(CLEAR);
		// The script's last expression, b.id, is its result.
		Object id = run("def a = Author.createByName('Herbert'); a.persist()\n"
				+ "def b = Book.createByTitle('Dune'); b.author = a; b.persist(); Book.createByTitle('Emma').persist(); b.id");

		// Expected in order: 1 Dune, the id through author name, the title through author, Emma,
		// Dune, 1 by HQL, true, and the existing Dune's id, because createByTitle returns a
		// matching row.
		assertEquals(Arrays.asList(1, Arrays.asList(id), Arrays.asList("Dune"), "Emma", "Dune", 1, true, id),
				run("Object[] params = ['Emma']\n[Book.findByTitle('Dune').size(), Book.findByTitleAndAuthor_name('Dune', 'Herbert')*.id,"
						+ " Book.findByAuthor_name('Herbert')*.title, Book.loadByTitle('Emma').title, Book.load(id).title,"
						+ " Book.find('from books.Book where title = ?', params).size(),"
						+ " Book.findAll()*.title.containsAll(['Dune', 'Emma']), Book.createByTitle('Dune').id]",
						Collections.singletonMap("id", id)));

		run("Book.removeByTitle('Emma')");
		assertEquals(null, run("Book.loadByTitle('Emma')"));
		run(CLEAR);
	}

	@Test
	public void servicesAndReload() throws Exception {
		run(CLEAR);
		run("bookService.add('Solaris', 'Lem')");
		run("bookService.addThroughTx('Eden', 'Lem')");
		assertEquals(Arrays.asList("Eden", "Solaris"), run("bookService.titlesOf('Lem')"));
		// The tx property's class has BookService as its superclass.
		assertEquals("BookService", run("bookService.tx.getClass().superclass.name"));
		assertEquals("BookService", run("bookService.loggerName()"));
		assertTrue(((String) run("bookService.message('abc')")).endsWith(": abc"));
		assertEquals("hello v1", run("bookService.greeting()"));

		/* Greeter and the entity Book change; the task action groovyService_checkScripts recompiles them with the
		 * scripts that use them (GreeterService, Author) and rebinds Book */
		change("Greeter", "class Greeter { String text() { 'v2' } }");
		change("books/Book", "package books\nclass Book extends com.gd.magic.RootEntity { String title; Author author; String isbn }");
		// The check task's action is invoked by reflection on its service's proxy, as a scheduled
		// run would do.
		MethodDef check = MagicFactory.getService(ServiceHelper.class).getMethodDef("groovyService_checkScripts");
		check.getMethod().invoke(MagicFactory.getProxy(check.getServiceDef().getService()));
		assertEquals("hello v2", run("bookService.greeting()"));
		// isbn exists only in the changed Book, so this works only after the recompile.
		run("def b = Book.loadByTitle('Eden'); b.isbn = '978-0'; b.author = Author.createByName('Lem2'); b.author.persist()");
		assertEquals(Arrays.asList("Lem2", Arrays.asList("Eden")),
				run("[Book.loadByIsbn('978-0').author.name, Author.loadByName('Lem2').books*.title]"));
		run(CLEAR);
	}

	/* new text for a script, with a modification time other than the one the loader holds */
	static void change(String script, String text) throws Exception {
		// The path is relative to the app context, so it names the same files the loader reads.
		File f = new File(MagicFactory.getAppContext().getRealPath("../groovy/" + script + ".groovy"));
		long before = f.lastModified();
		FileUtils.writeStringToFile(f, text, "UTF-8");
		// Setting the time one second before the old one guarantees a different value, even when
		// the write lands on the same timestamp.
		f.setLastModified(before - 1000);
	}

	@Test
	public void groovyMain() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, and System.out is restored in finally even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			GroovyMain.main(new String[] { "HelloMain" });
		} finally {
			System.setOut(out);
		}
		// The check stops at "v" because the Greeter version depends on whether servicesAndReload
		// ran first.
		assertTrue(buf.toString(), buf.toString().startsWith("HelloMain ran, Greeter says v"));
	}

	@Test
	public void groovyTestCase() throws Exception {
		run(CLEAR);
		for (String test : new String[] { "BookRollbackTest", "BookPersistTest" }) {
			// The test classes come from the dynamic loader; each must pass and run exactly one
			// test.
			Result r = JUnitCore.runClasses(MagicFactory.getDynaLoader().loadClass(test));
			assertTrue(test + r.getFailures(), r.wasSuccessful() && r.getRunCount() == 1);
		}
		// Expected: no Rolled Back book and one Kept book.
		assertEquals(Arrays.asList(0, 1), run("[Book.findByTitle('Rolled Back').size(), Book.findByTitle('Kept').size()]"));
		run(CLEAR);
	}

	@Test
	public void finderWithWrongArgCount() {
		// Each finder gets the wrong number of arguments: two for one field, one for two; the
		// error names Book_findByTitle, for example.
		for (String call : new String[] { "findByTitle('a', 'b')", "loadByTitleAndAuthor_name('a')" }) {
			try {
				run("Book." + call);
				fail(call);
			} catch (RuntimeException e) {
				String method = call.substring(0, call.indexOf('('));
				assertTrue(messages(e), messages(e).contains("wrong arguments size in Book_" + method));
			}
		}
	}

	/**
	 * with a /conf/groovy.xml that lists the scripts: the entities compile at start, each service when first asked for;
	 * a service with a compile error is reported to its caller, the others load
	 */
	public static class Listed {

		@BeforeClass
		public static void listScripts() throws Exception {
			String home = System.getProperty("magichome");
			// The body "1 +" lacks an operand, so compiling it fails.
			FileUtils.writeStringToFile(new File(home, "../groovy/BrokenService.groovy"),
					"class BrokenService implements com.gd.magic.Service { def run() { 1 + } }", "UTF-8");
			FileUtils.writeStringToFile(new File(home, "workspace/conf/groovy.xml"), "<groovy><entity class='books.Book'/>"
					+ "<entity class='books.Author'/><service class='BrokenService'/><service class='BookService'/>"
					+ "<service class='GreeterService'/></groovy>", "UTF-8");
			// Started again so the loader reads the new list; this also replaces the groovy proxy.
			startLoader();
		}

		@Test
		public void compileErrorInOneService() {
			try {
				run("brokenService.run()");
				fail();
			} catch (RuntimeException e) {
				assertTrue(messages(e), messages(e).contains("BrokenService.groovy: 1: unexpected token"));
			}
			// The broken service does not stop the other listed services and entities from
			// loading.
			assertEquals("hello v1", run("bookService.greeting()"));
			assertEquals(0, run("Book.findByTitle('No Such Book').size()"));
		}
	}
}
