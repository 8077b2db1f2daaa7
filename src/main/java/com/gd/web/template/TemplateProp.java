/*
 * Per-template cache entry: modification time and resolved layout path, or null.
 */
package com.gd.web.template;

public class TemplateProp {
	long lastModified;
	String layoutName;
	
}
