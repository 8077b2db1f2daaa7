/*
 * Builds a c3p0 connection pool from a DbDef and hands out its connections. configure must run
 * first: it loads the JDBC driver class, reads six pool settings from the definition's properties
 * with defaults, and wraps an unpooled data source for the URL, user and password in a pooled one.
 * getConnection and getDataSource then use that pool, and close destroys it.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.util.PropertiesHelper;

/**
 * Connection provider for c3p0.
 * 
 */
public class C3P0ConnectionProvider implements ConnectionProvider {

	private static final Log log = LogFactory
			.getLog(C3P0ConnectionProvider.class);

	private DataSource dataSource;

	/**
	 * Failures to destroy the pool are only logged, so close does not throw.
	 */
	@Override
	public void close() {
		try {
			DataSources.destroy(dataSource);
		} catch (SQLException sqle) {
			log.warn("could not destroy C3P0 connection pool", sqle);
		}
	}

	@Override
	public void configure(DbDef def) throws HibernateException {
		
		// load the JDBC driver
		try {
			// Loading the driver class lets it register with DriverManager before the unpooled
			// source opens connections; a missing class is wrapped in MagicException, outside the
			// HibernateException handling below.
			Class.forName(def.getDriver());
		} catch (ClassNotFoundException e) {
			throw new MagicException(e);
		}

		try {

			// Each setting falls back to a default when absent: min pool size 2, max pool size
			// 200, max idle time 5000, statements 100, acquire increment 2 and idle test period
			// 300.
			Integer minPoolSize = PropertiesHelper.getInteger(MIN_POOL_SIZE, def
					.getProperties());
			if (minPoolSize == null){
				minPoolSize = 2;
            }

			Integer maxPoolSize = PropertiesHelper.getInteger(MAX_POOL_SIZE, def
					.getProperties());
			if (maxPoolSize == null){
				maxPoolSize = 200;
            }

			Integer maxIdleTime = PropertiesHelper.getInteger(MAX_IDLE_TIME, def
					.getProperties());
			if (maxIdleTime == null){
				maxIdleTime = 5000;
            }

			Integer maxStatements = PropertiesHelper.getInteger(MAX_STATEMENTS, def
					.getProperties());
			if (maxStatements == null) {
				maxStatements = 100;
			}

			Integer acquireIncrement = PropertiesHelper.getInteger(
					ACQUIRE_INCREMENT, def.getProperties());
			if (acquireIncrement == null){
				acquireIncrement = 2;
            }

			Integer idleConnectionTestPeriod = PropertiesHelper
					.getInteger(IDLE_CONNECTION_TEST_PERIOD, def
							.getProperties());
			if (idleConnectionTestPeriod == null){
				idleConnectionTestPeriod = 300;
            }

			Properties properties = new Properties();
			// Keys get the c3p0. prefix, e.g. minPoolSize becomes c3p0.minPoolSize, and
			// initialPoolSize is set equal to the minimum.
			setPoolProperty("c3p0." + MIN_POOL_SIZE, properties,
					minPoolSize);
			setPoolProperty("c3p0." + MAX_POOL_SIZE, properties,
					maxPoolSize);
			setPoolProperty("c3p0." + MAX_IDLE_TIME, properties,
					maxIdleTime);
			setPoolProperty("c3p0." + MAX_STATEMENTS, properties,
					maxStatements);
			setPoolProperty("c3p0." + ACQUIRE_INCREMENT,
					properties, acquireIncrement);
			setPoolProperty("c3p0." + IDLE_CONNECTION_TEST_PERIOD,
					properties, idleConnectionTestPeriod);

			// initialPoolSize, i.e. the number of Connections a pool should
			// begin be populated with
			properties.put("c3p0.initialPoolSize", String
					.valueOf(minPoolSize).trim());

			// Any failure while reading the settings or building the pool is logged as fatal and
			// rethrown as HibernateException.
			dataSource = DataSources.pooledDataSource(DataSources
					.unpooledDataSource(def.getUrl(), def.getUsername(),
							def.getPassword()), properties);

		} catch (Exception e) {
			log.fatal("could not instantiate C3P0 connection pool", e);
			throw new HibernateException(
					"Could not instantiate C3P0 connection pool", e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Skips null values; with the defaults above, every value that configure passes is non-null.
	 */
	private void setPoolProperty(String name, Properties properties,
			Integer value) {
		if (value != null) {
			properties.put(name, String.valueOf(value).trim());
		}
	}

}
