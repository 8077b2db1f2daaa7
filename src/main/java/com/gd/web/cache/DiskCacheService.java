/*
 * Writes method replies as files in the cache folder of the static web directory, and removes them
 * on expiry or when related entities change. cacheResult writes the file and registers a
 * FileCacheEntry for time-based expiry when the lifetime is positive. For each CacheUpdate rule it
 * also files a CacheRefer in dataCache under entity class, field name and field value.
 * checkWebCache wipes the whole cache directory on its first call for this instance, then deletes
 * files whose entries have expired. notifyEntityChanges walks each changed entity's class chain
 * through dataCache and deletes the matching files; compressJs separately minifies script sources
 * into the static directory.
 */
package com.gd.web.cache;

import com.gd.magic.Entity;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbListener;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.kernel.MetaService;
import com.gd.magic.util.FileUtil;
import com.gd.web.util.JavascriptUtil;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 请求,请求参数 -> 产生的文件 : 
 * 
 */
public class DiskCacheService implements Service,EjbListener{
	/**
	 * Tracks one written file for expiry; fileLastModified is the timestamp at write time, so
	 * checkWebCache can leave files that changed since then.
	 */
	class FileCacheEntry{
		File file = null;
		long expireTime = -1;
		long fileLastModified = -1;
	}
	final static Logger logger = Logger.getLogger(DiskCacheService.class);
	/**
	 * 临时文件的存放目录
	 */
	public static final String CACHE_DIR = "cache";
	String staticWebDir;
	/**
	 * 数据缓存, class->filed_name->filed_value->fileName
	 */
	Map dataCache = new HashMap();
	MagicHelper magicHelper = MagicFactory.getHelper();
	MetaService metaService = MagicFactory.getService(MetaService.class);
	
	/**
	 * Guards every access to cacheEntries; the nested dataCache maps are instead guarded by
	 * synchronizing on each map itself.
	 */
	private Object lock = new Object();
	
	HashSet<FileCacheEntry> cacheEntries = new HashSet<FileCacheEntry>();
	
	boolean webCacheCleared = false;
	
	GroovyService groovyService = MagicFactory.getService(GroovyService.class);
	
	/**
	 * Example: millisToLive 3600000 gives expireTime now plus one hour. Only positive lifetimes
	 * are tracked, so with zero or less checkWebCache never removes the file; only entity
	 * invalidation or the first-run wipe does.
	 */
	private FileCacheEntry createEntry(File outFile,long millisToLive){
		FileCacheEntry entry = new FileCacheEntry();
		entry.file = outFile;
		entry.expireTime = System.currentTimeMillis() + millisToLive;
		entry.fileLastModified = outFile.lastModified();
		if (millisToLive > 0) {
			synchronized (lock) {
				cacheEntries.add(entry);
			}
		}
		return entry;
	}
	
	/**
	 * 对一个方法的执行结果进行页面缓存
	 * @param method
	 * @param ps
	 * @param cacheName
	 * @param result
	 */
	public void cacheMethodResult(Method method,Object [] ps,String cacheName,String result){
		MethodCache methodCache = method.getAnnotation(MethodCache.class);
		if (methodCache == null) return;//该方法没有进行过程text/javascript缓存.
		cacheResult(cacheName,result,methodCache.secondsToLive(),ps,methodCache.autoUpdates());
	}
	/**
	 * 对一个方法的执行结果进行页面缓存
	 * @param cacheName
	 * @param result
	 * @param secondsToLive 缓存的超时时间,冗余的缓存文件,将会在下次重启时会清除
	 * @param method_ps
	 * @param autoUpdates
	 */
	public FileCacheEntry cacheResult(String cacheName,String result,long secondsToLive,Object method_ps,CacheUpdate [] autoUpdates){
		File outFile;
		// A failed write returns null with nothing registered.
		if ((outFile = writeToDisk(cacheName, result)) == null)
			return null;
		FileCacheEntry entry = createEntry(outFile, secondsToLive * 1000);
		if (autoUpdates == null) return entry;//不需要自动更新
		
		// One CacheRefer is shared by all rules below, so the same file can be listed under
		// several entities and values.
		CacheRefer refer = new CacheRefer(null, outFile.getAbsolutePath());
		for (CacheUpdate cacheUpdate : autoUpdates) {
			Object keyValue = null;
			// A rule is field-keyed only when both field and value are non-empty; otherwise it is
			// filed under a null field and a null value, so any change to the entity deletes the
			// file.
			boolean isFieldKey = cacheUpdate.field()!= null && cacheUpdate.field().length() > 0 && 
				cacheUpdate.value() != null && cacheUpdate.value().length() > 0;
			if (isFieldKey){//是根据字段自动更新的
				// A null or failing expression ends the loop, so rules after this one are not
				// registered, though the file and its expiry entry stay.
				if ((keyValue = evalWithParam(method_ps, cacheUpdate.value())) == null){
					logger.warn(cacheName+":AutoUpdate的value参数" + cacheUpdate.value() + "执行为空,不能缓存结果");
					break;
				}
			}
			
			/*
			 * 准备缓存对象的基本结构
			 * class -> field -> fieldValue -> list<file>
			 */
			Map map = (Map)dataCache.get(cacheUpdate.entity());
			// Double-checked creation: the second get under the lock keeps two threads from each
			// putting a fresh map and losing one set of registrations.
			if (map == null) {
				synchronized(dataCache){
					map = (Map)dataCache.get(cacheUpdate.entity());
					if (map == null){
						map = new HashMap();
						dataCache.put(cacheUpdate.entity(), map);
					}
				}
			}
			String field_name = isFieldKey?cacheUpdate.field():null;
			Map fieldMap = (Map)map.get(field_name);
			if (fieldMap == null) {
				synchronized(map){
					fieldMap = (Map)map.get(field_name);
					if (fieldMap == null){
						fieldMap = new HashMap();
						map.put(field_name, fieldMap);
					}
				}
			}

			// Duplicates are not checked; caching the same name twice lists the path twice, which
			// only leads to a second delete attempt on a file already gone.
			synchronized(fieldMap){
				List files = (List)fieldMap.get(keyValue);
				if (files == null){
					files = new ArrayList(5);
					fieldMap.put(keyValue, files);
				}
				files.add(refer);
			}
		}//end for
		return entry;
	}
	
	/**
	 * Mirrors dir into the static directory under dirName, compressing each .js file; a target at
	 * least as new as its source is skipped, and a failure on one file is logged without stopping
	 * the walk.
	 */
	private void compressJsDir(File dir,String dirName){
		if (!dir.isDirectory()) return;
		try {
			for (File file : dir.listFiles()) {
				if (file.isDirectory())
					compressJsDir(file,dirName + "/" + file.getName());
				if (file.getName().endsWith(".js")){
					File min = new File(getStaticWebDir(),dirName + "/" + file.getName());
					if (min.exists() && min.lastModified() >= file.lastModified()){
						continue;
					}
					try {
						JavascriptUtil.compress(file.getAbsolutePath(), min.getAbsolutePath());
						logger.debug("压缩"+file.getName());
					} catch (Exception e) {
						logger.warn("压缩js出错",e);
					}
				}
			}
		} catch (Exception e) {
			logger.warn("压缩js出错",e);
		}
	}
	
	public void checkWebCache(){
		clearCacheOnce();
		
		List<FileCacheEntry> expireEntries = new ArrayList<FileCacheEntry>();
		synchronized (lock) {
			for (FileCacheEntry entry: cacheEntries){
				// Entries within one second of expiring also count as expired; for example, an
				// expireTime of now plus 500 ms is collected.
				if (entry.expireTime < System.currentTimeMillis() + 1000){
					expireEntries.add(entry);
				}
			}
		}
		// Entries are removed before the deletes, so the file I/O below runs outside the lock.
		synchronized (lock) {
			cacheEntries.removeAll(expireEntries);
		}
		for (FileCacheEntry entry :expireEntries){
			File file = entry.file;
			// A file whose timestamp changed since caching stays on disk, but its entry is dropped
			// either way.
			if (file.lastModified() == entry.fileLastModified) {
				file.delete();
				logger.debug("删除"+ file.getName());
			}
		}
	}

	/**
	 * 清除页面缓存
	 */
	private void clearCacheDir() {
		try {
			// The concatenation gives the intended folder only when staticWebDir ends with a path
			// separator, the same assumption writeToDisk makes.
			File dir = new File(getStaticWebDir() + CACHE_DIR);
			// exec starts the external remove command from FileUtil and returns without waiting
			// for it to finish.
			Runtime.getRuntime().exec(FileUtil.getRmDirCmd() + " " + dir.getAbsolutePath());
			logger.debug("清除dwc缓存文件成功");
		} catch (IOException e) {
			logger.error("清除dwc缓存文件失败",e);
		}
	}

	/**
	 * 前台脚本js压缩
	 */
	public void compressJs(){
		// Sources are read from WEB-INF/classes/js, and compressed copies are written to js under
		// the static directory.
		File file = new File(getStaticWebDir(),"WEB-INF/classes/js/");
		compressJsDir(file,"js");
	}
	
	/**
	 * Any Throwable is swallowed and yields null, so a failing expression is treated the same as a
	 * null result.
	 */
	private Object evalWithParam(Object param,String expression){
		Binding binding = new Binding();
		binding.setProperty("p", param);
        Object result = null;
        try {
			result = groovyService.runScript(expression, binding);
		} catch (Throwable e) {
		}
		return result;
	}
	
	public File getCacheDir(){
		File dir = new File(getStaticWebDir(),CACHE_DIR);
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}
	
	
	public String getStaticWebDir() {
		// Resolved once: the web.staticdir property, or else the application context's real path
		// for the empty path.
		if (staticWebDir == null) {
			staticWebDir = MagicFactory.getHelper().getProperty("web.staticdir");
			if (staticWebDir == null)
				staticWebDir = MagicFactory.getAppContext().getRealPath("");
		}
		return staticWebDir;
	}

	private void clearCacheOnce() {
		if (!webCacheCleared) {
			webCacheCleared = true;
			clearCacheDir();
		}
	}
	
	@Override
	public void notifyEntityChanges(List<Entity> changeList) {
		
		if (changeList == null) return;
		Class entityClass, metaClass;
		List<CacheRefer> cacheFiles;

		Map fieldMap;
		Map fieldValueMap;
		Object fieldValue;
		String field;

		for (Entity entity : changeList) {
			entityClass = Entity.entityClass(entity);
			metaClass = entityClass;
			try {
				// Walks from the entity's class up to, but not including, Entity, so rules
				// declared on a superclass also fire for its subclasses.
				while (metaClass != Entity.class) {
					if ((fieldMap = (Map) dataCache.get(metaClass)) != null) {// 有关联到的页面缓存
						// 根据class分类
						for (Object field_tmp : fieldMap.keySet()) {
							// 根据字段分类
							field = (String) field_tmp;
							if ((fieldValueMap = (Map) fieldMap.get(field)) != null) {
								// For a field rule, the value is read with the expression
								// p.<field>; for example, field name gives p.name, and a null
								// result skips the field. A null field marks whole-entity rules
								// and keeps a null value.
								fieldValue = field != null ? evalWithParam(entity, "p." + field) : null;// 根据字段的取值来进一步分类
								if (fieldValue == null && field != null)
									continue;
								synchronized (fieldValueMap) {
									// 删除要更新字段的缓存文件
									if (field != null){
										cacheFiles = (List<CacheRefer>) fieldValueMap.get(fieldValue);
										if (cacheFiles != null) {
											for (CacheRefer cacheRefer : cacheFiles) {
												File cacheFile;
												if ((cacheFile = new File(cacheRefer.getFilePath())).exists())
													// 直接删除缓存文件
													cacheFile.delete();
											}
										}
										// The value's list is dropped after deleting, so later
										// changes to that value find nothing until the result is
										// cached again.
										fieldValueMap.remove(fieldValue);
									}
									// 删除不限定字段的缓存文件
									cacheFiles = (List<CacheRefer>) fieldValueMap.get(null);
									if (cacheFiles != null) {
										for (CacheRefer cacheRefer : cacheFiles) {
											File cacheFile;
											if ((cacheFile = new File(cacheRefer.getFilePath())).exists())
												// 直接删除缓存文件
												cacheFile.delete();
										}
									}
									// Whole-entity registrations in this map are cleared on every
									// change that reaches this point.
									fieldValueMap.remove(null);
								}
							}
						}// end for fields
					}// end if 有关联到的页面缓存
					metaClass = metaClass.getSuperclass();
				}
			} catch (Exception e) {
				// A failure on one entity is logged, and the remaining entities are still
				// processed.
				logger.warn("更新数据缓存"+entity.toString()+"时出错", e);
			}
		}// end for
	}
	
	public File writeToDisk(String cacheName,String text){
		PrintWriter writer = null;
		try {
			// cacheName is appended under the cache folder, so a name with slashes creates
			// matching subfolders.
			File outFile = new File(getStaticWebDir()+CACHE_DIR+"/"+cacheName);
			File dir = outFile.getParentFile();
			if (!dir.exists()) dir.mkdirs();
			writer = new PrintWriter(new FileOutputStream(outFile));
			writer.print(text);
			writer.flush();
			return outFile;
		}catch(Exception e){
			logger.warn("数据缓存文件产生失败:",e);
			// Any failure is logged and reported as null instead of being thrown.
			return null;
		}finally{
			if (writer != null) 
				try {writer.close();} catch(Exception ignored){};
		}
	}
	
}
