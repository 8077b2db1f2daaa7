/*
 * Drives entities through EjbService, EjbFactory and the entities' own persist, merge and remove
 * methods, with every block run through the TxCall proxy, which is expected to give each call its
 * own transaction. newOwner commits a uniquely named PtOwner and checks the after-commit callback;
 * count reads row counts with native SQL. The tests cover CRUD and the finders, rollback on
 * failure, redoing a block once after a stale version, the field cache for loadByField and
 * loadByFields, and listener notification. Names end in RUN and assigned ids come from codeId, so
 * repeated runs do not collide with leftover rows.
 */
package com.gd.magic.ejb3;

import static org.junit.Assert.*;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.NoResultException;
import com.gd.magic.task.TaskDef;
import com.gd.magic.transaction.TxService;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.junit.Test;

/** EjbService/EjbFactory/Entity through proxies (TxInterceptor) on MariaDB */
public class EjbServiceTest {
	/**
	 * Base-36 nanoTime suffix; PtOwner.name is unique, so each run needs fresh names.
	 */
	static final String RUN = Long.toString(System.nanoTime(), 36);
	/**
	 * The modulo keeps the seed below 1,000,000,000, which fits an int even after the increments;
	 * each use does ++codeId first.
	 */
	static int codeId = (int) (System.nanoTime() % 1000000000L);
	/**
	 * Calls go through the proxy, not the plain service, so each block runs inside a transaction.
	 */
	final TxCall tx = MagicFactory.getProxy(TxCall.class);
	final EjbService ejb = MagicFactory.getService(EjbService.class);

	PtOwner newOwner(String name) throws Exception {
		PtOwner o = new PtOwner();
		o.setName(name + RUN);
		Boolean[] committed = { null };
		// The array is a mutable holder, because a lambda can only capture effectively final
		// locals; TRUE means the owner's insert committed.
		tx.call(() -> { ejb.registerAfterCommit(ok -> committed[0] = ok); o.persist(); return null; });
		assertEquals(Boolean.TRUE, committed[0]);
		return o;
	}

	long count(String sql, Object p) throws Exception {
		// The native count comes back as some Number subtype, so it is converted with longValue().
		return tx.call(() -> ((Number) ejb.createSQLQuery(sql).setParameter(0, p).uniqueResult()).longValue());
	}

	@Test
	public void entitiesStoredQueriedAndRemoved() throws Exception {
		PtOwner owner = newOwner("o-");
		PtItem a = new PtItem();
		PtSpecialItem b = new PtSpecialItem();
		PtCode code = new PtCode();
		tx.call(() -> {
			a.setLabel("a");
			a.setOwner(owner);
			// The three inserts use the factory, the service and the entity itself, so all three
			// paths are covered in one transaction.
			EjbFactory.persist(a);
			b.setLabel("b");
			b.setExtra("x");
			b.setOwner(owner);
			ejb.persist(b);
			code.setId(++codeId);
			code.setText("t");
			code.persist();
			return null;
		});
		tx.call(() -> {
			// Loads with the id as a String; the assertion expects both items through the
			// one-to-many set.
			PtOwner o = ejb.load(PtOwner.class, owner.getId().toString());
			assertEquals(2, o.getItems().size());
			List l = ejb.find("from PtItem o where o.owner=? and o.label=?", new Object[] { o, "b" });
			// Querying the base type PtItem returns b as its subclass PtSpecialItem.
			assertTrue(l.size() == 1 && l.get(0) instanceof PtSpecialItem);
			assertTrue(ejb.findAll(PtSpecialItem.class).contains(b));
			assertEquals(2, EjbFactory.findByField(PtItem.class, "owner", o).size());
			assertEquals(1, ejb.findByFields("PtItem", new String[] { "owner", "label" }, new Object[] { o, "a" }).size());
			// Within one transaction a lookup returns the same instance already loaded.
			assertSame(o, ejb.loadByField(PtOwner.class, "name", owner.getName()));
			assertEquals(b, ejb.loadByFields(PtItem.class, new String[] { "owner", "label" }, new Object[] { o, "b" }));
			// createByFields returns the existing owner when one matches.
			assertSame(o, ejb.createByFields(PtOwner.class, new String[] { "name" }, new Object[] { owner.getName() }));
			// The path owner.name is resolved to the owner entity, and the result is a new unsaved
			// PtItem with a null id.
			PtItem c = ejb.createByFields(PtItem.class, new String[] { "owner.name", "label" }, new Object[] { owner.getName(), "c" });
			assertTrue(c.getId() == null && c.getOwner() == o && "c".equals(c.getLabel()));
			try {
				ejb.createByFields(PtItem.class, new String[] { "owner.name" }, new Object[] { "none-" + RUN });
				fail();
			} catch (NoResultException e) {
				// When the path matches no owner, NoResultException names the class and the
				// field=value it searched for.
				assertEquals(PtOwner.class.getName() + "(name=none-" + RUN + ")", e.getMessage());
			}
			assertEquals(2L, ((Number) ejb.createQuery("select count(*) from PtItem o where o.owner=?").setParameter(0, o).uniqueResult()).longValue());
			assertEquals("t", ((PtCode) ejb.load("PtCode", String.valueOf(code.getId()))).getText());
			return null;
		});
		assertEquals(2, count("select count(*) from tbl_PtItem where owner_id=?", owner.getId()));

		// owner is detached after its own transaction, so merge copies the change into a new
		// session.
		owner.setName("o2-" + RUN); // a detached entity merged in a new transaction
		tx.call(() -> { owner.merge(); return null; });
		tx.call(() -> {
			PtOwner o = ejb.lock(PtOwner.class, owner.getId());
			assertEquals("o2-" + RUN, o.getName());
			// Version goes 0 on persist and 1 after this one merge.
			assertEquals(1, o.getVersion());
			o.setName("changed in memory");
			// refresh discards the in-memory name and rereads the row.
			ejb.refresh(o);
			assertEquals("o2-" + RUN, o.getName());
			ejb.evict(o);
			// After evict, a load gives a new instance.
			assertNotSame(o, ejb.load(PtOwner.class, owner.getId()));
			// The bulk HQL update returns the rows changed: both items.
			assertEquals(2, ejb.execute("update PtItem set label=? where owner=?", new Object[] { "z", o }));
			assertEquals(2, ejb.findByField(PtItem.class, "label", "z").size());
			return null;
		});
		tx.call(() -> {
			a.remove();
			ejb.removeById(PtItem.class, b.getId());
			ejb.removeByFields(PtOwner.class, new String[] { "name" }, new Object[] { "o2-" + RUN });
			ejb.removeById("PtCode", code.getId());
			return null;
		});
		assertEquals(0, count("select count(*) from tbl_PtItem where owner_id=?", owner.getId()));
		assertEquals(0, count("select count(*) from tbl_PtOwner where id=?", owner.getId()));
		assertEquals(0, count("select count(*) from tbl_PtCode where id=?", code.getId()));
	}

	@Test
	public void failuresRollBack() throws Exception {
		PtOwner owner = newOwner("dup-");
		// The transaction counter is read before the failures, so the check below shows it is
		// unchanged.
		long transactions = MagicFactory.getService(TxService.class).getTransactions();
		PtCode code = new PtCode();
		try { // the duplicate surfaces at commit; the insert before it is undone
			tx.call(() -> {
				code.setId(++codeId);
				code.persist();
				PtOwner o = new PtOwner();
				o.setName(owner.getName());
				o.persist();
				return null;
			});
			fail();
		} catch (DupDataException e) {
		}
		// The PtCode inserted before the duplicate owner was rolled back too.
		assertEquals(0, count("select count(*) from tbl_PtCode where id=?", code.getId()));
		Boolean[] committed = { null };
		try {
			tx.call(() -> {
				ejb.registerAfterCommit(ok -> committed[0] = ok);
				PtCode c = new PtCode();
				c.setId(code.getId());
				c.persist();
				// flush sends the insert to the database before the throw, so the rollback undoes
				// a written row and not just a pending one.
				ejb.flush();
				throw new MagicException("boom");
			});
			fail();
		} catch (MagicException e) {
			assertEquals("boom", e.getMessage());
		}
		// On rollback the after-commit callback receives false.
		assertEquals(Boolean.FALSE, committed[0]);
		assertEquals(transactions, MagicFactory.getService(TxService.class).getTransactions()); // both were rolled back
		assertEquals(0, count("select count(*) from tbl_PtCode where id=?", code.getId()));
	}

	@Test
	public void staleVersionRedone() throws Exception {
		PtOwner owner = newOwner("st-");
		int[] runs = { 0 };
		tx.call(() -> {
			PtOwner o = ejb.load(PtOwner.class, owner.getId());
			if (++runs[0] == 1) { // another transaction updates the row meanwhile
				tx.call(() -> {
					PtOwner other = ejb.load(PtOwner.class, owner.getId());
					other.setName("other-" + RUN);
					ejb.merge(other);
					return null;
				});
			}
			o.setName("mine-" + RUN);
			ejb.merge(o);
			return null;
		});
		// The first run failed on the stale version and the whole block ran once more.
		assertEquals(2, runs[0]);
		PtOwner o = tx.call(() -> ejb.load(PtOwner.class, owner.getId()));
		assertEquals("mine-" + RUN, o.getName());
		// Version 0 from newOwner, 1 from the other transaction's merge, 2 from this one.
		assertEquals(2, o.getVersion());

		// a stale copy merged again and again: redone once, then given up
		runs[0] = 0;
		try {
			tx.call(() -> {
				runs[0]++;
				owner.setName("stale-" + RUN);
				owner.merge();
				return null;
			});
			fail();
		} catch (StaleDataException e) {
			// The detached copy keeps its old version on every run, so the block is redone once
			// and then StaleDataException is thrown.
			assertEquals(2, runs[0]);
		}
		tx.call(() -> { EjbFactory.removeByField(PtOwner.class, "name", "mine-" + RUN); return null; });
		assertEquals(0, count("select count(*) from tbl_PtOwner where id=?", owner.getId()));

		// redone after a conflict on merge, then a conflict on remove (the entity no longer loads): given up
		PtOwner gone = newOwner("gone-");
		runs[0] = 0;
		try {
			tx.call(() -> {
				PtOwner mine = ejb.load(PtOwner.class, gone.getId());
				tx.call(() -> {
					PtOwner other = ejb.load(PtOwner.class, gone.getId());
					other.setName("other-gone-" + runs[0] + RUN);
					ejb.merge(other);
					return null;
				});
				// Run 0 conflicts on merge and is redone; in run 1 the inner transaction updates
				// the row again, so remove conflicts too and the block is given up.
				if (runs[0]++ == 0) {
					mine.setName("mine-gone-" + RUN);
					ejb.merge(mine);
				} else {
					mine.remove();
				}
				return null;
			});
			fail();
		} catch (StaleDataException e) {
			assertEquals(2, runs[0]);
		}
	}

	@Test
	public void taskDefServedFromFieldCache() throws Exception {
		TaskDef def = new TaskDef();
		def.setCode("fc-" + RUN);
		def.setName("fc-" + RUN);
		def.setAction("fc_" + RUN);
		def.setTime("03:00:00");
		tx.call(() -> { def.persist(); return null; });
		// The id cache that EjbService keeps for field lookups, read with getQuiet so that checks
		// do not count as hits.
		Cache cache = CacheManager.getInstance().getCache(EjbService.FIELD_CACHE);
		FieldCacheKey key = new FieldCacheKey(TaskDef.class.getName(), "code", "fc-" + RUN);
		assertEquals(def, tx.call(() -> ejb.loadByField(TaskDef.class, "code", "fc-" + RUN)));
		// The first lookup stores the entity's id under a key made of class, field and value.
		assertEquals(def.getId(), cache.getQuiet(key).getObjectValue());
		assertEquals(def, tx.call(() -> ejb.loadByField(TaskDef.class, "code", "fc-" + RUN)));
		// The second lookup is answered from the cache: one hit.
		assertEquals(1, cache.getQuiet(key).getHitCount());

		// the row changes: the cached id no longer answers
		tx.call(() -> ejb.execute("update TaskDef set code=? where id=?", new Object[] { "fc2-" + RUN, def.getId() }));
		assertNull(tx.call(() -> ejb.loadByField(TaskDef.class, "code", "fc-" + RUN)));
		// The cached id now points at a row whose code no longer matches, so the lookup returns
		// null and the entry is removed.
		assertNull(cache.getQuiet(key));
		String[] fields = { "code", "name" };
		Object[] values = { "fc2-" + RUN, "fc-" + RUN };
		assertEquals(def, tx.call(() -> ejb.loadByFields(TaskDef.class, fields, values)));
		// A multi-field lookup is cached under its own key, built from the field and value arrays.
		assertEquals(def.getId(), cache.getQuiet(new FieldsCacheKey(TaskDef.class.getName(), fields, values)).getObjectValue());
		tx.call(() -> { def.remove(); return null; });
	}

	public static class Listener implements EjbListener {
		/**
		 * Static, because EjbService creates the listener itself from its class name.
		 */
		static List<Entity> seen = new ArrayList<Entity>();
		public void notifyEntityChanges(List<Entity> entities) {
			seen.addAll(entities);
		}
	}

	@Test
	public void listenerToldOfChanges() throws Exception {
		String name = ejb.listenerClassName;
		EjbListener listener = ejb.listener;
		// listener is set to null so that EjbService creates a listener from the class name; both
		// fields are restored in finally.
		ejb.listenerClassName = Listener.class.getName(); // as property ejb.listener names it
		ejb.listener = null;
		try {
			PtOwner owner = newOwner("l-");
			assertEquals(1, Listener.seen.size());
			assertSame(owner, Listener.seen.get(0));
			Listener.seen.clear();
			tx.call(() -> ejb.load(PtOwner.class, owner.getId()));
			// A plain load changes nothing, so the listener gets no call.
			assertTrue(Listener.seen.isEmpty());
		} finally {
			ejb.listenerClassName = name;
			ejb.listener = listener;
		}
	}
}
