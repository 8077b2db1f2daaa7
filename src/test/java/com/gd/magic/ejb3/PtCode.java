/*
 * Entity whose id the caller sets before persist, with one text field.
 */
package com.gd.magic.ejb3;

import com.gd.magic.AssignedIdEntity;

public class PtCode extends AssignedIdEntity {
	protected String text;

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
