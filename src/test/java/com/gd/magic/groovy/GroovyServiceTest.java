package com.gd.magic.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServerStartTest;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * GroovyService scripts; the dynagroovy jobs run in a JVM of their own (DynaGroovyJobs): Groovy entities must be
 * compiled before Hibernate starts, and GroovyService fixes its groovy directory when created, so in this shared
 * JVM neither can be chosen any more.
 */
public class GroovyServiceTest {

	@Test
	public void runScript() {
		GroovyService groovy = MagicFactory.getProxy(GroovyService.class);
		assertEquals(3, groovy.runScript("1 + 2"));
		Binding binding = new Binding();
		binding.setVariable("x", 21);
		assertEquals(42, groovy.runScript("x * 2", binding));
		Script script = groovy.createScriptObj("'hello ' + who");
		script.setProperty("who", "groovy");
		assertEquals("hello groovy", script.run());
		try {
			groovy.runScript("1 +");
			fail();
		} catch (MagicException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("unexpected token"));
		}
	}

	@Test
	public void dependenciesFromBoundedSignatures() {
		// a type parameter with a class bound, a lower-bounded wildcard
		String signature = "<T:Ljava/lang/Object;>(TT;)Ljava/util/List<-Ljava/lang/Number;>;";
		// Object comes from the bound, List from the return type and Number from the wildcard, in
		// order of appearance; the type variable T gives no name.
		assertEquals("[java.lang.Object, java.util.List, java.lang.Number]",
				new SignatureParser(new UTF8Constant(null, signature)).extractClassNames().toString());
	}

	@Test
	public void dynaGroovyJobs() throws Exception {
		runJobs(DynaGroovyJobs.class);
	}

	@Test
	public void compileErrorInOneService() throws Exception {
		runJobs(DynaGroovyJobs.Listed.class);
	}

	/* copy src/test/dynagroovy to target, its main/webapp is the magic home; run the tests in a JVM started there */
	static void runJobs(Class tests) throws Exception {
		// basedir is used when the build sets it; otherwise "..".
		File base = new File(System.getProperty("basedir", "..")).getAbsoluteFile();
		File dir = new File(base, "target/dynagroovy/" + tests.getSimpleName());
		// A fresh copy each run, so script changes made by earlier jobs do not carry over.
		FileUtils.deleteDirectory(dir);
		FileUtils.copyDirectory(new File(base, "src/test/dynagroovy"), dir);
		File home = new File(dir, "main/webapp");
		File conf = new File(MagicFactory.getAppContext().getRealPath(MagicFactory.DIR_WORKSPACE + "/conf"));
		// The child JVM starts with the same workspace configuration files as this one.
		if (conf.isDirectory()) FileUtils.copyDirectory(conf, new File(home, MagicFactory.DIR_WORKSPACE + "/conf"));
		home.mkdirs();

		// dynagroovy and magichome must be set at JVM start, because Groovy entities compile
		// before Hibernate starts.
		List<String> cmd = ServerStartTest.javaCommand("-Ddynagroovy=true", "-Dmagichome=" + home, "org.junit.runner.JUnitCore", tests.getName());

		File log = new File(dir.getParentFile(), tests.getSimpleName() + ".log");
		// Output goes to a file, not a pipe, so a chatty child cannot block on a full pipe buffer.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// After 150 s the child is killed. The next waitFor gives it 10 s to end, and a killed
		// child fails the test.
		if (!p.waitFor(150, TimeUnit.SECONDS)) p.destroyForcibly();
		String out = FileUtils.readFileToString(log, "UTF-8");
		// Only the last 6000 characters of the log go into the failure message.
		assertTrue(out.substring(Math.max(0, out.length() - 6000)), p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0);
	}
}
