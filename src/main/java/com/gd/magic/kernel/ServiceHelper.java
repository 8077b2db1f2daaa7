/*
 * Creates and caches service instances and proxies, and answers lookups of service and method
 * definitions. onCreate loads every definition through ServiceConfLoader from MetaService and
 * registers the helper, MagicHelper and MetaService as ready instances, so it must run before
 * lookups. create makes one cached instance per implementation class. createProxy wraps that
 * instance in a cglib proxy driven by the definition's interceptor, the default interceptor or a
 * remote one. Dynamic services are loaded on their first lookup by name. registerServiceDef
 * rebinds a class and drops its cached objects.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteInterceptor;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.transaction.TxInterceptor;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;

import org.apache.log4j.Logger;

/**
 * 服务辅助类<br>
 * 通过此服务可<br>
 * 1.生成业务对象<br>
 * 2.生成业务代理<br>
 * 3.注册服务<br>
 */
public class ServiceHelper implements ServiceLifecyle {
 static Logger logger = Logger.getLogger(ServiceHelper.class);

 /**
  * Keyed by implementation class, or by the class given to registerImpl; holds one instance each.
  */
 ConcurrentHashMap instances = new ConcurrentHashMap();

 /**
  * Keyed by service class.
  */
 ConcurrentHashMap proxies = new ConcurrentHashMap();

 ServiceConfLoader loader = new ServiceConfLoader();

 Object lock = new Object();

 MetaService metaService = new MetaService();

 /**
  * Service name to class name for services that are loaded only on their first lookup by name.
  */
 Map<String, String> dynaServices = new ConcurrentHashMap<String, String>(0);

 public <T> T create(Class<T> serviceClass) {
  ServiceDef def = findServiceDef(serviceClass);
  // Without a definition, the requested class is its own implementation.
  Class impl = def == null ? serviceClass : def.getImpl();
  if (impl == void.class) {
   impl = serviceClass; // 不支持void的服务实现
  }
  Object o = instances.get(impl);
  if (o == null) {
   synchronized (lock) {
    o = instances.get(impl);
    // Interfaces and abstract classes are never instantiated; create then returns null and caches
    // nothing.
    if (o == null && !impl.isInterface()
      && !Modifier.isAbstract(impl.getModifiers())) {
     try {
      o = impl.newInstance();
      // onCreate runs before the instance is cached, so a failing onCreate leaves nothing cached
      // and the next call tries again.
      if (o instanceof ServiceLifecyle) {
       ((ServiceLifecyle) o).onCreate();

      }
      instances.put(impl, o);

     } catch (Exception e) {
      throw new MagicException("服务对象" + impl + "初始化失败", e);
     }
    }
   }
  }

  return (T) o;
 }

 public Object createByName(String className) {
  try {
   return this.create(Thread.currentThread().getContextClassLoader()
     .loadClass(className));
  } catch (ClassNotFoundException e) {
   e.printStackTrace();
   throw new MagicException(e);
  }
 }

 /**
  * 创建系统缺省的Interceptor
  */
 public ServiceInterceptor createDefaultInterceptor() {
  String defaultInterceptor = MagicFactory
    .getProperty("defaultInterceptor");
  if (defaultInterceptor == null) {
   defaultInterceptor = TxInterceptor.class.getName();
  }
  return createInterceptor(defaultInterceptor);
 }

 public ServiceInterceptor createInterceptor(String interceptorClass) {
  try {
   return (ServiceInterceptor) Thread.currentThread()
     .getContextClassLoader().loadClass(interceptorClass)
     .newInstance();
  } catch (Exception e) {
   throw new MagicException("initiate Interceptor failed", e);
  }
 }

 public <T> T createProxy(Class<T> serviceClass) {
  Object obj = proxies.get(serviceClass);
  if (obj == null) {
   ServiceDef def = findServiceDef(serviceClass);
   // Uses the definition's cached interceptor when one is defined, else a fresh default
   // interceptor.
   obj = createProxy(serviceClass,
     def == null ? createDefaultInterceptor() : def.getInterceptor());
   proxies.put(serviceClass, obj);
  }
  return (T) obj;
 }

 public <T> T createProxy(Class<T> serviceClass, Object impl,
   ServiceInterceptor interceptor) {
  // With no interceptor, the target is returned unwrapped.
  if (interceptor == null)
   return (T) impl;
  interceptor.setServiceClass(serviceClass);
  interceptor.setTarget(impl);
  Object proxy = null;
  // For an interface the proxy implements it on top of Object; for a class the proxy subclasses
  // it.
  if (serviceClass.isInterface()) {
   proxy = (Factory) Enhancer.create(null,
     new Class[] { serviceClass }, interceptor);
  } else {
   proxy = (Factory) Enhancer.create(serviceClass, null, interceptor);
  }

  return (T) proxy;
 }

 public <T> T createProxy(Class<T> serviceClass, ServiceInterceptor interceptor) {
  // The target comes from create, which is null when the implementation is an interface or
  // abstract.
  return createProxy(serviceClass, create(serviceClass), interceptor);
 }

 public Object createProxyByName(String className) {
  try {
   return this.createProxy(Thread.currentThread().getContextClassLoader()
     .loadClass(className));
  } catch (ClassNotFoundException e) {
   e.printStackTrace();
   throw new MagicException(e);
  }
 }

 public <T> T createRemote(Class<T> serviceClass, Class interceptorClass,
   String serverIP, int port, Properties props) {
  RemoteDef def = new RemoteDef();
  def.setInterceptorClass(interceptorClass);
  def.setProperties(props);
  RemoteServerDef server = new RemoteServerDef();
  server.setIp(serverIP);
  server.setPort(port);
  def.getServers().add(server);

  // Builds a one-server remote definition and proxies the class through its interceptor, bypassing
  // the proxies cache.
  return createProxy(serviceClass, createRemoteInterceptor(def));
 }

 public RemoteInterceptor createRemoteInterceptor(RemoteDef rd) {
  if (rd.getInterceptorClass() == null)
   throw new MagicException("remote cluster " + rd.getName()
     + " not provide a interceptor");
  try {
   RemoteInterceptor ri = (RemoteInterceptor) rd.getInterceptorClass()
     .newInstance();

   // The server list is checked only after the interceptor class has been instantiated.
   if (rd.getServers().isEmpty()) {
    throw new MagicException("remote cluster not define any servers");
   }
   ri.setRemoteDef(rd);

   return ri;
  } catch (Exception e) {
   throw new MagicException("initiate RmiInterceptor failed", e);
  }
 }

 public MethodDef findMethodDef(String action) {
  MethodDef mdef = loader.methodsByAction.get(action);
  if (mdef == null) {
   // action内必须存在"_"
   int ix = action.indexOf("_");
   if (ix > 0) {
    ServiceDef sdef = findServiceDef(action.substring(0, ix));
    if (sdef != null) {
     mdef = loader.methodsByAction.get(action);
    }
   }
  }
  return mdef;
 }

 public ServiceDef findServiceDef(Class serviceClass) {
  return loader.servicesByClass.get(serviceClass.getName());

 }

 public int getServiceCount() {
  // A dynamic service is removed from dynaServices once loaded, so it is not counted in both maps.
  return this.loader.servicesByName.size() + this.dynaServices.size();
 }

 public ServiceDef findServiceDef(String name) {
  ServiceDef def = loader.servicesByName.get(name);
  if (def == null) {
   // 在动态服务列表中查找
   String dynaService = this.dynaServices.get(name);
   if (dynaService != null) {
    // The entry is checked again under the lock so only one thread loads a given dynamic service.
    synchronized (this.dynaServices) {
     dynaService = this.dynaServices.get(name);
     if (dynaService != null) {
      try {
       MagicFactory.getDynaLoader().parseClassName(dynaService);
      } catch (Exception e) {
       throw new MagicException("动态服务" + dynaService
         + "装载失败", e);
      } finally {
       // The entry is removed even when loading fails, so a failed dynamic service is not tried
       // again.
       this.dynaServices.remove(name);
      }
     }
     // 装载后重新查找服务定义
     def = loader.servicesByName.get(name);
    }
   }
  }
  return def;
 }

 public MethodDef getMethodDef(String action) {
  MethodDef mdef = findMethodDef(action);
  if (mdef == null)
   throw new MagicException("未定义magic.method:" + action);
  return mdef;

 }

 public ServiceDef getServiceDef(Class serviceClass) {
  ServiceDef def = findServiceDef(serviceClass);
  if (def == null)
   throw new MagicException("未定义magic.service:" + serviceClass);
  return def;
 }

 public ServiceDef getServiceDef(String name) {
  ServiceDef def = findServiceDef(name);
  if (def == null)
   throw new MagicException("未定义magic.service:" + name);
  return def;
 }

 public Collection<ServiceDef> getServiceDefs() {
  return loader.servicesByName.values();
 }

 /**
  * 判断是否为调用服务Action
  * 
  * @param action
  */
 public boolean isServiceAction(String action) {
  // True only when '_' appears after the first character.
  return action.indexOf("_") > 0;
 }

 @Override
 public void onCreate() {
  // Definitions must be loaded before the ready instances are registered; those three get their
  // cached instance here and are never created by create.
  loader.loadConf(metaService);
  registerImpl(this.getClass(), this);
  registerImpl(MagicHelper.class, MagicFactory.getHelper());
  registerImpl(MetaService.class, metaService);
 }

 @Override
 public void onShutdown() {

 }

 public void registerImpl(Class cls, Object obj) {
  instances.put(cls, obj);
 }

 /**
  * 重置服务类
  * 
  * @param serviceClass
  * @param opts
  */
 public void registerServiceDef(Class serviceClass, Map<String, String> opts) {
  // After rebinding, the cached instance and proxy for this class are dropped so the next create
  // or createProxy rebuilds them; removal is by service class only.
  loader.bindService(serviceClass, opts);

  instances.remove(serviceClass);
  proxies.remove(serviceClass);
 }

 public void setDynaServices(Map<String, String> loadedServices) {
  this.dynaServices.putAll(loadedServices);
 }

 public void shutdownServices() {
  logger.debug(" shutdown all living services ");
  // Each cached lifecycle instance gets onShutdown, including this helper; a failure is logged and
  // the rest still shut down.
  for (Iterator it = this.instances.values().iterator(); it.hasNext();) {
   Object o = it.next();
   if (o instanceof ServiceLifecyle) {
    try {
     ((ServiceLifecyle) o).onShutdown();
    } catch (Exception e) {
     logger.error("shutdown service " + o + " error:", e);
    }
   }
  }
 }

}
