/*
 * Carries the descriptive texts of a deploy entry as plain getter and setter properties. Nothing
 * is validated or derived, and each value stays null until its setter runs.
 */
package com.gd.magic.kernel;

/**
 * 部署信息(magicDeploy.xml的deploy节点)
 */
public class DeployDef {
 private String vendor;

 private String application;

 private String version;

 private String copyright;

 public String getVendor() {
  return vendor;
 }

 public void setVendor(String vendor) {
  this.vendor = vendor;
 }

 public String getApplication() {
  return application;
 }

 public void setApplication(String application) {
  this.application = application;
 }

 public String getVersion() {
  return version;
 }

 public void setVersion(String version) {
  this.version = version;
 }

 public String getCopyright() {
  return copyright;
 }

 public void setCopyright(String copyright) {
  this.copyright = copyright;
 }
}
