/*
 * Settings for one URL extension: ext is the template file extension it maps to, and bscache turns
 * on If-Modified-Since handling.
 */
package com.gd.web.template;

public class TemplateDef {
	private String ext;
	private String urlext;
	private boolean bscache;
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public String getUrlext() {
		return urlext;
	}
	public void setUrlext(String urlext) {
		this.urlext = urlext;
	}
	public boolean isBscache() {
		return bscache;
	}
	public void setBscache(boolean bscache) {
		this.bscache = bscache;
	}
	
	
}
