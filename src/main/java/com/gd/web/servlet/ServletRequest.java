/*
 * Adapts one HttpServletRequest to the Request interface, decoding query and form parameters with
 * the encoding from MagicFactory's helper. bind must come first for each request and clears the
 * cached parameter map, which is filled lazily on the first lookup. prepareMultiPart appends form
 * fields to that map and streams file fields to receivers. Cookies carry the session id, and the
 * path helpers strip the context path and then the servlet path.
 */
package com.gd.web.servlet;

import com.gd.magic.FileReceiver;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * 基于HttpServletRequest的Web请求,参数按服务器编码(MagicHelper.getEncoding)读取
 */
public class ServletRequest implements Request{

		/**
		 * 保存Magic会话标识的cookie名
		 */
		public static final String SESSION_COOKIE = "magicSessionId";

		static final String FORM_URLENCODED = "application/x-www-form-urlencoded";

		HttpServletRequest servletRequest;
		ServletResponse response;
		String servletPath;
		/**
		 * Null until the first parameter lookup after bind; keeps names in insertion order, each
		 * with all its values in arrival order.
		 */
		Map<String, String[]> parameters;

		public void bind(HttpServletRequest sreq, ServletResponse sres) {
			servletRequest = sreq;
			response = sres;
			// Clears per-request state so that paths and parameters from an earlier bound request
			// are not kept.
			servletPath = "";
			parameters = null;
		}

		public String getSessionId() {
			return getCookie(SESSION_COOKIE);
		}

		/**
		 * 设置会话cookie,id为null时清除
		 */
		public void newSession(String sessionId) {
			// A null id gives an empty value with max age 0, which makes the browser drop the
			// cookie; the root context has an empty path, so "/" is used instead.
			Cookie cookie = new Cookie(SESSION_COOKIE, sessionId == null ? "" : sessionId);
			String contextPath = getContextPath();
			cookie.setPath(contextPath == null || contextPath.length() == 0 ? "/" : contextPath);
			if (sessionId == null) {
				cookie.setMaxAge(0);
			}
			response.addCookie(cookie);
		}

		public String getCookie(String name) {
			Cookie[] cookies = servletRequest.getCookies();
			if (cookies == null) {
				return null;
			}
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
			return null;
		}

		public String getRemoteAddr() {
			return servletRequest.getRemoteAddr();
		}

		public String getRequestURI() {
			return servletRequest.getRequestURI();
		}

		public String getContextPath() {
			return servletRequest.getContextPath();
		}

		public String getInnerContextPath() {
			// For the URI "/app/a/b" under the context "/app", this returns "/a/b".
			return getRequestURI().substring(getContextPath().length());
		}

		public void setServletPath(String path) {
			servletPath = path;
		}

		public String getPathInfo() {
			// With servletPath "/a", the example above gives "/b"; right after bind servletPath is
			// empty, so this equals the inner context path.
			return getInnerContextPath().substring(servletPath.length());
		}

		public String getHeader(String name) {
			return servletRequest.getHeader(name);
		}

		/**
		 * 以服务器编码解码查询串和application/x-www-form-urlencoded的请求体,
		 * 不用容器的解码(容器按它自己的URI编码解查询串)
		 */
		public void prepareParameters() {
			if (parameters != null) {
				return;
			}
			parameters = new LinkedHashMap<String, String[]>();
			String encoding = MagicFactory.getHelper().getEncoding();
			try {
				// Set before any body is read, so the container decodes the body with the same
				// encoding.
				servletRequest.setCharacterEncoding(encoding);
				parseUrlEncoded(servletRequest.getQueryString(), encoding);
				String contentType = servletRequest.getContentType();
				// Only url-encoded bodies are read here, and multipart bodies are left to
				// prepareMultiPart; startsWith also accepts a trailing "; charset=" part.
				if (contentType != null && contentType.toLowerCase().startsWith(FORM_URLENCODED)) {
					parseUrlEncoded(readBody(), encoding);
				}
			} catch (IOException e) {
				throw new MagicException("fail to read request parameters", e);
			}
		}

		public String getParameter(String name) {
			String[] values = params().get(name);
			return values == null ? null : values[0];
		}

		/**
		 * 参数名到值数组(String[])的Map
		 */
		public Map getParameterMap() {
			return params();
		}

		/**
		 * 上传的文件字段写入同名的接收器(createFile(原文件名)后写getOutput()),
		 * 表单字段按服务器编码成为参数
		 */
		public void prepareMultiPart(Map<String, FileReceiver> receivers) {
			String encoding = MagicFactory.getHelper().getEncoding();
			ServletFileUpload upload = new ServletFileUpload();
			upload.setHeaderEncoding(encoding);
			try {
				FileItemIterator items = upload.getItemIterator(servletRequest);
				while (items.hasNext()) {
					FileItemStream item = items.next();
					String name = item.getFieldName();
					if (item.isFormField()) {
						// addParameter goes through params(), so the query string is parsed before
						// any form field is appended.
						addParameter(name, Streams.asString(item.openStream(), encoding));
						continue;
					}
					FileReceiver receiver = receivers.get(name);
					String fileName = item.getName();
					if (receiver == null || fileName == null || fileName.length() == 0) {
						continue;
					}
					receiver.createFile(fileName);
					// 复制后关闭输入和接收器的输出
					Streams.copy(item.openStream(), receiver.getOutput(), true);
				}
			} catch (FileUploadException e) {
				throw new MagicException("fail to receive uploaded files", e);
			} catch (IOException e) {
				throw new MagicException("fail to receive uploaded files", e);
			}
		}

		private Map<String, String[]> params() {
			prepareParameters();
			return parameters;
		}

		private void addParameter(String name, String value) {
			Map<String, String[]> map = params();
			String[] old = map.get(name);
			// A repeated name gets a copy of its array that is one longer, which keeps the values
			// in arrival order.
			if (old == null) {
				map.put(name, new String[] { value });
			} else {
				String[] values = new String[old.length + 1];
				System.arraycopy(old, 0, values, 0, old.length);
				values[old.length] = value;
				map.put(name, values);
			}
		}

		private void parseUrlEncoded(String text, String encoding) throws UnsupportedEncodingException {
			if (text == null) {
				return;
			}
			// "a=1&&b&c=x%20y" yields a="1", b="" and c="x y"; the empty pair from "&&" is
			// skipped, and URLDecoder also turns '+' into a space.
			for (String pair : text.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				if (eq < 0) {
					addParameter(URLDecoder.decode(pair, encoding), "");
				} else {
					addParameter(URLDecoder.decode(pair.substring(0, eq), encoding),
							URLDecoder.decode(pair.substring(eq + 1), encoding));
				}
			}
		}

		/**
		 * 请求体是%XX转义后的ASCII文本
		 */
		private String readBody() throws IOException {
			InputStream in = servletRequest.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			// ISO-8859-1 maps each byte to one char, so the %XX escapes reach URLDecoder unchanged
			// and are decoded there with the real encoding.
			return body.toString("ISO-8859-1");
		}
}
