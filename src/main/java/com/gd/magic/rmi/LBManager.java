/*
 * Spreads socket connections across a remote definition's servers by choosing the one with the
 * fewest open connections. openConnect picks a server, opens a socket with the definition's
 * timeout and counts it; closeConnect closes the connection and counts it down. Every opened
 * connection must therefore be closed through here for the counts to stay accurate.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;
import com.gd.magic.util.SocketUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LBManager {
	
	static Logger logger = Logger.getLogger(LBManager.class);
	
	RemoteDef remoteDef;
	
	ConnectCreator creator;
	
	Map<RemoteServerDef, Long> connectionCounts;
	
	LBManager(RemoteDef remoteDef, ConnectCreator creator) {
		this.remoteDef = remoteDef;
		this.creator = creator;
		// Every server starts at zero, so each one has a count before the first lookup.
		connectionCounts = new HashMap();
		for (RemoteServerDef server : remoteDef.getServers()) {
			connectionCounts.put(server, 0l);
		}
	}
	
	public void closeConnect(SocketConnect connect) throws Exception {
		try {
			// A failure to close is only logged; the count is lowered regardless.
			connect.close();
		} catch (Exception e) {
			logger.error("关闭Socket失败", e);
		}
		RemoteServerDef server = connect.getRemoteServer();
		if (server != null) {
			connectionCounts.put(server, connectionCounts.get(server) - 1);
		}
	}
	
	SocketConnect openConnect() throws IOException {
		RemoteServerDef server = chooseServer();
		Socket socket = SocketUtil.createSocket(server.getIp(), 
				server.getPort(),
				remoteDef.getTimeout());
		// Counted only after the socket has opened, so a failed createSocket leaves the counts
		// unchanged.
		connectionCounts.put(server, connectionCounts.get(server) + 1);
		return creator.createConnect(socket, server);
	}
	
	// picks the server with the fewest open connections
	RemoteServerDef chooseServer() {
		List<RemoteServerDef> servers = remoteDef.getServers();
		// A single server is returned without consulting the counts.
		if (servers.size() == 1) {
			return servers.get(0);
		}
		Long minCount = Long.MAX_VALUE;
		Long count = 0l;
		RemoteServerDef chosen = null;
		for (RemoteServerDef server : remoteDef.getServers()) {
			count = connectionCounts.get(server);
			// The strict comparison keeps the earliest server on ties: counts A=2, B=1, C=1 choose
			// B.
			if (minCount > count) {
				minCount = count;
				chosen = server;
			}
		}
		// Reached when the server list is empty.
		if (chosen == null) {
			throw new MagicException("fail to choose a server");
		}
		return chosen;
	}

	public RemoteDef getRemoteDef() {
		return remoteDef;
	}

	public void setRemoteDef(RemoteDef remoteDef) {
		this.remoteDef = remoteDef;
	}

	public ConnectCreator getCreator() {
		return creator;
	}

	public void setCreator(ConnectCreator creator) {
		this.creator = creator;
	}
	
}
