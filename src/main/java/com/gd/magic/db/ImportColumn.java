/*
 * Pairs a column's name, used as a row-map key for import scripts, with its display title.
 */
package com.gd.magic.db;

import com.gd.magic.ViewObject;

/*
 * 数据导入时所需要的数据列名。
 */
public class ImportColumn implements ViewObject {
	String name; //数据列名
	String title; //标题名
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
}
