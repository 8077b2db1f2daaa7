/*
 * Test backend that appends each start (name, port, property p) and each stop to a static list so
 * tests can check order; the name "broken" fails doStart.
 */
package com.gd.magic.kernel;

import java.util.List;
import java.util.Vector;

/** test backend: records starts and stops by name */
public class ProbeBackend extends BackendAdapter {
	static final List<String> events = new Vector<String>();

	public void doStart() {
		if ("broken".equals(name)) throw new IllegalStateException(name);
		events.add("start " + name + ":" + port + ":" + getProperty("p"));
	}

	public void doStop() {
		events.add("stop " + name);
	}
}
