/*
 * Loads database definitions from an XML config file and can write changed definitions back to it.
 * loadConf must run first; it reads the pool provider class, builds a DbDef per database element,
 * validates each one and chooses the current database. The parsed Document is kept in memory, and
 * persistDbDef edits that document and rewrites the whole file. JdbcService owns one instance and
 * reads the definitions and provider name from it.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.encrypt.EncryptText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 数据库配置文件/conf/magicDb.xml（可以通过magicDbFile系统属性指定其他文件），
 * 可以通过magicDb系统属性来设定当前使用的数据库，未设定时以第一个数据库为当前数据库。
 * 
 *
 */
public class JdbcConfig
{
	static Logger logger = Logger
	.getLogger(JdbcConfig.class);
	public static final String CONF_FILE = "/conf/magicDb.xml";

	private Map<String, DbDef> dbDefs = new HashMap<String, DbDef>();
	private DbDef currentDb;
	private SAXReader reader = new SAXReader(); // 非线程安全
	private String poolProvider = null;
	/**
	 * Set only by loadConf and reused by persistDbDef, so persisting needs a successful load
	 * first.
	 */
	private Document document = null;

	public File getConfigFile()
	{
		// The magicDbFile system property overrides the default path; both are resolved as deploy
		// files.
		String configFile = System.getProperty("magicDbFile");
		if(configFile==null)
		{
			configFile = CONF_FILE;
		}
		logger.debug(configFile+" is loaded");
		return MagicFactory.getDeployFile(configFile);
	}
	
	public DbDef getCurrentDb() {
		return currentDb;
	}

	public Map<String, DbDef> getDsDefs() {
		return dbDefs;
	}

	public void loadConf()
	{
		String defaultName = System.getProperty("magicDb");
		try
		{
			File confFile = getConfigFile();
			// 如果还没有配置，则不加载
			if (confFile==null||!confFile.exists())
			{
				// With no config file, nothing is loaded, so currentDb and poolProvider stay null.
				return;
			}
			document = reader.read(confFile);
			Element root = document.getRootElement();
			
			Element pool = (Element)root.selectSingleNode("pool");
			if(pool!=null)
			{
				this.poolProvider = pool.attributeValue("provider");
			}
			if(poolProvider==null)
			{
				// Used when there is no pool element or it lacks a provider attribute.
				poolProvider = C3P0ConnectionProvider.class.getName();
			}
			
			// load the database definitions
			List<Element> dsElements = root.selectNodes("database");
			if(dsElements.size()==0)
			{
				throw new MagicException("没有在magicDb中定义数据库");
			}
			for (Element e : dsElements)
			{

				DbDef dbDef = new DbDef();
				dbDef.setName(e.attributeValue("name"));
				dbDef.setDialect(e.attributeValue("dialect"));
				dbDef.setDriver(e.attributeValue("driver"));
				// Only the exact value true turns encryption on; anything else, or no attribute,
				// means plain text.
				dbDef.setEncryptPwd("true".equals(e.attributeValue("encryptPwd")));
				dbDef.setPassword(e.attributeValue("password"));
				
				if(dbDef.isEncryptPwd())
				{
					// Decrypted before validate, so the DbDef always holds the plain password in
					// memory.
					dbDef.setPassword(EncryptText.decrypt(dbDef.getPassword()));
				}
				dbDef.setUrl(e.attributeValue("url"));
				dbDef.setUsername(e.attributeValue("username"));
				dbDef.setBackupDir(e.attributeValue("backupDir"));
				dbDef.validate();
				List<Element> props = e.selectNodes("property");
				for (Element p : props)
				{
					// Extra property elements are copied as name/value pairs into the definition's
					// Properties.
					dbDef.getProperties().put(p.attributeValue("name"), p.attributeValue("value"));
				}
				//未指定当前数据库，则以第一个为作为当前数据库
				if(currentDb==null)
				{
					currentDb = dbDef;
				}else if(dbDef.getName().equals(defaultName))
				{
					currentDb = dbDef;
				}
				// A duplicate name overwrites the earlier map entry.
				dbDefs.put(dbDef.getName(), dbDef);
			}
			
			logger.debug("use database "+this.currentDb.getName());
		} catch (MagicException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new MagicException(
					"fail to to load /conf/magicDb.xml", e);
		}
	}
	
	//持久化
	public void persistDbDef(DbDef db)
	{
		if(db==null)
		{
			throw new MagicException("数据库配置不能为空");
		}
		db.validate();
		//只允许改变这些内容。
		Element e = (Element)document.getRootElement().selectSingleNode("database[@name='"+db.getName()+"']");
		if(e==null)
		{
			e = document.getRootElement().addElement("database");
		}
		e.addAttribute("name", db.getName());
		e.addAttribute("dialect", db.getDialect());
		e.addAttribute("driver", db.getDriver());
		e.addAttribute("url", db.getUrl());
		e.addAttribute("username", db.getUsername());
		// A null value makes dom4j drop the attribute, so an unencrypted definition leaves no
		// encryptPwd attribute.
		e.addAttribute("encryptPwd", db.isEncryptPwd()?"true":null);
		// The in-memory password is plain text and is encrypted again only when written to the
		// file.
		e.addAttribute("password", db.isEncryptPwd()?EncryptText.encrypt(db.getPassword()):db.getPassword());
		
		// Only the XML file is rewritten; the dbDefs map and currentDb are not changed here.
		writeConfigFile();
		
	}
	
	private void writeConfigFile()
	{
		try{
			OutputFormat of = OutputFormat.createPrettyPrint();
			// The whole document is written with GBK encoding and four-space indentation over the
			// config file.
			of.setEncoding("GBK");
			of.setIndent("    ");
			XMLWriter xw = new XMLWriter(
					new FileOutputStream(
							this.getConfigFile()),of);
			xw.write(document);
			xw.close();
			
		}catch(Exception ex)
		{
			throw new MagicException("写数据库配置文件失败",ex);
		}
	}

	public String getPoolProvider() {
		return poolProvider;
	}

	
}
