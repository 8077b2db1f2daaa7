package com.gd.magic.groovy;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServiceHelper;

/**
 * default test case to be magic Tester: the test runs through an aop proxy,
 * a persistant one when the test class says so
 */
public class GroovyTestCase extends groovy.util.GroovyTestCase {

	GroovyTestCase proxy;

	private GroovyTestCase getTestProxy() {
		if (proxy == null) {
			Class cls = this.getClass();
			// The static property is spelled persistant. When true the test runs through the
			// persistent proxy, otherwise through a TestInterceptor proxy.
			Boolean persistent = (Boolean) DomainClassUtils.getStaticProp(cls, "persistant");
			if (persistent != null && persistent) proxy = (GroovyTestCase) MagicFactory.getProxy(cls);
			else proxy = (GroovyTestCase) MagicFactory.getService(ServiceHelper.class).createProxy(cls, new TestInterceptor());
		}

		return proxy;
	}

	public void invokeTest() throws Throwable {
		// runBare calls this on the proxy, so setUp, the test and tearDown all pass through it.
		setUp();
		try {
			runTest();
		} finally {
			tearDown();
		}
	}

	public void runBare() throws Throwable {
		getTestProxy().setName(getName());
		getTestProxy().invokeTest();
	}
}
