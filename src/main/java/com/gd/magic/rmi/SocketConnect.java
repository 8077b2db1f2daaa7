/*
 * Pairs a socket with the remote server it reaches and an invalid flag that
 * RmiConnectFactory.closeConnect checks to choose between pooling and closing.
 */
package com.gd.magic.rmi;

import java.io.IOException;
import java.net.Socket;

/**
 * 到一台远程服务器的Socket连接
 */
public class SocketConnect {
	
	protected Socket socket;
	
	protected RemoteServerDef remoteServer;
	
	/**
	 * 通讯出错后置为true,此连接不再放回连接池
	 */
	protected boolean invalid = false;
	
	public SocketConnect(Socket socket, RemoteServerDef remoteServer) {
		this.socket = socket;
		this.remoteServer = remoteServer;
	}

	public RemoteServerDef getRemoteServer() {
		return remoteServer;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	/**
	 * Closes only the socket; the invalid flag is left as it is.
	 */
	public void close() throws IOException {
		socket.close();
	}
}
