/*
 * Serves web requests: the handle configuration is loaded once in the constructor. For each
 * request, the request, locale, login IP and session are put on the shared MagicHelper. The URL
 * then passes an access check, and the first matching handle rule selects a handler method that is
 * called by reflection. A finally block clears that helper state even when the handler fails.
 * checkAcl and filtModules query the database through the EjbService proxy to decide which pages a
 * logged-in operator may open.
 */
package com.gd.web;

import com.gd.magic.FilterException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.session.MagicSession;
import com.gd.magic.session.SessionService;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.LocaleUtil;
import com.gd.web.template.TemplateDef;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MagicWebHelper implements Service{

	static Logger log = Logger.getLogger(MagicWebHelper.class);

	HandleConfig handleConfig = new HandleConfig();
	
	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
	
	SessionService sessionService = MagicFactory.getService(SessionService.class);
	
	MagicHelper magicHelper = MagicFactory.getHelper();

	/**
	 * The check is on unless the property noCheckOrgModule is set, whatever its value.
	 */
	boolean orgModuleCheck = (null==MagicFactory.getProperty("noCheckOrgModule"));
	
	String contextPath = null;
	
	public MagicWebHelper(){
		handleConfig.loadConf();		
	}
	
	public String getContextPath(){
		// The value from the first available request is cached; with no current request, null is
		// returned and nothing is cached.
		if(contextPath==null){
			Request request = magicHelper.getRequest();
			if (request==null) return null;
			contextPath = request.getContextPath();
		}
		return contextPath;
	}
	
	public void handleRequest(Request request, Response response)
			throws Exception {
		
		String sessionId = request.getSessionId();
		String locale = request.getCookie("locale");
		
		magicHelper.setLocale(LocaleUtil.getLocale(locale));
		magicHelper.setLoginIP(request.getRemoteAddr());
		magicHelper.setRequest(request);
		
		response.setCharacterEncoding(magicHelper.getEncoding());
		response.setContentType("text/html;charset=" + magicHelper.getEncoding());
		
		try{
			if (sessionId != null && sessionId.length() > 0){
				MagicSession session = sessionService.getSession(sessionId);
				// For an unknown session id, a new session is requested. checkAcl still looks up
				// the old id, so it treats the request as having no session.
				if (session==null){
					request.newSession(null);
				}else{
					magicHelper.internalSetSession(session);
				}
			}
			String res_msg = null;
			// A refusal message becomes the response body and no handler runs.
			if (( res_msg=checkAcl(request.getRequestURI(),sessionId) ) != null){
				log.error(res_msg);
				PrintWriter out = response.getWriter();
				out.println(res_msg);
				return ;
			}
			
			String path = request.getInnerContextPath();
			
			
			String handler = null;
			boolean noTx = false;
			List<HandleDef> defs = handleConfig.getHandles();
			// Rules are tried in file order and the first match wins. Only that rule sets the
			// servlet path and triggers parameter preparation.
			for ( HandleDef handleDef : defs) {
			    if (!handleDef.match(path)) continue;
			    request.setServletPath(handleDef.getPath());
				request.prepareParameters();
			    handler = handleDef.getHandler();
			    noTx = handleDef.isNoTx();
			    break;
			}
						
			if (handler!=null){
				MethodDef methodDef = serviceHelper.findMethodDef(handler);
				if (methodDef !=null){
					try{
						//内部调用的用哪个对象
						if (!noTx){
							Object proxyService = MagicFactory.getProxy(methodDef.getServiceDef().getService());
							methodDef.getMethod().invoke(proxyService, request, response);				
						}else{
							Object proxyService = MagicFactory.getService(methodDef.getServiceDef().getService());
							methodDef.getMethod().invoke(proxyService, request, response);							
						}

					}catch(Throwable e){
						// Handler errors are unwrapped, logged and turned into status 500 rather
						// than rethrown.
						Throwable ex = ExceptionUtil.trimInvocationException(e);
						log.error("调用"+handler+"出错", new FilterException(ex));
						response.setStatus(500);
					}
				}else{
					log.error("没有发现"+handler);
				}
			}else{
				log.error("没有可以处理请求的服务：" + path);
			}
		}finally{
			// Clearing these keeps this request's session, IP, request and locale from staying on
			// the helper.
			magicHelper.internalSetSession(null);
			magicHelper.setLoginIP(null);
			magicHelper.setRequest(null);
			magicHelper.setLocale(null);
		}
	}
    public TemplateDef getTemplateDef(String urlExt){
    	return handleConfig.getTemplateDef(urlExt);
    }
    /**
     * The given module order is kept and ids absent from the organisation's modules are dropped.
     * For example, modules [1,2,3] with org modules [3,1] give [1,3].
     */
    public List<Long> filtModules(List<Long> modules,long orgId){
    	EjbService proxyService = MagicFactory.getProxy(EjbService.class);
	    List<Long> list_orgModules = (List<Long>) proxyService.find(true,"select o.module.id from OrgModules as o where o.org.id = ?" ,new Object[] {orgId});
	    List<Long> list_filtModules = new ArrayList<Long>();
	    for (int i=0;i<modules.size();i++){
	    	Long id = modules.get(i);
		    if (list_orgModules.contains(id)){
		    	list_filtModules.add(id);
	    	}
	    }
	    return list_filtModules;
    }
	/**
	 * Returns null when access is allowed, otherwise the message to send back.
	 */
	public String checkAcl(String url,String sessId){
		String res_msg = null;
        MagicSession session = sessionService.getSession(sessId);
    	MagicHelper helper = MagicFactory.getHelper();
        if (session==null){//无会话时，只允许访问少数几个页面
        	// Without a session, .html pages are refused except names ending in one of the four
        	// listed ones; other URLs always pass.
        	if ( (url.endsWith(".html")) && (!url.endsWith("message.html")) && (!url.endsWith("login.html")) 
        			                      && (!url.endsWith("index.html")) && (!url.endsWith("workbench.html")) ){
        		log.debug("check acl url:" + url);
        		res_msg =  "会话超时，请重新登录";
        	}
        } else{
        	//界面级的控制
        	if ( !orgModuleCheck ) return res_msg;
        	Long orgId = (Long) session.getAttribute("orgId");
        	Long operId = helper.getUserId();
        	if (orgId == null) return res_msg;
        	
    	    EjbService proxyService = MagicFactory.getProxy(EjbService.class);
    	    String[]    arry_url = url.split("/");
    	    // For "/app/page/user.html" this builds the LIKE pattern "%/user.html%" from the last
    	    // path segment.
    	    String  l_url = "%/" + arry_url[arry_url.length-1] + "%";
    	    Object loginName=proxyService.loadByStmt(true,"select o.loginName from Operator as o where o.id like ?",new Object[] {operId});
    	    //判断url,以URL判断是否有权限

    	    if ((url.endsWith(".html")) && (!"sa".equals(loginName))){
    	    log.debug("check acl loginName:" + loginName + ", orgId:" + orgId +",operId:" + operId + ",url:" + url);
    	    List<Long> list_modules = (List<Long>) proxyService.find(true,"select distinct m.id from ModuleAcl as o left join o.module as m,GroupMember as gm left join gm.operator as oper where gm.group=o.group and oper.id=?  and gm.status=3 " ,new Object[] {operId});
    	    list_modules = filtModules(list_modules,orgId);
    	    
        Object l_id =proxyService.loadByStmt(true,"select o.id from Module as o where o.pageUrl like ?" ,new Object[] {l_url});
        // A page that matches no module row is allowed; a matching one must be among the
        // operator's modules that the organisation also has.
        if ( l_id != null){
        	if (list_modules.contains(l_id)) 
        		log.debug("authorized to access 1：" + url);
        	else
        	    res_msg =  "un-authorized to access:" + url;
        }else
        	log.debug("authorized to access 2：" + url);

    	    }

        }
        return res_msg;  
	}
}
