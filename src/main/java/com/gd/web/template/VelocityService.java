/*
 * Renders Velocity templates for web requests and for nested calls made from templates. A request
 * path maps to a template file, which is rendered into a buffer; if it set a layout variable, that
 * layout is rendered with the buffer as screen_content, and the layout choice is remembered per
 * template until the file changes. Context and target writer are held per thread, so nested parse
 * calls write into the same output and see the same context.
 */
package com.gd.web.template;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.util.ExceptionUtil;
import com.gd.web.MagicWebHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

public class VelocityService implements ServiceLifecyle{
	static Logger log = Logger.getLogger(VelocityService.class);
	private VelocityEngine engine;
	MagicHelper helper = MagicFactory.getHelper();
	MagicWebHelper webHelper = MagicFactory.getService(MagicWebHelper.class);
	/**
	 * Keyed by template path without its leading slash; concurrent because requests on different
	 * threads update it.
	 */
	private Map<String,TemplateProp> templateProps = new ConcurrentHashMap<String,TemplateProp>();
	static ThreadLocal<MVContext> contexts = new ThreadLocal<MVContext>() {
		protected MVContext newContext(){
			return new MVContext();
		}
		protected MVContext initialValue() {
			return newContext();
		}
	};
	/**
	 * The target of parse; mergeTemplate resets it before each merge, so nested parse calls follow
	 * the current target: the buffer while the screen renders, the response writer while the
	 * layout renders.
	 */
	static ThreadLocal<Writer> writers = new ThreadLocal<Writer>();

	VelocityService proxy ;
	
	public void onCreate() {
		engine = new VelocityEngine();
		engine.setProperty("resource.loader", "file");
		// RelativeResourceManager makes names without a leading slash resolve against the
		// directory of the template being rendered.
		engine.setProperty("resource.manager.class",RelativeResourceManager.class.getName());
		
		engine.setProperty("file.resource.loader.class",FileResourceLoader.class.getName());
		engine.setProperty("file.resource.loader.path",MagicFactory.getAppContext().getRealPath(""));
		engine.setProperty("file.resource.loader.cache","true");
		engine.setProperty("file.resource.loader.modificationCheckInterval", new Long(2));
		
		engine.setProperty("input.encoding", helper.getEncoding());
		engine.setProperty("output.encoding", helper.getEncoding());
		try {
			engine.init();
		} catch (Exception e) {
			throw new MagicException("Exception while init VelocityEngine ",e);
		}
	
	}

	public void onShutdown() {
	}
	
	public VelocityService getTx(){
		if(proxy==null){
			proxy = MagicFactory.getProxy(VelocityService.class);
		}
		return proxy;
	}

	/**
	 * Writes to whatever writer this thread last stored; the local map is cleared in finally so
	 * params never outlive the call, even when rendering fails.
	 */
	public void parse(String templet, Map params) throws Exception{
		long time = System.currentTimeMillis();
		MVContext context = contexts.get();
		Writer writer = writers.get();
		try {
			context.setLocalMap(params);
			Template template = engine.getTemplate(templet);
			template.merge(context, writer);
		} finally{
			context.setLocalMap(null);
		}
		log.debug("parse cost "+(System.currentTimeMillis()-time)+"ms");
	}
	
	public static MVContext getCurrentContext(){
		return contexts.get();
	}

	public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    public static final String HEADER_IF_MODIFIED = "If-Modified-Since";

	public void handleWebRequest(Request req, Response response) throws IOException {
		long time = System.currentTimeMillis();
		mergeTemplate(req,response);
		log.debug((System.currentTimeMillis()-time)+"ms");
	}


	Map<String,Integer> localeIds = new ConcurrentHashMap<String,Integer>();
	/**
	 * Gives each distinct locale string a multiple of 1000 in first-seen order: the first gets
	 * 1000, the second 2000; no locale gives 0. The second lookup inside the lock keeps two
	 * threads from numbering the same locale twice.
	 */
	private int getLocaleId(){
		Locale locale = helper.getLocale();
		if(locale==null){
			return 0;
		}
		String locale_str = locale.toString();
		Integer id = localeIds.get(locale_str);
		if(id==null){
			synchronized(localeIds){
				if((id = localeIds.get(locale_str))==null){
					id = (localeIds.size()+1)*1000;
					localeIds.put(locale_str,id);
				}
			}
		}
		return id;
		
	}

	
	
	public void mergeTemplate(String path, Writer output){
		try{
			writers.set(output);
			parse(path, null);
		}catch(Exception e){
			throw new MagicException(e);
		}
	}
	
	public void mergeTemplate(Request req,Response response){
		String path = req.getPathInfo();
		Writer writer = response.getWriter();
		String screen_content = null;
		TemplateDef def = null;
		MVContext context = contexts.get();
		Template template = null;
		try{
			// Example: /user/list.htm, with a TemplateDef for htm whose ext is vm, gives
			// user/list.vm; an extension without a TemplateDef is replaced by vm, and a path
			// without a dot gets .vm appended.
			int pos = path.lastIndexOf(".");
			String path_main;
			String ext = null;
			String layout = null;
			if(pos>=0){
				path_main = path.substring(0,pos);
				String url_ext = path.substring(pos+1);
				def = webHelper.getTemplateDef(url_ext);
		        if(def!=null){
		        	ext = def.getExt();
		        }
			}else{
				path_main = path;
			}
	        if(ext==null){
	        	ext = "vm";
	        }
	        String templatePath = path_main+"."+ext;
	        
			if(templatePath.startsWith("/")){
				templatePath = templatePath.substring(1);
			}
			
			log.debug("context*************:"+writer.toString());
			
			template = engine.getTemplate(templatePath);
			// A matching If-Modified-Since stamp yields 304 with no body; an unparsable header is
			// logged and the page is rendered normally. The finally block still clears the context
			// on this early return.
			if(def!=null&&def.isBscache()){
				String ifModifiedSince = req.getHeader(HEADER_IF_MODIFIED);
				if(ifModifiedSince!=null){
					try {
						long clientCacheStamp = httpDateFormat.get().parse(ifModifiedSince).getTime();
						long currentCacheStamp = getCacheStamp(template.getLastModified());
						if(clientCacheStamp==currentCacheStamp){
							log.info(templatePath+":content not changed");
							response.setStatus(304);
							return;
						}
					} catch (Exception e) {
						log.error("if_modified head format error : "+ifModifiedSince);
					}
				}
			}
			TemplateProp prop = templateProps.get(templatePath);
			// On the first request or after a file change, the template goes to a buffer because
			// whether it sets layout is only known after rendering. A relative layout is taken
			// from the template's directory: user/list.vm with layout main.vm uses user/main.vm.
			if(prop==null||prop.lastModified!=template.getLastModified()){
				log.debug("parse template to check layout : "+templatePath);
				StringWriter buffer = new StringWriter();
				writers.set(buffer);
				template.merge(context, buffer);
				String content = buffer.toString();
				layout = (String) context.get("layout");
				if(layout!=null){
					if(!layout.startsWith("/")){
						int slashIndex = templatePath.lastIndexOf("/");
						if(slashIndex>=0){
							layout = templatePath.substring(0,slashIndex+1)+layout;
						}
					}
					Template template_layout = engine.getTemplate(layout);
					context.put("screen_content", content);
					writers.set(writer);
					template_layout.merge(context,writer);
				}else{
					writer.write(content);
				}
				prop = new TemplateProp();
				prop.lastModified = template.getLastModified();
				prop.layoutName = layout;
				templateProps.put(templatePath, prop);
			}else{
				// A cached decision of no layout lets the template stream straight to the response
				// without buffering.
				if(prop.layoutName==null){
					writers.set(writer);
					template.merge(context,writer);
				}else{
					StringWriter buffer = new StringWriter();
					writers.set(buffer);
					template.merge(context, buffer);
					screen_content = buffer.toString();
					Template template_layout = engine.getTemplate(prop.layoutName);
					context.put("screen_content", screen_content);
					writers.set(writer);
					template_layout.merge(context,writer);
				}
			}
		}catch(Exception exp){
			// Writes an error heading and the HTML-escaped error text into the output, then
			// rethrows.
			try {
				writer.write("<h1>模板输出失败</h1>");
				writer.write(StringEscapeUtils.escapeHtml(ExceptionUtil.getErrorMsgForView(exp)));
			} catch (IOException e) {
				throw new MagicException(e);
			}
			throw new MagicException(exp);
		}finally{
			// The context is shared by all requests on this thread, so everything put into it,
			// including layout and screen_content, is removed after each request.
			context.removeAllKeys();
		}
		if(template!=null){
			if(def!=null&&def.isBscache()){
				String lastModifiedHeader = httpDateFormat.get().format(new Date(getCacheStamp(template.getLastModified())));
				response.addHeader(HEADER_LAST_MODIFIED, lastModifiedHeader);
			}
		}
		
		
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own, producing HTTP dates in
	 * GMT.
	 */
	static ThreadLocal<SimpleDateFormat> httpDateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format;
		}
	};
	Cache cache = null;
	CacheManager cacheManager = CacheManager.getInstance();
	


	long dayMillis = 1000*60*60*24;
	/**
	 * Files changed over a day ago get the start of the current UTC day, so their stamp moves once
	 * a day; newer ones are cut to whole seconds. Example: lastModified 5,432,789 gives 5,432,000,
	 * plus locale id 1000 gives 5,433,000. Locale ids are whole thousands, so the sum keeps the
	 * second precision an HTTP date preserves and the If-Modified-Since compare can match.
	 */
	private long getCacheStamp(long lastModified){
		long currentStamp = System.currentTimeMillis();
		long stamp;
		if(lastModified<currentStamp-dayMillis){
			//超过一天以上,只记录天精度的最后更新时间
			stamp = currentStamp/dayMillis*dayMillis;
		}else{
			//精确到秒
			stamp= lastModified/1000*1000;
		}
		return stamp+getLocaleId();
	}
	
	
	
}
