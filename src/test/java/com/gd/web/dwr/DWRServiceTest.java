/*
 * Calls DwrTestService and a Groovy service through the /dwr URLs of one shared WebTestServer and
 * compares the raw reply text. The cases cover JSON and XML replies, errors returned as an _error
 * object, an interceptor set for one test only, and the dwr flag that Groovy methods need before
 * the web can call them.
 */
package com.gd.web.dwr;

import static org.junit.Assert.assertEquals;

import com.gd.magic.MagicFactory;
import com.gd.web.servlet.WebTestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /dwr/<service>/<method>.json|.xml?ps=[...] through DispatchServlet and the shipped handle.xml */
public class DWRServiceTest {
	/**
	 * Started once before all tests and stopped after them, so the tests share one Jetty server
	 * and its port.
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

	static String call(String method, String ps) throws Exception {
		// The ps array is URL-encoded so that its quotes, brackets and non-ASCII text reach the
		// servlet intact.
		return web.get("/dwr/" + method + "?ps=" + java.net.URLEncoder.encode(ps, "UTF-8"), null);
	}

	@Test
	public void jsonAndXmlReplies() throws Exception {
		String ps = "[12,'我们',true,new Date(1000),{name:'n',size:3},['x',2]]";
		// echo returns its arguments in order, so each element shows how its parameter type was
		// converted: the long, string, boolean, Date and Bean keep their values, while the 2 in
		// the List comes back as the string "2".
		assertEquals("[12,\"我们\",true,new Date(1000),{\"name\":\"n\",\"size\":3},[\"x\",\"2\"]]", call("dwrTestService/echo.json", ps));
		// Without a session cookie or locale cookie, both parts of who() are null, and the XML
		// reply wraps them in a data element.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<data>null null</data>", call("dwrTestService/who.xml", "[]"));
	}

	@Test
	public void errorsAndInterceptor() throws Exception {
		// the message escaped for JavaScript
		assertEquals("{_error: \"bad \\\"x\\\"\\n\\u9519\"}", call("dwrTestService/fail.json", "['bad \"x\"\n错']"));
		// A method that the service does not have is answered with an _error naming
		// dwrTestService_nothing.
		assertEquals("{_error: \"\\u672A\\u5B9A\\u4E49magic.method:dwrTestService_nothing\"}", call("dwrTestService/nothing.json", "[]"));

		DWRService dwr = MagicFactory.getService(DWRService.class);
		// The old interceptor name is saved and put back in finally, so the other tests run
		// without the check.
		String old = dwr.interceptorName;
		dwr.interceptorName = "dwrTestService_check";
		try {
			assertEquals("{_error: \"no right: dwrTestService_who\"}", call("dwrTestService/who.json", "[]"));
			// The interceptor lets echo through, and the five parameters missing from [1] arrive
			// as null or false.
			assertEquals("[1,null,false,null,null,null]", call("dwrTestService/echo.json", "[1]"));
		} finally {
			dwr.interceptorName = old;
		}
	}

	@Test
	public void groovyServiceOnlyWithDwrFlag() throws Exception {
		// The Groovy class is compiled at run time, and only hello carries dwr = true.
		MagicFactory.getDynaLoader().parseClass("class WebDwrGroovyService implements com.gd.magic.Service {\n"
				+ "  @com.gd.magic.anno.Service(dwr = true) String hello(String n) { 'hello ' + n }\n"
				+ "  String secret() { 's' }\n}");
		assertEquals("\"hello g\"", call("webDwrGroovyService/hello.json", "['g']"));
		// secret has no annotation, so the call is refused with an _error naming
		// webDwrGroovyService_secret.
		assertEquals("{_error: \"\\u65E0\\u8C03\\u7528\\u6743\\u9650:webDwrGroovyService_secret\"}", call("webDwrGroovyService/secret.json", "[]"));
	}
}
