/*
 * Holds one parsed import config: the script, its column list, and the source file with its
 * modification time. GeneralImporter caches it.
 */
package com.gd.magic.db;

import com.gd.magic.ViewObject;

import java.io.File;
import java.util.List;

/**
 * 配置在xml文件中的导入数据配置。
 *
 */
public class ImportDataConfig implements ViewObject{
	String script;
	List<ImportColumn> columns;
	File file; //源文件。
	/**
	 * The file's modification time at load; a mismatch with the file's current time makes
	 * loadConfig reparse it.
	 */
	long lastModified;
	
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public List<ImportColumn> getColumns() {
		return columns;
	}
	public void setColumns(List<ImportColumn> columns) {
		this.columns = columns;
	}
}
