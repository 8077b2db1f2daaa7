/*
 * Checks system properties, which are created on first read and keyed with entity id -1, and
 * per-entity properties, which can be set singly or replaced as a whole map. Every row's uniqueId
 * is entityName_entityId_name. Each test removes the rows it created.
 */
package com.gd.magic.property;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/** System and entity properties */
public class PropertyServiceTest {
	/**
	 * A base-36 nanoTime keeps property names unique per run, so leftovers from earlier runs
	 * cannot collide.
	 */
	static final String RUN = Long.toString(System.nanoTime(), 36);
	final PropertyService props = MagicFactory.getProxy(PropertyService.class);

	@Test
	public void systemProperties() {
		Property p = props.getSystemProperty("p-" + RUN); // created when missing
		assertTrue(p.getId() != null && p.getValue() == null);
		// System properties use entity id -1, giving SYSTEM_-1_p-RUN.
		assertEquals(Property.SYSTEM + "_-1_p-" + RUN, p.getUniqueId());
		props.setSystemProperty("p-" + RUN, "42");
		assertEquals("42", props.getSystemPropertyValue("p-" + RUN));
		assertEquals(42, props.getSystemPropertyAsInt("p-" + RUN, 7));
		// A second read returns the same row rather than a new one.
		assertEquals(p.getId(), props.getSystemProperty("p-" + RUN).getId());
		assertTrue(props.getSystemProperties().contains(p));
		props.removeProperty(Property.SYSTEM, "-1", "p-" + RUN);
		// After removal, a read creates the row again with no value, so the default 7 is returned.
		assertEquals(7, props.getSystemPropertyAsInt("p-" + RUN, 7)); // created again, empty
		// Removes the row that the read above created again.
		props.removeProperty(Property.SYSTEM, "-1", "p-" + RUN);
	}

	@Test
	public void entityProperties() {
		long id = System.nanoTime();
		props.setProperty("Book", id, "color", "red");
		assertEquals("red", props.getPropertyValue("Book", id, "color"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("color", "blue");
		map.put("size", "2");
		props.setProperties("Book", String.valueOf(id), map); // replaces all of the entity's properties
		List<Property> list = props.getProperties("Book", id);
		assertEquals(2, list.size());
		for (Property p : list) {
			assertEquals(map.get(p.getName()), p.getValue());
			assertEquals("Book_" + id + "_" + p.getName(), p.getUniqueId());
		}
		String longName = StringUtils.repeat("n", 64); // the longest name, with a long entity id
		// Long.MAX_VALUE - id gives a 19-digit entity id.
		props.setProperty("Book", Long.MAX_VALUE - id, longName, "v");
		assertEquals("v", props.getPropertyValue("Book", Long.MAX_VALUE - id, longName));
		props.removeProperties("Book", String.valueOf(id));
		props.removeProperties("Book", String.valueOf(Long.MAX_VALUE - id));
		// removeProperties leaves no rows for the entity.
		assertTrue(props.getProperties("Book", id).isEmpty());
	}
}
