/*
 * Starts WebPushServer as the only backend through BackendService on a free port and talks to it
 * over raw sockets. A client registers by sending an id ended by a zero byte, and the server then
 * writes each sendToUser message to it ended the same way. Because registration is asynchronous,
 * sendUntilReceived resends until a message arrives. The test covers unknown ids, a second client
 * with the same id, an empty id, and shutdown closing every socket.
 */
package com.gd.web.webpush;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendDef;
import com.gd.magic.kernel.BackendService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * WebPushServer后台经BackendService启动: 客户端登记id后收到sendToUser的消息
 */
public class WebPushServerTest {

	/** 读到\0为止; 超时返回null */
	static String readMessage(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			int b;
			// A zero byte ends a message, and -1 ends the stream. Both stop the loop.
			while ((b = in.read()) > 0) {
				buf.write(b);
			}
			// The end of the stream returns the string "EOF", which the test uses to detect a
			// socket the server closed.
			if (b < 0) return "EOF";
		} catch (SocketTimeoutException e) {
			return null;
		}
		return buf.toString("UTF-8");
	}

	static Socket register(int port, String id) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		// The id is followed by a zero byte, the same delimiter the server uses for messages.
		s.getOutputStream().write((id + "\0").getBytes());
		s.getOutputStream().flush();
		return s;
	}

	/** 登记是异步的: 重发直到客户端收到 */
	static String sendUntilReceived(Socket s, String id, String msg) throws Exception {
		// A 100 ms timeout over at most 50 tries gives about 5 s. Each try sends again, so copies
		// can still arrive on a client later.
		s.setSoTimeout(100);
		for (int i = 0; i < 50; i++) {
			MagicFactory.getBackend(WebPushServer.class).sendToUser(id, msg);
			String got = readMessage(s);
			if (got != null) return got;
		}
		return null;
	}

	@Test
	public void sendToUserReachesRegisteredClient() throws Exception {
		// Binds port 0 to get a free port from the OS, then frees it for the backend to bind.
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		BackendDef def = new BackendDef();
		def.setName("webPushTest");
		def.setClassName(WebPushServer.class.getName());
		def.setPort(port);
		Map defs = MagicFactory.getHelper().getBackendDefs();
		Map saved = new HashMap(defs);
		// With only the test definition in the map, startBackends starts just WebPushServer. The
		// saved copy is put back in finally.
		defs.clear();
		defs.put(def.getName(), def);
		BackendService backends = MagicFactory.getService(BackendService.class);
		Socket a = null, b = null, c = null;
		try {
			backends.startBackends();
			defs.clear();
			a = register(port, "u1");
			assertEquals("你好", sendUntilReceived(a, "u1", "你好"));
			// an unknown id is ignored
			MagicFactory.getBackend(WebPushServer.class).sendToUser("nobody", "lost");
			MagicFactory.getBackend(WebPushServer.class).sendToUser("u1", "second");
			// u1 is registered by now, so one longer read is enough.
			a.setSoTimeout(5000);
			assertEquals("second", readMessage(a));
			// the same id from another client replaces the first one, whose socket is closed
			b = register(port, "u1");
			assertEquals("third", sendUntilReceived(b, "u1", "third"));
			a.setSoTimeout(5000);
			String last;
			// Skips the copies of "third" that sendUntilReceived sent to a before b took over u1,
			// until the close shows up as EOF.
			while ("third".equals(last = readMessage(a))) {
				// sent before b was registered
			}
			assertEquals("EOF", last);
			c = register(port, "u2");
			assertEquals("fourth", sendUntilReceived(c, "u2", "fourth"));
			// register sends only the zero byte.
			Socket none = register(port, ""); // no id: not registered, closed
			none.setSoTimeout(5000);
			assertEquals("EOF", readMessage(none));
			none.close();
		} finally {
			// Stopping the backends unregisters WebPushServer, so getBackend returns null, and the
			// open sockets of b and c are closed, so they read EOF.
			backends.stopBackends();
			defs.clear();
			defs.putAll(saved);
		}
		assertNull(MagicFactory.getBackend(WebPushServer.class));
		b.setSoTimeout(5000);
		c.setSoTimeout(5000);
		assertEquals("EOF", readMessage(b));
		assertEquals("EOF", readMessage(c));
		a.close();
		b.close();
		c.close();
	}
}
