/*
 * Runs Main in a child JVM with a temp magic home and a free control port. A daemon thread copies
 * the child's merged output into a buffer. Control lines "value,check,command" go over local
 * sockets. One test follows the child from first heartbeat to orderly shutdown, including wrong
 * checks, a malformed command and the licence thread. The other expects a start with an unknown
 * backend class to exit with status 1. After each test the child is killed and its home deleted.
 * javaCommand is public and builds child JVM commands.
 */
package com.gd.magic.kernel;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * com.gd.magic.kernel.Main (the real start: seed, backends, control port, bootstrap, licence check) in a child JVM
 * whose magic home is a temp dir, driven through its control port
 */
public class ServerStartTest {
	private File home;
	private Process child;
	private Thread reader;
	/**
	 * StringBuffer because the reader thread appends while the test thread reads.
	 */
	private final StringBuffer out = new StringBuffer();

	/** the command that runs a main class in a JVM of its own, with this JVM's --add-opens, class path and magicDb */
	public static List<String> javaCommand(String... args) {
		List<String> cmd = new ArrayList<String>();
		// The child uses the same JRE as this JVM.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			// Only --add-opens flags are copied from this JVM's arguments.
			if (arg.startsWith("--add-opens")) cmd.add(arg);
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// magicDb is passed on only when this JVM has it set.
		if (System.getProperty("magicDb") != null) cmd.add("-DmagicDb=" + System.getProperty("magicDb"));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	private int start(String... props) throws Exception {
		home = Files.createTempDirectory("magicStart").toFile();
		// the database settings this JVM reads from its workspace (if any) go to the child's workspace too
		File db = MagicFactory.getPreferenceFile("/conf/magicDb.xml");
		if (db.exists()) {
			new File(home, "workspace/conf").mkdirs();
			Files.copy(db.toPath(), new File(home, "workspace/conf/magicDb.xml").toPath());
		}
		int port;
		// Port 0 lets the OS pick a free port. The socket is closed so the child can bind that
		// port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> cmd = javaCommand("-DmagicServer.port=" + port, "-Dmagichome=" + home);
		cmd.addAll(Arrays.asList(props));
		cmd.add(Main.class.getName());
		// Stderr is merged into stdout, so one reader drains both and the child never blocks on a
		// full pipe.
		child = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
		reader = new Thread() {
			public void run() {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"))) {
					for (String line; (line = r.readLine()) != null;) {
						out.append(line).append('\n');
					}
				} catch (IOException e) {
					// the child ended
				}
			}
		};
		// As a daemon, a reader stuck in readLine cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		return port;
	}

	/** sends one control line, returns the answer (null: closed without one) */
	private static String send(int port, String value, String check, String command) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// A server that stays silent gives a SocketTimeoutException after 5 seconds instead of
			// hanging.
			s.setSoTimeout(5000);
			PrintStream o = new PrintStream(s.getOutputStream());
			o.println(value + "," + check + "," + command);
			o.flush();
			// readLine returns null when the server closes without a reply. That is how a rejected
			// line shows.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@After
	public void end() throws Exception {
		if (child != null && child.isAlive()) {
			// Waiting for the process to end comes before its home is deleted.
			child.destroyForcibly().waitFor();
		}
		if (home != null) {
			// Reverse path order puts each file before its directory, so directories are empty
			// when deleted.
			Files.walk(home.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}

	@Test(timeout = 120000)
	public void startAnswersHeartbeatIgnoresWrongCheckAndShutsDown() throws Exception {
		int port = start();
		String answer = null;
		// Retries until the control port answers. The liveness check stops the loop with the
		// child's output if it died, and the 120-second test timeout bounds the wait.
		while (answer == null) {
			assertTrue("the server ended:\n" + out, child.isAlive());
			try {
				// The check is the encrypted value. A mismatch gets no answer.
				answer = send(port, "abc", ServerUtil.encrypt("abc"), "heartbeat");
			} catch (IOException e) {
				Thread.sleep(500); // not listening yet
			}
		}
		assertEquals("ok", answer);
		String log = out.toString();
		assertTrue(log, log.contains("   Magic 1.0"));
		assertTrue(log, log.contains("启动后台服务taskServer"));
		assertTrue(log, log.contains("[初始化方法] startProbeService_boot执行成功"));
		// The bootstrap action startProbeService_boot created this marker file.
		assertTrue(new File(home, "workspace/startProbe.boot").exists());

		// The check of "abd" does not match the value "abc", so there is no answer.
		assertNull(send(port, "abc", ServerUtil.encrypt("abd"), "heartbeat"));
		// "shutdown,x" gets no answer and the child keeps running.
		assertNull(send(port, "abc", ServerUtil.encrypt("abc"), "shutdown,x"));
		assertTrue(child.isAlive());

		// the licence check reaches its wait in its own thread (then it ends the process after 5 minutes unless shut down first)
		File jcmd = new File(System.getProperty("java.home"), "bin/jcmd");
		String license = "";
		// Up to 60 thread dumps, 500 ms apart (about 30 seconds), until the "license" thread's
		// stack shows Thread.sleep. Skipped when the JRE has no jcmd.
		for (int i = 0; i < 60 && jcmd.exists() && !license.contains("at java.lang.Thread.sleep"); i++) {
			Thread.sleep(500);
			Process dump = new ProcessBuilder(jcmd.getPath(), String.valueOf(child.pid()), "Thread.print").redirectErrorStream(true).start();
			String threads = new String(dump.getInputStream().readAllBytes(), "UTF-8");
			int at = threads.indexOf("\"license\"");
			// Takes the thread's block from its name to the blank line that ends it in the dump.
			license = at < 0 ? "" : threads.substring(at, threads.indexOf("\n\n", at));
		}
		assertTrue(license, !jcmd.exists() || license.matches("(?s).*at java.lang.Thread.sleep.*\\n\\s+at com.gd.magic.util.LicenseService.startServer.*"));

		// A different value with its own matching check is accepted, so the value is not fixed.
		assertEquals("ok", send(port, "xyz", ServerUtil.encrypt("xyz"), "shutdown"));
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue()); // an orderly stop
		// Joining the reader ensures the child's last output is in the buffer before it is
		// searched.
		reader.join(5000);
		assertTrue(out.toString(), out.toString().contains("正在关闭服务器magic"));
		assertTrue("onShutdown ran", new File(home, "workspace/startProbe.down").exists());
	}

	@Test(timeout = 120000)
	public void aWrongBackendClassStopsTheStart() throws Exception {
		// The magicConf system property points the child at a configuration whose backend class
		// does not exist.
		start("-DmagicConf=/conf/startBadBackend.xml");
		assertTrue(child.waitFor(100, TimeUnit.SECONDS));
		assertEquals(1, child.exitValue());
		reader.join(5000);
		String log = out.toString();
		assertTrue(log, log.contains("ClassNotFoundException: com.gd.magic.kernel.NoSuchBackend"));
		// The log must also lack this text, which the test treats as a sign the start stopped
		// early.
		assertFalse(log, log.contains("目前的服务器是"));
	}
}
