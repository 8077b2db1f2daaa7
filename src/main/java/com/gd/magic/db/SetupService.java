/*
 * Prepares the application's database: it can empty the current database, write or run table DDL
 * gathered from schema provider methods, and load initial data from an XML list of data files. All
 * methods share the JdbcService current DbDef and the EjbService connection and configuration.
 * dropDatabase, genSchema and initData set hbm2ddl.auto to none, start the Groovy loader and open
 * the database before their main work. initData runs every configured init-db action first, then
 * imports each listed file in document order and reports progress. Connection settings come from a
 * fixed list of supported databases, are persisted through JdbcService, and can be checked with a
 * plain JDBC connection.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.db.ddl.MySchemaExport;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.kernel.InitDataDef;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.progress.ProgressService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 系统初始化服务，主要功能包括：
 * 设定服务器数据库连接
 * 生成数据库脚本
 * 加载初始化数据
 * 
 */
public class SetupService {

	/**
	 * Picks the action from the first argument: genSchema writes DDL, dropDB empties the database,
	 * and dropAndInitDB drops, rebuilds tables and loads data from the second argument. Any other
	 * first argument is taken as the init file name. With no arguments, or dropAndInitDB alone,
	 * initData gets null and uses its default file.
	 */
	public static void main(String[] args) throws Exception {
		SetupService setupService = MagicFactory.getProxy(SetupService.class);
        if (args.length > 0 && args[0].equals("genSchema")) {
        	setupService.genSchema();
        } else if (args.length > 0 && args[0].equals("dropDB")) {
        	setupService.dropDatabase();
        } else if (args.length > 0 && args[0].equals("dropAndInitDB")) {
        	setupService.dropAndCreate();
        	setupService.initData(args.length>1?args[1]:null);
        } else {
        	setupService.initData(args.length>0?args[0]:null);
        }
	}
	/**
	 * These services are fetched once per instance from MagicFactory and shared by every method
	 * below.
	 */
	static Logger logger = Logger.getLogger(SetupService.class);
	JdbcService jdbcService =  MagicFactory.getService(JdbcService.class);
	EjbService ejbService = MagicFactory.getService(EjbService.class);
	ProgressService progressService = MagicFactory.getService(ProgressService.class);
	GroovyService groovyService = MagicFactory.getService(GroovyService.class);
	
    public DbDef currentDbDef() {
    	return jdbcService.getCurrentDb();
    }

    /**
     * 删除数据库并重新生成表结构
     * @throws Exception
     */
    public void dropAndCreate() throws Exception {
    	// The database is emptied first, so the export builds tables in an empty schema; the flags
    	// differ from genSchema only in the second argument.
    	dropDatabase();
    	MySchemaExport export = buildSchemaExport();
        export.execute(true,true,false,true);
    }
    
    public void dropDatabase() throws Exception {
    	System.setProperty("hibernate.hbm2ddl.auto", "none");
    	groovyService.startLoader();
    	ejbService.openDb();

    	DbDef dbDef = jdbcService.getCurrentDb();
    	String dialect = dbDef.getDialect();
    	Connection c = ejbService.currentConnection();
		Statement stmt = null;
		ResultSet rs = null;
    	try {	
			stmt = c.createStatement();
	    	// Dialects are matched by exact class name; any other dialect only logs a warning and
	    	// returns without dropping anything or throwing.
	    	if ( dialect.equals( "org.hibernate.dialect.MySQLDialect" ) ) {
	    		String url = dbDef.getUrl();
	    		if (url.indexOf('?') >= 0) url = url.substring(0, url.indexOf('?'));
	    		final String catalog = url.substring(url.lastIndexOf("/") + 1);
	    		logger.debug("Start dropping " + catalog);
	    		stmt.execute("DROP DATABASE "+catalog);
	    		logger.debug("Start re-creating  " + catalog);
	    		stmt.execute("CREATE DATABASE "+catalog);
	    		// USE points the open connection at the newly created catalog, so later statements
	    		// on it run there.
	    		stmt.execute("USE "+catalog);
	    	} else if ( dialect.equals( "org.hibernate.dialect.OracleDialect" ) ) {
	    		DatabaseMetaData meta = c.getMetaData();
	    		final String[] TYPES = { "TABLE" };
	    		final String schema = dbDef.getUsername();
	    		// The Oracle schema is the upper-cased login user, and only tables whose names
	    		// start with DICT_ or TBL_ are dropped.
	    		rs = meta.getTables(null, schema.toUpperCase(), null, TYPES);
	    		while (rs.next()) {
	    			final String name = rs.getString("TABLE_NAME").trim().toUpperCase();
	    			if (name.startsWith("DICT_") || name.startsWith("TBL_")) {
		    			logger.debug("DROP TABLE "+name+" CASCADE CONSTRAINTS");
		    			stmt.execute("DROP TABLE "+name+" CASCADE CONSTRAINTS");
	    			}
	    		}
	    		final String[] TYPESSEQ = { "SEQUENCE" };
	    		// Unlike tables, every sequence in the schema is dropped, with no prefix filter.
	    		rs = meta.getTables(null, schema.toUpperCase(), null, TYPESSEQ);
	    		while (rs.next()) {
	    			final String name = rs.getString("TABLE_NAME").trim().toUpperCase();
	    			logger.debug("DROP SEQUENCE "+name);
	    			stmt.execute("DROP SEQUENCE "+name);
	    		}
	    	} else if ( dialect.equals( "org.hibernate.dialect.DB2Dialect" ) ) {
	    		DatabaseMetaData meta = c.getMetaData();
	    		final String[] TYPES = { "TABLE" };
	    		final String username = dbDef.getUsername();
	    		rs = meta.getTables(null, username.toUpperCase(), null, TYPES);
	    		while (rs.next()) {
	    			final String name = rs.getString("TABLE_NAME").trim().toUpperCase();
	    			// Same prefix filter as Oracle, but the DB2 statement is a plain DROP TABLE.
	    			if (name.startsWith("DICT_") || name.startsWith("TBL_")) {
		    			logger.debug("DROP TABLE "+name+" CASCADE CONSTRAINTS");
		    			stmt.execute("DROP TABLE "+name);
	    			}
	    		}
	    	} else {
	    		logger.warn("Unknown Database...aborting.");
	    	}
			logger.debug("Finish clearing Database.");
		} catch (SQLException e) {
			// SQL failures from any branch reach the caller as MagicException; the finally block
			// still closes the statement and result set and ignores close errors.
			throw new MagicException(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
    }
    
    /**
     * For each schema name, runs that schema's no-argument method on its service proxy and expects
     * a Map back. Its optional drops and creates collections are added in schema order, and a
     * missing or null key is skipped. The DDL file is named after the current DbDef, e.g.
     * schema_Oracle.sql.
     */
    private MySchemaExport buildSchemaExport() throws Exception {
    	groovyService.startLoader();
    	ejbService.openDb();
    	List creates = new ArrayList();
    	List drops = new ArrayList();
    	for (String schemaName : MagicFactory.getHelper().getSchemas()) {
    		ServiceHelper sh = MagicFactory.getService(ServiceHelper.class);
    		MethodDef md = sh.getMethodDef(schemaName);
			Object bean = MagicFactory.getProxy(
					md.getServiceDef().getService());
			Map map = (Map) md.getMethod().invoke(
					bean, (Object[])null);
			if (map.get("drops")!=null) drops.addAll((Collection)map.get("drops"));
			if (map.get("creates")!=null) creates.addAll((Collection)map.get("creates"));
    	}
		MySchemaExport export = new MySchemaExport(drops, creates, ejbService.getConfiguration());
    	export.setOutputFile("schema_"+currentDbDef().getName()+".sql");
		return export;
    }
    
	public void genSchema() throws Exception {
    	System.setProperty("hibernate.hbm2ddl.auto", "none");
    	MySchemaExport export = buildSchemaExport();
		export.execute(true,false,false,true);
	}

    List supportedDbs = new ArrayList();
	/**
	 * Fills the list with three default entries on the first call only; later calls return the
	 * same shared list.
	 */
	public List getSupportedDb() {
		if (supportedDbs.isEmpty()) {
	        DbDef dbDef = new DbDef();
	        dbDef.setName("Oracle");
	        dbDef.setDialect("net.sf.hibernate.dialect.OracleDialect");
	        dbDef.setDriver("oracle.jdbc.driver.OracleDriver");
	        dbDef.setUrl("jdbc:oracle:thin:@localhost:1521:orcl");
	        dbDef.setUsername("sa");
	        DbDef dbDef2 = new DbDef();
	        dbDef2.setName("SQLServer");
	        dbDef2.setDialect("net.sf.hibernate.dialect.SybaseDialect");
	        dbDef2.setDriver("weblogic.jdbc20.mssqlserver4.Driver");
	        dbDef2.setUrl("jdbc20:weblogic:mssqlserver4:localhost:1433?db=smice;weblogic.codeset=gb2312");
	        dbDef2.setUsername("sa");
			DbDef dbDef3 = new DbDef();
			dbDef3.setName("hsql");
			dbDef3.setDialect("net.sf.hibernate.dialect.HSQLDialect");
			dbDef3.setDriver("org.hsqldb.jdbcDriver");
			dbDef3.setUrl("jdbc:hsqldb:hsqldb");
			dbDef3.setUsername("sa");
	        supportedDbs.add(dbDef);
	        supportedDbs.add(dbDef2);
	        supportedDbs.add(dbDef3);
		}
    	return supportedDbs;
    }
	
	/**
	 * 对当前的数据库初始化数据，主要用于初始化支持完整数据模型的数据文件。
	 * <p>
	 * 支持多个文件的导入。
	 * 
	 * @param fName
	 *            数据文件的名字
	 * @throws MagicException
	 *             如果任何环节发生问题，均抛出异常
	 */
	public void initData(String fName) throws Exception {
		System.setProperty("hibernate.hbm2ddl.auto", "none");
		groovyService.startLoader();
		ejbService.openDb();
    	// With no name given, the default manifest init/test/init.xml is used.
    	if (fName==null) fName = "init/test/init.xml";
		// 初始化文件
		logger.debug("初始化数据，数据文件:" + fName);
		InputStream fip = MagicFactory.getDeployFileStream(fName);
		if (fip == null) {
			throw new MagicException("初始化文件"+fName+"不存在");
		}
		// Data file paths are resolved relative to the manifest's folder: init/test/init.xml gives
		// init/test/, while a name without '/' gives an empty prefix.
		String basePath = fName.substring(0, fName.lastIndexOf("/")+1);
		// 不解析外部实体
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The reader is an instance field, so the entity features above are set on it again before
		// each read.
		Document doc = saxReader.read(fip);
		List initDataDefs = readInitDataDefs(doc.getRootElement());
		groovyService.startLoader();
		Long taskId = progressService.init(logger,"清除旧的Magic环境");
		GeneralImporter importer = MagicFactory.getService(GeneralImporter.class);
		progressService.update(logger,taskId,5,"检查数据库连接");
		long t1 = System.currentTimeMillis();
		// Every init-db action runs before any data file is imported; each is a no-argument method
		// called on its service proxy.
		for (String initDbAction : MagicFactory.getHelper().getInitDbs()) {
			logger.debug("execute "+initDbAction+"......");
			ServiceHelper sh = MagicFactory.getService(ServiceHelper.class);
			MethodDef md = sh.getMethodDef(initDbAction);
			Object bean = MagicFactory.getProxy(
					md.getServiceDef().getService());
			md.getMethod().invoke(
					bean, (Object[])null);
		}
		// Spreads 70 progress points over the files, starting at 25: with 4 files the step is 17
		// and the positions are 42, 59, 76 and 93. An empty list uses a divisor of 1 and the loop
		// does not run.
		int step = 70 / (initDataDefs.isEmpty()?1:initDataDefs.size());
		int currentPos = 25;
		ImportResult importResult;
		for (Iterator iter = initDataDefs.iterator();iter.hasNext();) {
			InitDataDef def = (InitDataDef)iter.next();
			currentPos = currentPos + step;
			importResult = importer.importDataFile(
					basePath + def.getFile());
			// The first failed import stops the run, so later files are not imported and progress
			// never reaches 100.
			if (importResult.getError()!=null)
				throw importResult.toException();
			progressService.update(logger, taskId, currentPos, "初始化["+def.getText()+"]成功");
		}
		long t2 = System.currentTimeMillis();
		progressService.update(logger, taskId, 100, "初始化数据完成，耗时"+(t2-t1)+"毫秒"
				);
	}
	
	SAXReader saxReader = new SAXReader();

	/**
	 * Saves the current DbDef before shutdown, loads the default data with the server stopped,
	 * restarts it and then persists the saved DbDef. If initData throws, the restart and the
	 * persist step do not run.
	 */
	public String initSystem() throws Exception {
		DbDef oldDbDef = currentDbDef();
		MagicFactory.shutdownServer();
		initData(null);
		MagicFactory.startServer();
		jdbcService.persistDbDef(oldDbDef);
		return "";
	}
	
	/**
	 * Reads the root's initData child elements in document order; text and file are both required
	 * on each one, and no such children gives an empty list.
	 */
	private List readInitDataDefs(Element root) {
		List initDataNodes = root.selectNodes("initData");
		List initDataDefs = new ArrayList(initDataNodes.size());
		for (Iterator iter = initDataNodes.iterator();iter.hasNext();) {
			Element node = (Element)iter.next();
			InitDataDef def = new InitDataDef();
			def.setText(node.attributeValue("text"));
			def.setFile(node.attributeValue("file"));
			if (def.getText()==null||def.getFile()==null) {
				throw new MagicException("initData的text和file都不能为空");
			}
			initDataDefs.add(def);
		}
		return initDataDefs;
	}
	
	/**
	 * Looks the name up in the supportedDbs field, which getSupportedDb fills, so no name matches
	 * before that call. On a match, the entry's dialect, driver and URL overwrite the caller's
	 * values, and its username is used only when the caller gave none. For example, hsql gets
	 * org.hsqldb.jdbcDriver and jdbc:hsqldb:hsqldb.
	 */
	public void selectDbDef(DbDef def) {
		if (def==null||def.getName()==null) 
			throw new MagicException("数据库名称不能为空");
		boolean supported = false;
		DbDef supportedDef = null;
		for (int i=0;i<supportedDbs.size();i++) {
			supportedDef = (DbDef)supportedDbs.get(i);
			if (supportedDef.getName().equals(def.getName())) {
				supported=true;
				break;
			}
		}
		if (!supported) throw new MagicException("目前不支持数据库"+def.getName());
		def.setDialect(supportedDef.getDialect());
		def.setDriver(supportedDef.getDriver());
		def.setUrl(supportedDef.getUrl());
		if (def.getUsername()==null) def.setUsername(supportedDef.getUsername());
	}

	/**
	 * Only the name is checked before the definition is persisted; the other fields are stored as
	 * given.
	 */
	public void setupDbDef(DbDef def) {
		if (def==null||def.getName()==null) 
			throw new MagicException("数据库名称不能为空");
		jdbcService.persistDbDef(def);
	}
	
	/**
	 * Success needs both a login and the right to create tables. The drop of table test may fail,
	 * for instance when it does not exist, and that failure is ignored. A test table is left in
	 * place afterwards, and any other failure comes back as MagicException.
	 */
	public void testConnection(DbDef def) {
		Connection con = null;
		try {
			Class.forName(def.getDriver());
			con = DriverManager.getConnection(def.getUrl(),
				def.getUsername(), def.getPassword());
			Statement stat = con.createStatement();
			try {
				stat.execute("drop table test");
			} catch (Exception e) {
			}
			stat.execute("create table test (t1 int)");
		} catch (Exception e) {
			throw new MagicException("测试数据库连接时发生错误", e);
		} finally {
			if (con!=null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}		
	}

}
