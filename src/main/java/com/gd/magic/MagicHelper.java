package com.gd.magic;

import com.gd.magic.encrypt.Des;
import com.gd.magic.groovy.GroovyLoader;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.i18n.I18nService;
import com.gd.magic.kernel.BackendService;
import com.gd.magic.kernel.DefaultAppContext;
import com.gd.magic.kernel.DeployDef;
import com.gd.magic.kernel.MagicConfig;
import com.gd.magic.kernel.MagicServer;
import com.gd.magic.kernel.ServerDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.session.MagicSession;
import com.gd.magic.util.ExceptionUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class MagicHelper implements ServiceLifecyle{
    /**
     * Shared by every helper. MagicFactory.setAppContext swaps it.
     */
    public static AppContext appContext = new DefaultAppContext();

    static Logger logger = Logger.getLogger(MagicHelper.class);

    private String encoding;

    MagicConfig config = new MagicConfig();

    /**
     * Session, login IP, request and locale are per thread. They are not inherited by pool threads
     * and must be set for each request thread.
     */
    ThreadLocal<MagicSession> sessionHolder = new ThreadLocal<MagicSession>();
    
    ThreadLocal<String> loginIpHolder = new ThreadLocal<String>();
    
    ThreadLocal<Request> requestHolder = new ThreadLocal<Request>();
    
    ThreadLocal<Locale> localeHolder = new ThreadLocal<Locale>();
    
    /**
     * Volatile because getGlobalThreadPool reads it outside the lock.
     */
    volatile ThreadPoolExecutor globalThreadPool;
    
    Object threadPoolLock = new Object();
    
    ServiceHelper serviceHelper = new ServiceHelper();
    
    //本机的服务对象(可以为null)
    MagicServer server = null;
    
    /*
     * 根据类创建远程对象
     */
    public <T> T createRemote(Class intf,Class interceptorClass,String ip,int port,Properties properties) {
    	return (T)serviceHelper.createRemote(intf, interceptorClass, ip, port, properties);
    }
    
    public AppContext getAppContext() {
        return appContext;
    }
    
    /**
     * 返回后台系统的服务
     */
    public <T> T getBackend(Class<T> clazz){
        return (T)getService(BackendService.class).findBackendServiceByClass(clazz);
    }
    
    public Map getBackendDefs() {
        return config.getBackendDefs();
    }
    
    /**
     * 返回当前部署的配置信息
     */
    public DeployDef getCurrentDeploy() {
        return config.getCurrentDeploy();
    }
    
    /**
     * 返回本机服务的配置信息
     */
    public ServerDef getCurrentServer() {
        return config.getCurrentServer();
    }
    
    /**
     * 根据相对路径,来判断这个文件是位于工作空间还是应用程序目录中,
     * 最终返回的是一个完整文件对象或null,如果文件不存在则返回null
     * @param relativePath  相对路径
     */
    public java.io.File getDeployFile(String relativePath){
        // The leading "/" is needed for the workspace join and makes getResource resolve from the
        // classpath root, not this package.
        if(!relativePath.startsWith("/")){
            relativePath = "/" + relativePath;
        }
        
        // The workspace copy wins over the classpath copy. This lookup also creates workspace
        // parent directories.
        java.io.File file = this.getPreferenceFile(relativePath);
        if(file.exists()) return file;
        
        URL url = MagicFactory.class.getResource(relativePath);
        if(url == null) return null;
        
        // "+" is escaped first so URLDecoder keeps it instead of turning it into a space. A
        // resource inside a jar yields a path that is not on disk.
        String fname = url.getFile();
        fname = URLDecoder.decode(fname.replace("+", "%2B"), StandardCharsets.UTF_8);
        return new java.io.File(fname);
    }
    
    /**
     * 根据相对路径,来判断这个文件是位于工作空间还是应用程序目录中,
     * 最终返回的是一个流
     * @param relativePath  相对路径
     */
    public InputStream getDeployFileStream(String relativePath){
        if(!relativePath.startsWith("/")){
            relativePath = "/" + relativePath;
        }
        
        java.io.File file = this.getPreferenceFile(relativePath);
        if(file.exists()) try{
            return new java.io.FileInputStream(file);
        }catch(FileNotFoundException e){
            throw new MagicException(e);
        }

        // Null when neither the workspace nor the classpath has the file.
        return MagicFactory.class.getResourceAsStream(relativePath);
    }

    /**
	 * 返回系统内置的动态加载器
	 */
	public GroovyLoader getDynaLoader(){
		return getService(GroovyService.class).getGroovyLoader();
	}

    /**
     * Cached after the first read. Falls back to GB2312 when the property is unset.
     */
    public String getEncoding(){
        if(encoding == null){
            encoding = this.getProperty("encoding");
            if(encoding == null) encoding="GB2312";
        }
        return encoding;
    }
    
    /**
     * 返回服务器提供的一个共用的全局的多线程的线程池
     */
    public ThreadPoolExecutor getGlobalThreadPool(){
        // Double-checked so the pool is built only once.
        if(globalThreadPool == null){
            synchronized(threadPoolLock){
                if(globalThreadPool == null){
                    int poolSize = 500;
                    // A missing or non-numeric threadPoolSize keeps 500.
                    try{poolSize = Integer.parseInt(this.getProperty("threadPoolSize"));}catch(Exception ex){}
                    
                    logger.debug("服务器最大并发线程数为"+poolSize);
                    // A cached pool hands tasks over without queueing, so tasks beyond the maximum
                    // are rejected. Idle extra threads end after 60 seconds.
                    ThreadPoolExecutor pool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
                    // Core is set while the maximum is still unbounded, and min keeps core no
                    // larger than the maximum. A size of 0 or below makes these calls throw.
                    pool.setCorePoolSize(Math.min(5, poolSize));
                    pool.setMaximumPoolSize(poolSize);
                    globalThreadPool = pool;
                }
            }
        }
        
        return globalThreadPool;
    }

    public List<String> getSchemas() {
        return config.getSchemas();
    }

    public List<String> getInitDbs() {
        return config.getInitDbs();
    }
    
    public List<String> getBootstrapActions() {
        return config.getBootstrapActions();
    }
    
    public void setLocale(Locale locale){
        localeHolder.set(locale);
    }
    
    /**
	 * 取得本地化信息
	 */
	public Locale getLocale(){
	    return localeHolder.get();
	}
    
    public String getLoginIP(){
        return loginIpHolder.get();
    }

    public List getPluginDomRoots() {
        return config.getPluginDomRoots();
    }
    
    /**
     * 取得工作空间下的配置文件
     */
    public java.io.File getPreferenceFile(String relativePath) {
        return getPreferenceFile(relativePath,false);
    }
    
    /**
     * 取得工作空间下的配置文件
     * @param copyFromClass 文件不存在时是否从类路径拷贝
     */
    public java.io.File getPreferenceFile(String relativePath, boolean copyFromClass) {
        // The path is appended to the workspace directory, so it must start with "/".
        if(!relativePath.startsWith("/")){
        	relativePath = "/" + relativePath;
        }

        OutputStream out = null;

        File file = new File(MagicFactory.getAppContext().getRealPath(MagicFactory.DIR_WORKSPACE)+relativePath);

        // Parent directories are created even when nothing is copied.
        if(!file.exists()){
            File parent = file.getParentFile();
            if(!parent.exists()){
                parent.mkdirs();
            }
        }

        // With no workspace file, getDeployFileStream reads the classpath copy. On failure the
        // partial file is deleted, so the next call copies again.
        if(copyFromClass && !file.exists()) 
        {
            BufferedInputStream bis=null;
            try{
                bis = new BufferedInputStream(getDeployFileStream(relativePath));
                out = new FileOutputStream(file);
                int len = -1;
                byte[] bytes = new byte[255];
                while((len = bis.read(bytes)) != -1){
                    out.write(bytes, 0, len);
                }
                
                out.flush();
            }catch(IOException ex){
                // Closed before delete, since an open stream can block deletion on some platforms.
                if(out!=null) try{out.close();}catch(Exception e){}
                file.delete();
                throw new MagicException("从class目录向workspace目录拷贝配置文件失败",ex);
            }finally{
                if(bis!=null)try{bis.close();}catch(Exception ex){}
                if(out!=null) try{out.close();}catch(Exception ex){}
            }
        }

        return file;
	}
    
    public Properties getProperties() {
        return config.getProperties();
    }

    /**
	 * 返回配置属性
	 * @param key key
	 * @return value
	 */
	public String getProperty(String key) {
        return config.getProperties().getProperty(key);
    }

    /**
	 * 取得一个RPC代理,在此可以对此服务进行远程访问
	 */
	public <T> T getProxy(Class<T> clazz){
	    return  serviceHelper.createProxy(clazz);
	}
	
    /**
     * 取得本次调用相关的请求对象
     */
    public Request getRequest(){
        return requestHolder.get();
    }

    public Map<String, RemoteDef> getRemoteDefs() {
        return config.getRemoteDefs();
    }

    /**
	 * 根据后台服务的类返回相应的服务的实例
	 */
	public <T> T getService(Class<T> clazz){
	    return serviceHelper.create(clazz);
	}

    public Map getServiceDefs() {
        return config.getServiceDefs();
    }

    /**
     * 获得当前会话
     */
    public MagicSession getSession(){
        return sessionHolder.get();
    }
    
    /**
     * 获得当前的操作者的主键,如果没有登录则返回null
     */
    public Long getUserId(){
        MagicSession session = getSession();
        return session != null ? session.getUserId() : null;
    }
    
    /**
     * Returns 0 without a session, where getUserId returns null.
     */
    public Integer getUserType(){
        MagicSession session = getSession();
        return session != null ? session.getUserType() : 0;
    }

    public void internalSetSession(MagicSession session) {
        sessionHolder.set(session);
    }
    
    /**
     * 此会话是否已经登录
     */
    public boolean isLogin(){
        return getSession() != null;
    }

    public void onCreate(){
        config.loadConf();
        
        serviceHelper.onCreate();
    }
    
    public void onShutdown(){
        
    }

    public void setLoginIP(String ip){
        loginIpHolder.set(ip);
    }
    
    public void setRequest(Request request){
        requestHolder.set(request);
    }
    
    /**
     * 强制登录会话
     */
    public void forgeSession(Long userOid){
        // Replaces this thread's session without touching the request or the session id.
        MagicSession session = new MagicSession();
        session.setUserId(userOid);
        sessionHolder.set(session);
    }
    
    /**
     * 会话标识变化时,在请求上建立新会话并保存
     */
    public void setSession(MagicSession sess) {
       // Nothing changes when the ids match or both are null. Otherwise a request must be set on
       // this thread, and it gets a new session before the holder is updated.
       MagicSession oldSess =  sessionHolder.get();
       String oldId = oldSess == null ? null : oldSess.getId();
       String sessId = sess == null ? null : sess.getId();
       if( ( sessId != null && sessId.equals(oldId) ) || ( sessId == null && oldId == null) ) {
           //Nothing need to do
       }else {
           Request req = this.getRequest();
           req.newSession(sessId);
           sessionHolder.set(sess);
       }
    }

    public void shutdownServer(){
    	if(server != null){
    		server.stop();
    	}
    }
    
    /**
     * 设置本机的服务对象
     */
    public void setServer(MagicServer server){
    	this.server = server;
    }
    
    /**
     * Defines a class from the Des.getSeed bytes and calls its no-argument method "s". Any failure
     * logs from the first "Caused by:", or the whole trace without one, then exits with status 1.
     */
    public void startServer(){
        byte[] buf = Des.getSeed();
        try{
            Class cls = this.getDynaLoader().defineAClass(null, buf);
            Method mc = cls.getMethod("s");
            mc.invoke(cls.newInstance(),new Object[]{});
        }catch(Throwable e){
            e= ExceptionUtil.trimInvocationException(e);
            String s = MagicHelper.getExceptionStackTrace(e);
            int i = s.indexOf("Caused by:");
            if(i < 0){
                logger.error("系统异常", e);
            }else{
                logger.error(s.substring(i));
            }
            System.exit(1);
            return;
        }
    }
    
    public void throwI18NException(String code){
        throwI18NException(code, null);
    }
    
    public void throwI18NException(String code, Object[] args){
        I18nService service = MagicFactory.getService(I18nService.class);
        // Always throws. The message comes from the exception bundle for this thread's locale.
        throw new MagicException(service.getString(MagicConstant.EXCEPTION_PROPERTIES, MagicFactory.getLocale(), code, args));
    }
    
    public MagicServer getServer(){
    	return server;
    }
    
    /**
     * Null for null input. Otherwise the full printStackTrace text in the platform default
     * charset.
     */
    public static String getExceptionStackTrace(Throwable throwable){
    	String ret = null;
    	if(throwable == null) return null;
    	
    	ByteArrayOutputStream baos = null;
    	PrintStream ps = null;
    	
    	try{
    		baos = new ByteArrayOutputStream();
    		ps = new PrintStream(baos);
    		throwable.printStackTrace(ps);
    		ret = baos.toString();
    	}finally{
    		ps.close();
    		
    		try{
    			baos.close();
    		}catch(IOException ex){
    			ex.printStackTrace();
    		}
    	}
    	
    	return ret;
    }
}
