/*
 * Renders .html requests through Velocity on a shared WebTestServer. Before the tests it copies
 * the templates shipped under src/main/webapp/templet into the server's web dir, writes a page, a
 * layout and a part under webtest/, and opens a session for user 7. The tests check the rendered
 * page with its $ui controls, the error for a missing template, direct merging with mergeTemplate,
 * and 304 replies when the html template def has bscache on.
 */
package com.gd.web.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.magic.session.MagicSession;
import com.gd.magic.session.SessionService;
import com.gd.web.MagicWebHelper;
import com.gd.web.servlet.WebTestServer;

import java.io.File;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** <page>.html renders <page>.vm in its layout, with $request, $ui and the services */
public class VelocityServiceTest {
	static WebTestServer web;
	/**
	 * sessions and session are static so that start() can create the session and stop() can remove
	 * it.
	 */
	static SessionService sessions = MagicFactory.getProxy(SessionService.class);
	static MagicSession session;

	/**
	 * Creates the directory first and writes the text as UTF-8.
	 */
	static void write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	@BeforeClass
	public static void start() throws Exception {
		web = new WebTestServer().start();
		// the web dir as the war lays it out: the shipped templet/ and the test's pages
		File templet = new File(web.home, "templet");
		templet.mkdirs();
		// The source tree is found from the basedir system property, or from ".." relative to the
		// working directory when that property is not set.
		for (File vm : new File(System.getProperty("basedir", ".."), "src/main/webapp/templet").listFiles()) {
			Files.copy(vm.toPath(), new File(templet, vm.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File pages = new File(web.home, "webtest");
		// The page picks layout.vm and uses a request parameter, a text lookup, three form
		// controls, a nested template with its own variable, and a service call.
		write(pages, "page.vm", "#set($layout = \"layout.vm\")\n<p>$request.getParameter(\"who\") $ui.x(\"ok\")</p>\n"
				+ "$ui.select({\"name\":\"s\",\"options\":{\"1\":\"one\",\"2\":\"two\"},\"value\":\"2\"})"
				+ "$ui.radio({\"name\":\"r\",\"options\":{\"y\":\"yes\"},\"value\":\"y\"})"
				+ "$ui.multiSelect({\"name\":\"m\",\"options\":{\"a\":\"A\",\"b\":\"B\"},\"value\":[\"b\"]})"
				+ "$ui.template(\"part.vm\", {\"n\": 5})$dwrTestService.who()");
		// The rendered page is put in place of $screen_content.
		write(pages, "layout.vm", "<html>$screen_content</html>");
		// $!n renders nothing when n is not set, where $n would print itself.
		write(pages, "part.vm", "<i>$!n</i>");
		session = sessions.createSession(7L);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The session is removed before the server stops, the reverse of the order in start().
		sessions.removeSession(session.getId());
		web.stop();
	}

	@Test
	public void pageInLayout() throws Exception {
		// The who parameter is one URL-encoded UTF-8 character, so the echoed character shows that
		// the request was decoded as UTF-8.
		String page = web.get("/webtest/page.html?who=%E4%BD%A0", "magicSessionId=" + session.getId() + "; locale=en");
		// "ok" is looked up for locale en as "OK". The option matching the value is selected and
		// the radio is checked. part.vm gets n = 5. who() gives "7 en" from the session and the
		// locale cookie.
		assertEquals("<html><p>你 OK</p>\n"
				+ "<select name=\"s\">\n"
				+ "<option value=\"1\">one</option>\n"
				+ "<option value=\"2\" selected=\"selected\">two</option>\n"
				+ "</select>\n"
				+ "<label><input type=\"radio\" name=\"r\" value=\"y\" checked=\"checked\"/>yes</label>\n"
				+ "<select name=\"m\" multiple=\"multiple\">\n"
				+ "<option value=\"a\">A</option>\n"
				+ "<option value=\"b\" selected=\"selected\">B</option>\n"
				+ "</select>\n"
				+ "<i>5</i>7 en</html>", page);
		assertTrue(web.get("/webtest/none.html", "magicSessionId=" + session.getId()).startsWith("<h1>模板输出失败</h1>"));

		StringWriter out = new StringWriter();
		// Merged without a context, n is unset, so part.vm renders an empty element.
		MagicFactory.getService(VelocityService.class).mergeTemplate("webtest/part.vm", out);
		assertEquals("<i></i>", out.toString());
	}

	@Test
	public void notModifiedForBscache() throws Exception {
		// bscache is turned on for the shared "html" definition and turned off in finally, so the
		// other test renders without it.
		TemplateDef def = MagicFactory.getService(MagicWebHelper.class).getTemplateDef("html");
		def.setBscache(true);
		try {
			HttpURLConnection first = web.open("/webtest/part.html", "magicSessionId=" + session.getId());
			assertEquals(200, first.getResponseCode());
			String lastModified = first.getHeaderField("Last-Modified");
			HttpURLConnection again = web.open("/webtest/part.html", "magicSessionId=" + session.getId());
			again.setRequestProperty("If-Modified-Since", lastModified);
			// An If-Modified-Since equal to the Last-Modified of the first reply gives 304 with no
			// body.
			assertEquals(304, again.getResponseCode());
			HttpURLConnection older = web.open("/webtest/part.html", "magicSessionId=" + session.getId());
			older.setRequestProperty("If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT");
			// A date older than that gives the full page again.
			assertEquals("<i></i>", WebTestServer.body(older));
		} finally {
			def.setBscache(false);
		}
	}
}
