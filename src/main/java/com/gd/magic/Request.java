/*
 * Web request seen through an interface: session id and cookies, path pieces relative to the
 * context, parameters and headers. Reads depend on earlier preparation calls. prepareParameters
 * sets the server encoding for later getParameter calls. prepareMultiPart sends each uploaded file
 * to its receiver and turns the plain form fields into parameters.
 */
package com.gd.magic;

import java.util.Map;

/**
 * Web请求
 */
public interface Request {

    String getSessionId();

    /**
     * 设置或清除(id为null)会话标识
     */
    void newSession(String sessionId);

    String getCookie(String name);

    String getRemoteAddr();

    String getRequestURI();

    String getContextPath();

    /**
     * 上下文路径之内的URI
     */
    String getInnerContextPath();

    /**
     * 设置匹配的处理路径,getPathInfo返回其后的路径
     */
    void setServletPath(String path);

    String getPathInfo();

    /**
     * 以服务器编码读取参数,在getParameter之前调用
     */
    void prepareParameters();

    String getParameter(String name);

    Map getParameterMap();

    String getHeader(String name);

    /**
     * 把上传的文件字段分别写入相应的接收器,表单字段成为参数
     */
    void prepareMultiPart(Map<String, FileReceiver> receivers);
}
