/*
 * Runs the kernel's control server as a backend. doStart binds a ServerSocket on the backend's
 * port, runs the configured bootstrap methods, then starts a thread that serves one-line commands
 * from the local machine. A heartbeat gets an OK reply, and a shutdown gets OK and then a call to
 * stop() on a separate thread. doStop closes the socket, shuts down services and backends, and
 * exits the JVM.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class MagicServer extends BackendAdapter {

	public final static Logger logger = Logger.getLogger(MagicServer.class);

	Date mountTime; // Magic服务器启动时间

	ServerSocket serverSocket;

	private Thread serverThread;

	public MagicServer() {
	}

	public Date getMountTime() {
		return mountTime;
	}

	@Override
	public void doStart() {
		ServerDef server = MagicFactory.getHelper().getCurrentServer();

		mountTime = new Date();
		logger
				.info("目前的服务器是" + this.name + ",(" + server.getIp() + " : "
						+ server.getPort() + ")");

		// 开启Socket监听服务器端口
		try {
			serverSocket = new ServerSocket(this.port); // 用super.port是一样的.
		} catch (Exception e) {
			logger.error("当前服务器端口" + this.port + "绑定失败");
			logger.debug(e.getMessage());
			// A failed bind ends the process with status 1 before any bootstrap method runs.
			System.exit(1);
		}

		ServiceHelper helper = MagicFactory.getService(ServiceHelper.class);
		List bootstrapMethods = MagicFactory.getHelper().getBootstrapActions();
		// Each bootstrap path is resolved to a method and invoked with no arguments on the service
		// proxy; a failure is logged and the next method still runs.
		for (Iterator it = bootstrapMethods.iterator(); it.hasNext();) {
			String methodPath = (String) it.next();
			try {
				MethodDef methodDef = helper.getMethodDef(methodPath);
				Object serviceObj = MagicFactory.getProxy(methodDef
						.getServiceDef().getService());
				methodDef.getMethod().invoke(serviceObj, (Object[]) null);
				logger.error("[初始化方法] " + methodPath + "执行成功");
			} catch (Throwable e) {
				logger.error("[初始化方法] " + methodPath + " 执行失败", e);
			}
		}
		// Accepting runs on its own thread so that doStart can return.
		serverThread = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		});
		serverThread.setName(getName() + "服务线程");
		serverThread.start();
	}

	@Override
	public void doStop() {
		logger.info("正在关闭服务器" + this.name);
		// Closing the socket makes a blocked accept throw, which the loop catches before it checks
		// isStop again.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
			    logger.warn("关闭"+this.name+"时发生错误", e);
			}
		}
		MagicFactory.getService(ServiceHelper.class).shutdownServices();
		MagicFactory.getService(BackendService.class).stopBackends();
		System.exit(0);

	}

	private void acceptLoop() {
		Socket socket = null;
		BufferedReader reader = null;
		PrintStream out = null;
		String line;
		String[] splitLine;
		// allowedHosts 是允许访问本服务器的机器列表.
		Set allowedHosts = new HashSet();
		allowedHosts.add("127.0.0.1");
		try {
			allowedHosts.add(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			throw new MagicException(e);
		}
		// isStop is checked only between connections, and each pass waits 200 ms before accepting.
		while (!isStop) {
			try {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					// ignore
				}
				socket = serverSocket.accept();
				// 对于不允许的Host直接拒绝并关闭
				if (!allowedHosts
						.contains(socket.getInetAddress().getHostAddress())) {
					continue;
				}
				// 请求格式为"值,校验值,命令", 校验值必须与值的加密结果一致
				socket.setSoTimeout(2000);
				reader = new BufferedReader(new InputStreamReader(socket
						.getInputStream()));
				line = reader.readLine();
				if (line == null) {
					continue;
				}
				// String.split drops trailing empty fields, so "v,c," gives two parts and is
				// ignored, and so is a line with more than two commas.
				splitLine = line.split(",");
				if (splitLine.length != 3) {
					continue;
				}
				// The second field must equal ServerUtil.encrypt of the first; on a mismatch the
				// connection is closed without a reply.
				if (!ServerUtil.encrypt(splitLine[0]).equals(splitLine[1])) {
					continue;
				}
				String command = splitLine[2];
				out = new PrintStream(socket.getOutputStream());
				if (ServerUtil.CMD_HEARTBEAT.equals(command)) {
					logger.debug("heartbeat");
					out.println(ServerUtil.REPLY_OK);
					out.flush();
					// After OK, one more line is read and discarded, waiting up to the 2-second
					// timeout.
					line = reader.readLine();
				} else if (ServerUtil.CMD_SHUTDOWN.equals(command)) {
					logger.debug("shutdown");
					out.println(ServerUtil.REPLY_OK);
					out.flush();
					// stop() runs on a separate thread, so this loop goes on to close the current
					// connection.
					Thread stopThread = new Thread() {
						public void run() {
							MagicServer.this.stop();
						}
					};
					stopThread.start();
				}
			} catch (SocketTimeoutException e) {
				continue;
			} catch (Exception e) {
				continue;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						// ignore
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						// ignore
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
	}
}
