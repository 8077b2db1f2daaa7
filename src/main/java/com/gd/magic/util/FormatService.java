/*
 * Formats a date with a pattern given by the caller, creating a new SimpleDateFormat per call
 * because those formatters are not thread-safe.
 */
package com.gd.magic.util;

import com.gd.magic.Service;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 格式化服务
 */
public class FormatService implements Service {

	/**
	 * 按模式格式化日期, 如 format("yyyyMMdd", new Date())
	 */
	public String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
