/*
 * Owner entity with a unique name and a set of PtItem; EjbServiceTest relies on both.
 */
package com.gd.magic.ejb3;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** test entities: PtOwner (unique name, one-to-many) - PtItem (many-to-one) - PtSpecialItem (subclass); PtCode (assigned id) */
public class PtOwner extends RootEntity {
	/**
	 * Declares items as a one-to-many set of PtItem, filled when an owner is loaded.
	 */
	public static final Map hasMany = Collections.singletonMap("items", PtItem.class);

	/**
	 * A second owner with the same name fails at commit with DupDataException.
	 */
	@Column(unique = true, size = 40)
	protected String name;

	protected Set<PtItem> items = new HashSet<PtItem>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Set<PtItem> getItems() { return items; }
	public void setItems(Set<PtItem> items) { this.items = items; }
}
