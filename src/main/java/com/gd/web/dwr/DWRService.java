/*
 * Handles remote calls addressed by request path. execute maps the path to a registered service
 * method, parses the ps parameter as JSON into its arguments, and applies access checks. It then
 * invokes the method and formats the result as JSON or XML into a Call. handleWebRequest runs
 * execute through the proxy from getTx, writes the reply, then passes the Call to
 * DiskCacheService, keyed by the decoded request URI. Errors raised before the reply is written
 * are sent back as an object carrying an _error message.
 */
package com.gd.web.dwr;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.JSONFormatException;
import com.gd.magic.util.JSONFormatter;
import com.gd.magic.util.JSONParser;
import com.gd.magic.util.XMLFormatter;
import com.gd.web.cache.DiskCacheService;
import com.gd.web.util.JavascriptUtil;

import groovy.lang.GroovyObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * 参数范例 
 * ps=[11,true,null,'我们','哈哈',new Date(2050,1,1,1,1,1)] 
 * 返回值范例 
 * new Date(2005,4,1,1,1,1)
 */
public class DWRService implements Service {
	/**
	 * 返回json格式。
	 */
	public static final int FORMAT_JSON = 0;
	/**
	 * 返回xml格式。
	 */
	public static final int FORMAT_XML = 1;
	static Logger logger = Logger.getLogger(DWRService.class);

	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
	/**
	 * Optional name of a method run before every call with the service name, method name and
	 * arguments; it denies access by throwing.
	 */
	String interceptorName = MagicFactory.getHelper().getProperty("web.interceptor");
	
	DiskCacheService diskCacheService = MagicFactory.getProxy(DiskCacheService.class);

	public Call execute(Request req) throws Exception {
		Call call = new Call();
		String pathInfo = req.getPathInfo();
		// Example: /svc/find.xml gives service svc, method find and XML output; with no slash,
		// only the service name is set.
		if (pathInfo.startsWith("/")) pathInfo = pathInfo.substring(1);
		int pos = pathInfo.indexOf("/");
		if (pos < 0){
			call.serviceName = pathInfo;
		}else{
			call.serviceName = pathInfo.substring(0, pos);
			call.methodName = pathInfo.substring(pos + 1);
			int pos2;
			// Only the last dot's suffix is dropped from the method name; the last dot of the
			// whole path also picks the format, and any suffix other than .xml means JSON.
			if ((pos2=call.methodName.lastIndexOf(".")) >= 0)
				call.methodName = call.methodName.substring(0,pos2);
		}
		int format = FORMAT_JSON;
		int dot;
		if ((dot = pathInfo.lastIndexOf('.')) >= 0){
			String suffix = pathInfo.substring(dot);
			if (".xml".equalsIgnoreCase(suffix)){
				format = FORMAT_XML;
			}
		}
		
		// Methods are registered under service_method, for example svc_find.
		MethodDef methodDef = serviceHelper.getMethodDef(call.serviceName + "_" + call.methodName);
		Method m = methodDef.getMethod();
		if(Modifier.isPublic(m.getModifiers()) == false){
			throw new MagicException(m+"不是public方法,无法通过外部调用");
		}

		String ps = req.getParameter("ps");
		logger.debug("  ps : " + ps);

		Object result = null;
		Object [] params;
		try{
			//1. 解析http请求到javabean
			params = JSONParser.strToParams(ps, m.getParameterTypes());
		}catch(JSONFormatException e){
			// Malformed ps JSON is reported as a MagicException that wraps the parse error.
			throw new MagicException("json param error",e);
		}
		Object service = MagicFactory.getService(methodDef.getServiceDef().getService());
		String method = call.serviceName + "_" + call.methodName;

		//dwr调用Groovy服务时,只能调用标注了dwr标识的方法
		if (service instanceof GroovyObject){
			// Groovy-backed services expose only methods whose Service annotation has dwr set; a
			// missing annotation is refused the same way.
			com.gd.magic.anno.Service annoService = m.getAnnotation(com.gd.magic.anno.Service.class);
			if (annoService == null)
				throw new MagicException("无调用权限:"+method);
			if (!annoService.dwr()){
				throw new MagicException("无调用权限:"+method);
			}
		}
		
		if (interceptorName != null) {
			MethodDef interceptorMethodDef = serviceHelper.findMethodDef(interceptorName);
			// If the configured name resolves to no method, the call goes ahead without
			// interception.
			if (interceptorMethodDef != null) {
				Object interceptor = MagicFactory.getService(interceptorMethodDef.getServiceDef().getService());
				// 权限检查,如果失败,即抛出异常
				interceptorMethodDef.getMethod().invoke(interceptor,call.serviceName, call.methodName, params);
			}
		}

		//2. 执行业务方法
		//3. 将返回值转换成适当格式返回
		result = m.invoke(service, params);
		switch (format){
			case FORMAT_XML:
				call.reply = XMLFormatter.objectToStr(result);
				break;
			default:
				call.reply = JSONFormatter.objectToStr(result,true);
		}
		call.method = m;
		call.result = result;
		call.params = params;
		return call;
	}
	
	DWRService txProxy;
	/**
	 * Lazily fetches the proxy MagicFactory builds for this class, so execute is entered through
	 * that proxy rather than directly on this instance.
	 */
	public DWRService getTx(){
		if (txProxy == null) txProxy = MagicFactory.getProxy(DWRService.class);
		return txProxy;
	}

	public void handleWebRequest(Request req, Response sres) throws java.io.IOException{
		PrintWriter writer = sres.getWriter();
		boolean replied = false;
		try{
			Call call = getTx().execute(req);
			writer.print(call.reply);
			writer.flush();
			// Set after the flush so the catch below knows the client already has the full reply.
			replied = true;
			// A method without MethodCache is skipped inside cacheMethodResult, so only annotated
			// methods are stored.
			diskCacheService.cacheMethodResult(call.method, call.params, 
					URLDecoder.decode(req.getRequestURI(),"UTF-8"), call.reply);
		}catch(Throwable e){
			Throwable exp = ExceptionUtil.trimInvocationException(e);
			
			FilterException exception = new FilterException(exp);
			logger.warn("request "+req.getRequestURI()+" execution failed: ", exception);
			if (replied) return; // the reply is out: only caching it failed
			
			String errorMsg = ExceptionUtil.getErrorMsgForView(exp);
			// Errors go back as a JavaScript object literal with the escaped message under _error,
			// for example {_error: "..."}.
			String _msg = "{_error: \"" + JavascriptUtil.escapeJavaScript(errorMsg) + "\"}";
			logger.debug("error:" + _msg);
			writer.print(_msg);
			writer.flush();
		}
	}
}
