/*
 * Base for background services. start and stop keep the isStop flag in line with the subclass
 * hooks and wrap any checked failure in a MagicException that names the service. Properties come
 * from configuration and are then overlaid by a per-name file in the workspace preferences;
 * saveProperty writes the whole set back. The file path depends on name, so setName must run
 * before loadProperties or saveProperties.
 */
package com.gd.magic.kernel;

import com.gd.magic.Backend;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 后台服务的基类,子类实现doStart/doStop;属性保存在工作空间的conf/backend/名字.properties中,重启后依然有效
 */
abstract public class BackendAdapter implements Backend {
 static Logger logger = Logger.getLogger(BackendAdapter.class);

 protected String name;

 protected int port;

 /**
  * volatile so that worker threads polling isStop see a stop request from another thread. It
  * starts true because nothing is running until start is called.
  */
 protected volatile boolean isStop = true;

 private Properties properties = new Properties();

 public abstract void doStart() throws Exception;

 public abstract void doStop() throws Exception;

 public void start() {
  // The flag is cleared before doStart, so loops started there do not exit at once. It is set
  // again if doStart fails, so the service never looks running after a failed start.
  isStop = false;
  try {
   doStart();
  } catch (MagicException e) {
   isStop = true;
   throw e;
  } catch (Exception e) {
   isStop = true;
   throw new MagicException(name + "启动失败", e);
  }
 }

 public void stop() {
  // The flag is set before doStop and stays set even if doStop fails, so polling loops still wind
  // down.
  isStop = true;
  try {
   doStop();
  } catch (MagicException e) {
   throw e;
  } catch (Exception e) {
   throw new MagicException(name + "停止失败", e);
  }
 }

 public boolean isStop() {
  return isStop;
 }

 public String getName() {
  return name;
 }

 public void setName(String name) {
  this.name = name;
 }

 public int getPort() {
  return port;
 }

 public void setPort(int port) {
  this.port = port;
 }

 public Properties getProperties() {
  return properties;
 }

 public String getProperty(String name) {
  return properties.getProperty(name);
 }

 public String getProperty(String name, String defaultValue) {
  return properties.getProperty(name, defaultValue);
 }

 /**
  * 装入配置的属性,再以保存过的属性覆盖
  */
 public void loadProperties(Properties props) {
  // A new Properties object replaces the old one, so a reference taken earlier from getProperties
  // keeps the old values.
  properties = new Properties();
  if (props != null) {
   properties.putAll(props);
  }
  File file = getPropertyFile();
  // A missing file simply leaves only the configured values. Values loaded from the file override
  // configured ones with the same key.
  if (file.exists()) {
   InputStream in = null;
   try {
    in = new FileInputStream(file);
    properties.load(in);
   } catch (IOException e) {
    throw new MagicException("读取" + file + "失败", e);
   } finally {
    // A failure while closing is ignored, because the properties have already been read.
    if (in != null) try { in.close(); } catch (IOException e) {}
   }
  }
 }

 public void saveProperties() {
  File file = getPropertyFile();
  OutputStream out = null;
  try {
   // Every current property is written, including configured ones. After the next load these act
   // as saved overrides.
   out = new FileOutputStream(file);
   properties.store(out, name);
  } catch (IOException e) {
   throw new MagicException("保存" + file + "失败", e);
  } finally {
   if (out != null) try { out.close(); } catch (IOException e) {}
  }
 }

 public void saveProperty(String key, String value) {
  properties.setProperty(key, value);
  saveProperties();
 }

 private File getPropertyFile() {
  return MagicFactory.getPreferenceFile("/conf/backend/" + name + ".properties");
 }
}
