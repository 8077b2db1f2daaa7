/*
 * Base for interceptors that forward service calls to a remote server, giving subclasses
 * getConnect and closeConnect backed by a shared connection factory. setRemoteDef must be called
 * first, because it is what binds the factory.
 */
package com.gd.magic.rmi;

import com.gd.magic.kernel.ServiceInterceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RemoteInterceptor extends ServiceInterceptor {
	
	RemoteDef remoteDef;
	
	RmiConnectFactory connectFactory;
	
	/**
	 * Holds one bootstrapped factory per RemoteDef, shared across interceptors; RemoteDef defines
	 * no equals or hashCode, so entries are keyed by instance.
	 */
	static Map<RemoteDef, RmiConnectFactory> factories = new ConcurrentHashMap();
	
	public static RmiConnectFactory getInstance(RemoteDef remoteDef) {
		RmiConnectFactory connectFactory = factories.get(remoteDef);
		if (connectFactory == null) {
			// Rechecks under the lock so that concurrent first calls create only one factory;
			// bootstrap runs before the factory is published in the map.
			synchronized(factories) {
				connectFactory = factories.get(remoteDef);
				if (connectFactory == null) {
					RmiConnectFactory f = new RmiConnectFactory(remoteDef, new ConnectCreator());
					f.bootstrap();
					factories.put(remoteDef, f);
					connectFactory = f;
				}
			}
		}
		return connectFactory;
	}
	
	public RemoteDef getRemoteDef() {
		return remoteDef;
	}

	public void setRemoteDef(RemoteDef remoteDef) {
		this.remoteDef = remoteDef;
		connectFactory = getInstance(remoteDef);
	}
	
	public SocketConnect getConnect() throws Exception {
		return connectFactory.getConnect();
	}
	
	public void closeConnect(SocketConnect connect) throws Exception {
		connectFactory.closeConnect(connect);
	}	
	
}
