package com.gd.magic.util;

import com.gd.magic.RootEntity;

/** an entity that refers to another, for the formatters' tests */
public class Note extends RootEntity {
	protected String text;

	/**
	 * Another Note, which the formatter writes as its id.
	 */
	protected Note parent;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Note getParent() {
		return parent;
	}

	public void setParent(Note parent) {
		this.parent = parent;
	}
}
