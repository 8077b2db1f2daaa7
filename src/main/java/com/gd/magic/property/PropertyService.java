/*
 * Reads and writes Property rows through EjbService, keyed by entity name, entity id and property
 * name, with wrappers that fix the key to the system entity. getProperty creates an empty row on
 * the first lookup, so reading an unknown name persists a row with a null value; the typed readers
 * and setProperty build on it. setProperties replaces an entity's whole set, and the remove
 * methods take the entity id as a decimal string.
 */
package com.gd.magic.property;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PropertyService implements Service {
	
	static Logger logger = Logger.getLogger(PropertyService.class);

	/**
	 * Field lists for findByFields, loadByFields and removeByFields; the Object[] values passed
	 * with them must follow the same order.
	 */
	public static final String[] FIND_PROPERTY_BY_NAME = {"entityId", "entityName", "name"};

	public static final String[] FIND_PROPERTY_BY_ENTITY = {"entityId", "entityName"};
	
	EjbService ejbService = MagicFactory.getService(EjbService.class);

	PropertyService proxy = null;
	
	/**
	 * Fetches this service's MagicFactory proxy on the first call and caches it for later calls.
	 */
	public PropertyService getTx() {
		if (proxy == null) {
			proxy = MagicFactory.getProxy(PropertyService.class);
		}
		return proxy;
	}
	
	public int getPropertyAsInt(String entityName, Long entityId, String name, int defaultValue) {
		int ret = defaultValue;
		Property property = getProperty(entityName, entityId, name);
		if (property != null && property.getValue() != null) {
			try {
				// Example: "12" yields 12, while a missing value or "abc" keeps defaultValue.
				ret = Integer.parseInt(property.getValue());
			} catch (NumberFormatException e) {}
		}
		return ret;
	}
	
	public List getProperties(String entityName, Long entityId) {
		return ejbService.findByFields(Property.class, FIND_PROPERTY_BY_ENTITY, new Object[] {
			entityId, entityName
		});
	}
	
	public Property getProperty(String entityName, Long entityId, String name) {
		Property property = ejbService.loadByFields(Property.class,
				PropertyService.FIND_PROPERTY_BY_NAME, new Object[] {
					entityId, entityName, name
				});
		if (property == null) {
			property = new Property();
			property.setEntityName(entityName);
			property.setEntityId(entityId);
			property.setName(name);
			// Persists through EjbService's own proxy. A failure, for instance a unique-key clash
			// when another caller inserted the same key first, is ignored because the reload below
			// reads whatever row now exists.
			EjbService txEjbService = ejbService.getTx();
			try {
				txEjbService.persist(property);
			} catch (Exception e) {
			}
			// Reloads rather than returning the new object, so the caller gets the stored row; the
			// result is still null if nothing was saved.
			property = ejbService.loadByFields(Property.class,
					PropertyService.FIND_PROPERTY_BY_NAME, new Object[] {
						entityId, entityName, name
					});
		}
		return property;
	}
	
	public String getPropertyValue(String entityName, Long entityId, String name) {
		Property property = getProperty(entityName, entityId, name);
		if (property == null) return null;
		return property.getValue();
	}
	
	public List getSystemProperties() {
		return getProperties(Property.SYSTEM, Property.SYSTEM_ID);
	}
	
	public Property getSystemProperty(String name) {
		return getProperty(Property.SYSTEM, Property.SYSTEM_ID, name);
	}
	
	public String getSystemPropertyValue(String name) {
		return getPropertyValue(Property.SYSTEM, Property.SYSTEM_ID, name);
	}
	
	public int getSystemPropertyAsInt(String name, int defaultValue) {
		return getPropertyAsInt(Property.SYSTEM, Property.SYSTEM_ID, name, defaultValue);
	}
	
	/**
	 * entityId is parsed with Long.valueOf, so a non-numeric string throws NumberFormatException
	 * before anything is removed.
	 */
	public void removeProperties(String entityName, String entityId) {
		ejbService.removeByFields(Property.class, FIND_PROPERTY_BY_ENTITY, new Object [] {
			Long.valueOf(entityId), entityName
		});
	}
	
	public void removeProperty(String entityName, String entityId, String name) {
		ejbService.removeByFields(Property.class, FIND_PROPERTY_BY_NAME, new Object[] {
			Long.valueOf(entityId), entityName, name
		});
	}
	
	public void setProperties(String entityName, String entityId, Map properties) {
		// Deleting first makes the map the complete new set, so names absent from it are dropped.
		removeProperties(entityName, entityId);
		Set<String> keys = properties.keySet();
		for (String name : keys) {
			// Values must be Strings; any other type fails this cast partway through, after the
			// old rows have already been removed.
			String value = (String)properties.get(name);
			Property property = new Property();
			property.setEntityName(entityName);
			property.setEntityId(Long.valueOf(entityId));
			property.setName(name);
			property.setValue(value);
			property.persist();
		}
	}
	
	public void setProperty(String entityName, Long entityId, String name, String value) {
		// getProperty inserts a row when none exists, so the merge branch is the usual path; the
		// else branch runs only when the reload inside getProperty found nothing.
		Property property = getProperty(entityName, entityId, name);
		if (property != null) {
			property.setValue(value);
			property.merge();
		} else {
			property = new Property();
			property.setEntityName(entityName);
			property.setEntityId(entityId);
			property.setName(name);
			property.setValue(value);
			property.persist();
		}
	}
	
	public void setSystemProperty(String name, String value) {
		setProperty(Property.SYSTEM, Property.SYSTEM_ID, name, value);
	}
	
}
