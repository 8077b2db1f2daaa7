/*
 * Runs BackupService against an FTP server listening on port 21 of a random loopback address,
 * checking the outcomes through the local backup folder and the fake FTP file system. One test
 * starts all four backup kinds at once. It checks that a running full backup refuses an
 * incremental one, that a second JVM without exp on its PATH fails, and that the resulting dumps
 * and logs are uploaded and listed. Another test runs an exp wrapper that stalls mid-write and
 * checks that the dump is still uploaded complete and that no password reaches exp. A third test
 * covers configuration round trips, FTP error messages and remote listing rules. setUp swaps in a
 * test configuration and tearDown restores it.
 */
package com.gd.magic.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.gd.magic.task.TaskServiceTest.assertRefused;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServerStartTest;
import com.gd.magic.kernel.ServiceHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.core.session.DefaultSession;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.socket.SocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * BackupService with the exp stand-in of stubs/ (surefire puts it on the PATH) and an FTP server on port 21 of a
 * loopback address of its own (BackupService connects to FTP's port).
 */
public class BackupServiceTest {
	/**
	 * The pattern matches a timestamp such as 2020-01-02-03-04-05 followed by _full.
	 */
	static final String FULL = "\\d{4}(-\\d\\d){5}_full";

	BackupService backup = MagicFactory.getProxy(BackupService.class);
	BackupConfig saved;
	/**
	 * A third and fourth octet chosen at random give each run its own 127.x.y.9 address, so
	 * binding port 21 there is unlikely to clash with anything else.
	 */
	String host = "127." + ThreadLocalRandom.current().nextInt(1, 255) + "." + ThreadLocalRandom.current().nextInt(256) + ".9";
	UnixFakeFileSystem fs = new UnixFakeFileSystem();
	FakeFtpServer ftp = new FakeFtpServer() {
		{
			// The control socket is bound only to host, which lets BackupService reach the server
			// on the standard FTP port.
			serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getByName(host));
		}

		@Override
		protected Session createSession(Socket socket) { // data connections (active mode) come from the server's address too
			Session session = super.createSession(socket);
			try {
				// The session keeps its socket factory in a private field, so the field is
				// replaced through reflection. New data sockets are bound to the control
				// connection's local address.
				Field f = DefaultSession.class.getDeclaredField("socketFactory");
				f.setAccessible(true);
				f.set(session, (SocketFactory) (to, port) -> new Socket(to, port, socket.getLocalAddress(), 0));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return session;
		}
	};
	/**
	 * The nanoTime suffix gives each test instance a fresh folder. It is made absolute so that a
	 * JVM started in another working directory finds the same path.
	 */
	File localDir = new File("backups-" + System.nanoTime()).getAbsoluteFile();

	@Before
	public void setUp() throws Exception {
		fs.add(new DirectoryEntry("/backup"));
		ftp.setFileSystem(fs);
		ftp.addUserAccount(new UserAccount("bk", "pw", "/"));
		ftp.setServerControlPort(21);
		ftp.start();
		while (!ftp.isStarted()) Thread.sleep(20);
		// The live configuration is kept so tearDown can restore it after each test.
		saved = backup.getBackupConfig();
		BackupConfig c = new BackupConfig();
		c.setLocalDir(localDir.getPath());
		c.setFtp1(host);
		c.setRemoteDir1("/backup");
		c.setUser1("bk");
		c.setPassword1("pw");
		backup.setBackupConfig(c);
	}

	@After
	public void tearDown() {
		ftp.stop();
		backup.setBackupConfig(saved);
	}

	@Test
	public void fullBackupIsMadeUploadedAndListed() throws Exception {
		// README's BackupService command (main) in this JVM; beside it the other kinds on instances of their own
		List<Thread> runs = new ArrayList<Thread>();
		// Four threads run at the same time: the command-line main on the shared proxy, and
		// incremental, cumulative and current-data backups each on a separate instance from own().
		for (Runnable r : new Runnable[] { () -> BackupService.main(new String[0]), () -> own().incrementalBackup(),
				() -> own().cumulativeBackup(), () -> own().backupCurrentData() }) {
			runs.add(new Thread(r));
			runs.get(runs.size() - 1).start();
		}
		// The loop waits up to 20 seconds for a full-backup dump to appear, which shows that the
		// full backup is under way.
		for (long end = System.currentTimeMillis() + 20000; !hasFull() && System.currentTimeMillis() < end;) Thread.sleep(100);
		// While the full backup runs, the shared proxy refuses a further incremental backup with
		// this message.
		assertRefused("系统正在完全备份中，请稍后", () -> backup.incrementalBackup());

		// the same command in a JVM whose PATH has no exp: the export fails
		Thread.sleep(1000); // its file name comes a second later
		StringBuilder path = new StringBuilder();
		// The new PATH keeps every directory except those that contain an exp, so the child JVM
		// cannot find the export tool.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (!new File(dir, "exp").exists()) path.append(dir).append(File.pathSeparator);
		}
		File out = new File(localDir.getParentFile(), localDir.getName() + ".out");
		Process failing = backupJvm(path.toString(), out);

		for (Thread t : runs) t.join(200000);
		assertTrue(failing.waitFor(200, TimeUnit.SECONDS));
		String text = read(out);
		// The child's output serves as the failure message, so a wrong exit code shows what it
		// printed.
		assertNotEquals(text, 0, failing.exitValue());
		assertTrue(text, text.contains("完全备份失败"));

		Map<String, File> dumps = new TreeMap<String, File>();
		// substring(20) drops the 19-character timestamp and the underscore, so
		// 2020-01-02-03-04-05_full.dmp is keyed as full.dmp. Exactly four keys means the failing
		// JVM left no dump in this folder.
		for (File f : localDir.listFiles()) dumps.put(f.getName().substring(20), f);
		assertEquals("[cum.dmp, cur.dmp, full.dmp, inc.dmp]", dumps.keySet().toString());
		File full = dumps.get("full.dmp");
		// The first 24 characters are the timestamp plus _full, which is the stem shared by the
		// dump and its log.
		String base = full.getName().substring(0, 24);
		assertTrue(read(full).contains("CREATE TABLE `tbl_Property`"));
		File log = new File(backup.getBackupLogDir(), base + ".log");
		assertTrue(read(log).contains("Export terminated successfully"));
		assertEquals(full.length(), ((FileEntry) fs.getEntry("/backup/" + full.getName())).getSize());
		assertEquals(log.length(), ((FileEntry) fs.getEntry("/backup/" + base + ".log")).getSize());
		// The count is 8 because each of the four backups uploads one dump and one log.
		assertEquals(8, fs.listFiles("/backup").size()); // dumps and logs of the four

		Map<String, BackupFileInfo> local = new TreeMap<String, BackupFileInfo>();
		for (Object o : backup.getLocalBackupFiles()) {
			BackupFileInfo info = (BackupFileInfo) o;
			// Entries without a file name are skipped. Only full, incremental and cumulative dumps
			// are listed, so the current-data dump is left out.
			if (info.getFileName() != null) local.put(info.getType(), info);
		}
		assertEquals("[cum, full, inc]", local.keySet().toString());
		assertEquals(full.getName(), local.get("full").getFileName());
		assertEquals(base + ".log", local.get("full").getLogFileName());
		assertEquals(full.length(), local.get("full").getSize());
		// The backup time comes from the file-name timestamp, so parsing base with the same format
		// must give the same instant.
		assertEquals(BackupService.dateFormat.get().parse(base), local.get("full").getBackupTime());
		Map<String, BackupFileInfo> remote = new TreeMap<String, BackupFileInfo>();
		for (Object o : backup.getRemoteBackupFiles(1)) remote.put(((BackupFileInfo) o).getType(), (BackupFileInfo) o);
		assertEquals("[cum, full, inc]", remote.keySet().toString());
		assertEquals(BackupService.dateFormat.get().parse(base), remote.get("full").getBackupTime());
		// Server 2 is not configured, so its listing is empty.
		assertTrue(backup.getRemoteBackupFiles(2).isEmpty()); // no ftp2
	}

	/** README's BackupService command in a JVM of its own, with that PATH, its output to out */
	static Process backupJvm(String path, File out) throws Exception {
		// Standard error is merged into the same file, so everything the child prints ends up in
		// out.
		ProcessBuilder pb = new ProcessBuilder(ServerStartTest.javaCommand("com.gd.magic.db.BackupService")).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("PATH", path);
		return pb.start();
	}

	@Test
	public void exportIsWaitedForAndGetsNoPassword() throws Exception {
		// an exp that writes the dump's first bytes, stops writing for longer than BackupService's checks, then the rest
		File dir = new File(localDir.getPath() + ".bin");
		dir.mkdirs();
		File exp = new File(dir, "exp");
		String stub = new File(System.getProperty("basedir", ".."), "stubs/exp").getAbsolutePath();
		// Besides the behavior described above, the wrapper saves exp's first argument to the
		// userid file so the test can inspect what BackupService passed.
		Files.write(exp.toPath(), ("#!/usr/bin/env bash\necho \"$1\" > " + dir + "/userid\nfor a; do [[ $a == file=* ]] && f=${a#file=}; done\n"
				+ stub + " \"$@\" && mv $f $f.all && head -c 100 $f.all > $f && sleep 110 && mv $f.all $f").getBytes());
		exp.setExecutable(true);
		File out = new File(dir, "out");
		// Putting the wrapper's folder first on PATH makes the child JVM run it instead of the exp
		// in stubs.
		Process run = backupJvm(dir + File.pathSeparator + System.getenv("PATH"), out);
		assertTrue(run.waitFor(200, TimeUnit.SECONDS));
		assertEquals(read(out), 0, run.exitValue());
		// Only one backup runs in this test, so the first .dmp file is the full dump.
		File full = localDir.listFiles((dir1, name) -> name.endsWith(".dmp"))[0];
		assertTrue(read(full).contains("CREATE TABLE `tbl_Property`"));
		assertEquals(full.length(), ((FileEntry) fs.getEntry("/backup/" + full.getName())).getSize());
		String userid = read(new File(dir, "userid")).trim();
		// The argument must start with the database user followed directly by @, so a
		// user/password@db form fails this check.
		assertTrue(userid, userid.startsWith(MagicFactory.getService(JdbcService.class).getCurrentDb().getUsername() + "@")); // no password
	}

	static BackupService own() {
		ServiceHelper helper = MagicFactory.getService(ServiceHelper.class);
		// Each call wraps a fresh BackupService with the default interceptor, so its state is not
		// shared with the backup field.
		return helper.createProxy(BackupService.class, new BackupService(), helper.createDefaultInterceptor());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	boolean hasFull() {
		String[] names = localDir.list();
		// list returns null until BackupService creates the folder, and that counts as no full
		// dump yet.
		if (names != null) for (String n : names) if (n.matches(FULL + "\\.dmp")) return true;
		return false;
	}

	@Test
	public void configRoundTripsAndFtpIsTested() {
		BackupConfig c = backup.getBackupConfig();
		assertEquals(localDir.getPath(), c.getLocalDir());
		assertEquals(host + " /backup bk pw", c.getFtp1() + " " + c.getRemoteDir1() + " " + c.getUser1() + " " + c.getPassword1());
		assertEquals(null, c.getFtp2());
		// An empty string means the connection, login and directory change all succeeded.
		assertEquals("", backup.testFtp(host, "/backup", "bk", "pw"));
		assertRefused("登陆失败,用户名/密码错误，错误代码530", () -> backup.testFtp(host, "/backup", "bk", "nope"));
		assertRefused("未发现路径/nope，错误代码550", () -> backup.testFtp(host, "/nope", "bk", "pw"));
		String none = host.substring(0, host.length() - 1) + "8"; // no FTP there
		assertRefused(none + "通信失败", () -> backup.testFtp(none, "/backup", "bk", "pw"));

		// the FTP listing keeps the _full/_inc/_cum dumps
		String[] names = { "2020-01-02-03-04-05_full.dmp", "2020-01-02-03-04-05_full.log", "2020-01-03-00-00-00_inc.dmp",
				"2020-01-04-00-00-00_cum.dmp", "2020-01-05-00-00-00_cur.dmp", "2020-01-06-00-00-00_xyz.dmp", "notes.txt" };
		// Seven files are added: three valid dumps, plus a log, a current-data dump, an unknown
		// kind and a file without a timestamp.
		for (String n : names) fs.add(new FileEntry("/backup/" + n, "dump"));
		List<String> remote = new ArrayList<String>();
		for (Object o : backup.getRemoteBackupFiles(1)) {
			BackupFileInfo info = (BackupFileInfo) o;
			remote.add(BackupService.dateFormat.get().format(info.getBackupTime()) + "_" + info.getType());
		}
		Collections.sort(remote);
		// Only the full, incremental and cumulative dumps whose names start with a timestamp
		// remain, listed by backup time and type.
		assertEquals("[2020-01-02-03-04-05_full, 2020-01-03-00-00-00_inc, 2020-01-04-00-00-00_cum]", remote.toString());
		c.setPassword1("nope");
		backup.setBackupConfig(c);
		// A failed login yields an empty listing instead of an exception.
		assertTrue(backup.getRemoteBackupFiles(1).isEmpty());
	}
}
