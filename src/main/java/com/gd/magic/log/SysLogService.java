package com.gd.magic.log;

import com.gd.magic.Service;

import org.apache.log4j.Logger;

/**
 * 系统日志服务
 */
public class SysLogService implements Service {

	/**
	 * Groovy服务中以logger访问的日志器
	 * 
	 * @param name
	 *            日志器名, 一般为服务的类名
	 */
	public Logger getGroovyLogger(String name) {
		return Logger.getLogger(name);
	}
}
