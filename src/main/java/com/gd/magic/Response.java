package com.gd.magic;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.Cookie;

/**
 * Response operations in the style of the servlet API. Cookies use the servlet Cookie type.
 */
public interface Response {
    void addCookie(Cookie cookie);
    void addHeader(String key, String value);
    void setHeader(String key, String value);
    boolean containsHeader(String key);
    void setCharacterEncoding(String value);
    String getCharacterEncoding();
    void setContentType(String type);
    String getContentType();
    void setContentLength(int length);
    void setStatus(int status);
    OutputStream getOutputStream();
    PrintWriter getWriter();
    boolean isCommitted();
    Locale getLocale();
    void setLocale(Locale locale);
}
