/*
 * Groovy meta class that wraps the default one for a class and adds lookups ahead of normal
 * dispatch. Property reads resolve "tx" to a proxy of the class, "logger" to a logger named after
 * the class, then a registered service definition, then, for upper-case names, a single object
 * from the EJB service, and only then the wrapped meta class. Method calls named X become message
 * lookups in i18n bundles, and every other call reaches the wrapped meta class. The four services
 * come from MagicFactory on first use and are kept in fields.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.i18n.I18nService;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.log.SysLogService;

import groovy.lang.DelegatingMetaClass;

import org.apache.log4j.Logger;

public class ServiceMetaClass extends DelegatingMetaClass
{
	static Logger log = Logger.getLogger(ServiceMetaClass.class);

	/**
	 * Sentinel that internalInvoke returns for calls it does not handle; a separate object is
	 * needed because a handled X call can legitimately return null.
	 */
	static final Object NOT_HANDLED = new Object();

	ServiceHelper serviceHelper;

	EjbService ejbService;

	SysLogService sysLogService;

	I18nService i18nService;

	public ServiceMetaClass(Class theClass)
	{
		super(theClass);
		initialize();
	}

	/**
	 * Fetches the service on the first call and reuses it afterwards; the other three getters work
	 * the same way.
	 */
	EjbService getEjbService()
	{
		if (ejbService == null)
		{
			ejbService = MagicFactory.getService(EjbService.class);
		}
		return ejbService;
	}

	I18nService getI18nService()
	{
		if (i18nService == null)
		{
			i18nService = MagicFactory.getService(I18nService.class);
		}
		return i18nService;
	}

	@Override
	public Object getProperty(Class sender, Object object, String property,
			boolean useSuper, boolean fromInsideClass)
	{
		// Only non-super reads go through the custom lookup; super reads go straight to the
		// wrapped meta class.
		if (!useSuper)
		{
			return getProperty(object, property);
		}
		return this.delegate.getProperty(sender, object, property, useSuper,
				fromInsideClass);
	}

	@Override
	public Object getProperty(Object object, String property)
	{
		Class theClass = this.getTheClass();
		if ("tx".equals(property))
		{
			return MagicFactory.getProxy(theClass);
		}
		else if ("logger".equals(property))
		{
			return getSysLogService().getGroovyLogger(theClass.getName());
		}
		ServiceDef def;
		Object value = null;
		// A service definition only wins when the factory also returns a non-null instance for it;
		// otherwise lookup falls through.
		if (((def = this.getServiceHelper().findServiceDef(property)) != null)
				&& ((value = MagicFactory.getService(def.getService())) != null))
		{
			return value;
		}
		// Only names whose first letter is upper case, such as Order, are tried as EJB single
		// objects.
		if (property != null
				&& property.length() > 0
				&& Character.isUpperCase(property.charAt(0))
				&& ((value = this.getEjbService().getSingleObject(property)) != null))
		{
			return value;
		}
		return super.getProperty(object, property);
	}

	ServiceHelper getServiceHelper()
	{
		if (serviceHelper == null)
		{
			serviceHelper = MagicFactory
					.getService(ServiceHelper.class);
		}
		return serviceHelper;
	}

	SysLogService getSysLogService()
	{
		if (sysLogService == null)
		{
			sysLogService = MagicFactory
					.getService(SysLogService.class);
		}
		return sysLogService;
	}

	protected Object internalInvoke(Object object, String methodName,
			Object[] arguments)
	{
		if (methodName.equals("X"))
		{
			String messageId;
			Object param;
			if (arguments.length == 0 || arguments[0] == null)
			{
				throw new MagicException("assert Error: no messageId provided");
			}
			messageId = arguments[0].toString();
			param = null;
			if (arguments.length > 1)
			{
				param = arguments[1];
			}
			try
			{
				// Ids starting with LOG_ read the log bundle and all others the exception bundle;
				// e.g. X("LOG_START", p) formats the LOG_START entry of i18n/log/log with p for
				// the current locale.
				if (messageId.startsWith("LOG_"))
				{
					return getI18nService().getString("i18n/log/log",
							MagicFactory.getLocale(), messageId, param);
				}
				else
				{
					return getI18nService().getString("i18n/exception/exception",
							MagicFactory.getLocale(), messageId, param);
				}
			}
			catch (Exception e)
			{
				// A failed lookup is logged and yields null instead of propagating.
				log.warn("no message Id defined :" + messageId);
				return null;
			}
		}
		return NOT_HANDLED;
	}

	@Override
	public Object invokeMethod(Class sender, Object object, String methodName,
			Object[] arguments, boolean isCallToSuper, boolean fromInsideClass)
	{
		if (!isCallToSuper)
		{
			return invokeMethod(object, methodName, arguments);
		}
		return delegate.invokeMethod(sender, object, methodName, arguments,
				isCallToSuper, fromInsideClass);
	}

	@Override
	public Object invokeMethod(Object object, String methodName,
			Object[] arguments)
	{
		Object result;
		if ((result = internalInvoke(object, methodName, arguments)) == NOT_HANDLED)
		{
			return super.invokeMethod(object, methodName, arguments);
		}
		return result;
	}

	@Override
	public Object invokeStaticMethod(Object object, String methodName,
			Object[] arguments)
	{
		Object result;
		// Static calls pass no receiver, which X does not need.
		if ((result = internalInvoke(null, methodName, arguments)) == NOT_HANDLED)
		{
			return delegate.invokeStaticMethod(object, methodName, arguments);
		}
		return result;
	}
}
