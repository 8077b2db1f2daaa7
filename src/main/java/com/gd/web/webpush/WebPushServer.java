/*
 * Runs a TCP push server. doStart opens a ServerSocket on port and starts a thread running listen,
 * which accepts clients and hands each one to the global thread pool. There, the client's first
 * read is taken as its id, and the socket is registered under that id. sendToUser finds the socket
 * by id and writes a UTF-8 message ending in a NUL byte. doStop closes the server socket and every
 * registered socket, then clears the map, which pool threads and senders share.
 */
package com.gd.web.webpush;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class WebPushServer extends BackendAdapter{

	static Logger logger = Logger.getLogger(WebPushServer.class);
	
	public static final String SOCKETDEALER = "socketDealer";
	
	private ServerSocket serverSocket;
	
	/**
	 * Maps each client id to its open Socket.
	 */
	private Map userSockets = new ConcurrentHashMap();
	
	private Thread mainThread;
	
	@Override
	public void doStart() throws Exception {
		serverSocket = new ServerSocket(port);
		mainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				WebPushServer.this.listen();
			}
		});
		mainThread.setName(getName()+"主服务线程");
		mainThread.start();
	}
	@Override
	public void doStop() {
		mainThread = null;
		if(serverSocket != null){
			try {
				serverSocket.close();
			} catch (Exception e) {
				logger.warn("关闭"+getName()+"时发生错误", e);
			}
		}
		for(Object socket:userSockets.values()){
			Socket s = (Socket)socket;
			if(s != null && !s.isClosed()){
				try {
					s.close();
				} catch (Exception e) {
					logger.warn("关闭"+getName()+"时发生错误", e);
				}
			}
		}
		userSockets.clear();
	}
	
	/**
	 * Synchronized so that storing the new socket and closing the one it replaces happen as a
	 * single step across pool threads. If the same socket is registered again, nothing is closed.
	 */
	synchronized void registerSocket(String uuid,Socket s){
		Socket previous = (Socket) userSockets.put(uuid, s);
		if(previous != s){
			try {
				previous.close();
			} catch (Exception e) {
				return;
			}
		}
	}
	
	public void sendToUser(String uuid,String msg){
		Socket socket = (Socket) userSockets.get(uuid);
		if(socket == null){
			return;
		}
		// Closed sockets are removed from the map only here, when a send to them is attempted.
		if(socket.isClosed()){
			userSockets.remove(uuid);
			return;
		}
		try {
			// The trailing "\0" marks where each message ends. If the write fails, the failure is
			// logged and the socket stays in the map.
			socket.getOutputStream().write((msg+"\0").getBytes("UTF-8"));
		} catch (Exception e) {
			logger.error("向"+uuid+"发送即时消息失败");
			return;
		}
	}
	
	private void listen(){
		logger.debug(getName()+"在端口"+port+"开始监听Socket访问");
		while(!isStop){
			try {
				final Socket clientSocket = serverSocket.accept();
				MagicFactory.getGlobalThreadPool().execute(new Runnable() {
					@SuppressWarnings("resource")
					public void run() {
						BufferedReader reader = null;
						PrintWriter out = null;
						try{
							char[] chars = new char[100];
							reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
							out = new PrintWriter(clientSocket.getOutputStream());
							int count;
							// A single read of up to 100 chars, with the last char dropped. For
							// example, "abc\n" gives count 4 and registers "abc". A count of 1, or
							// -1 at end of stream, closes the connection.
							if ((count = reader.read(chars))>1) {
								String uuid = new String(chars, 0, count-1);
								registerSocket(uuid, clientSocket);
							} else {
								clientSocket.close(); // no id to register
							}
						}catch (Exception e) {
							e.printStackTrace();
							// the connection is only closed on failure; a registered socket stays open
							try{out.close();}catch(Exception e1){}
							try{reader.close();}catch(Exception e1){}
							try{clientSocket.close();}catch(Exception e1){}
						}
					}
				});

			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				// When doStop closes the server socket, the blocked accept throws with the message
				// "socket closed". That case is expected and is not logged.
				if(!"socket closed".equals(e.getMessage())){
					logger.error("等待客户连接时出错",e);
				}
			}		
		}
	}

}
