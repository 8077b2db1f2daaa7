/*
 * Checks that recordProfile writes a ProfileLog row with this JVM's memory and server port, and
 * that manualGC returns quickly, keeping the flag, when the thread is interrupted.
 */
package com.gd.magic.profile;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;

import java.util.List;

import org.junit.Test;

/** recordProfile writes a ProfileLog row; manualGC runs */
public class ProfileServiceTest {
	final ProfileService profile = MagicFactory.getProxy(ProfileService.class);

	@Test
	public void profileRecorded() {
		EjbService ejb = MagicFactory.getProxy(EjbService.class);
		// Rounded down to the second, so a recordTime stored without milliseconds still matches.
		long start = System.currentTimeMillis() / 1000 * 1000;
		profile.recordProfile();
		List<ProfileLog> logs = ejb.find("from ProfileLog o where o.recordTime>=? order by o.id desc", new Object[] { new java.util.Date(start) });
		// The query sorts by id descending, so the first row is the newest.
		ProfileLog log = logs.get(0);
		assertEquals(Runtime.getRuntime().maxMemory(), log.getMaxMemory());
		assertTrue(log.getServerIp().endsWith(":" + MagicFactory.getHelper().getCurrentServer().getPort()));
		assertNotNull(log.getTransactions());
		profile.manualGC();

		// interrupted: stops waiting, the interrupt kept
		Thread.currentThread().interrupt();
		long t = System.currentTimeMillis();
		profile.manualGC();
		// Thread.interrupted also clears the flag for later tests.
		assertTrue(Thread.interrupted());
		assertTrue(System.currentTimeMillis() - t < 1000);
	}
}
