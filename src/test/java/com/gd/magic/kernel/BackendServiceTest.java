/*
 * Runs BackendService on backend definitions that temporarily replace the ones in the helper's
 * shared map, and puts the saved map back afterwards. ProbeBackend records each start and stop, so
 * the test can check that required backends start first, disabled ones never start, stops run in
 * reverse order, and an unknown class aborts the start. It also checks that a failing doStart
 * leaves the backend stopped, and that MagicConfig keeps a taskServer element's port, property and
 * require.
 */
package com.gd.magic.kernel;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.task.TaskServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/** The server start's backend branches, run on the configuration's backend definitions (swapped for probes, then restored) */
public class BackendServiceTest {

	/**
	 * Port is the name's length and property p is the name in upper case, so each recorded event
	 * shows the values reached the backend. For example, "cache" gives port 5 and "CACHE".
	 */
	private static BackendDef def(String name, String cls, boolean enabled, String... requires) {
		BackendDef def = new BackendDef();
		def.setName(name);
		def.setClassName(cls);
		def.setEnabled(enabled);
		def.setPort(name.length());
		Properties p = new Properties();
		p.setProperty("p", name.toUpperCase());
		def.setProperties(p);
		def.getRequires().addAll(Arrays.asList(requires));
		return def;
	}

	@Test
	public void requiredBackendsStartFirstDisabledOnesNotAndAWrongClassStopsTheStart() {
		// The returned map is the live one the service reads, so the test edits it in place and
		// keeps a copy to restore.
		Map defs = MagicFactory.getHelper().getBackendDefs();
		Map saved = new HashMap(defs);
		BackendService service = MagicFactory.getService(BackendService.class);
		String probe = ProbeBackend.class.getName();
		try {
			defs.clear();
			// Insertion order is not dependency order. The start must still run db, then cache,
			// then web, and never run off.
			defs.put("web", def("web", probe, true, "db", "cache"));
			defs.put("off", def("off", probe, false));
			defs.put("cache", def("cache", probe, true, "db"));
			defs.put("db", def("db", probe, true));
			ProbeBackend.events.clear();
			service.startBackends();
			assertEquals(Arrays.asList("start db:2:DB", "start cache:5:CACHE", "start web:3:WEB"), ProbeBackend.events);
			// Looking a backend up by class gives the first one started, db.
			assertEquals("db", MagicFactory.getBackend(ProbeBackend.class).getName());
			assertFalse(MagicFactory.getBackend(ProbeBackend.class).isStop());

			ProbeBackend.events.clear();
			service.stopBackends();
			// Stops run in the reverse of the start order.
			assertEquals(Arrays.asList("stop web", "stop cache", "stop db"), ProbeBackend.events);
			assertNull(MagicFactory.getBackend(ProbeBackend.class));

			defs.clear();
			defs.put("bad", def("bad", "com.gd.magic.kernel.NoSuchBackend", true));
			try {
				service.startBackends();
				fail();
			} catch (MagicException e) {
				assertEquals("后台服务bad的类com.gd.magic.kernel.NoSuchBackend不能创建", e.getMessage());
			}
		} finally {
			// Stopping again here means a failed assertion leaves nothing running.
			service.stopBackends();
			defs.clear();
			defs.putAll(saved);
		}
		ProbeBackend broken = new ProbeBackend();
		broken.name = "broken";
		try {
			// The name "broken" makes doStart throw. start reports that as a MagicException and
			// leaves the backend stopped.
			broken.start();
			fail();
		} catch (MagicException e) {
			assertTrue(broken.isStop());
		}
	}

	@Test
	public void aConfiguredTaskServerKeepsItsSettings() throws Exception {
		MagicConfig config = new MagicConfig();
		// The element names no class, yet the expected class is TaskServer's.
		config.parseBackends(DocumentHelper.parseText("<magicConf><backend name='taskServer' port='7' require='db'>"
				+ "<property name='p' value='v'/></backend></magicConf>").getRootElement());
		BackendDef def = (BackendDef) config.getBackendDefs().get("taskServer");
		assertEquals(TaskServer.class.getName() + " 7 v [db]", def.getClassName() + " " + def.getPort() + " "
				+ def.getProperties().getProperty("p") + " " + def.getRequires());
	}
}
