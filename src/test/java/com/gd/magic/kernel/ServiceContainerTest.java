/*
 * Checks the service container. Missing workspace files leave no empty copy, and the global thread
 * pool is sized from threadPoolSize. Services are registered by name with "service_method"
 * actions, and defImpl picks the implementation. The test plugin adds a property, an
 * implementation, an interceptor and a bootstrap action. Proxy calls run in a transaction:
 * AfterCommit callbacks see a commit or a rollback.
 */
package com.gd.magic.kernel;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.i18n.I18nService;
import com.gd.magic.property.Property;
import com.gd.magic.session.DbSessionService;
import com.gd.magic.session.SessionService;
import com.gd.magic.task.TaskStoreService;
import com.gd.magic.task.XmlTaskStoreService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The service container (MagicFactory.getService/getProxy, magic.sign scanning, defImpl, magicPlugin.xml, TxInterceptor) */
public class ServiceContainerTest {

	@Test
	public void workspaceCopiesAndTheGlobalThreadPool() throws Exception {
		// Where a workspace copy of the missing file would land.
		File missing = new File(MagicFactory.getAppContext().getRealPath("workspace/conf/noSuchFile.xml"));
		try {
			// With create set, a file that has no default throws.
			MagicFactory.getPreferenceFile("/conf/noSuchFile.xml", true);
			fail();
		} catch (MagicException e) {
			assertFalse(missing.exists()); // no empty copy left to be read later
		}

		MagicHelper helper = MagicFactory.getHelper();
		// Reflection clears the cached pool so getGlobalThreadPool builds a new one from
		// threadPoolSize = 3. The original pool is restored in finally.
		Field pool = MagicHelper.class.getDeclaredField("globalThreadPool");
		pool.setAccessible(true);
		Object saved = pool.get(helper);
		pool.set(helper, null);
		helper.getProperties().setProperty("threadPoolSize", "3");
		try {
			assertEquals(3, helper.getGlobalThreadPool().getMaximumPoolSize());
		} finally {
			helper.getProperties().remove("threadPoolSize");
			pool.set(helper, saved);
		}
	}

	@Test
	public void scannedServicesAreRegisteredByNameWithTheirActions() {
		ServiceHelper helper = MagicFactory.getService(ServiceHelper.class);
		// getService hands back the same instance on each call.
		assertSame(helper, MagicFactory.getService(ServiceHelper.class));
		assertEquals(I18nService.class, helper.getServiceDef("i18nService").getService());
		// Action names join service name and method name with an underscore.
		MethodDef m = helper.getMethodDef("i18nService_checkPropertyFiles");
		assertEquals("checkPropertyFiles", m.getMethod().getName());
		// findMethodDef returns null for an unknown action. getMethodDef throws, naming the
		// action.
		assertNull(helper.findMethodDef("i18nService_noSuchMethod"));
		try {
			helper.getMethodDef("noSuchService_x");
			fail();
		} catch (MagicException e) {
			assertTrue(e.getMessage().contains("noSuchService_x"));
		}
	}

	@Test
	public void defImplNamesTheImplementation() {
		assertTrue(MagicFactory.getService(SessionService.class) instanceof DbSessionService);
		assertTrue(MagicFactory.getService(TaskStoreService.class) instanceof XmlTaskStoreService);
		try { // the interface's proxy calls the implementation
			// The proxy reaches XmlTaskStoreService, which refuses removeTask.
			MagicFactory.getProxy(TaskStoreService.class).removeTask("x");
			fail();
		} catch (MagicException e) {
			assertEquals("not support by " + XmlTaskStoreService.class.getName(), e.getMessage());
		}
	}

	@Test
	public void pluginAddsPropertyServiceImplInterceptorAndBootstrap() {
		assertEquals("loaded", MagicFactory.getProperty("startProbe.plugin"));
		assertTrue(MagicFactory.getHelper().getBootstrapActions().contains("startProbeService_boot"));
		assertEquals(StartProbeImpl.class, MagicFactory.getService(StartProbeService.class).getClass());
		StartProbeInterceptor.calls.clear();
		MagicFactory.getProxy(StartProbeService.class).boot();
		// Only the one boot call passed through the plugin's interceptor.
		assertEquals(Arrays.asList("boot"), StartProbeInterceptor.calls);
		// The boot marker is deleted so no file is left behind. The assertion also proves it was
		// there.
		assertTrue(MagicFactory.getPreferenceFile("/startProbe.boot").delete());
	}

	@Test
	public void proxyCallCommitsThenRunsAfterCommitOrRollsBackOnError() {
		StartProbeService proxy = MagicFactory.getProxy(StartProbeService.class);
		// nanoTime suffixes keep row names unique across runs.
		String ok = "ok" + System.nanoTime(), bad = "bad" + System.nanoTime();
		List<String> seen = new ArrayList<String>();
		try {
			proxy.save(ok, false, seen);
			assertEquals(Arrays.asList("true,true"), seen); // after the commit: the row is visible
			assertNotNull(StartProbeService.find(ok));

			seen.clear();
			try {
				proxy.save(bad, true, seen);
				fail();
			} catch (MagicException e) {
				assertEquals("fail after persist", e.getMessage());
			}
			// After the exception the callback got false and the row is gone, so the persist was
			// rolled back.
			assertEquals(Arrays.asList("false,false"), seen);
			assertNull(StartProbeService.find(bad));
		} finally {
			// Removes every startProbe row, whatever the outcome.
			MagicFactory.getProxy(EjbService.class).removeByFields(Property.class, new String[] { "entityName" }, new Object[] { "startProbe" });
		}
	}
}
