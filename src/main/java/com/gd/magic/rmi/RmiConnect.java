/*
 * Adds to a socket connection buffered data streams that are created on first request and then
 * kept for the connection's whole life.
 */
package com.gd.magic.rmi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Json RMI的连接: 在Socket上读写请求和应答帧
 */
public class RmiConnect extends SocketConnect {
	
	private DataInputStream input;
	
	private DataOutputStream output;

	public RmiConnect(Socket socket, RemoteServerDef remoteServer) {
		super(socket, remoteServer);
	}

	/**
	 * 连接的输入流,连接放回池中再用时仍是同一个流
	 */
	public DataInputStream getInput() throws IOException {
		// The same wrapper must be reused: a new buffered stream would lose bytes that the old one
		// had already read ahead.
		if (input == null) {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		}
		return input;
	}

	/**
	 * Buffered, so bytes written here reach the socket only after a flush.
	 */
	public DataOutputStream getOutput() throws IOException {
		if (output == null) {
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}
		return output;
	}
}
