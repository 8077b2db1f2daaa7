/*
 * Describes one remote service target: its name, the servers that can answer it, the socket
 * timeout, a pool size, extra properties and the interceptor class to use. LBManager reads the
 * servers and the timeout, and RemoteInterceptor uses the instance as the key for its shared
 * connect factory.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RemoteDef {
	
	private String name;
	
	private int poolSize;
	
	private String interceptor;
	
	private Class interceptorClass;
	
	private Properties properties = new Properties();
	
	/**
	 * Starts empty; with no entries, LBManager's chooseServer throws because it cannot pick a
	 * server.
	 */
	private List<RemoteServerDef> servers = new ArrayList();
	
	private int timeout;

	public Class getInterceptorClass() {
		// Loads the named class once through the thread's context class loader and caches it.
		// Returns null when no name is set, and wraps any loading failure in MagicException.
		if (interceptorClass != null) return interceptorClass;
		if (interceptor == null) return null;
		try {
			interceptorClass = Thread.currentThread().getContextClassLoader().
				loadClass(interceptor);
		} catch (Exception e) {
			throw new MagicException("initiate RmiInterceptor failed", e);
		}
		return interceptorClass;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setInterceptor(String interceptor) {
		this.interceptor = interceptor;
	}

	public String getInterceptor() {
		return interceptor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Setting the class directly bypasses loading by name.
	 */
	public void setInterceptorClass(Class interceptorClass) {
		this.interceptorClass = interceptorClass;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setServers(List<RemoteServerDef> servers) {
		this.servers = servers;
	}

	public List<RemoteServerDef> getServers() {
		return servers;
	}
}
