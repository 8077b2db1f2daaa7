/*
 * Starts every enabled backend definition taken from the helper, recursing into each one's
 * requires first so dependencies start earlier, and records the running instances in start order.
 * A started list shared across the whole run prevents double starts, while a starting list per
 * root detects cycles. findBackendServiceByClass returns the first instance of a class in that
 * order, and stopBackends stops instances newest first, logging each failed stop instead of
 * rethrowing it.
 */
package com.gd.magic.kernel;

import com.gd.magic.Backend;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 启动、查找和停止配置的后台服务(backend)
 */
public class BackendService implements Service {
 static Logger logger = Logger.getLogger(BackendService.class);

 /** 按启动顺序排列的运行中的后台服务 */
 private List<Backend> backends = Collections.synchronizedList(new ArrayList<Backend>());

 /**
  * 启动所有可用的后台服务,依赖的服务先启动
  */
 public void startBackends() {
  Map defs = MagicFactory.getHelper().getBackendDefs();
  List<String> started = new ArrayList<String>();
  for (Object def : defs.values()) {
   // Each root gets a fresh starting list, but started is shared, so a backend reached through
   // several dependents is started once.
   startBackend((BackendDef) def, defs, started, new ArrayList<String>());
  }
 }

 private void startBackend(BackendDef def, Map defs, List<String> started, List<String> starting) {
  // A disabled backend returns silently even when another backend requires it, so the dependent
  // still starts.
  if (!def.isEnabled() || started.contains(def.getName())) {
   return;
  }
  // A name still on the current recursion path means a cycle, e.g. A requires B and B requires A.
  if (starting.contains(def.getName())) {
   throw new MagicException("后台服务" + def.getName() + "的require存在循环依赖");
  }
  starting.add(def.getName());
  for (String require : def.getRequires()) {
   BackendDef requireDef = (BackendDef) defs.get(require);
   if (requireDef == null) {
    throw new MagicException("后台服务" + def.getName() + "依赖的" + require + "没有定义");
   }
   startBackend(requireDef, defs, started, starting);
  }
  Backend backend;
  try {
   // Created through the context class loader and the no-arg constructor; any failure is wrapped
   // in a MagicException that names the backend and class.
   backend = (Backend) Thread.currentThread().getContextClassLoader().loadClass(def.getClassName()).newInstance();
  } catch (Exception e) {
   throw new MagicException("后台服务" + def.getName() + "的类" + def.getClassName() + "不能创建", e);
  }
  backend.setName(def.getName());
  backend.setPort(def.getPort());
  backend.loadProperties(def.getProperties());
  logger.info("启动后台服务" + def.getName());
  backend.start();
  // Added only after start returns, so a backend whose start throws is not in the list and is
  // never stopped.
  backends.add(backend);
  started.add(def.getName());
 }

 /**
  * 返回指定类的运行中的后台服务
  */
 public Backend findBackendServiceByClass(Class clazz) {
  synchronized (backends) {
   for (Backend backend : backends) {
    if (clazz.isInstance(backend)) {
     return backend;
    }
   }
  }
  return null;
 }

 /**
  * 按启动的相反顺序停止后台服务
  */
 public void stopBackends() {
  List<Backend> list;
  synchronized (backends) {
   // Copies and clears under the list's lock, so lookups during shutdown find nothing and the stop
   // calls run outside the lock.
   list = new ArrayList<Backend>(backends);
   backends.clear();
  }
  Collections.reverse(list);
  for (Backend backend : list) {
   try {
    backend.stop();
   } catch (Exception e) {
    logger.error("停止后台服务" + backend.getName() + "失败", e);
   }
  }
 }
}
