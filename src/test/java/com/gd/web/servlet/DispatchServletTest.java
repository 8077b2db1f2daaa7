/*
 * Sends requests to one shared WebTestServer and checks what the servlet does with cookies and
 * sessions. A session cookie and a locale cookie set the user and locale that DwrTestService.who()
 * reports. An unknown session id gets its cookie cleared. Pages answer without a session, and a
 * template failure is not answered as a success.
 */
package com.gd.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.magic.session.MagicSession;
import com.gd.magic.session.SessionService;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** requests routed by handle.xml, session and locale cookies, session timeout of pages */
public class DispatchServletTest {
	/**
	 * Shared by both tests, started once before them and stopped after them.
	 */
	static WebTestServer web;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebTestServer().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	@Test
	public void sessionAndLocaleCookies() throws Exception {
		SessionService sessions = MagicFactory.getProxy(SessionService.class);
		// A session for user 42, removed in finally so that it does not outlive the test.
		MagicSession session = sessions.createSession(42L);
		try {
			// The id of a real session gives user 42, and the locale cookie gives en.
			assertEquals("\"42 en\"", web.get("/dwr/dwrTestService/who.json", "magicSessionId=" + session.getId() + "; locale=en"));
			assertEquals("\"null null\"", web.get("/dwr/dwrTestService/who.json", null));

			// An unknown session id leaves the user null, but the locale cookie still applies.
			HttpURLConnection unknown = web.open("/dwr/dwrTestService/who.json", "magicSessionId=nosuch; locale=zh");
			assertEquals("\"null zh\"", WebTestServer.body(unknown));
			String cookie = unknown.getHeaderField("Set-Cookie");
			// The reply clears the stale cookie with an empty value, Max-Age=0 and the /app
			// context path.
			assertTrue(cookie, cookie.startsWith("magicSessionId=;") && cookie.contains("Max-Age=0") && cookie.contains("Path=/app"));
		} finally {
			sessions.removeSession(session.getId());
		}
	}

	@Test
	public void pagesWithoutSession() throws Exception {
		// A page under webtest/ asked for without a session gets the session-timeout text in place
		// of the page.
		assertEquals("会话超时，请重新登录", web.get("/webtest/page.html", null));
		// login/index/message/workbench pass without a session: here the template is missing
		HttpURLConnection missing = web.open("/login.html", null);
		assertEquals(500, missing.getResponseCode()); // the failure is not answered as a success
		// The error body starts with the template failure heading.
		assertTrue(WebTestServer.body(missing).startsWith("<h1>模板输出失败</h1>"));
	}
}
