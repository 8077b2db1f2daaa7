/*
 * Builds a throwaway home with the deployed magicDb.xml and a magicTask.xml holding a 1-second
 * task and a daily task, starts kernel.Main on a free port with its output sent to a log file, and
 * polls that log until the probe has run three times or a minute passes. It then kills the process
 * and checks the log's load and schedule lines.
 */
package com.gd.magic.task;

import static org.junit.Assert.assertTrue;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServerStartTest;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The real start (kernel.Main in a child JVM) runs the tasks of workspace/conf/magicTask.xml through the taskServer backend.
 */
public class TaskServerTest {

	@Test
	public void realStartRunsTasksOfMagicTaskXml() throws Exception {
		File home = new File("taskhome-" + System.nanoTime()).getAbsoluteFile();
		File conf = new File(home, "workspace/conf");
		conf.mkdirs();
		Files.copy(MagicFactory.getDeployFile("/conf/magicDb.xml").toPath(), new File(conf, "magicDb.xml").toPath());
		// Whole seconds, so the formatted schedule times match the server's log exactly.
		long now = System.currentTimeMillis() / 1000 * 1000, hour = 3600 * 1000;
		SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss"), full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The daily task's two times lie an hour ahead of now and an hour behind it.
		String xml = "<magicTask><task name='probe' action='taskProbeService_run' period='1'/>"
				+ "<task name='probeDaily' code='probeDaily' action='taskProbeService_run' time='"
				+ hms.format(new Date(now + hour)) + "," + hms.format(new Date(now - hour)) + "'/></magicTask>";
		Files.write(new File(conf, "magicTask.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> cmd = ServerStartTest.javaCommand("-Dmagichome=" + home, "-DmagicServer.port=" + port, "com.gd.magic.kernel.Main");
		File out = new File(home, "out.log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		String text = "";
		try {
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
				text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
				// split with -1 keeps empty trailing pieces, so three or more matches give more
				// than three pieces, e.g. a log ending in the third match splits into four.
				if (text.split("TASKPROBE ran 0", -1).length > 3) break;
			}
		} finally {
			p.destroy();
			p.waitFor();
		}
		assertTrue(text, text.contains("共有2项自动任务成功加载"));
		assertTrue(text, text.split("TASKPROBE ran 0", -1).length > 3); // the 1-second task ran repeatedly
		// the daily task waits for its times: in an hour, and 23 hours from now (its time today is past)
		assertTrue(text, text.contains("probeDaily 将在" + full.format(new Date(now + hour)) + "启动"));
		assertTrue(text, text.contains("probeDaily 将在" + full.format(new Date(now + 23 * hour)) + "启动"));
	}
}
