/*
 * Persists three Property rows, deletes two through EjbUpdateService.del with a comma-separated id
 * list, and checks that only the third remains.
 */
package com.gd.magic.ejb3;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.property.Property;

import org.junit.Test;

/** EjbUpdateService.del removes the listed entities */
public class EjbUpdateServiceTest {
	@Test
	public void delByIds() {
		EjbService ejb = MagicFactory.getProxy(EjbService.class);
		Property[] p = new Property[3];
		for (int i = 0; i < p.length; i++) {
			p[i] = new Property();
			p[i].setEntityName("del");
			// nanoTime gives each row a different entityId.
			p[i].setEntityId(System.nanoTime());
			p[i].setName("n");
			ejb.persist(p[i]);
		}
		EjbUpdateService update = MagicFactory.getProxy(EjbUpdateService.class);
		update.del("Property", p[0].getId() + "," + p[1].getId());
		assertNull(ejb.load(Property.class, p[0].getId()));
		assertNull(ejb.load(Property.class, p[1].getId()));
		assertNotNull(ejb.load(Property.class, p[2].getId()));
		try {
			// A null id list throws MagicException instead of deleting anything.
			update.del("Property", null);
			fail();
		} catch (MagicException e) {
			assertEquals("请选择需要删除的对象", e.getMessage());
		}
		// Removes the remaining row so the test leaves no data.
		ejb.remove(p[2]);
	}
}
