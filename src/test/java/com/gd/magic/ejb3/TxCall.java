package com.gd.magic.ejb3;

import com.gd.magic.Service;

import java.util.concurrent.Callable;

/** test service: runs a block in the transaction of its proxy (MagicFactory.getProxy(TxCall.class)) */
public class TxCall implements Service {
	/**
	 * Only calls the block. The transaction comes from the proxy's interceptor, so call it through
	 * the proxy.
	 */
	public <T> T call(Callable<T> block) throws Exception {
		return block.call();
	}
}
