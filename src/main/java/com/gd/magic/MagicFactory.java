package com.gd.magic;

import com.gd.magic.groovy.GroovyLoader;
import com.gd.magic.rmi.RemoteDef;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Static entry point. Every call goes to one shared MagicHelper.
 */
abstract public class MagicFactory{
    
	/**
	 * 工作目录的名字
	 */
	public static final String DIR_WORKSPACE = "workspace";

	/**
     * 临时文件目录的名字
     */
	public static final String DIR_TEMP = "temp";
	public static final String PROP_MAGIC_SERVER="magic.server";
	
	public static final String OGNLCONTEXT_TOKEN="ognlContext";
	static MagicHelper helper;
	static{
	    // Configuration loads on first use of this class, so a failure here fails class
	    // initialization.
	    helper = new MagicHelper();
        helper.onCreate();
	}
	
	/**
	 * Reads the static field directly, so it does not depend on the helper.
	 */
	public static AppContext getAppContext(){
		return MagicHelper.appContext;
	}
	
	/**
	 * 根据后台服务的类返回相应的服务的实例
	 */
	public static <T> T getBackend(Class<T> clazz){
		return helper.getBackend(clazz);
	}
	
	/**
     * 根据相对路径,来判断这个文件是位于工作空间还是应用程序目录,并返回最符合要求的文件对象，如果找不到则返回null
     * @param relativePath  相对路径
     */
    public static File getDeployFile(String relativePath){
    	return helper.getDeployFile(relativePath);
    }
    
    /**
     * 根据相对路径,来判断这个文件是位于工作空间还是应用程序目录,并返回最符合要求的文件的流,如果找不到则返回null
     * @param relativePath  相对路径
     */
    public static InputStream getDeployFileStream(String relativePath){
    	return helper.getDeployFileStream(relativePath);
    }
    
    /**
	 *返回系统内置的动态加载器
	 */
	public static GroovyLoader getDynaLoader(){
		return helper.getDynaLoader();
	}
    
	public static ThreadPoolExecutor getGlobalThreadPool(){
		return helper.getGlobalThreadPool();
	}
	
	public static MagicHelper getHelper(){
		return helper;
	}
	
	/**
	 * 取得本地化信息
	 */
	public static Locale getLocale(){
		return helper.getLocale();
	}
	
	/**
     * 取得工作空间下的配置文件
     */
	public static File getPreferenceFile(String relativePath) {
		return helper.getPreferenceFile(relativePath);
	}
    
	/**
     * 取得工作空间下的配置文件
     * @param copyFromClass 文件不存在时是否从类路径拷贝
     */
	public static File getPreferenceFile(String relativePath, boolean copyFromClass) {
	    return helper.getPreferenceFile(relativePath,copyFromClass);
	}
	
	/**
	 * 根据键名称返回配置属性
	 * @param key key
	 * @return value
	 */
	public static String getProperty(String key){
		return helper.getProperty(key);
	}
	
	/**
	 * 取得一个RPC代理,在此可以对此服务进行远程访问
	 */
	public static <T> T getProxy(Class<T> clazz){
		return helper.getProxy(clazz);
	}
	
	/**
	 * 根据后台服务的类返回相应的服务的实例
	 */
	public static <T> T getService(Class<T> clazz){
		return helper.getService(clazz);
	}
	

 	/**
 	 * Replaces the context for all later path lookups, so call it before workspace paths are
 	 * resolved.
 	 */
 	public static void setAppContext(AppContext context){
		MagicHelper.appContext = context;
	}
	
	public static void shutdownServer(){
		helper.shutdownServer();
	}
	
	public static void startServer(){
		helper.startServer();
	}

	public static Map<String,RemoteDef> getRemoteDefs(){
		return helper.getRemoteDefs();
	}

	public static void throwI18NException(String code ){
        helper.throwI18NException(code);
    }

    public static void throwI18NException(String code, Object[] params ){
        helper.throwI18NException(code, params);
    }
}
