package com.gd.magic.groovy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Script cache Holder
 */
public class ScriptCacheEntry {
	
	/**
	 * mainClass stays null until a compile defines the top-level class.
	 */
	Class mainClass;
	File file;
	String className;
	long lastModified;
	
	byte[] code;
	byte[] swapCode;
	/* inner map of class code */
	Map<Class, byte[]> classCodes = new HashMap(2);
	Map<Class, byte[]> swapClassCodes = new HashMap(2);
	/* inner map of class name & class */
	Map<String, Class> innerClasses = new HashMap(2);
	/* dependencies top class name<-> entries */
	Map<String, ScriptCacheEntry> dependencies = new HashMap(2);
	
	public ScriptCacheEntry(File f, String className){
		this.className = className;
		this.file = f;
		// The timestamp is taken at construction; a missing file gives 0.
		lastModified = f.lastModified();
	}
}
