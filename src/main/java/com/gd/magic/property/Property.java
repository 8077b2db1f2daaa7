/*
 * Persisted name/value pair attached to any entity, identified by entity name and numeric id;
 * system-wide settings use the name "system" with id -1. A unique uniqueId column is built from
 * those three parts when the row is first saved, so the database rejects a second row for the same
 * key.
 */
package com.gd.magic.property;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

public class Property extends RootEntity {
	
	public static final String SYSTEM = "system";
	
	public static final Long SYSTEM_ID = new Long(-1);

	protected Long entityId;
	
	@Column(size=32)
	protected String entityName;
	
	@Column(size=64)
	protected String name;
	
	@Column(size=128)
	protected String value;
	
	// entityName_entityId_name: 32 + 1 + 20 + 1 + 64
	@Column(unique=true, size=118)
	protected String uniqueId;

	public String getUniqueId() {
		return this.uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public void preUpdate(boolean isNew) {
		if (isNew) {
			// Built only for new rows, so later changes to entityName, entityId or name leave it
			// as it was; a null entityId appears as the text null.
			uniqueId = entityName + '_' + entityId + '_' + name;
		}
		// The parent hook still runs, after the key has been set.
		super.preUpdate(isNew);
	}
}
