/*
 * Wraps a connected socket in an RmiConnect bound to the chosen remote server.
 */
package com.gd.magic.rmi;

import java.net.Socket;

public class ConnectCreator {
	
	public SocketConnect createConnect(Socket socket, RemoteServerDef remoteServer) {
		return new RmiConnect(socket, remoteServer);
	}
}
