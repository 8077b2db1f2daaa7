package com.gd.magic.kernel;

/**
 * 服务器配置<br>
 * 例如：<br>
 * magic.server{<br>
 * name = "mailServer" <br>
 * port = 2 <br>
 * ip = "mail.example" <br>
 * }
 */
public class ServerDef {

 private String name;

 /**
  * Stays 0 unless the configuration sets a port.
  */
 private int port;

 private String ip;

 public void setName(String name) {
  this.name = name;
 }

 public String getName() {
  return name;
 }

 public void setPort(int port) {
  this.port = port;
 }

 public int getPort() {
  return port;
 }

 public void setIp(String ip) {
  this.ip = ip;
 }

 public String getIp() {
  return ip;
 }
}
