/*
 * Binds one method of a service class to its ServiceDef and method name, and derives the action
 * name under which callers look it up.
 */
package com.gd.magic.kernel;

import java.lang.reflect.Method;

public class MethodDef {
 private String name;

 private ServiceDef serviceDef;

 private Method method;

 /**
  * Joins service and method name with '_', for example "userService_save".
  */
 public String getActionName() {
  return serviceDef.getName() + "_" + name;
 }

	public void setName(String name) {
	 this.name = name;
	}

	public String getName() {
	 return name;
	}

	public void setServiceDef(ServiceDef serviceDef) {
	 this.serviceDef = serviceDef;
	}

	public ServiceDef getServiceDef() {
	 return serviceDef;
	}

	public void setMethod(Method method) {
	 this.method = method;
	}

	public Method getMethod() {
	 return method;
	}

}
