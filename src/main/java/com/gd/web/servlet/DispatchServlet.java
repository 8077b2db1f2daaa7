/*
 * Servlet entry point that starts the framework once in init, then wraps each GET and POST in the
 * framework's request and response adapters and hands them to the web helper.
 */
package com.gd.web.servlet;

import com.gd.magic.MagicConstant;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.web.MagicWebHelper;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * get all request
 * and pass them to the web helper
 */
public class DispatchServlet extends HttpServlet {
	MagicWebHelper webHelper;
	
	@Override
	public void doGet(HttpServletRequest sreq, HttpServletResponse sres) throws ServletException, IOException {
		// The request adapter is bound to the raw request together with the response adapter, so
		// the response adapter is built first.
		ServletRequest request = new ServletRequest();
		ServletResponse response = new ServletResponse(sres);
		request.bind(sreq,response);
		// Creates a session if none exists, before any handler runs.
		sreq.getSession(true);
        try {
			webHelper.handleRequest(request,response);
		} catch (Exception e) {
			// Any handler failure is rethrown as the unchecked MagicException.
			throw new MagicException(e);
		}
	}
	@Override
	public void doPost(HttpServletRequest sreq, HttpServletResponse sres) throws ServletException, IOException {
		doGet(sreq,sres);
	}
	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		// getRealPath returns null when the app is not deployed as a directory; MAGIC_HOME then
		// keeps any earlier value.
		String rootPath = config.getServletContext().getRealPath(".");
		if(rootPath!=null){
			System.setProperty(MagicConstant.MAGIC_HOME,rootPath);
		}
		System.out.println(System.getProperty(MagicConstant.MAGIC_HOME));
		MagicFactory.startServer();
		webHelper = MagicFactory.getService(MagicWebHelper.class);
		super.init(config);
	}
	
	

}
