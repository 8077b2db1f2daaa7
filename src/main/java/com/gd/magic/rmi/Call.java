/*
 * Envelope carried as JSON between JsonRmiInterceptor and JsonRmiService: the caller fills action
 * and params, and the callee answers with result or error.
 */
package com.gd.magic.rmi;

import com.gd.magic.ViewObject;

public class Call implements ViewObject {
	
	private String action = null;

	/**
	 * JSON array text with one JSON-encoded argument per method parameter.
	 */
	private String params = null;
	
	private String result;
	
	/**
	 * A non-null value makes the caller throw MagicException.
	 */
	private String error = null;

	public String getAction() {
		return action;
	}

	public void setAction(String actionName) {
		this.action = actionName;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String paramStr) {
		this.params = paramStr;
	}

	public String getResult() {
		return this.result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getError() {
		return this.error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
