/*
 * Runs a subclass's loadConf once, on the first loadIfNeeded call; the volatile flag checked
 * before and after taking the lock keeps concurrent callers from loading twice.
 */
package com.gd.magic.kernel;

/**
 * 配置的基类:第一次使用时装载
 */
abstract public class AbstractConfig {

 protected Object lock = new Object();

 private volatile boolean loaded = false;

 public abstract void loadConf();

 public void loadIfNeeded() {
  if (!loaded) {
   synchronized (lock) {
    if (!loaded) {
     loadConf();
     // Set only after loadConf returns, so a load that throws leaves the flag false and the next
     // call tries again.
     loaded = true;
    }
   }
  }
 }
}
