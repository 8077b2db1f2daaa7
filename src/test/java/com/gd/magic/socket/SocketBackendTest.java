/*
 * Starts SocketServer and SocketNioServer backends on loopback ports and talks to them as plain
 * clients: a line-answering dealer serving several clients at once, a TCP proxy to a local far
 * server in both directions, and a UDP acceptor feeding a static queue. The start helper names the
 * backend, sets its port, loads name/value properties and starts it, and each test stops its
 * backend in finally.
 */
package com.gd.magic.socket;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * SocketServer(socketDealer)与SocketNioServer(TCP代理, udp)后台, 在本机回环地址上
 */
public class SocketBackendTest {

	/** 回答每一行: 登录IP、服务线程是否在全局线程池中、行的大写 */
	public static class UpperDealer extends SocketDealer {
		/**
		 * Serves one client until it closes; each reply carries the login IP MagicFactory reports
		 * while serving and the pool's active thread count, which the test uses to see both
		 * clients handled at once.
		 */
		public void listenToClient(Socket socket) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				String line;
				while ((line = in.readLine()) != null) {
					out.println(MagicFactory.getHelper().getLoginIP() + " "
							+ MagicFactory.getGlobalThreadPool().getActiveCount() + " " + line.toUpperCase());
				}
			} catch (Exception e) {
				// closed by the server's stop
			}
		}
	}

	/** udp收到的报文 */
	public static class DatagramHandler extends IoHandlerAdapter {
		/**
		 * The backend is given this handler by class name, so received datagrams reach the test
		 * through this static queue.
		 */
		static BlockingQueue<String> received = new LinkedBlockingQueue<String>();

		public void messageReceived(IoSession session, Object message) {
			ByteBuffer b = (ByteBuffer) message;
			// Copies only the unread bytes; the String uses the platform charset.
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes);
			received.add(new String(bytes));
		}
	}

	/**
	 * Finds a free TCP port by binding port 0 and closing again; the port is only known free at
	 * that moment.
	 */
	static int freePort() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	static <T extends com.gd.magic.kernel.BackendAdapter> T start(T backend, String name, int port, String... props) {
		backend.setName(name);
		backend.setPort(port);
		Properties p = new Properties();
		// Properties come as name, value pairs; an odd count runs past the array.
		for (int i = 0; i < props.length; i += 2) {
			p.setProperty(props[i], props[i + 1]);
		}
		backend.loadProperties(p);
		backend.start();
		return backend;
	}

	@Test
	public void socketServerServesClientsAndClosesThemOnStop() throws Exception {
		int port = freePort();
		SocketServer server = start(new SocketServer(), "socketTest", port,
				SocketServer.SOCKETDEALER, UpperDealer.class.getName());
		Socket a = new Socket("127.0.0.1", port), b = new Socket("127.0.0.1", port);
		try {
			a.setSoTimeout(5000);
			b.setSoTimeout(5000);
			BufferedReader ra = new BufferedReader(new InputStreamReader(a.getInputStream()));
			BufferedReader rb = new BufferedReader(new InputStreamReader(b.getInputStream()));
			new PrintWriter(a.getOutputStream(), true).println("hi a");
			assertTrue(ra.readLine().matches("127\\.0\\.0\\.1 \\d+ HI A"));
			// the first client is still served while the second one talks: each has its pool thread
			new PrintWriter(b.getOutputStream(), true).println("hi b");
			String[] reply = rb.readLine().split(" ", 3);
			assertEquals("127.0.0.1", reply[0]);
			// At least 2 because the first client's handler still holds a pool thread while the
			// second is served.
			assertTrue(Integer.parseInt(reply[1]) >= 2);
			assertEquals("HI B", reply[2]);
			server.stop();
			// Stopping the server closes both client connections, so each reader sees end of
			// stream.
			assertNull(ra.readLine());
			assertNull(rb.readLine());
		} finally {
			server.stop();
			a.close();
			b.close();
		}
	}

	@Test
	public void nioProxyForwardsBothWays() throws Exception {
		// the far server: answers each line upper-cased, then closes after "bye"
		final ServerSocket far = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Lines the far server got, or the exception that ended it.
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = far.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					String line;
					while ((line = in.readLine()) != null && !line.equals("bye")) {
						seen.add(line);
						out.println(line.toUpperCase());
					}
					s.close();
				} catch (Exception e) {
					seen.add(e.toString());
				}
			}
		};
		t.start();
		int port = freePort();
		SocketNioServer proxy = start(new SocketNioServer(), "proxyTest", port,
				SocketNioServer.HANDLER, ClientToProxyIoHandler.class.getName(),
				ClientToProxyIoHandler.FORWARD_IP, "127.0.0.1",
				ClientToProxyIoHandler.FORWARD_PORT, String.valueOf(far.getLocalPort()));
		Socket c = new Socket("127.0.0.1", port);
		try {
			c.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
			OutputStream out = c.getOutputStream();
			// Both lines in one write: the proxy must pass them on and carry both answers back.
			out.write("hello\nproxy\n".getBytes());
			out.flush();
			assertEquals("HELLO", in.readLine());
			assertEquals("PROXY", in.readLine());
			assertEquals("hello", seen.poll(5, TimeUnit.SECONDS));
			assertEquals("proxy", seen.poll(5, TimeUnit.SECONDS));
			// the far side closes: the proxy closes the client's connection
			out.write("bye\n".getBytes());
			out.flush();
			// -1 is end of stream from the proxy closing the client.
			assertEquals(-1, in.read());
		} finally {
			c.close();
			proxy.stop();
			far.close();
		}
	}

	@Test
	public void udpTransportBindsDatagramAcceptor() throws Exception {
		// A UDP port is probed with a datagram socket, since freePort only checks TCP.
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		SocketNioServer server = start(new SocketNioServer(), "udpTest", port,
				SocketNioServer.HANDLER, DatagramHandler.class.getName(),
				SocketNioServer.TRANSPORTTYPE, SocketNioServer.UDP);
		DatagramSocket client = new DatagramSocket();
		try {
			byte[] data = "ping".getBytes();
			client.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
			// Waits up to five seconds for the handler to queue the text.
			assertEquals("ping", DatagramHandler.received.poll(5, TimeUnit.SECONDS));
		} finally {
			client.close();
			server.stop();
		}
	}
}
