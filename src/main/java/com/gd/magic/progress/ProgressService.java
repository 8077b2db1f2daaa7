/*
 * Tracks one progress record per user session under the key "progress". init replaces any earlier
 * record with a fresh one at zero percent and returns its id, update moves that record forward
 * only when given the same id, and getProgressInfo reads it back. Each method does nothing, or
 * returns null, when there is no current session.
 */
package com.gd.magic.progress;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.session.MagicSession;

import org.apache.log4j.Logger;

public class ProgressService implements Service {

	public static final String SESSION_TOKEN = "progress";
	
	public Progress getProgressInfo() {
		MagicSession session = MagicFactory.getHelper().getSession();
		if (session == null) return null;
		return (Progress)session.getAttribute(SESSION_TOKEN);
	}
	
	public Long init(Logger logger, String desc) {
		logger.debug(desc);
		MagicSession session = MagicFactory.getHelper().getSession();
		if (session == null) return null;
		Progress progress = new Progress();
		// The id is the current time scaled by a random fraction and truncated to a long, so
		// callers must keep it in order to update this record.
		progress.setId(new Long((long)(System.currentTimeMillis() * Math.random())));
		progress.setPercent(0);
		progress.setDescription(desc);
		session.setAttribute(SESSION_TOKEN, progress);
		return progress.getId();
	}
	
	public void update(Logger logger, Long id, int percent, String desc) {
		logger.debug(desc);
		MagicSession session = MagicFactory.getHelper().getSession();
		if (session == null) return;
		Progress progress = (Progress)session.getAttribute(SESSION_TOKEN);
		// Clamps to 0..100 before the id is checked: 150 becomes 100 and -5 becomes 0.
		percent = Math.max(percent, 0);
		percent = Math.min(percent, 100);
		// A stale id from an earlier init, or a missing record, leaves the session untouched.
		if (progress == null || !progress.getId().equals(id)) return;
		// Percent never goes backward: with 60 stored, an update to 40 is dropped along with its
		// description, while an equal value still replaces the description.
		if (progress.getPercent() > percent) return;
		progress.setPercent(percent);
		progress.setDescription(desc);
	}
	
}
