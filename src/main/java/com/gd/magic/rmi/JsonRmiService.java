/*
 * Serves one framed JSON call per request on a MINA session. It reads the frame, resolves the
 * action to a service method, converts each JSON argument to its parameter type, invokes the
 * method and writes back a frame holding a result, an error or an empty object. The invocation
 * goes through this service's own MagicFactory proxy, and any failure there becomes an error
 * reply; only I/O or framing failures close the session.
 */
package com.gd.magic.rmi;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;
import com.gd.magic.util.IntegerUtil;
import com.gd.magic.util.JSONFormatter;
import com.gd.magic.util.JSONParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

public class JsonRmiService implements Service {
	
	static Logger logger = Logger.getLogger(JsonRmiService.class);
	
	MagicHelper helper = MagicFactory.getHelper();

	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);

	JsonRmiService proxy;
	
	/**
	 * Returns {} for a null result, {result:...} otherwise, or {error: "..."} with a view-ready
	 * message when the invocation throws.
	 */
	private String buildResponse(String jsonCall) {
		String json = "{}";
		try {

			String result = getTx().invokeMethod(jsonCall);
			if (result == null) {
				return json;
			}
			return "{result:" + result + '}';

		} catch (Throwable e) {
			// Unwraps reflection wrappers so that the logged and returned message comes from the
			// service's own exception.
			e = ExceptionUtil.trimInvocationException(e);
			logger.warn("rmi execution failed: ", new FilterException(e));
			String msg = ExceptionUtil.getErrorMsgForView(e);
			return "{error: " + JSONFormatter.objectToStr(msg) + "}";
		}
	}
	
	public JsonRmiService getTx() {
		if (proxy == null) {
			proxy = MagicFactory.getProxy(JsonRmiService.class);
		}
		return proxy;
	}
	
	public void handleRequest(IoSession session, InputStream in0, OutputStream out0, Properties params) {
		logger.debug("SocketServerThread " + Thread.currentThread().hashCode()
				+ " 开始服务");
		
		// Records the caller's remote address through MagicHelper for code that runs during this
		// request.
		helper.setLoginIP(session.getRemoteAddress().toString());
		try {
			
			OutputStream out = new BufferedOutputStream(out0);
			DataInputStream in = new DataInputStream(new BufferedInputStream(in0));

			// Reads a two-byte unsigned length (0..65535), that many payload bytes, then the
			// four-byte trailer, which is not checked.
			int len = in.readUnsignedShort();
			byte[] buf = new byte[len];
			byte[] crc = new byte[4];
			in.readFully(buf);
			in.readFully(crc);
			String jsonCall = new String(buf);
			logger.debug("receive :" + jsonCall);

			String response = buildResponse(jsonCall);

			logger.debug("send :" + response);
			byte[] sendBuf = response.getBytes();
			if (sendBuf.length > 0xFFFF) { // the frame's length has 2 bytes
				// The reply is too large for the two-byte length, so a short error reply is sent
				// in its place.
				sendBuf = ("{error: \"返回数据超过65535字节\"}").getBytes();
			}
			byte[] paddingBuf = new byte[4];
			out.write(IntegerUtil.intToBytes(sendBuf.length, 2));
			out.write(sendBuf);
			out.write(paddingBuf);
			out.flush();

		} catch (Exception e) {
			logger.error("处理rmi请求时出错", e);
			session.close();
		} finally {
			// Clears the helper's session whether or not the request succeeded.
			helper.setSession(null);
			logger.debug("SocketServerThread " + Thread.currentThread().hashCode()
					+ " 关闭");
		}
	}

	String invokeMethod(String jsonCall) throws Exception {
		Call call = JSONParser.strToObject(jsonCall, Call.class);
		MethodDef m = serviceHelper.getMethodDef(call.getAction());

		// Parses params as a list of raw JSON strings, one per argument, so each one can then be
		// decoded against its own parameter type.
		Object[] paramsStr = JSONParser.strToCollection(call.getParams(),
				java.util.List.class, String.class, true).toArray();
		Method method = m.getMethod();

		if (!Modifier.isPublic(method.getModifiers())) {
			throw new MagicException(method + "不是public方法,无法通过外部调用");
		}

		// Iterates over the method's parameters, so params needs at least that many entries; each
		// entry is replaced in place by its typed value.
		for (int i = 0; i < method.getParameterTypes().length; i++) {
			Object param = JSONParser.strToObject((String) paramsStr[i],
					method.getParameterTypes()[i]);
			paramsStr[i] = param;
		}

		// The target is the registered service instance from MagicFactory, not this class.
		Object service = MagicFactory.getService(m.getServiceDef().getService());
		Object rt = method.invoke(service, paramsStr);
		if (rt == null) {
			return null;
		}
		return JSONFormatter.objectToStr(rt);
	}
}
