/*
 * Checks that ProgressService keeps one Progress in the MagicSession bound to the current thread.
 * Without a session it returns null. Updates apply only to the current id and never lower the
 * percent. Percent is capped at 100. The session is unbound in finally.
 */
package com.gd.magic.progress;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.session.MagicSession;

import org.apache.log4j.Logger;
import org.junit.Test;

/** Progress kept in the session of the thread */
public class ProgressServiceTest {
	final ProgressService progress = MagicFactory.getService(ProgressService.class);
	final Logger logger = Logger.getLogger(ProgressServiceTest.class);

	@Test
	public void progressInSession() {
		// No session is bound, so init gives no id and there is nothing to read.
		assertNull(progress.init(logger, "no session"));
		assertNull(progress.getProgressInfo());
		MagicSession session = new MagicSession();
		MagicFactory.getHelper().internalSetSession(session);
		try {
			// An update before init changes nothing and does not throw.
			progress.update(logger, 1L, 10, "no progress in the session yet");
			Long id = progress.init(logger, "start");
			Progress p = progress.getProgressInfo();
			assertSame(p, session.getAttribute(ProgressService.SESSION_TOKEN));
			assertTrue(p.getId().equals(id) && p.getPercent() == 0 && "start".equals(p.getDescription()));
			progress.update(logger, id, 50, "half");
			progress.update(logger, id, 30, "back"); // never goes back
			progress.update(logger, id + 1, 90, "other"); // another task's id
			assertTrue(p.getPercent() == 50 && "half".equals(p.getDescription()));
			// 150 is capped at 100.
			progress.update(logger, id, 150, "done");
			assertEquals(100, progress.getProgressInfo().getPercent());
		} finally {
			MagicFactory.getHelper().internalSetSession(null);
		}
	}
}
