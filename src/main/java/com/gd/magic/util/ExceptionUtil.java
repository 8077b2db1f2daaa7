/*
 * Removes reflection, proxy and Groovy invocation wrappers and builds a display message from the
 * innermost exception.
 */
package com.gd.magic.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import org.codehaus.groovy.runtime.InvokerInvocationException;

/**
 * 异常处理工具
 */
public abstract class ExceptionUtil {

	/**
	 * 去掉反射调用、代理、Groovy调用包装的异常, 返回实际的异常
	 */
	public static Throwable trimInvocationException(Throwable e) {
		// Stops at a wrapper with no cause and returns that wrapper; an exception that is not a
		// wrapper is returned at once, even if it has a cause.
		while (e.getCause() != null
				&& (e instanceof InvocationTargetException
						|| e instanceof UndeclaredThrowableException
						|| e instanceof InvokerInvocationException)) {
			e = e.getCause();
		}
		return e;
	}

	/**
	 * 给界面显示的错误信息: 实际异常的消息, 没有消息时为异常类名
	 */
	public static String getErrorMsgForView(Throwable e) {
		Throwable t = trimInvocationException(e);
		String msg = t.getMessage();
		// E.g. a NullPointerException without a message is shown as
		// java.lang.NullPointerException.
		if (msg == null || msg.length() == 0) {
			msg = t.getClass().getName();
		}
		return msg;
	}
}
