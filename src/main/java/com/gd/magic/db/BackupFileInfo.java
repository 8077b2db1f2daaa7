/*
 * Bean describing one backup file for display as a ViewObject. It holds when the backup was taken,
 * a type string, the data file and log file names, and the size, each reached through a getter and
 * a setter.
 */
package com.gd.magic.db;

import com.gd.magic.ViewObject;

import java.util.Date;

/**
 * 备份文件的信息
 */
public class BackupFileInfo implements ViewObject {
	private Date backupTime;
	private String type;
	private String fileName;
	private String logFileName;
	/**
	 * Kept as a long so values beyond the int range fit.
	 */
	private long size;

	public Date getBackupTime() {
		return backupTime;
	}

	public void setBackupTime(Date backupTime) {
		this.backupTime = backupTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
