/*
 * Entity on the many side of PtOwner's items, with a label the tests query and bulk-update.
 */
package com.gd.magic.ejb3;

import com.gd.magic.RootEntity;

public class PtItem extends RootEntity {
	protected PtOwner owner;

	protected String label;

	public PtOwner getOwner() { return owner; }
	public void setOwner(PtOwner owner) { this.owner = owner; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
}
