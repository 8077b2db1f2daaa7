/*
 * A service that the web tests call over /dwr and from templates, each method exercising one part
 * of the request path: argument conversion, the user and locale of the session, error replies, an
 * interceptor, and three @MethodCache policies that DiskCacheServiceTest checks on disk.
 */
package com.gd.web.dwr;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ViewObject;
import com.gd.magic.property.Property;
import com.gd.web.cache.CacheUpdate;
import com.gd.web.cache.MethodCache;

import java.util.Date;
import java.util.List;

/** a Java service called from the web in the web tests */
public class DwrTestService implements Service {
	/**
	 * A ViewObject with bean properties, which echo receives from a JSON object such as
	 * {name:'n',size:3}.
	 */
	public static class Bean implements ViewObject {
		private String name;
		private int size;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getSize() { return size; }
		public void setSize(int size) { this.size = size; }
	}

	/**
	 * Returns the arguments unchanged, so the reply shows the conversion of each ps element.
	 */
	public Object[] echo(long n, String s, boolean b, Date d, Bean bean, List list) {
		return new Object[] { n, s, b, d, bean, list };
	}

	/** the user of the session and the locale that the request put on the thread */
	public String who() {
		return MagicFactory.getHelper().getUserId() + " " + MagicFactory.getLocale();
	}

	public void fail(String message) {
		// The message becomes the _error text of the reply, escaped for JavaScript.
		throw new MagicException(message);
	}

	/** web.interceptor: refuses who() */
	public void check(String service, String method, Object[] params) {
		// Receives the service name, the method name and the arguments of each call. Any other
		// method passes because nothing is thrown.
		if ("who".equals(method)) throw new MagicException("no right: " + service + "_" + method);
	}

	/**
	 * Cached for 1 second, so a later checkWebCache deletes its file.
	 */
	@MethodCache(secondsToLive = 1)
	public String shortLived(String s) {
		return s;
	}

	/**
	 * No field is given, so a change to any Property drops this cache.
	 */
	@MethodCache(autoUpdates = @CacheUpdate(entity = Property.class))
	public String byAnyProperty(String s) {
		return s;
	}

	/**
	 * field "name" with value "p[0]" ties the cache to the Property whose name equals the first
	 * argument.
	 */
	@MethodCache(autoUpdates = @CacheUpdate(entity = Property.class, field = "name", value = "p[0]"))
	public String byPropertyName(String name) {
		return name;
	}
}
