/*
 * Turns the service classes found by MetaService into ServiceDef and MethodDef entries. loadConf
 * first registers directory classes, then each jar's service list, and stops with a MagicException
 * at the first failure. Each service is named from its simple class name, and a name seen twice is
 * rejected. bindService reuses or creates the definition, sets its implementation options, and
 * indexes it by name and class name. It also indexes every method by action name and by
 * ReflectUtil's simple name. ServiceHelper reads these maps directly.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.groovy.DomainClassUtils;
import com.gd.magic.util.ReflectUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class ServiceConfLoader {
 static Logger logger = Logger.getLogger(ServiceConfLoader.class);

 ConcurrentHashMap<String, ServiceDef> servicesByName = new ConcurrentHashMap();

 ConcurrentHashMap<String, ServiceDef> servicesByClass = new ConcurrentHashMap();

 /**
  * Keyed by MethodDef action name; overloaded methods share one key, so the one registered last
  * replaces the others.
  */
 ConcurrentHashMap<String, MethodDef> methodsByAction = new ConcurrentHashMap();

 ConcurrentHashMap methodsBySimpleName = new ConcurrentHashMap();

 /**
  * Lowercases only the first character, so "UserService" becomes "userService"; the rest is kept
  * as is.
  */
 private String decapitalize(String s) {
  return s.substring(0, 1).toLowerCase() + s.substring(1);
 }

 /**
  * 加载所有服务类，并绑定
  * 
  * @param metaService
  */
 public void loadConf(MetaService metaService) {

  for (Class servicecls : metaService.getServiceClasses()) {
   try {
    registerService(servicecls);
   } catch (Exception e) {
    throw new MagicException("解析" + servicecls.getName() + "出错", e);
   }
  }

  // Jar services are registered after directory services, so a jar class whose simple name matches
  // a directory service fails the duplicate check.
  for (Iterator<Map.Entry<JarFile, List<Class>>> it = metaService
    .getServiceZipEntries().entrySet().iterator(); it.hasNext();) {
   Map.Entry<JarFile, List<Class>> en = it.next();
   JarFile jarFile = en.getKey();
   for (Iterator it2 = en.getValue().iterator(); it2.hasNext();) {
    Class servicecls = (Class) it2.next();
    try {
     registerService(servicecls);
    } catch (Throwable e) {
     throw new MagicException("解析jar文件" + jarFile.getName() + "中的"
       + servicecls.getName() + "出错", e);
    }
   }
  }
 }

 private String serviceName(Class servicecls) {
  String name = servicecls.getName();
  return decapitalize(name.substring(name.lastIndexOf(".") + 1));
 }

 /**
  * 从服务类注册服务，服务名重复时抛出异常
  * 
  * @param servicecls
  */
 private void registerService(Class servicecls) {
  String name = serviceName(servicecls);
  // Only names are compared, so classes with the same simple name in different packages collide
  // here.
  if (servicesByName.containsKey(name)) {
   throw new MagicException("服务" + servicecls.getName() + "重复定义");

  }
  Map<String, String> opts = new HashMap(1);
  // The implementation name comes from the class's static property named defImpl and is passed on
  // as the opts entry under the same key.
  opts.put(ServiceDef.DEFAULTIMPL, (String) DomainClassUtils.getStaticProp(
    servicecls, ServiceDef.DEFAULTIMPL));
  bindService(servicecls, opts);

 }

 private void registerMethods(ServiceDef def) {
  // getDeclaredMethods includes private and static methods but not inherited ones.
  for (Method m : def.getService().getDeclaredMethods()) {
   String name = m.getName();
   // Method names containing '$' are never registered.
   if (name.indexOf("$") >= 0) { // 过滤带$的函数定义
    continue;
   }
   MethodDef mdef = new MethodDef();
   mdef.setServiceDef(def);
   mdef.setName(m.getName());
   mdef.setMethod(m);
   methodsByAction.put(mdef.getActionName(), mdef);
   methodsBySimpleName.put(ReflectUtil.getMethodSimpleName(m), mdef);
  }

 }

 /**
  * 绑定服务定义
  * 
  * @param servicecls
  *            服务类
  * @param opts
  *            服务属性，为null时不更改服务实现
  */
 void bindService(Class servicecls, Map<String, String> opts) {
  String defName = serviceName(servicecls);

  // Starts from the definition the helper already returns for this name, so its other fields
  // survive; a new one is made only when none exists.
  ServiceDef def = (ServiceDef) MagicFactory.getHelper().getServiceDefs()
    .get(defName);
  if (def == null) {
   def = new ServiceDef();
   def.setName(defName);
  }
  // A null opts keeps the current implementation; otherwise an implementation name is set only if
  // none exists, and the cached class is cleared so getImpl loads it again.
  if (opts != null) {
   // 更换或加入服务定义
   if (def.getSImpl() == null) {
    def.setSImpl(opts.get(ServiceDef.DEFAULTIMPL));
   }
   def.setImpl(null);
  }
  def.setService(servicecls);

  registerMethods(def);
  servicesByName.put(def.getName(), def);
  servicesByClass.put(servicecls.getName(), def);
 }
}
