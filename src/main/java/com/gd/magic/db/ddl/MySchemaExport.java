/*
 * Exports a Hibernate schema the way SchemaExport does, with caller statements added around the
 * generated scripts. The constructor merges dialect and configuration properties and builds both
 * statement lists once. setOutputFile optionally adds a file sink. execute then runs the drops and
 * then the creates, passing each statement to the private execute. That method prints it, logs it,
 * writes it to the file and, when export is set, runs it over JDBC. A failing single statement is
 * logged and skipped; the finally block closes whatever was opened.
 */
package com.gd.magic.db.ddl;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.ConnectionProviderFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.pretty.DDLFormatter;
import org.hibernate.util.PropertiesHelper;

/**
 * 同Hibernate的SchemaExport导出表结构，另加各schema动作返回的语句：
 * 删除语句在生成的删除脚本之前，建立语句在生成的建表脚本之后。
 */
public class MySchemaExport {
    static Logger logger = Logger.getLogger(MySchemaExport.class);

    private Dialect dialect;
    private Properties properties;
    private List<String> dropSQL;
    private List<String> createSQL;
    private String outputFile;
    private boolean format;

    public MySchemaExport(List drops, List creates, Configuration cfg) {
        dialect = Dialect.getDialect(cfg.getProperties());
        // Dialect defaults go in first, so the configuration's own properties override them; the
        // format flag is read from the merged set.
        properties = new Properties();
        properties.putAll(dialect.getDefaultProperties());
        properties.putAll(cfg.getProperties());
        format = PropertiesHelper.getBoolean(Environment.FORMAT_SQL, properties);

        // Caller drops come first, so they run before Hibernate's drop script; generated creates
        // come first and caller creates follow. New ArrayLists are built, so later changes to the
        // passed lists do not affect the export.
        dropSQL = new ArrayList<String>(drops);
        dropSQL.addAll(Arrays.asList(cfg.generateDropSchemaScript(dialect)));
        createSQL = new ArrayList<String>(Arrays.asList(cfg.generateSchemaCreationScript(dialect)));
        createSQL.addAll(creates);
    }

    /**
     * 脚本同时写入该文件
     */
    public MySchemaExport setOutputFile(String outputFile) {
        this.outputFile = outputFile;
        return this;
    }

    /**
     * @param script
     *            脚本打印到控制台
     * @param export
     *            在数据库上执行
     * @param justDrop
     *            只删除
     * @param justCreate
     *            只建立
     */
    public void execute(boolean script, boolean export, boolean justDrop, boolean justCreate) {
        logger.info("Running schema export");
        ConnectionProvider connectionProvider = null;
        Connection connection = null;
        Statement statement = null;
        Writer fileOutput = null;
        try {
            // FileWriter truncates an existing file. A bad path throws before any statement runs
            // and aborts the whole export through the outer catch.
            if (outputFile != null) {
                logger.info("writing generated schema to file: " + outputFile);
                fileOutput = new FileWriter(outputFile);
            }
            // A connection is opened only when exporting; otherwise statement stays null, which
            // the private execute tolerates because it touches statement only when export is true.
            if (export) {
                logger.info("exporting generated schema to database");
                connectionProvider = ConnectionProviderFactory.newConnectionProvider(properties);
                connection = connectionProvider.getConnection();
                // Pending work is committed and autocommit switched on, so each DDL statement
                // commits on its own and a later failure does not undo earlier ones.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                    connection.setAutoCommit(true);
                }
                statement = connection.createStatement();
            }
            // With justDrop and justCreate both true neither loop runs; with both false, drops run
            // and then creates. Drop failures are logged only at debug level and create failures
            // at error level. In both loops a failing statement does not stop the rest.
            if (!justCreate) {
                for (String sql : dropSQL) {
                    try {
                        execute(script, export, fileOutput, statement, sql);
                    } catch (SQLException e) {
                        logger.debug("Unsuccessful: " + sql);
                        logger.debug(e.getMessage());
                    }
                }
            }
            if (!justDrop) {
                for (String sql : createSQL) {
                    try {
                        execute(script, export, fileOutput, statement, sql);
                    } catch (SQLException e) {
                        logger.error("Unsuccessful: " + sql);
                        logger.error(e.getMessage());
                    }
                }
            }
            logger.info("schema export complete");
        } catch (Exception e) {
            logger.error("schema export unsuccessful", e);
        } finally {
            // Closes run in the order statement, connection, provider; an exception skips the rest
            // of this block, but the file is closed by the separate try below.
            try {
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connectionProvider.closeConnection(connection);
                }
                if (connectionProvider != null) {
                    connectionProvider.close();
                }
            } catch (Exception e) {
                logger.error("Could not close connection", e);
            }
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (IOException e) {
                logger.error("Error closing output file: " + outputFile, e);
            }
        }
    }

    /**
     * Only the copy that is printed, logged and written is formatted; the database receives the
     * raw sql. A SQLException is caught per statement by the callers' loops, but an IOException
     * from the file write escapes to the outer catch and stops the export.
     */
    private void execute(boolean script, boolean export, Writer fileOutput, Statement statement, String sql)
            throws IOException, SQLException {
        String formatted = format ? new DDLFormatter(sql).format() : sql;
        if (script) {
            System.out.println(formatted);
        }
        logger.debug(formatted);
        if (fileOutput != null) {
            // Each statement goes on its own line; no statement delimiter is added.
            fileOutput.write(formatted + "\n");
        }
        if (export) {
            statement.executeUpdate(sql);
        }
    }
}
