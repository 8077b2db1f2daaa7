/*
 * Serializable record of a cached file's absolute path plus a cache name; DiskCacheService keeps
 * these in its invalidation maps and reads back only the path.
 */
package com.gd.web.cache;

import java.io.Serializable;

public class CacheRefer implements Serializable{
	private String filePath;
	private String cacheName;
	
	public CacheRefer(String cacheName,String filePath){
		this.setFilePath(filePath);
		this.setCacheName(cacheName);
	}
	
	void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	String getFilePath() {
		return filePath;
	}
	void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
}
