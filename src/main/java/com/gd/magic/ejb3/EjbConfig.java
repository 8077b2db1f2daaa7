/*
 * Builds and holds the Hibernate configuration and session factory for the entity classes. Each
 * public getter first calls loadIfNeeded. loadConf then creates a DynaConfiguration, gives it
 * properties merged from a classpath file, the JDBC service's current database and a system
 * property, and registers entity classes. getFactory builds the SessionFactory once under the
 * shared lock. reconfig adds dynamic classes and clears the factory, so the next getFactory call
 * rebuilds it. Classes passed to initDynaClasses take effect only if they arrive before loadConf
 * has run.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.db.DbDef;
import com.gd.magic.db.JdbcService;
import com.gd.magic.groovy.DynaConfiguration;
import com.gd.magic.kernel.AbstractConfig;
import com.gd.magic.kernel.MetaService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * EJB的配置管理，从实体类列表构建Hibernate的SessionFactory
 */
public class EjbConfig extends AbstractConfig {
    public final static Logger logger = Logger.getLogger(EjbConfig.class);

    /**
     * Volatile so the unlocked null check in getFactory sees a factory fully published by another
     * thread; reconfig resets it to null to force a rebuild.
     */
    private volatile SessionFactory sessionFactory;
    /**
     * Stays null until loadConf creates it; initDynaClasses uses that null to decide whether
     * queued classes can still be registered.
     */
    private DynaConfiguration dynaConfig;

    /**
     * Classes queued before loading; loadConf registers them after all MetaService classes.
     */
    Collection<Class> dynaClasses = new ArrayList<Class>();

    public Class getClassBySimpleName(String classShort) {
        loadIfNeeded();
        return dynaConfig.getClassBySimpleName(classShort);
    }

    public Configuration getConfiguration() {
        loadIfNeeded();
        return dynaConfig;
    }

    /**
     * The outer null check skips locking once a factory exists, and the inner check stops two
     * threads that both saw null from building twice. A failed build is wrapped in MagicException
     * and leaves the field null, so a later call tries again.
     */
    public SessionFactory getFactory() {
        loadIfNeeded();
        if (sessionFactory == null) {
            synchronized (lock) {
                if (sessionFactory == null) {
                    // Installs the dynamic loader as the calling thread's context class loader
                    // before building and leaves it installed afterwards.
                    Thread.currentThread().setContextClassLoader(MagicFactory.getDynaLoader());

                    try {
                        long start = System.currentTimeMillis();

                        logger.debug("开始初始化Hibernate引擎");
                        sessionFactory = dynaConfig.buildFactory();
                        long fin = System.currentTimeMillis();
                        logger.debug("初始化Hibernate引擎成功,耗时" + (fin - start) + "ms");
                    } catch (Throwable e) {
                        throw new MagicException("初始化Hibernate引擎失败", e);
                    }
                }
            }
        }
        if (sessionFactory == null) {
            logger.debug("return a null factory");
        }
        return sessionFactory;
    }

    /**
	 * 加载Hibernate配置
	 */
    private Properties buildHibernateProperties() {
        // Precedence, lowest first: hibernate.properties, then the current database's settings,
        // then the hbm2ddl system property.
        Properties properties = new Properties();
        //先从hibernate.properties中读取,优先级最低
        InputStream is;
        // The file is optional; without it, the properties start empty. The stream is closed
        // whether or not loading fails.
        if ((is = EjbConfig.class.getResourceAsStream("/hibernate.properties")) != null) {
            try {
                properties.load(is);
            } catch (Exception e) {
                throw new RuntimeException("could not load hibernate.properties");
            } finally {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        //从Jdbc中得到默认数据库
        DbDef currentDb = MagicFactory.getService(JdbcService.class).getCurrentDb();
        // These five keys always overwrite the file's values, so the connection settings come from
        // the JdbcService's current database.
        properties.setProperty("hibernate.dialect", currentDb.getDialect());
        properties.setProperty("hibernate.connection.driver_class", currentDb.getDriver());
        properties.setProperty("hibernate.connection.url", currentDb.getUrl());
        properties.setProperty("hibernate.connection.username", currentDb.getUsername());
        properties.setProperty("hibernate.connection.password", currentDb.getPassword());


        //MySQL未指定隔离级别时，默认使用读已提交(2)
        boolean isMysql = currentDb.getDialect().toLowerCase().contains("mysql");
        // An isolation value from the file wins. Otherwise a dialect name containing "mysql" in
        // any letter case gets 2, the JDBC read-committed level.
        if (isMysql && properties.getProperty("hibernate.connection.isolation") == null) {
            properties.setProperty("hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED));
        }
        //系统属性覆盖hbm2ddl设置，none表示移除
        String ddl = System.getProperty("hibernate.hbm2ddl.auto");
        // For example, -Dhibernate.hbm2ddl.auto=none deletes the key entirely, any other value
        // replaces the file's value, and an unset property leaves the file's value alone.
        if ("none".equals(ddl)) {
            properties.remove("hibernate.hbm2ddl.auto");
        } else if (ddl != null) {
            properties.setProperty("hibernate.hbm2ddl.auto", ddl);
        }
        return properties;
    }

    public Object getSingleObject(String classShort) {
        loadIfNeeded();
        return dynaConfig.getSingleObject(classShort);
    }

    /**
     * Once dynaConfig exists, loadConf has already consumed the queue, so late classes are only
     * logged and never registered.
     */
    public void initDynaClasses(Collection<Class> classes) {
        if (dynaConfig == null) {
            dynaClasses.addAll(classes);
        } else {
            logger.warn("no use adding dyna classes:");
            for (Class entityClass : classes) {
                logger.warn("    " + entityClass.getName());
            }
        }
    }

    @Override
    public void loadConf() {
        dynaConfig = new DynaConfiguration();
        dynaConfig.setProperties(buildHibernateProperties());

        MetaService mds = MagicFactory.getService(MetaService.class);
        // Registration order is MetaService entity classes, then every class list among the
        // zip-entry map's values (the keys are unused), then classes queued by initDynaClasses.
        for (Class entityClass : mds.getEntityClasses()) {
            dynaConfig.addStatic(entityClass);
        }
        Iterator iterator = mds.getEntityZipEntries().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            for (Class entityClass : (List<Class>) entry.getValue()) {
                dynaConfig.addStatic(entityClass);
            }
        }
        for (Class entityClass : dynaClasses) {
            dynaConfig.addStatic(entityClass);
        }
    }

    /**
     * Holds the same lock that getFactory builds under, so a build cannot interleave with the
     * change; the next getFactory call rebuilds with the updated classes.
     */
    public void reconfig(Collection<Class> updatedEntities) {
        loadIfNeeded();
        synchronized (lock) {
            dynaConfig.addDynas(updatedEntities);
            sessionFactory = null;
        }
    }

}
