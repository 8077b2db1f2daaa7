/*
 * Turns a local call on a proxied service into one JSON request over a pooled socket, then decodes
 * the reply into the method's return type. Each frame is a two-byte length, the payload and a
 * four-byte trailer, matching what JsonRmiService reads and writes.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;
import com.gd.magic.util.IntegerUtil;
import com.gd.magic.util.JSONFormatter;
import com.gd.magic.util.JSONParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class JsonRmiInterceptor extends RemoteInterceptor {
	
	static Logger logger = Logger.getLogger(JsonRmiInterceptor.class);

	@Override
	public Object intercept(Method method, Object[] args, MethodProxy proxy) throws Throwable {
		
		String className = method.getDeclaringClass().getSimpleName();
		// Lowercases only the first letter, so PropertyService with method getProperty gives the
		// action propertyService_getProperty, the key the server resolves through ServiceHelper.
		String serviceName = className.substring(0, 1).toLowerCase() + className.substring(1);
		
		String action = serviceName + '_' + method.getName();
		String send = "{action:\"" + action + "\",params:" + JSONFormatter.objectToStr(args) + "}"; 

		byte[] buf = null;
		RmiConnect connect = (RmiConnect)getConnect();
		try {
			OutputStream os = connect.getOutput();
			logger.debug("send :" + send);
			// getBytes here and new String below both use the platform default charset, so both
			// ends must agree on it.
			byte[] sendData = send.getBytes();
			if (sendData.length > 0xFFFF) { // the frame's length has 2 bytes
				throw new MagicException(action + "的调用数据超过65535字节");
			}
			byte[] crc = new byte[4];
			os.write(IntegerUtil.intToBytes(sendData.length, 2));
			os.write(sendData);
			os.write(crc);
			os.flush();
	
			DataInputStream in = connect.getInput();
			int len = in.readUnsignedShort();
			buf  = new byte[len];
			in.readFully(buf);
			// Reuses the same array to consume the reply's trailer, whose bytes are not checked.
			in.readFully(crc);

		} catch (IOException e) {
			if (connect != null) {
				// Flags the connection as invalid before it is handed back in the finally block.
				connect.setInvalid(true);
			}
			throw e;
		} finally {
			// Runs on success and on failure, so every connection taken is returned.
			closeConnect(connect);
		}

		String jsonResult = new String(buf);
		logger.debug("receive :" + jsonResult);
		Call call = JSONParser.strToObject(jsonResult, Call.class);
		Object result = null;
		String error = call.getError();
		if (error != null) {
			throw new MagicException(error);
		}
		Class klass =  method.getReturnType();
		// Void methods skip decoding and return null.
		if (klass != void.class) {
			result = JSONParser.strToObject(call.getResult(), klass);
		}
		return result;
	}
}
