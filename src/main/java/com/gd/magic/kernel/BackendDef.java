/*
 * Holds one configured backend: its name, implementation class name, enabled flag, port,
 * properties and the names of backends that must start first. BackendService reads these to order,
 * create and configure instances.
 */
package com.gd.magic.kernel;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 后台服务(backend)的定义
 */
public class BackendDef {
 private String name;

 private String className;

 /**
  * Backends are enabled unless set otherwise; BackendService.startBackend skips disabled ones.
  */
 private boolean enabled = true;

 private int port;

 private Properties properties = new Properties();

 /** 需要先启动的后台服务 */
 private List<String> requires = new ArrayList<String>();

 public String getName() {
  return name;
 }

 public void setName(String name) {
  this.name = name;
 }

 public String getClassName() {
  return className;
 }

 public void setClassName(String className) {
  this.className = className;
 }

 public boolean isEnabled() {
  return enabled;
 }

 public void setEnabled(boolean enabled) {
  this.enabled = enabled;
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

 public void setProperties(Properties properties) {
  this.properties = properties;
 }

 /**
  * Returns the field itself and there is no setter, so callers add required backend names to this
  * list directly.
  */
 public List<String> getRequires() {
  return requires;
 }
}
