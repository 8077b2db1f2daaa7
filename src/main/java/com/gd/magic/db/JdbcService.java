/*
 * Gives JDBC connections and data sources for databases named in JdbcConfig, or for the current
 * one when no name is given. It creates one ConnectionProvider per database name on first use and
 * caches it. onCreate loads the config and sets a flag used when binding string parameters.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.ServiceLifecyle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 简单jdbc服务，提供数据源配置和连接池。
 * 
 *
 */
public class JdbcService implements ServiceLifecyle
{

	private JdbcConfig config = new JdbcConfig();
	private Map<String, ConnectionProvider> providers = new HashMap<String, ConnectionProvider>();
	/**
	 * Set from the current database's dialect in onCreate.
	 */
	private boolean oracle = false;
	public Connection getConnection() throws SQLException
	{
		return getConnection(null);
	}

	public Connection getConnection(String dbName) throws SQLException
	{
		DbDef dbDef = this.getDbDef(dbName);
		if(dbDef==null)
		{
			throw new MagicException("database "+dbName+" not defined");
		}
		return this.getProvider(dbDef).getConnection();
	}
	
	public DbDef getCurrentDb()
	{
		return this.getDbDef(null);
	}

	public DataSource getDataSource()
	{
		return getDataSource(null);
	}

	public DataSource getDataSource(String dbName)
	{
		DbDef dbDef = this.getDbDef(dbName);
		if(dbDef==null)
		{
			throw new MagicException("database "+dbName+" not defined");
		}

		return this.getProvider(dbDef).getDataSource();
	}

	public DbDef getDbDef(String dbName)
	{
		// A null name means the current database; an unknown name gives null, which callers turn
		// into an exception.
		return dbName == null ? config.getCurrentDb() : config.getDsDefs()
				.get(dbName);
	}
	

	/**
	 * Checks the cache, then checks again inside the lock, so concurrent first calls for one name
	 * create only one provider.
	 */
	protected ConnectionProvider getProvider(DbDef dbDef)
	{
		ConnectionProvider provider = providers.get(dbDef.getName());
		if (provider == null)
		{
			synchronized (providers)
			{
				provider = providers.get(dbDef.getName());
				if (provider == null)
				{
					try
					{
						// The class named by the config's pool provider is loaded through the
						// thread's context class loader, and a new instance is created for each
						// database name.
						provider = (ConnectionProvider) (Thread
								.currentThread().getContextClassLoader()
								.loadClass(config.getPoolProvider()))
								.newInstance();
					} catch (Exception e)
					{
						throw new MagicException(e);
					}
					provider.configure(dbDef);
					providers.put(dbDef.getName(), provider);
				}
			}

		}
		return provider;
	}

	@Override
	public void onCreate()
	{

		// Only one database instance is assumed: only the current database's dialect sets the
		// flag, which setCharValue then applies to every statement.
		config.loadConf();
		//只假设一个数据库实例
		DbDef dbDef = this.getCurrentDb();
		if(dbDef!=null)
		{
			//判断是否是使用oracle的数据库
			oracle = dbDef.getDialect().toLowerCase().contains("oracle");
		}
	}

	@Override
	public void onShutdown()
	{
		

	}

	/**
	 * Writes the definition to the config file; a provider already cached under that name is kept
	 * as it is.
	 */
	public void persistDbDef(DbDef dbDef)
	{
		config.persistDbDef(dbDef);
	}
	//oracle下以CHAR类型设置字符串参数
	public void setCharValue(PreparedStatement pst,int index,String value) throws SQLException
	{
		// When the dialect contains oracle, the value is bound as CHAR; otherwise setString is
		// used.
		if(oracle)
		{
			pst.setObject(index, value,Types.CHAR);
		}else
		{
			pst.setString(index, value);
		}
	}
}
