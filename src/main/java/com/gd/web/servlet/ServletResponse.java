/*
 * Adapts a servlet HttpServletResponse to the framework's Response interface by forwarding each
 * method unchanged to the wrapped object. The stream getters are the exception: they turn
 * IOException into the unchecked MagicException, so callers need no throws clause. The constructor
 * is package-private; DispatchServlet builds one per request.
 */
package com.gd.web.servlet;

import com.gd.magic.MagicException;
import com.gd.magic.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ServletResponse implements Response{

		HttpServletResponse servletResponse;
		ServletResponse(HttpServletResponse sres){
			servletResponse = sres;
		}
		
		public void addCookie(Cookie cookie) {
			servletResponse.addCookie(cookie);
		}

		public void addHeader(String name, String value) {
			servletResponse.addHeader(name,value);
		}

		public boolean containsHeader(String name) {
			return servletResponse.containsHeader(name);
		}

		public String getCharacterEncoding() {
			return servletResponse.getCharacterEncoding();
		}

		public String getContentType() {
			return servletResponse.getContentType();
		}

		public Locale getLocale() {
			return servletResponse.getLocale();
		}

		/**
		 * Under the servlet rules a response hands out either its output stream or its writer, not
		 * both; asking for the other fails with IllegalStateException, which is not wrapped.
		 */
		public OutputStream getOutputStream() {
			try {
				return servletResponse.getOutputStream();
			} catch (IOException e) {
				throw new MagicException(e);
			}
		}

		public PrintWriter getWriter() {
			try {
				return servletResponse.getWriter();
			} catch (IOException e) {
				throw new MagicException(e);
			}
		}

		/**
		 * Once the response is committed, the container ignores later status and header changes.
		 */
		public boolean isCommitted() {
			return servletResponse.isCommitted();
		}

		public void setCharacterEncoding(String charset) {
			servletResponse.setCharacterEncoding(charset);
		}

		public void setContentLength(int len) {
			servletResponse.setContentLength(len);
		}

		public void setContentType(String type) {
			servletResponse.setContentType(type);
		}

		public void setHeader(String name, String value) {
			servletResponse.setHeader(name, value);
		}

		public void setLocale(Locale loc) {
			servletResponse.setLocale(loc);
		}

		public void setStatus(int sc) {
			servletResponse.setStatus(sc);
		}
			
}
