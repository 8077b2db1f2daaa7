/*
 * PtItem subclass with one extra field; PtItem queries return it as this type.
 */
package com.gd.magic.ejb3;

public class PtSpecialItem extends PtItem {
	protected String extra;

	public String getExtra() { return extra; }
	public void setExtra(String extra) { this.extra = extra; }
}
