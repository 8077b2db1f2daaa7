/*
 * Boots the server: starts the Groovy loader, builds a MagicServer from the current server
 * definition and registers it with the helper, starts all backends, then starts the server and a
 * thread named license that runs the license service's check.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicFactory;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.util.LicenseService;

import org.apache.log4j.Logger;

/**
 * 服务器的启动类:由Des.getSeed加密,MagicHelper.startServer解密后定义并调用s();
 * 由另一个类装载器定义,只能使用公开成员
 */
public class ServerSeed implements Runnable {

 public void s() {
  MagicFactory.getService(GroovyService.class).startLoader();
  ServerDef def = MagicFactory.getHelper().getCurrentServer();
  MagicServer server = new MagicServer();
  server.setName(def.getName());
  server.setPort(def.getPort());
  MagicFactory.getHelper().setServer(server);
  MagicFactory.getService(BackendService.class).startBackends();
  server.start();
  // The check runs on its own thread, so s() returns as soon as the server has started.
  Thread check = new Thread(this);
  check.setName("license");
  check.start();
 }

 /**
  * 有效期检查,检查结束进程或检查失败时进程以1退出
  */
 public void run() {
  try {
   MagicFactory.getService(LicenseService.class).startServer();
  } catch (Throwable e) {
   Logger.getLogger(ServerSeed.class).error("license check failed", e);
   // Catching Throwable means Errors from the check also end the JVM with status 1.
   System.exit(1);
  }
 }
}
