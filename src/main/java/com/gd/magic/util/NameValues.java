/*
 * Stores string properties in a HashMap and converts them to and from one "name=value;name=value"
 * string. Typed addProperty overloads turn values into strings on the way in, and typed getters
 * parse them back. getContent and toString write the text that parseContent reads. The date
 * formatters are static and shared, so every use of them locks the formatter first.
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class NameValues extends HashMap{
	/**
	 * 解析属性内容
	 */
	static public NameValues parseContent(String contentStr){
		NameValues nv=new NameValues();
		if(contentStr!=null){
			// Splits only on ';', so a value that contains ';' is cut into pieces, and a later
			// duplicate name replaces the earlier one; e.g. "a = 1;b=;=c;d" yields only a→"1".
			StringTokenizer token=new StringTokenizer(contentStr,SEPERATOR);
			String tk;int i;
			while(token.hasMoreTokens()){
				tk=token.nextToken();
				// Keeps a token only when '=' is neither its first nor its last character, so
				// empty names and empty values are dropped; name and value are trimmed.
				if((i=tk.indexOf(EQUAL))>0 && i<tk.length()-1)
					nv.addProperty(tk.substring(0,i).trim(),tk.substring(i+1).trim());
			}
		}
		return nv;
	}
	/**
	 * 增加属性
	 * 
	 * @param name
	 *            属性名
	 * @param value
	 *            值
	 */
	public void addProperty(String name, boolean value) {
		put(name, String.valueOf(value));
	}

	public void addProperty(String name, Date value) {
		// SimpleDateFormat is not thread-safe, so the shared static instance is locked while it
		// formats.
		synchronized (dateTimeFormat) {
			put(name, dateTimeFormat.format(value));
		}
	}

	public void addProperty(String name, int value) {
		put(name, String.valueOf(value));
	}

	public void addProperty(String name, long value) {
		put(name, String.valueOf(value));
	}

	public void addProperty(String name, String value) {
		// A null value is ignored, and any earlier value for the name stays in place.
		if(value==null)
			return ;
		put(name, value);
	}

	/**
	 * 获得该属性的值，如果不存在该属性则返回“默认值”
	 * 
	 * @param name
	 *            属性名
	 */
	public boolean getBooleanProperty(String name) {
		if (getProperty(name) == null)
			return false;

		// Only the exact lowercase string "true" gives true; "TRUE" or "1" give false.
		if ("true".equals(getProperty(name)))
			return true;

		return false;
	}

	public byte getByteProperty(String name, byte defaultValue) {
		if (getProperty(name) == null)
			return defaultValue;

		// The default applies only when the name is absent; a present but non-numeric value throws
		// NumberFormatException, and the int and long getters behave the same way.
		return Byte.parseByte(getProperty(name));
	}
	/**
	 * 获得所有内容字符串，格式＝。
	 */
	public String getContent(){
		StringBuffer con=new StringBuffer();	
		Iterator it=this.entrySet().iterator();
		Map.Entry entry;
		while(it.hasNext()){
			// Pairs follow HashMap iteration order, which is unspecified; the separator goes
			// before every pair except the first.
			if(con.length()>0)
				con.append(SEPERATOR);
			entry=(Map.Entry )it.next();
			con.append((String)entry.getKey());
			con.append(EQUAL);
			con.append(entry.getValue());
		}
		return con.toString();
	}
	public Date getDateProperty(String name) {
		if (getProperty(name) == null)
			return null;

		try {
			synchronized (dateFormat) {
				return dateFormat.parse(getProperty(name));
			}
		} catch (ParseException e) {
			throw new MagicException(e);
		}
	}

	public Date getDateTimeProperty(String name) {
		if (getProperty(name) == null)
			return null;

		try {
			synchronized (dateTimeFormat) {
				return dateTimeFormat.parse(getProperty(name));
			}
		} catch (ParseException e) {
			throw new MagicException(e);
		}
	}

	public int getIntProperty(String name, int defaultValue) {
		if (getProperty(name) == null)
			return defaultValue;

		return Integer.parseInt(getProperty(name));
	}

	public long getLongProperty(String name, long defaultValue) {
		if (getProperty(name) == null)
			return defaultValue;

		return Long.parseLong(getProperty(name));
	}

	/**
	 * 获得该属性的值
	 * 
	 * @param name
	 *            属性名
	 */
	public String getProperty(String name) {
		return (String) get(name);
	}
	@Override
	public String toString(){
		return getContent();
	}
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	
	public static final String EQUAL="=";
	public static final String SEPERATOR=";";
}
