/*
 * Plain bean holding the IP and port of one remote server; both values are stored unchecked.
 */
package com.gd.magic.rmi;

/**
 * 远程集群中的一台服务器
 */
public class RemoteServerDef {
	
	private String ip;
	
	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
