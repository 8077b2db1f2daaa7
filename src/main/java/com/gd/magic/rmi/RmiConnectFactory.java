/*
 * Hands out connections to one remote cluster: getConnect takes the oldest pooled connection or
 * opens a new one through the load-balancing manager. closeConnect puts a valid connection back
 * while the pool holds fewer than poolSize, and otherwise closes it through the manager. The pool
 * and the manager each use their own monitor, and the pool lock is released before a new
 * connection is opened, so a slow connect does not block other callers.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * 一个远程集群的连接工厂: 新连接经LBManager打开(连接最少的服务器),
 * 有效的连接归还后放入连接池(最多RemoteDef.poolSize个)再用
 */
public class RmiConnectFactory {
	
	static Logger logger = Logger.getLogger(RmiConnectFactory.class);
	
	RemoteDef remoteDef;
	
	LBManager lbManager;
	
	LinkedList<SocketConnect> pool = new LinkedList<SocketConnect>();
	
	public RmiConnectFactory(RemoteDef remoteDef, ConnectCreator creator) {
		this.remoteDef = remoteDef;
		this.lbManager = new LBManager(remoteDef, creator);
	}
	
	/**
	 * 预先打开poolSize个连接放入池中;服务器尚未启动时只记录警告,使用时再连
	 */
	public void bootstrap() {
		for (int i = 0; i < remoteDef.getPoolSize(); i++) {
			SocketConnect connect;
			try {
				connect = openConnect();
			} catch (IOException e) {
				logger.warn("remote " + remoteDef.getName() + ": fail to open pooled connection", e);
				// Stops at the first failure, so the pool may hold fewer than poolSize
				// connections; getConnect opens more on demand.
				return;
			}
			synchronized (pool) {
				pool.addLast(connect);
			}
		}
	}
	
	/**
	 * 取池中的连接,池空时打开新连接;服务器连不上时抛出MagicException
	 */
	public SocketConnect getConnect() throws Exception {
		synchronized (pool) {
			if (!pool.isEmpty()) {
				return pool.removeFirst();
			}
		}
		try {
			return openConnect();
		} catch (IOException e) {
			throw new MagicException("fail to connect remote " + remoteDef.getName(), e);
		}
	}
	
	/**
	 * 归还连接: 有效且池未满时放入池中,否则关闭
	 */
	public void closeConnect(SocketConnect connect) throws Exception {
		if (!connect.isInvalid()) {
			synchronized (pool) {
				if (pool.size() < remoteDef.getPoolSize()) {
					pool.addLast(connect);
					return;
				}
			}
		}
		synchronized (lbManager) {
			lbManager.closeConnect(connect);
		}
	}
	
	private SocketConnect openConnect() throws IOException {
		// LBManager的连接计数不是线程安全的
		synchronized (lbManager) {
			return lbManager.openConnect();
		}
	}
}
