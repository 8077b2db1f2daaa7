/*
 * Plain bean holding backup settings, exposed as a ViewObject through getters and setters. It
 * keeps one local directory, plus a host, a remote directory, a user and a password for each of
 * two FTP servers. The database name field has no accessor and is reached only from inside the
 * package.
 */
package com.gd.magic.db;

import com.gd.magic.ViewObject;

/**
 * 备份设置:本地目录和两个FTP服务器
 */
public class BackupConfig implements ViewObject {
	/** 数据库SID */
	String dbName;

	private String localDir;
	/**
	 * Fields ending in 1 describe the first FTP server and those ending in 2 the second. The two
	 * groups have the same shape and are set independently.
	 */
	private String ftp1;
	private String remoteDir1;
	private String user1;
	private String password1;
	private String ftp2;
	private String remoteDir2;
	private String user2;
	private String password2;

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public String getFtp1() {
		return ftp1;
	}

	public void setFtp1(String ftp1) {
		this.ftp1 = ftp1;
	}

	public String getRemoteDir1() {
		return remoteDir1;
	}

	public void setRemoteDir1(String remoteDir1) {
		this.remoteDir1 = remoteDir1;
	}

	public String getUser1() {
		return user1;
	}

	public void setUser1(String user1) {
		this.user1 = user1;
	}

	public String getPassword1() {
		return password1;
	}

	public void setPassword1(String password1) {
		this.password1 = password1;
	}

	public String getFtp2() {
		return ftp2;
	}

	public void setFtp2(String ftp2) {
		this.ftp2 = ftp2;
	}

	public String getRemoteDir2() {
		return remoteDir2;
	}

	public void setRemoteDir2(String remoteDir2) {
		this.remoteDir2 = remoteDir2;
	}

	public String getUser2() {
		return user2;
	}

	public void setUser2(String user2) {
		this.user2 = user2;
	}

	public String getPassword2() {
		return password2;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}
}
