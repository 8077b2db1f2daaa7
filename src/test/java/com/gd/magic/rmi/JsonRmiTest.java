/*
 * Starts SocketStreamServer backends on free local ports, with requests handled by
 * jsonRmiService_handleRequest. Calls to RmiEchoService then go through proxies whose
 * JsonRmiInterceptor sends them as JSON. Helpers reach the proxy's RmiConnectFactory to read its
 * connection pool and the lbManager's per-server connection counts. The tests cover values, errors
 * and the 65535-byte frame limit, and pooling from a configuration on a long-connection server.
 * They also cover closing an invalid pooled connection, choosing the least-connected server, and a
 * server that is down at first. Every server started is stopped after each test.
 */
package com.gd.magic.rmi;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MagicConfig;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.socket.SocketStreamServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.cglib.proxy.Factory;

import org.junit.After;
import org.junit.Test;

/**
 * JSON-RMI: SocketStreamServer后台(handler=jsonRmiService_handleRequest)与远程服务代理, 全在本机回环地址上
 */
public class JsonRmiTest {

	/**
	 * Two slots because one test runs two servers. startServer fills slot i.
	 */
	SocketStreamServer[] servers = new SocketStreamServer[2];

	@After
	public void stopServers() {
		for (SocketStreamServer s : servers) {
			if (s != null) s.stop();
		}
	}

	static int freePort() throws Exception {
		// The port is released so the server can bind it.
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	SocketStreamServer startServer(int i, int port, boolean longConnection) {
		SocketStreamServer s = new SocketStreamServer();
		s.setName("rmiTest" + i);
		s.setPort(port);
		Properties p = new Properties();
		p.setProperty("handler", "jsonRmiService_handleRequest");
		// false means the server answers one call per connection.
		p.setProperty("longConnection", String.valueOf(longConnection));
		s.loadProperties(p);
		s.start();
		servers[i] = s;
		return s;
	}

	static RmiConnectFactory factoryOf(Object remote) {
		// The proxy is a cglib Factory, and its first callback holds the interceptor's connection
		// factory.
		return ((RemoteInterceptor) ((Factory) remote).getCallback(0)).connectFactory;
	}

	static int sessions(SocketStreamServer s) {
		// Open client sessions on the server's port.
		return s.getAcceptor().getManagedSessions(new InetSocketAddress(s.getPort())).size();
	}

	/**
	 * The name comes from the ports, e.g. ports {5000} give "r[5000]". Each port adds a server at
	 * 127.0.0.1.
	 */
	static RemoteDef remoteDef(int poolSize, int timeout, int... ports) {
		RemoteDef def = new RemoteDef();
		def.setName("r" + Arrays.toString(ports));
		def.setInterceptorClass(JsonRmiInterceptor.class);
		def.setPoolSize(poolSize);
		def.setTimeout(timeout);
		for (int port : ports) {
			RemoteServerDef server = new RemoteServerDef();
			server.setIp("127.0.0.1");
			server.setPort(port);
			def.getServers().add(server);
		}
		return def;
	}

	@Test
	public void createRemoteCallsReturnResults() throws Exception {
		int port = freePort();
		startServer(0, port, false);
		RmiEchoService remote = MagicFactory.getHelper().createRemote(RmiEchoService.class,
				JsonRmiInterceptor.class, "127.0.0.1", port, new Properties());

		assertEquals(5, remote.add(2, 3));
		// Quotes and non-ASCII characters survive the round trip.
		assertEquals("a \"b\" 中文", remote.echo("a \"b\" 中文"));
		char[] big = new char[40000];
		Arrays.fill(big, 'x');
		// 40000 ASCII characters fit in one frame.
		assertEquals(40000, remote.echo(new String(big)).length());
		try { // a frame's length has 2 bytes: a call or a result over 65535 bytes is refused
			// 80000 characters exceed the frame limit. The MagicException names the action
			// rmiEchoService_echo.
			remote.echo(new String(big) + new String(big));
			fail();
		} catch (MagicException e) {
			assertEquals("rmiEchoService_echo的调用数据超过65535字节", e.getMessage());
		}
		try {
			// Here the limit is hit by the 70000-character result.
			remote.repeat("x", 70000);
			fail();
		} catch (MagicException e) {
			assertEquals("返回数据超过65535字节", e.getMessage());
		}
		// The date crosses both ways. nextDay adds 86,400,000 ms to 1000 ms.
		assertEquals(new Date(1000L + 24L * 3600 * 1000), remote.nextDay(new Date(1000L)));
		RmiEchoService.Point p = new RmiEchoService.Point();
		p.setName("p");
		p.setX(1);
		p.setAt(new Date(5000L));
		// The bean comes back changed: name gains a quote mark, x is 1 + 2 = 3, and the date is
		// kept.
		RmiEchoService.Point moved = remote.move(p, 2);
		assertEquals("p'", moved.getName());
		assertEquals(3, moved.getX());
		assertEquals(new Date(5000L), moved.getAt());
		assertEquals(Arrays.asList("c", "b", "a"), remote.reverse(Arrays.asList("a", "b", "c")));
		assertEquals(Collections.singletonMap("v", "k"), remote.swap(Collections.singletonMap("k", "v")));
		// The server runs in this JVM, so the void call's effect shows in a static field here.
		remote.touch("done");
		assertEquals("done", RmiEchoService.touched);
		try {
			// The remote error's message arrives with its quotes and newline intact.
			remote.fail("far \"side\"\nfailed");
			fail();
		} catch (MagicException e) {
			assertEquals("far \"side\"\nfailed", e.getMessage());
		}
		// poolSize 0: every connection is closed after its call
		RmiConnectFactory f = factoryOf(remote);
		assertTrue(f.pool.isEmpty());
		// The single server's count is back to 0.
		assertEquals(Long.valueOf(0), f.lbManager.connectionCounts.values().iterator().next());
	}

	@Test
	public void remoteConfigPoolsConnectionsOnLongConnectionServer() throws Exception {
		MagicFactory.getHelper();
		String old = System.getProperty("magicConf");
		MagicConfig conf = new MagicConfig();
		// loadConf reads the file named by magicConf. The previous value is restored right after,
		// even if loading fails.
		System.setProperty("magicConf", "/conf/rmiTestConf.xml");
		try {
			conf.loadConf();
		} finally {
			if (old == null) System.clearProperty("magicConf"); else System.setProperty("magicConf", old);
		}
		RemoteDef def = conf.getRemoteDefs().get("echoRemote");
		assertEquals(2, def.getPoolSize());
		assertEquals(5000, def.getTimeout());
		int port = freePort();
		def.getServers().get(0).setPort(port); // the config names a fixed port; the test's server has a free one
		SocketStreamServer server = startServer(0, port, true);

		ServiceDef sdef = (ServiceDef) conf.getServiceDefs().get("rmiEchoService");
		// The proxy uses the interceptor from the configured service definition.
		RmiEchoService remote = MagicFactory.getService(ServiceHelper.class)
				.createProxy(RmiEchoService.class, sdef.getInterceptor());
		for (int i = 0; i < 5; i++) {
			assertEquals(i + 1, remote.add(i, 1));
		}
		// the two connections opened at bootstrap served all calls and are back in the pool
		assertEquals(2, sessions(server));
		assertEquals(2, factoryOf(remote).pool.size());
	}

	@Test
	public void invalidConnectionIsClosedNotPooled() throws Exception {
		int port = freePort();
		SocketStreamServer server = startServer(0, port, false);
		// Pool size 1 and a 1000 ms timeout. The test reads f as the factory the interceptor uses
		// for this definition.
		RmiConnectFactory f = RemoteInterceptor.getInstance(remoteDef(1, 1000, port));
		JsonRmiInterceptor ri = new JsonRmiInterceptor();
		ri.setRemoteDef(f.remoteDef);
		RmiEchoService remote = MagicFactory.getService(ServiceHelper.class).createProxy(RmiEchoService.class, ri);
		assertEquals("one", remote.echo("one"));
		// After the call the connection returns to the pool.
		assertEquals(1, f.pool.size());
		// the server answers one call per connection: the pooled one times out, is marked invalid and closed
		try {
			remote.echo("two");
			fail();
		} catch (Exception e) {
			// The timeout reaches the caller as a SocketTimeoutException, not as a MagicException.
			assertTrue(e.toString(), e instanceof java.net.SocketTimeoutException);
		}
		assertTrue(f.pool.isEmpty());
		assertEquals(Long.valueOf(0), f.lbManager.connectionCounts.values().iterator().next());
		// A new connection serves the next call.
		assertEquals("three", remote.echo("three"));
	}

	@Test
	public void leastConnectedServerIsChosen() throws Exception {
		int portA = freePort(), portB = freePort();
		startServer(0, portA, true);
		startServer(1, portB, true);
		// Pool size 0, so closeConnect closes a connection instead of pooling it. Servers A and B
		// are listed in that order.
		RmiConnectFactory f = new RmiConnectFactory(remoteDef(0, 5000, portA, portB), new ConnectCreator());
		SocketConnect c1 = f.getConnect();
		SocketConnect c2 = f.getConnect();
		// Trace: c1 goes to A on a tie (0,0), and c2 to B (A has 1). After c1 closes, c3 goes to A
		// (0 vs 1). c4 meets a tie (1,1) and goes to A. After c2 and c3 close, A has 1 and B 0, so
		// c5 goes to B.
		assertEquals(portA, c1.getRemoteServer().getPort());
		assertEquals(portB, c2.getRemoteServer().getPort());
		f.closeConnect(c1);
		SocketConnect c3 = f.getConnect();
		assertEquals(portA, c3.getRemoteServer().getPort());
		SocketConnect c4 = f.getConnect();
		f.closeConnect(c2);
		f.closeConnect(c3);
		assertEquals(portA, c4.getRemoteServer().getPort());
		SocketConnect c5 = f.getConnect();
		assertEquals(portB, c5.getRemoteServer().getPort());
		f.closeConnect(c4);
		f.closeConnect(c5);
		// Every close brought the counts back down.
		for (Long count : f.lbManager.connectionCounts.values()) {
			assertEquals(Long.valueOf(0), count);
		}
	}

	@Test
	public void downServerGivesErrorAndKeepsNoConnection() throws Exception {
		int port = freePort();
		JsonRmiInterceptor ri = new JsonRmiInterceptor();
		ri.setRemoteDef(remoteDef(1, 1000, port)); // bootstrap only logs that the server is down
		RmiEchoService remote = MagicFactory.getService(ServiceHelper.class).createProxy(RmiEchoService.class, ri);
		try {
			remote.echo("x");
			fail();
		} catch (MagicException e) {
			// The call fails with a MagicException about the connection.
			assertTrue(e.getMessage(), e.getMessage().contains("fail to connect remote"));
		}
		// The failed attempt leaves nothing pooled and no connection counted.
		assertTrue(ri.connectFactory.pool.isEmpty());
		assertEquals(Long.valueOf(0), ri.connectFactory.lbManager.connectionCounts.values().iterator().next());
		// Once a server listens on the port, the same proxy connects without being rebuilt.
		startServer(0, port, true);
		assertEquals("up", remote.echo("up"));
	}
}
