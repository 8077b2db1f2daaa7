/*
 * Drives one session through the database-backed SessionService: create it with a login IP, find
 * it in the cache, drop it from the cache so it is read back from the database, let syncStatus
 * write its last access and purge expired rows, then remove it. Rows are checked directly through
 * EjbService, and extra test rows are persisted there without going through the cache.
 */
package com.gd.magic.session;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;

import java.util.Date;

import org.junit.Test;

/** Sessions created, found in the cache and then in the database, removed, expired */
public class DbSessionServiceTest {
	final SessionService sessions = MagicFactory.getService(SessionService.class);
	final EjbService ejb = MagicFactory.getProxy(EjbService.class);

	MagicSession stored(String id) {
		return ejb.load(MagicSession.class, id);
	}

	/**
	 * The nanoTime suffix keeps ids unique across runs.
	 */
	MagicSession old(String id, Date lastAccess) {
		MagicSession s = new MagicSession();
		s.setId(id + System.nanoTime());
		s.setLastAccess(lastAccess);
		ejb.persist(s);
		return s;
	}

	@Test
	public void sessionLifecycle() throws Exception {
		DbSessionService service = (DbSessionService) sessions;
		MagicFactory.getHelper().setLoginIP("10.1.2.3");
		MagicSession s;
		try {
			s = sessions.createSession(7L, 2);
		} finally {
			// Cleared in finally so the IP does not stay set for later calls.
			MagicFactory.getHelper().setLoginIP(null);
		}
		MagicSession row = stored(s.getId());
		assertTrue(row.getUserId() == 7L && row.getUserType() == 2 && "10.1.2.3".equals(row.getIpAddress()));
		assertSame(s, sessions.getSession(s.getId()));

		service.sessionCache.remove(s.getId()); // dropped by the cache: read back from the database
		MagicSession again = sessions.getSession(s.getId());
		assertNotSame(s, again);
		assertEquals(Long.valueOf(7), again.getUserId());
		assertSame(again, sessions.getSession(s.getId()));

		// Over a second, so the new last access differs at the one-second precision compared
		// below.
		Thread.sleep(1100);
		sessions.getSession(s.getId()); // touched: syncStatus writes the new last access
		long touched = service.sessionCache.getQuiet(s.getId()).getLastAccessTime();
		Date expired = new Date(System.currentTimeMillis() - 2 * 3600 * 1000L);
		MagicSession old = old("old-", expired), never = old("never-", null), late = old("late-", expired);
		sessions.syncStatus();
		assertEquals(touched / 1000, stored(s.getId()).getLastAccess().getTime() / 1000);
		assertNull(stored(old.getId()));
		// A row with no last access is purged too.
		assertNull(stored(never.getId()));

		late = old("late-", expired); // not in the cache and expired: removed when asked for
		assertNull(sessions.getSession(late.getId()));
		assertNull(stored(late.getId()));

		sessions.removeSession(s.getId());
		assertNull(sessions.getSession(s.getId()));
		assertNull(stored(s.getId()));
	}
}
