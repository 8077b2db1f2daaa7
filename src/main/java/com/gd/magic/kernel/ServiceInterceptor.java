/*
 * Base for cglib interceptors of service proxies: the proxy callback makes the reflected method
 * accessible and passes it, with the arguments and the method proxy, to the subclass's abstract
 * intercept, which can use the target and service class set beforehand.
 */
package com.gd.magic.kernel;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * 服务代理的拦截器,把对代理的调用交给目标服务对象
 */
public abstract class ServiceInterceptor implements MethodInterceptor {

 protected Object target;

 protected Class serviceClass;

 public void setTarget(Object target) {
  this.target = target;
 }

 public void setServiceClass(Class serviceClass) {
  this.serviceClass = serviceClass;
 }

 public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
  // 服务的包内方法(如TaskService.startAll)也经代理调用
  method.setAccessible(true);
  return intercept(method, args, proxy);
 }

 public abstract Object intercept(Method method, Object[] args, MethodProxy proxy) throws Throwable;
}
