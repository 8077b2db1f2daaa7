package com.gd.web.dwr;

import java.lang.reflect.Method;

/**
 * Carries one call from execute to caching: the target method, its arguments, the result and the
 * reply.
 */
public class Call{
	/** Identifier of the service */
	public String serviceName = null;

	/** Identifier of the method */
	public String methodName = null;

	/** The raw reply that is sent to the browser */
	public String reply = null;
	public Method method;
	public Object [] params;
	public Object result;
}
