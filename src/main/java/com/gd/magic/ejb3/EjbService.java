/*
 * Gives entity create, query, load, lock, save and delete operations on top of Hibernate, bound to
 * the transaction of the current thread. Each transaction gets one session, wrapped in an
 * EjbXAResource that is enlisted in that transaction and found again through the "ejb" key. Write
 * methods mark that resource dirty and flag that a flush is needed, and the query builders flush
 * first, because the session only flushes on commit. Single-field and multi-field lookups on
 * cacheable classes keep the matching entity id in the ehcache "fieldCache". That cache is only
 * assigned in onCreate, so onCreate must run before those lookups.
 */
package com.gd.magic.ejb3;

import com.gd.magic.AssignedIdEntity;
import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.NoResultException;
import com.gd.magic.RootEntity;
import com.gd.magic.Service;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.transaction.MagicTransaction;
import com.gd.magic.transaction.TxService;
import com.gd.magic.util.ClassPropStruct;
import com.gd.magic.util.ReflectUtil;
import com.gd.magic.util.SqlUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.HibernateProxyHelper;

public class EjbService implements Service, ServiceLifecyle {
	public static final Logger logger = Logger.getLogger(EjbService.class);

	/**
	 * Taken from TxService; currentResource asks it for the transaction bound to the calling
	 * thread.
	 */
	private TransactionManager transactionManager;
	EjbConfig config;

	/**
	 * Set lazily by getTx to a proxy from MagicFactory, then reused.
	 */
	EjbService txService;

	/**
	 * Read from the "ejb.listener" property; notifyListener sets it to null after a failed load,
	 * which turns notification off for later calls.
	 */
	String listenerClassName;
	EjbListener listener;

	CacheManager cacheManager;
	/**
	 * Maps a FieldCacheKey or FieldsCacheKey to the id of the matching entity, not to the entity
	 * itself; stays null until onCreate.
	 */
	Cache cache;
	public static final String FIELD_CACHE = "fieldCache";

	public EjbService() {
		transactionManager = MagicFactory.getService(TxService.class).getTransactionManager();

		config = new EjbConfig();
		listenerClassName = MagicFactory.getHelper().getProperty("ejb.listener");
		listener = null;
		txService = null;
		cacheManager = CacheManager.getInstance();
		cache = null;
	}

	/**
	 * Uses the public no-arg constructor and wraps reflection failures in MagicException.
	 */
	public <T> T create(final Class<T> type) {
		try {
			return type.newInstance();
		} catch (InstantiationException e) {
			throw new MagicException(e);
		} catch (IllegalAccessException e) {
			throw new MagicException(e);
		}
	}

	public Object create(final String className) {
		return create(getImportedClass(className));
	}

	public void registerAfterCommit(AfterCommit afterCommit) {
		EjbXAResource resource = currentResource();
		resource.registerAfterCommit(afterCommit);
	}

	/**
	 * Returns an existing entity that matches all fields; otherwise builds a new instance with
	 * those values set, which this method does not save. A dotted name such as "owner.code" with
	 * value "X" looks up the owner type by code "X" and sets that entity on "owner".
	 */
	public <T> T createByFields(final Class<T> type, final String[] fields,
			final Object[] values) {
		Object result = loadByFields(type, fields, values);
		if (result != null)
			return (T) result;
		try {
			result = type.newInstance();
		} catch (Exception ex) {
			throw new MagicException(ex);
		}
		int index = 0;
		for (String fieldName : fields) {
			ClassPropStruct cps = ReflectUtil.getClassPropStruct(type);
			int i = 0;
			// When values is shorter than fields, the remaining fields are left unset.
			if (values == null || values.length <= index)
				break;
			Object value = values[index++];
			// The index must be greater than zero, so a name that starts with a dot is treated as
			// a plain property name.
			if ((i = fieldName.indexOf(".")) > 0) {
				String propName = fieldName.substring(0, i);
				String refField = fieldName.substring(i + 1);
				Class propType = cps.getPropType(propName);
				// A prefix that is not a known property is skipped, and its value is dropped.
				if (propType != null) {
					if (Entity.class.isAssignableFrom(propType)) {
						value = loadByField(propType, refField, value);
						if (value == null)
							throw new NoResultException(propType.getName() + "("
									+ refField + "=" + values[index - 1] + ")");
					}
					cps.setValue(result, propName, value);
				}
			} else {
				cps.setValue(result, fieldName, value);
			}
		}
		return (T) result;
	}

	public SQLQuery createSQLQuery(final String sql) {
		EjbXAResource resource = currentResource();
		// pending changes are flushed before querying
		if (resource.needFlush) {
			// The session flush mode is COMMIT (set in openResource), so saves and bulk updates
			// not yet flushed would not be seen by this query.
			resource.session.flush();
			resource.needFlush = false;
		}
		return resource.session.createSQLQuery(sql);
	}

	public Query createQuery(final String hql) {
		EjbXAResource resource = currentResource();
		// pending changes are flushed before querying
		if (resource.needFlush) {
			resource.session.flush();
			resource.needFlush = false;
		}
		return resource.session.createQuery(hql);
	}

	public Connection currentConnection() {
		return currentManager().connection();
	}

	public Session currentManager() {
		EjbXAResource resource = currentResource();
		return resource.session;
	}

	/**
	 * Opens and enlists a resource the first time it is needed in a transaction; later calls in
	 * the same transaction get the same session back. Throws IllegalStateException when no
	 * transaction is active.
	 */
	EjbXAResource currentResource() {
		Transaction transaction = null;
		try {
			transaction = transactionManager.getTransaction();
		} catch (SystemException ex) {
			throw new RuntimeException(ex);
		}
		if (transaction == null) {
			throw new IllegalStateException(
					"No transaction associated with this thread.");
		}
		// Assumes the manager's transactions are MagicTransaction instances that hold their
		// resources by name.
		EjbXAResource resource = (EjbXAResource) ((MagicTransaction) transaction)
				.getResource("ejb");
		if (resource != null)
			return resource;
		return openResource(transaction);
	}

	public void evict(Object entity) {
		currentManager().evict(entity);
	}

	/**
	 * Binds the values to positional parameters from index 0, in array order.
	 */
	public int execute(final String hql, final Object[] values) {
		Query query = createQuery(hql);
		if (values != null) {
			for (int j = 0; j < values.length; j++)
				query.setParameter(j, values[j]);

		}
		return executeUpdate(query);
	}

	public int executeSQLDelete(PreparedStatement pstmt) {
		return executeStatement(pstmt, "delete ");
	}

	public int executeStatement(PreparedStatement pstmt) {
		return executeStatement(pstmt, "");
	}

	/**
	 * A successful update marks the resource dirty and needing a flush. A SQLException is
	 * translated with the prefix; a runtime result is thrown as it is and a checked one is
	 * wrapped.
	 */
	public int executeStatement(PreparedStatement pstmt, String prefix) {
		EjbXAResource resource = currentResource();
		try {
			int cnt = pstmt.executeUpdate();
			resource.dirty = true;
			resource.needFlush = true;
			return cnt;
		} catch (SQLException ex) {
			Exception bex = SqlUtil.translateSQLException(ex, prefix);
			if (bex instanceof RuntimeException)
				throw (RuntimeException) bex;
			throw new MagicException(bex);
		}
	}

	/**
	 * Sets dirty only, so the next query does not flush because of this call.
	 */
	public void setDirty() {
		EjbXAResource resource = currentResource();
		resource.dirty = true;
	}

	public int executeUpdate(Query query) {
		EjbXAResource resource = currentResource();
		int result = query.executeUpdate();
		resource.dirty = true;
		resource.needFlush = true;
		return result;
	}

	public int executeSQLUpdate(SQLQuery query) {
		EjbXAResource resource = currentResource();
		int result = query.executeUpdate();
		resource.dirty = true;
		resource.needFlush = true;
		return result;
	}

	/**
	 * Uses no parameters, so the HQL must contain no placeholders.
	 */
	public List find(boolean cacheable, String hql) {
		Query query = createQuery(hql);
		query.setCacheable(cacheable);
		return query.list();
	}

	public List find(boolean cacheable, String hql, final Object[] values) {

		Query query = createQuery(hql);
		if (values != null) {
			for (int j = 0; j < values.length; j++)
				query.setParameter(j, values[j]);

		}
		query.setCacheable(cacheable);
		return query.list();
	}

	public List find(String hql) {

		return find(false, hql);
	}

	public List find(String hql, Object args[]) {
		return find(false, hql, args);
	}

	/**
	 * Null field arrays make buildFieldsQuery emit no where clause, so every row of the type is
	 * returned.
	 */
	public <T> List<T> findAll(boolean cacheable, final Class<T> type) {
		return findByFields(cacheable, type, null, null);
	}

	public List findAll(boolean cacheable, String className) {
		return findAll(cacheable, config.getClassBySimpleName(className));
	}

	public <T> List<T> findAll(Class<T> type) {
		return findByFields(type, null, null);
	}

	public List findAll(String className) {
		return findAll(config.getClassBySimpleName(className));
	}

	/**
	 * fieldName is written into the HQL text and value is bound as parameter 0.
	 */
	public <T> List<T> findByField(boolean cacheable, final Class<T> type,
			final String fieldName, final Object value) {
		String hql = new StringBuilder("from ").append(type.getName())
				.append(" as o where o.").append(fieldName).append("=?")
				.toString();
		Query query = createQuery(hql);
		query.setParameter(0, value);
		query.setCacheable(cacheable);
		return listByQuery(cacheable, type, query);
	}

	public List findByField(boolean cacheable, String className,
			String fieldName, Object value) {
		return findByField(cacheable, config.getClassBySimpleName(className),
				fieldName, value);
	}

	public <T> List<T> findByField(Class<T> type, final String fieldName,
			final Object value) {
		return findByField(false, type, fieldName, value);
	}

	public List findByField(String className, String fieldName, Object value) {
		return findByField(config.getClassBySimpleName(className), fieldName,
				value);
	}

	public <T> List<T> findByFields(boolean cacheable, final Class<T> type,
			final String fieldNames[], final Object values[]) {
		Query query = buildFieldsQuery(type, fieldNames, values);
		query.setCacheable(cacheable);
		return listByQuery(cacheable, type, query);
	}

	public List findByFields(boolean cacheable, String className,
			String fieldNames[], Object values[]) {
		return findByFields(cacheable, config.getClassBySimpleName(className),
				fieldNames, values);
	}

	public <T> List<T> findByFields(final Class<T> type, final String fieldNames[],
			final Object values[]) {
		return findByFields(false, type, fieldNames, values);
	}

	public List findByFields(String className, String fieldNames[],
			Object values[]) {
		return findByFields(config.getClassBySimpleName(className), fieldNames,
				values);
	}

	public void flush() {
		currentManager().flush();
	}

	public Class getClassBySimpleName(String classNameSimple) {
		return config.getClassBySimpleName(classNameSimple);
	}

	public Configuration getConfiguration() {
		return config.getConfiguration();
	}

	public Class getEntityClass(Object object) {
		if (object instanceof HibernateProxy)
			return HibernateProxyHelper
					.getClassWithoutInitializingProxy((HibernateProxy) object);
		return object.getClass();
	}

	public Class getImportedClass(String classNameSimple) {
		return config.getClassBySimpleName(classNameSimple);
	}

	/**
	 * A cacheable class queried without query caching is read through iterate, which selects ids
	 * and then takes each entity from the session or second-level cache. Every other case uses
	 * list.
	 */
	private List listByQuery(boolean cacheable, Class type, Query query) {
		if ((!cacheable) && (isClassCacheable(type))) {
			List result = new ArrayList();
			Iterator ite = query.iterate();
			while (ite.hasNext())
				result.add(ite.next());
			return result;
		}
		return query.list();
	}

	/**
	 * A null value becomes "is null" and gets no parameter, so parameter indexes count only
	 * non-null values. For example, fields {a,b,c} with values {1,null,3} give "from T as o where
	 * o.a=? and o.b is null and o.c=?" with 1 at index 0 and 3 at index 1.
	 */
	private Query buildFieldsQuery(final Class type, final String fieldNames[],
			final Object values[]) {
		// The length check only runs when fieldNames is given.
		if (fieldNames != null && fieldNames.length != values.length)
			throw new MagicException("fields and values' length must be same");
		StringBuffer sb = new StringBuffer();
		sb.append("from ").append(type.getName()).append(" as o");
		if (fieldNames != null && fieldNames.length > 0) {
			sb.append(" where ");
			for (int i = 0; i < values.length; i++) {
				if (i > 0)
					sb.append(" and ");
				if (values[i] == null) {
					sb.append("o.").append(fieldNames[i]).append(" is null");
				} else {
					sb.append("o.").append(fieldNames[i]).append("=?");
				}
			}
		}
		Query query = createQuery(sb.toString());
		if (fieldNames != null) {
			int index = 0;
			for (Object value : values) {
				if (value != null) {
					query.setParameter(index++, value);
				}
			}
		}
		return query;
	}

	/**
	 * Hibernate load may return an uninitialised proxy without reading the database; a missing row
	 * then only shows up when the proxy is used.
	 */
	public <T> T getReference(final Class<T> type, final Serializable id) {
		return (T) currentManager().load(type, normalizeId(type, id));
	}

	public <T> T getReference(String className, Serializable id) {
		return (T) getReference(getImportedClass(className), id);
	}

	/**
	 * Goes from the real class (unwrapping proxies) to the root class of its mapped hierarchy.
	 */
	public Class getRootClass(Object object) {
		return config.getConfiguration()
				.getClassMapping(getEntityClass(object).getName())
				.getRootClass().getMappedClass();
	}

	public SessionFactory getSessionFactory() {
		return config.getFactory();
	}

	public Object getSingleObject(String name) {
		return config.getSingleObject(name);
	}

	/**
	 * Returns the first result or null. Cacheable classes go through iterate so the entity can
	 * come from the cache; the others fetch a single row.
	 */
	private Object firstByQuery(Class type, Query query) {
		if (isClassCacheable(type)) {
			Iterator ite = query.iterate();
			if (ite.hasNext()) {
				return ite.next();
			}
			return null;
		}
		query.setMaxResults(1);
		List l = query.list();
		if (l.isEmpty())
			return null;
		return l.get(0);
	}

	public EjbService getTx() {
		if (txService == null)
			txService = MagicFactory.getProxy(EjbService.class);
		return txService;
	}

	public void openDb() {
		config.getFactory();
	}

	public void initDynaClasses(Collection<Class> classes) {
		config.initDynaClasses(classes);
	}

	/**
	 * Keeps the field cache in step with the database: a hit stores the found id under cacheKey, a
	 * miss removes the key. A null cacheKey leaves the cache alone.
	 */
	private Entity loadByFieldAndCache(Class type, String fieldName,
			Object value, FieldCacheKey cacheKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("from ").append(type.getName()).append(" as o where o.")
				.append(fieldName).append(value == null ? " is null" : "=?");
		Query query = createQuery(sb.toString());
		if (value != null)
			query.setParameter(0, value);
		Entity result = (Entity) firstByQuery(type, query);
		if (cacheKey != null) {
			if (result != null)
				cache.put(new Element(cacheKey, result.getId()));
			else
				cache.remove(cacheKey);
		}
		return result;
	}

	public Entity internalLoadByFields(Class type, String fieldNames[],
			Object values[], FieldsCacheKey cacheKey) {
		Query query = buildFieldsQuery(type, fieldNames, values);
		Entity result = (Entity) firstByQuery(type, query);
		if (cacheKey != null) {
			if (result != null)
				cache.put(new Element(cacheKey, result.getId()));
			else
				cache.remove(cacheKey);
		}
		return result;
	}

	/**
	 * A class counts as cacheable when the root class of its mapping has a cache concurrency
	 * strategy, so subclasses follow their root.
	 */
	public boolean isClassCacheable(Class type) {
		config.getFactory();
		if (config.getConfiguration().getClassMapping(type.getName())
				.getRootClass().getCacheConcurrencyStrategy() != null)
			return true;

		return false;
	}

	/**
	 * A null id returns null without touching the session; a missing row also gives null through
	 * Session.get.
	 */
	public <T> T load(final Class<T> type, final Serializable id) {
		if (id == null)
			return null;
		Serializable realId = normalizeId(type, id);
		return (T) currentManager().get(type, realId);
	}

	public Object load(String className, Serializable id) {
		return load(config.getClassBySimpleName(className), id);
	}

	/**
	 * "id" goes straight to load. For a cacheable class, a cached id is loaded and the field is
	 * compared again, because the row may have been deleted or changed since it was cached. Either
	 * case runs the query again and refreshes the cache.
	 */
	public <T> T loadByField(Class<T> type, String fieldName, Object value) {
		if ("id".equals(fieldName)) {
			return load(type, (Serializable) value);
		}
		if (!isClassCacheable(type))
			return (T) loadByFieldAndCache(type, fieldName, value, null);
		FieldCacheKey cacheKey = new FieldCacheKey(type.getName(), fieldName,
				value);
		Element element = cache.get(cacheKey);
		if (element == null)
			return (T) loadByFieldAndCache(type, fieldName, value, cacheKey);
		Entity result = (Entity) load(type, (Serializable) element.getObjectValue());
		if (result == null) {
			logger.debug("fieldCache object removed :" + type.getName() + "."
					+ fieldName + "=" + value);
			return (T) loadByFieldAndCache(type, fieldName, value, cacheKey);
		}
		Object rightValue = ReflectUtil.getPropValue(result, fieldName);
		boolean isEquals = false;
		if (value == null)
			isEquals = rightValue == null;
		else
			isEquals = value.equals(rightValue);
		if (isEquals)
			return (T) result;
		logger.debug("fieldCache object changed :" + type.getName() + "."
				+ fieldName + "=" + value);
		return (T) loadByFieldAndCache(type, fieldName, value, cacheKey);
	}

	public Object loadByField(String className, String fieldName, Object value) {
		return loadByField(config.getClassBySimpleName(className), fieldName,
				value);
	}

	/**
	 * A single field goes to loadByField, so fieldNames must not be empty; the multi-field path
	 * checks each cached value again in the same way.
	 */
	public <T> T loadByFields(Class<T> type, String fieldNames[],
			Object values[]) {
		if (fieldNames.length == 1)
			return loadByField(type, fieldNames[0], values[0]);
		if (!isClassCacheable(type))
			return (T) internalLoadByFields(type, fieldNames, values, null);
		FieldsCacheKey cacheKey = new FieldsCacheKey(type.getName(),
				fieldNames, values);
		Element element = cache.get(cacheKey);
		if (element == null)
			return (T) internalLoadByFields(type, fieldNames, values, cacheKey);
		Entity result = (Entity) load(type, (Serializable) element
				.getObjectValue());
		boolean isEqual = true;
		if (result != null) {
			Object value = null;
			Object rightValue = null;
			for (int i = 0; i < fieldNames.length; i++) {
				String fieldName = fieldNames[i];
				value = values[i];
				rightValue = ReflectUtil.getPropValue(result, fieldName);
				// Nulls are equal only to nulls; other values compare with equals on the given
				// value.
				if (value == null && rightValue != null || value != null
						&& !value.equals(rightValue)) {
					isEqual = false;
					break;
				}
			}
		} else
			isEqual = false;
		if (isEqual)
			return (T) result;
		StringBuffer sb = new StringBuffer("fieldCache object changed :"
				+ type.getName());
		for (int i = 0; i < fieldNames.length; i++) {
			if (i > 0)
				sb.append(" ; ");
			sb.append(".").append(fieldNames[i]).append("=").append(values[i]);
		}

		logger.debug(sb.toString());
		return (T) internalLoadByFields(type, fieldNames, values, cacheKey);
	}

	public Object loadByFields(String className, String fieldNames[],
			Object values[]) {
		return loadByFields(config.getClassBySimpleName(className), fieldNames,
				values);
	}

	public Object loadByStmt(String stmt, Object[] values) {
		return loadByStmt(false, stmt, values);
	}

	/**
	 * Runs the HQL with positional parameters and returns only the first row, or null when there
	 * are none.
	 */
	public Object loadByStmt(boolean cacheable, String stmt, Object[] values) {
		Query query = createQuery(stmt);
		query.setCacheable(cacheable);
		if (values != null) {
			for (int j = 0; j < values.length; j++) {
				query.setParameter(j, values[j]);
			}
		}
		query.setMaxResults(1);
		List list = query.list();
		if (list.isEmpty())
			return null;
		return list.get(0);
	}

	/**
	 * LockMode.UPGRADE reads the row with a pessimistic write lock that is held until the
	 * transaction ends.
	 */
	public <T> T lock(final Class<T> type, final Serializable id) {
		Serializable realId = normalizeId(type, id);
		return (T) currentManager().get(type, realId, LockMode.UPGRADE);
	}

	public void lock(Entity entity) {
		currentManager().lock(entity, LockMode.UPGRADE);
	}

	public Object lock(String className, Serializable id) {
		return lock(config.getClassBySimpleName(className), id);
	}

	/**
	 * UPGRADE_NOWAIT fails instead of waiting when the row is already locked.
	 */
	public <T> T lockNoWait(Class<T> type, Serializable id) {
		Serializable realId = normalizeId(type, id);
		return (T) currentManager().get(type, realId, LockMode.UPGRADE_NOWAIT);
	}

	public Object lockNoWait(String className, Serializable id) {
		return lockNoWait(config.getClassBySimpleName(className), id);
	}

	/**
	 * Reattaches a detached entity with Session.update, runs its update callbacks with false, and
	 * records it on the resource as dirty.
	 */
	public void merge(Entity entity) {
		EjbXAResource resource = currentResource();
		entity.preUpdate(false);
		resource.session.update(entity);
		entity.postUpdate(false);
		resource.addDirtyEntity(entity);
		resource.needFlush = true;
	}

	/**
	 * One new session per transaction, flushing only at commit. Enlisting lets the transaction
	 * drive the resource at commit or rollback; if enlisting fails, the session is closed before
	 * the error is thrown.
	 */
	private EjbXAResource openResource(Transaction transaction) {
		org.hibernate.classic.Session session = config.getFactory().openSession();
		session.setFlushMode(FlushMode.COMMIT);
		EjbXAResource resource = new EjbXAResource(session, this);
		try {
			transaction.enlistResource(resource);
		} catch (Exception ex) {
			session.close();
			throw new MagicException("error while enlist EJBXAResource", ex);
		}
		return resource;
	}

	/**
	 * Loads the listener class once through the thread's context class loader and gets its
	 * instance from MagicFactory. A load failure is logged, and all later calls return at once.
	 */
	void notifyListener(List<Entity> dirtyEntities) {
		if (listenerClassName == null)
			return;
		if (listener == null) {
			try {
				listener = (EjbListener) MagicFactory
						.getService(Thread.currentThread()
								.getContextClassLoader()
								.loadClass(listenerClassName));
			} catch (Exception ex) {
				listenerClassName = null;
				logger.error("ejb.listener装载失败", ex);
				return;
			}
		}
		listener.notifyEntityChanges(dirtyEntities);
	}

	@Override
	public void onCreate() {
		// Reuses an existing "fieldCache" or adds one with the manager's default settings.
		cache = cacheManager.getCache(FIELD_CACHE);
		if (cache == null) {
			cacheManager.addCache(FIELD_CACHE);
			cache = cacheManager.getCache(FIELD_CACHE);
		}
	}

	@Override
	public void onShutdown() {
	}

	/**
	 * Same steps as merge, but uses save, which assigns the id, and passes true to the callbacks.
	 */
	public void persist(final Entity entity) {
		EjbXAResource resource = currentResource();
		entity.preUpdate(true);
		resource.session.save(entity);
		entity.postUpdate(true);
		resource.addDirtyEntity(entity);
		resource.needFlush = true;
	}

	/**
	 * isPersistant decides whether the entity is saved as new or reattached.
	 */
	public void persistOrMerge(final Entity entity) {
		if (!entity.isPersistant()) {
			persist(entity);
			return;
		}
		merge(entity);
	}

	public void reconfig(Collection<Class> updatedEntities) {
		config.reconfig(updatedEntities);
	}

	public void refresh(final Entity entity) {
		currentManager().refresh(entity);
	}

	public void refreshAndLock(Entity entity) {
		currentManager().refresh(entity, LockMode.UPGRADE);
	}

	/**
	 * Null and non-persistent entities are ignored. The flush sends the delete right away, so
	 * constraint errors show up here. An ObjectNotFoundException from the delete or the flush is
	 * logged and ignored.
	 */
	public void remove(Entity entity) {
		if (entity == null)
			return;
		try {
			if (!entity.isPersistant())
				return;
			EjbXAResource resource = currentResource();
			entity.preRemove();
			resource.session.delete(entity);
			entity.postRemove();
			resource.addDirtyEntity(entity);
			resource.needFlush = true;
			resource.session.flush();
		} catch (ObjectNotFoundException ex) {
			logger.warn("entity has been deleted");
			return;
		}
	}

	/**
	 * Each result must be an Entity; its own remove method is called, not this service's.
	 */
	public void remove(String queryString, final Object[] values) {
		List list = find(queryString, values);
		for (Object entity : list) {
			((Entity) entity).remove();
		}
	}

	public void removeByField(Class type, String fieldName, Object value) {
		List list = findByField(type, fieldName, value);
		for (int i = 0; i < list.size(); i++) {
			remove((Entity) list.get(i));
		}

	}

	public void removeByField(String className, String fieldName, Object value) {
		removeByField(config.getClassBySimpleName(className), fieldName, value);
	}

	public void removeByFields(Class type, String[] fieldNames, Object[] values) {
		List list = findByFields(type, fieldNames, values);
		for (int i = 0; i < list.size(); i++) {
			remove((Entity) list.get(i));
		}
	}

	public void removeByFields(String className, String[] fieldNames,
			Object[] values) {
		removeByFields(config.getClassBySimpleName(className), fieldNames,
				values);
	}

	/**
	 * Session.get returns null for a missing id, and remove ignores null, so an unknown id does
	 * nothing.
	 */
	public void removeById(Class type, Serializable id) {
		Entity entity = (Entity) currentManager()
				.get(type, normalizeId(type, id));
		remove(entity);
	}

	public void removeById(String className, Serializable id) {
		removeById(config.getClassBySimpleName(className), id);
	}

	// converts the id to Integer for assigned-id entities and to Long for root entities
	private Serializable normalizeId(Class type, Serializable id) {
		// For example, the String "42" becomes Integer 42 for an AssignedIdEntity type, and a Long
		// stays as it is for a RootEntity type. A non-numeric id throws NumberFormatException.
		Serializable realId = id;
		if (AssignedIdEntity.class.isAssignableFrom(type)) {
			if (id.getClass() != int.class && id.getClass() != Integer.class)
				realId = Integer.parseInt(id.toString());
		} else if (RootEntity.class.isAssignableFrom(type)
				&& id.getClass() != long.class && id.getClass() != Long.class)
			realId = Long.parseLong(id.toString());
		return realId;
	}

}
