/*
 * Opens a TCP client socket and uses the same millisecond timeout for the connect and for later
 * reads; on VMs whose version string starts with "1.5" it requests a direct, unproxied connection.
 */
package com.gd.magic.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class SocketUtil {
	/**
	 * 根据IP和端口连接服务器
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 * @param timeout 超时时间（毫秒）
	 * @throws IOException 
	 */
	public static Socket createSocket(String ip, int port, int timeout) throws IOException{
		Socket socket = null;
		
		if(SocketUtil.vmVersion.startsWith("1.5"))
			socket = new Socket(Proxy.NO_PROXY);
		else
			socket = new Socket();
		
		socket.setSoTimeout(timeout);
		socket.connect(new InetSocketAddress(ip, port), timeout);
		
		return socket;
	}
	
	static String vmVersion = System.getProperty("java.vm.version");
}
