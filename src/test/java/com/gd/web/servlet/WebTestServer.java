package com.gd.web.servlet;

import com.gd.magic.MagicConstant;
import com.gd.magic.MagicFactory;
import com.gd.web.MagicWebHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Embedded Jetty on a free loopback port with DispatchServlet mapped as WEB-INF/web.xml maps it, context /app,
 * web dir = the magic home of the test JVM (target/). Routing is the shipped /conf/handle.xml.
 */
public class WebTestServer {
	/** DispatchServlet whose init skips only MagicFactory.startServer (the licence check would end the test JVM) */
	public static class NoStartDispatchServlet extends DispatchServlet {
		@Override
		public void init(ServletConfig config) {
			// getRealPath can return null, and MAGIC_HOME is then left as it was.
			String rootPath = config.getServletContext().getRealPath(".");
			if (rootPath != null) {
				System.setProperty(MagicConstant.MAGIC_HOME, rootPath);
			}
			// webHelper is the only field set here, and super.init is not called.
			webHelper = MagicFactory.getService(MagicWebHelper.class);
		}
	}

	/**
	 * The initializer runs at construction, before start's servlet init sets MAGIC_HOME.
	 */
	public final File home = new File(MagicFactory.getAppContext().getRealPath(""));
	String oldHome, oldLog;
	Server server;
	String base;

	public WebTestServer start() throws Exception {
		// Both properties are saved so that stop can put them back, clearing any that were unset.
		oldHome = System.getProperty(MagicConstant.MAGIC_HOME);
		// MINA's slf4j-api 1.4.3 breaks Jetty's slf4j logging
		oldLog = System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 binds a free port, and base reads the bound port after start.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		context.setResourceBase(home.getAbsolutePath());
		ServletHolder holder = new ServletHolder(new NoStartDispatchServlet());
		// Init order 1 runs init at server start, not on the first request.
		holder.setInitOrder(1);
		// There is one holder, so all three mappings share a single servlet instance.
		for (String mapping : new String[] { "/dwr/*", "/upload/*", "*.html" }) {
			context.addServlet(holder, mapping);
		}
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
		return this;
	}

	public void stop() throws Exception {
		server.stop();
		restore(MagicConstant.MAGIC_HOME, oldHome);
		restore("org.eclipse.jetty.util.log.class", oldLog);
	}

	static void restore(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	/** a request to the path inside the context, with the cookie header when not null */
	public HttpURLConnection open(String path, String cookie) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		if (cookie != null) conn.setRequestProperty("Cookie", cookie);
		return conn;
	}

	public String get(String path, String cookie) throws IOException {
		return body(open(path, cookie));
	}

	public static String body(HttpURLConnection conn) throws IOException {
		// For status 400 and above the body is on the error stream, and getInputStream would
		// throw.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// getErrorStream can be null, and the result is then an empty string.
		for (int n; in != null && (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toString("UTF-8").trim();
	}
}
