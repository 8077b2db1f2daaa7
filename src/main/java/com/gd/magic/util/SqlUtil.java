/*
 * Maps JDBC constraint-violation errors to the application's delete and duplicate-data exceptions,
 * and picks between them by whether the SQL text is a delete.
 */
package com.gd.magic.util;

import com.gd.magic.ejb3.DelDataException;
import com.gd.magic.ejb3.DupDataException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.exception.JDBCExceptionHelper;

public abstract class SqlUtil {

    /**
     * SQLState class codes, which are the first two characters of a SQLState, that count as
     * constraint violations.
     */
    private static final Set constraintViolationCodes = new HashSet();
    static {
        constraintViolationCodes.add("23"); //integrity constraint violation
        constraintViolationCodes.add("27"); //triggered data change violation (trigger-defined change)
        constraintViolationCodes.add("44"); //integrity constraint violation (SQL WITH CHECK OPTION constraint)
    }
	/**
	 * 处理SQLException,转换成统一对应的异常
	 */
	public static Exception translateSQLException(Exception ex, String sql){
        if (!(ex instanceof SQLException)) {
            return ex;
        }
        SQLException sqle= (SQLException)ex;
		String sqlState = JDBCExceptionHelper.extractSqlState(sqle);
        if (sqlState != null) {
            String sqlStateClassCode = JDBCExceptionHelper.determineSqlStateClassCode(sqlState);
            if ( constraintViolationCodes.contains(sqlStateClassCode) ) {
        		sql=sql.toLowerCase();
            	// The match ignores case and finds "delete " anywhere in the text; e.g. "DELETE
            	// FROM t" gives DelDataException, while an insert or update that breaks a
            	// constraint gives DupDataException.
            	if(sql.indexOf("delete ")>=0)
            		return new DelDataException(sqle);
            	return new DupDataException(sqle);
            }
        }
        // Other SQL errors, and errors with no SQLState, are returned unchanged.
        return ex;
	}
}
