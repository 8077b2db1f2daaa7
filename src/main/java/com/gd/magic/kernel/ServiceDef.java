/*
 * Describes one service: its name, interface or class, implementation and interceptor. Both the
 * implementation class and the interceptor are made on first request and then cached. The
 * implementation comes from the dynamic loader when an implementation name is set, otherwise it is
 * the service class itself. ServiceHelper uses these two getters to create instances and proxies.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.rmi.RemoteDef;

/**
 * 服务定义
 */
public class ServiceDef {
 /**
  * Used both as the opts key in bindService and as the name of the static property read from
  * service classes.
  */
 public static final String DEFAULTIMPL = "defImpl";

 private String name;

 private RemoteDef remoteDef;

 private Class serviceClass;

 private String implName;

 private String serviceClassName;

 private Class impl;

 private String interceptorName;

 private ServiceInterceptor interceptor;

 /**
  * 获取服务实现类，未指定实现类名时为服务类本身
  */
 public Class getImpl() {
  // The result is cached until setImpl(null) resets it; a name the dynamic loader cannot find
  // throws MagicException and caches nothing.
  if (impl == null) {
   if (implName != null) {
    try {
     impl = MagicFactory.getDynaLoader().loadClass(implName);
    } catch (ClassNotFoundException e) {
     throw new MagicException("服务" + getName() + "的'impl'装载失败", e);
    }
   } else {
    impl = serviceClass;
   }
  }
  return impl;
 }

 /**
  * 获取服务拦截器，依次按远程定义、指定的拦截器类名或缺省拦截器创建
  */
 public ServiceInterceptor getInterceptor() {
  // The first interceptor made is reused for every later call. A remote definition takes priority,
  // then the default when no interceptor name is set, else the named class.
  if (interceptor != null)
   return interceptor;
  ServiceHelper h = MagicFactory.getService(ServiceHelper.class);
  if (getRemoteDef() != null) {
   interceptor = h.createRemoteInterceptor(getRemoteDef());
  } else if (getSInterceptor() == null) {
   interceptor = h.createDefaultInterceptor();
  } else {
   interceptor = h.createInterceptor(getSInterceptor());
  }

  return interceptor;
 }

 public void setName(String name) {
  this.name = name;
 }

 public String getName() {
  return name;
 }

 void setRemoteDef(RemoteDef remoteDef) {
  this.remoteDef = remoteDef;
 }

 RemoteDef getRemoteDef() {
  return remoteDef;
 }

 public void setService(Class service) {
  this.serviceClass = service;
 }

 public Class getService() {
  return serviceClass;
 }

 public void setSImpl(String sImpl) {
  this.implName = sImpl;
 }

 public String getSImpl() {
  return implName;
 }

 public void setSClass(String sClass) {
  this.serviceClassName = sClass;
 }

 public String getSClass() {
  return this.serviceClassName;
 }

 public void setImpl(Class impl) {
  this.impl = impl;
 }

 public void setSInterceptor(String sInterceptor) {
  this.interceptorName = sInterceptor;
 }

 public String getSInterceptor() {
  return interceptorName;
 }
}
