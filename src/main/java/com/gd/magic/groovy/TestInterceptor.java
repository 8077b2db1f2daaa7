/*
 * Interceptor that calls the target method inside a transaction context and never keeps the
 * transaction: after a normal return it flushes pending EJB changes unless the transaction is
 * rollback-only, then rolls back. On any throwable it rolls back, ignoring rollback errors, and
 * rethrows the trimmed exception. The finally block closes an existing transaction and always
 * removes the context, so addContext and removeContext stay paired.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbFactory;
import com.gd.magic.kernel.ServiceInterceptor;
import com.gd.magic.transaction.MagicTransactionManager;
import com.gd.magic.transaction.TxService;
import com.gd.magic.util.ExceptionUtil;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class TestInterceptor extends ServiceInterceptor
{
	static Logger log = Logger.getLogger(TestInterceptor.class);

	@Override
	public Object intercept(Method method, Object[] args, MethodProxy proxy)
			throws Throwable
	{
		// A null target is rejected before any context is opened.
		if (target == null)
		{
			throw new MagicException(method.getName() + "没有指定target");
		}
		MagicTransactionManager manager = (MagicTransactionManager) MagicFactory
				.getService(TxService.class).getTransactionManager();
		try
		{
			manager.addContext();
			Object rtn = method.invoke(target, args);
			if (manager.existTx())
			{
				if (!manager.isRollbackOnly())
				{
					EjbFactory.flush();
				}
				manager.rollback();
			}
			return rtn;
		}
		catch (Throwable e)
		{
			if (manager.existTx())
			{
				try
				{
					manager.rollback();
				}
				catch (Exception ex)
				{
				}
			}
			throw ExceptionUtil.trimInvocationException(e);
		}
		finally
		{
			if (manager.existTx())
			{
				manager.close();
			}
			manager.removeContext();
		}
	}
}
