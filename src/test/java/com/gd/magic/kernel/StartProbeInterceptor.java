package com.gd.magic.kernel;

import com.gd.magic.transaction.TxInterceptor;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import net.sf.cglib.proxy.MethodProxy;

/** the interceptor that magicPlugin.xml names for startProbeService: records the call, then runs it in a transaction */
public class StartProbeInterceptor extends TxInterceptor {
	static final List<String> calls = new Vector<String>();

	public Object intercept(Method method, Object[] args, MethodProxy proxy) throws Throwable {
		// The call is recorded before super, so it is counted even when the transaction fails.
		// super runs the method in a transaction, which is what fires the AfterCommit callbacks.
		calls.add(method.getName());
		return super.intercept(method, args, proxy);
	}
}
