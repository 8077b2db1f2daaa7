/*
 * Holds one database definition from the database config file: connection settings, dialect, a
 * backup directory, extra driver properties and whether the stored password is encrypted.
 * JdbcConfig fills it from XML, calls validate, and can later write it back. JdbcService uses it
 * to pick and configure a connection provider.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;

import java.util.Properties;

public class DbDef {
	private String name; //数据库在配置文件中的名字，必须唯一
	private String dialect;
	private String driver; //驱动类
	private String url;
	private String username;
	private String password;
	private String backupDir;
	/**
	 * Starts as an empty Properties, so loadConf can add property entries through getProperties()
	 * without creating it first.
	 */
	private Properties properties = new Properties();
	private boolean encryptPwd = false;
	
	/**
	 * Order matters: the password is set to empty before the required fields are checked, so a
	 * definition with no password passes. Dialect and backupDir may stay null.
	 */
	void validate()
	{
		if(password==null)
		{
			password = "";
		}
		if(name==null)
		{
			throw new MagicException("数据库配置的name属性不能为空");
		}
		if(driver==null)
		{
			throw new MagicException("数据库配置的driver属性不能为空");
		}
		if(url==null)
		{
			throw new MagicException("数据库配置的url属性不能为空");
		}
		if(username==null)
		{
			throw new MagicException("数据库配置的username属性不能为空");
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDialect() {
		return dialect;
	}

	public void setDialect(String dialect) {
		this.dialect = dialect;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public boolean isEncryptPwd() {
		return encryptPwd;
	}

	public void setEncryptPwd(boolean encryptPwd) {
		this.encryptPwd = encryptPwd;
	}

	

}
