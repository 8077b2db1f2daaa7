package com.gd.magic.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.hibernate.HibernateException;

/**
 * Abstract interface for interacting with pooling mechanisms.
 * 
 */

public interface ConnectionProvider {

	/**
	 * Keys looked up in DbDef.getProperties(). C3P0ConnectionProvider reads MIN_POOL_SIZE through
	 * IDLE_CONNECTION_TEST_PERIOD, uses its own default when a key is missing, and passes each
	 * value on under a "c3p0." prefix.
	 */
	public static final String MIN_POOL_SIZE = "minPoolSize";

	public static final String MAX_POOL_SIZE = "maxPoolSize";

	public static final String MAX_IDLE_TIME = "maxIdleTime";

	public static final String MAX_STATEMENTS = "maxStatements";

	public static final String ACQUIRE_INCREMENT = "acquireIncrement";

	public static final String IDLE_CONNECTION_TEST_PERIOD = "idleConnectionTestPeriod";

	public static final String TEST_CONNECTION_ON_CHECKOUT = "testConnectionOnCheckout";

	/**
	 * Close the underlying connection pool.
	 * 
	 * @throws HibernateException
	 *             indicates problem closing connection pool.
	 */
	public void close() throws HibernateException;

	/**
	 * Configure the underlying connection pool.
	 * 
	 * @param def
	 *            contains variable configuration properties.
	 * @throws HibernateException
	 *             indicates problem encountered configuring the underlying
	 *             connection pool.
	 */
	public void configure(DbDef def) throws HibernateException;

	/**
	 * Grab a connection from the pool.
	 * 
	 * @return An SQL connection.
	 * @throws SQLException
	 *             Indicates problem grabbing connection from pool or physical
	 *             connection creation.
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * 
	 * @return datasource
	 */
	public DataSource getDataSource();
}
