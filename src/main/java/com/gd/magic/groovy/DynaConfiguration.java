/*
 * Keeps a registry of domain classes keyed by simple class name, binds them into Hibernate
 * persistent classes through DomainBinder, and can later rebind a changed subset and hand out a
 * fresh SessionFactory. addStatic and addDynas fill the registry, and addDynas also queues classes
 * for rebinding. buildFactory builds the first factory through buildSessionFactory, which binds
 * the whole registry once, validates, and resolves settings and listeners. Later calls that find
 * queued classes go through rebuildFactory, which binds only the queue and reuses the saved
 * settings and listeners. Binding links subclasses and association targets, drops old entity trees
 * of roots, binds roots, runs second passes and then compiles foreign keys.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.ejb3.MyConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Environment;
import org.hibernate.cfg.Mappings;
import org.hibernate.cfg.QuerySecondPass;
import org.hibernate.cfg.SecondPass;
import org.hibernate.cfg.Settings;
import org.hibernate.engine.Mapping;
import org.hibernate.event.EventListeners;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;
import org.hibernate.util.PropertiesHelper;

public class DynaConfiguration extends MyConfiguration {
    private static final Logger log = Logger.getLogger(DynaConfiguration.class);
    private static final long serialVersionUID = -7115087342689305517L;
    /**
     * Set by buildSessionFactory and reused unchanged by rebuildFactory, so a rebuild needs one
     * full build before it.
     */
    Settings settings = null;
    /**
     * Every registered class by simple name; a later class with the same simple name replaces the
     * earlier entry, and all superclass, root and association lookups read this map.
     */
    private Map<String, DomainClass> domainClasses = new HashMap<String, DomainClass>();
    /**
     * Makes buildSessionFactory bind the full registry only on its first call.
     */
    private boolean initialized;

    private Mapping mapping = buildMapping();
    private Mappings mappings = createMappings();

    DomainBinder domainBinder = new DomainBinder(this);

    /**
     * Listener copy made during the first build and shared by every rebuilt factory.
     */
    EventListeners eventListeners;

    /**
     * Classes waiting to be rebound on the next buildFactory call; rebuildFactory replaces it with
     * an empty map.
     */
    Map<String, DomainClass> dynaDomainClasses = new HashMap<String, DomainClass>();

    SessionFactory sessionFactory = null;

    /**
     * collectRootClasses runs before the registry is updated, because it compares the new classes
     * with the entries they replace. Example: registering B extends A while A is registered queues
     * {A, B}; a queued root whose name matches a new class is overwritten by that class at the
     * last putAll.
     */
    public synchronized void addDynas(Collection<Class> dynas) {
	Map<String, DomainClass> mapDynas = new HashMap<String, DomainClass>(dynas.size());
	for (Class clazz : dynas) {
	    mapDynas.put(clazz.getSimpleName(), new DomainClass(clazz));
	}
	Set<DomainClass> rootClasses = this.collectRootClasses(mapDynas);

	this.domainClasses.putAll(mapDynas);
	for (DomainClass dc : rootClasses) {
	    dynaDomainClasses.put(dc.getName(), dc);
	}
	dynaDomainClasses.putAll(mapDynas);
    }

    /**
     * Not queued, so the class is bound only by the first full build.
     */
    public synchronized void addStatic(Class clazz) {
	domainClasses.put(clazz.getSimpleName(), new DomainClass(clazz));
    }

    /**
     * Links each foreign key of the table to its target table; the done set stops a key from being
     * handled twice across tables.
     */
    protected void secondPassCompileForeignKeys(Table table, Set done) throws MappingException {
	table.createForeignKeys();

	for (Iterator iter = table.getForeignKeyIterator(); iter.hasNext();) {
	    ForeignKey fk = (ForeignKey) iter.next();
	    if (!done.contains(fk)) {
		done.add(fk);

		final String referencedEntityName = fk.getReferencedEntityName();
		if (referencedEntityName == null) {
		    throw new MappingException("An association from the table " + fk.getTable().getName()
			    + " does not specify the referenced entity");
		}
		// Dictionary references have no mapped class, so a synthetic table named after the
		// reference, with a single primary key column "id", is set as the target and column
		// alignment is skipped.
		if (referencedEntityName.startsWith(DomainBinder.DICT_PREFIX)) {
		    Table dictTable = new Table();
		    PrimaryKey key = new PrimaryKey();
		    Column col = new Column();
		    col.setName("id");
		    key.addColumn(col);
		    dictTable.setPrimaryKey(key);
		    dictTable.setName(referencedEntityName);
		    fk.setReferencedTable(dictTable);
		    continue;
		}
		PersistentClass referencedClass = (PersistentClass) classes.get(referencedEntityName);
		if (referencedClass == null) {
		    throw new MappingException("An association from the table " + fk.getTable().getName()
			    + " refers to an unmapped class: " + referencedEntityName);
		}
		// A joined subclass shares its key with the superclass table, so that table's keys are
		// compiled first.
		if (referencedClass.isJoinedSubclass()) {
		    secondPassCompileForeignKeys(referencedClass.getSuperclass().getTable(), done);
		}
		fk.setReferencedTable(referencedClass.getTable());
		fk.alignColumns();
	    }
	}
    }

    /**
     * Returns the cached factory when nothing is queued, so repeated calls without addDynas share
     * one instance.
     */
    public synchronized SessionFactory buildFactory() throws HibernateException {
	if (sessionFactory == null) {
	    sessionFactory = this.buildSessionFactory();
	} else if (!dynaDomainClasses.isEmpty()) {
	    sessionFactory = this.rebuildFactory();
	}
	return sessionFactory;
    }

    /**
     * Create a new <tt>SessionFactory</tt> using the properties and mappings in
     * this configuration, binding the domain classes on first use.
     * 
     * @return a new session factory
     * @throws HibernateException
     */
    public SessionFactory buildSessionFactory() throws HibernateException {
	if (!initialized) {
	    // The binder takes the naming strategy that is current at first build.
	    domainBinder.namingStrategy = namingStrategy;
	    this.bindDomainClasses(domainClasses);
	    initialized = true;
	}

	long start = System.currentTimeMillis();
	Iterator iter = classes.values().iterator();

	// validate
	while (iter.hasNext()) {
	    ((PersistentClass) iter.next()).validate(mapping);
	}
	iter = collections.values().iterator();
	while (iter.hasNext()) {
	    ((org.hibernate.mapping.Collection) iter.next()).validate(mapping);
	}
	log.debug("validate cost " + (System.currentTimeMillis() - start) + "ms");

	Properties properties = getProperties();
	Environment.verifyProperties(properties);
	// Placeholders are resolved in a copy, so the configured properties keep their raw values.
	Properties copy = new Properties();
	copy.putAll(properties);
	PropertiesHelper.resolvePlaceHolders(copy);
	settings = buildSettings(copy);

	// The listeners are copied before initialization and kept for rebuildFactory.
	eventListeners = (EventListeners) getEventListeners().shallowCopy();
	eventListeners.initializeListeners(this);

	return new SessionFactoryImpl(this, mapping, settings, eventListeners);
    }

    /**
     * The binder fills done with the tables it binds, and those tables get their foreign keys
     * compiled at the end.
     */
    private void bindDomainClasses(Map<String, DomainClass> classes) {
	Set done = new HashSet();

	// Linking runs first so each DomainClass has its subclass list and association targets before
	// any binding.
	this.linkDomainClasses(classes);
	// drop the previously bound persistent classes of each root and its subclasses
	for (DomainClass dc : classes.values()) {
	    if (dc.isRoot()) {
		this.removeEntityTree(dc.getFullName());
	    }
	}

	// bind
	for (DomainClass dc : classes.values()) {

	    // Only roots are passed to the binder.
	    if (dc.isRoot()) {
		log.debug(" config entity ---> " + dc.getName());
		domainBinder.bindClass(dc, mappings, done);
	    }
	}

	// Non-query second passes run first and query passes afterwards, so queries see every other
	// mapping result; removing each pass keeps a later rebind from running it again.
	Iterator iter = secondPasses.iterator();
	while (iter.hasNext()) {
	    SecondPass sp = (SecondPass) iter.next();
	    if (!(sp instanceof QuerySecondPass)) {
		sp.doSecondPass(this.classes);
		iter.remove();
	    }
	}
	iter = secondPasses.iterator();
	while (iter.hasNext()) {
	    SecondPass sp = (SecondPass) iter.next();
	    sp.doSecondPass(this.classes);
	    iter.remove();
	}
	Set doneForeignKeys = new HashSet();
	for (Iterator itr = done.iterator(); itr.hasNext();) {
	    Table table = (Table) itr.next();
	    secondPassCompileForeignKeys(table, doneForeignKeys);
	}
    }

    /**
     * Superclasses and association targets are looked up in the full registry, not only in the
     * given map, so a queued class may point at one registered earlier; a missing one raises
     * MagicException.
     */
    private void linkDomainClasses(Map<String, DomainClass> classes) {

	for (DomainClass dc : classes.values()) {
	    if (!dc.isRoot()) {
		Class superClass = dc.getClazz().getSuperclass();
		DomainClass superDomainClass = domainClasses.get(superClass.getSimpleName());
		if (superDomainClass == null) {
		    throw new MagicException("superClass " + superClass.getName() + " not configed");
		}
		superDomainClass.getSubClasses().add(dc);
	    }
	    DomainClassProperty[] properties = dc.getProperties();
	    for (int i = 0; i < properties.length; i++) {
		if (properties[i].isAssociation()) {
		    DomainClassProperty dcp = properties[i];
		    String typeName = properties[i].getReferencedPropertyType().getSimpleName();
		    DomainClass refedClass = domainClasses.get(typeName);
		    if (refedClass == null) {
			throw new MagicException("refered Class " + typeName + " not configed");
		    }
		    dcp.setReferencedDomainClass(refedClass);
		}
	    }
	}
	/*
	 * link other side
	 */
	for (DomainClass dc : classes.values()) {
	    DomainClassProperty[] properties = dc.getProperties();
	    for (int i = 0; i < properties.length; i++) {
		if (properties[i].isAssociation()) {
		    DomainClassProperty dcp = properties[i];
		    DomainClass refedDomainClass = dcp.getReferencedDomainClass();
		    if (refedDomainClass == null) {
			continue;
		    }
		    String refedName = null;
		    // A property that cannot give a referenced name is treated as having none.
		    try {
			refedName = dcp.getReferencedPropertyName();
		    } catch (UnsupportedOperationException e) {
			// ignore
		    }
		    if (StringUtils.isBlank(refedName)) {
			DomainClassProperty[] refedProperties = refedDomainClass.getProperties();
			for (int j = 0; j < refedProperties.length; j++) {
			    // In a self-referencing class a bidirectional property would match itself; it is
			    // skipped so another property becomes its other side.
			    if (dcp.equals(refedProperties[j]) && dcp.isBidirectional()) {
				continue;
			    }
			    if (dc.getClazz().equals(refedProperties[j].getReferencedPropertyType())) {
				dcp.setOtherSide(refedProperties[j]);
				break;
			    }
			}
		    } else {
			dcp.setOtherSide(refedDomainClass.getPropertyByName(refedName));
		    }
		}
	    }
	}
    }

    /**
     * Collects roots outside the batch that must be rebound. Example: B was under root A and the
     * new B extends root C; C is added, the old B is removed from A's subclasses, and A is added
     * as well because it differs from C.
     */
    private Set<DomainClass> collectRootClasses(Map<String, DomainClass> classes) {
	Set<DomainClass> rootClasses = new HashSet<DomainClass>(0);
	for (DomainClass dc : classes.values()) {
	    if (!dc.isRoot() && !classes.containsKey(dc.getRootClass().getSimpleName())) {
		// find root
		DomainClass rootClass = domainClasses.get(dc.getRootClass().getSimpleName());
		if (rootClass == null) {
		    throw new MagicException("rootClass " + dc.getRootClass().getName() + " not configed");
		}
		rootClasses.add(rootClass);
	    }
	    /*
	     * 找到db里同名类
	     */
	    DomainClass dbDc = domainClasses.get(dc.getClazz().getSimpleName());
	    // The entry found here is the version about to be replaced; it is left alone when it has
	    // no registered superclass or when that superclass is itself in the batch.
	    if (dbDc != null && dbDc.getSuperClass() != null) {
		DomainClass dbSuperClass = domainClasses.get(dbDc.getSuperClass().getSimpleName());
		if (dbSuperClass != null && !classes.containsKey(dbSuperClass.getName())) {
		    dbSuperClass.getSubClasses().remove(dbDc);
		} else {
		    continue;
		}
		DomainClass dbRoot = domainClasses.get(dbDc.getRootClass().getSimpleName());
		if (dbRoot == null || classes.containsKey(dbRoot.getName())
			|| dbRoot.getClazz() == dc.getRootClass()) {
		    continue;
		}
		rootClasses.add(dbRoot);
	    }
	}
	return rootClasses;
    }

    public Class getClassBySimpleName(String simpleName) {
	DomainClass domainClass = domainClasses.get(simpleName);
	if (domainClass == null) {
	    return null;
	}
	return domainClass.getClazz();
    }

    public Object getSingleObject(String simpleName) {
	DomainClass domainClass = domainClasses.get(simpleName);
	if (domainClass == null) {
	    return null;
	}
	return domainClass.getSingleObject();
    }

    /**
     * Binds only the queued classes and skips validation and property checks; settings and
     * listeners come from the first build.
     */
    SessionFactory rebuildFactory() {
	this.bindDomainClasses(dynaDomainClasses);
	dynaDomainClasses = new HashMap<String, DomainClass>();
	return new SessionFactoryImpl(this, mapping, settings, eventListeners);
    }

    /**
     * Removes the named persistent class and, recursively, its direct subclasses; an unknown name
     * changes nothing.
     */
    void removeEntityTree(String name) {
	PersistentClass persistentClass = (PersistentClass) classes.remove(name);
	if (persistentClass != null) {
	    for (Iterator iter = persistentClass.getDirectSubclasses(); iter.hasNext();) {
		PersistentClass sub = (PersistentClass) iter.next();
		removeEntityTree(sub.getClassName());
	    }
	}
    }

    /**
     * The mapping helpers are recreated so they follow the reset state.
     */
    @Override
    protected void reset() {
	super.reset();
	mapping = buildMapping();
	mappings = createMappings();
    }
}
