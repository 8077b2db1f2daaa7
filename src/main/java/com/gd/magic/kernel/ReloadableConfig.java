/*
 * Reloads a subclass's configuration through loadConf whenever the file given by getConfigFile
 * reports a modification time other than the last one loaded.
 */
package com.gd.magic.kernel;

import java.io.File;

import org.apache.log4j.Logger;

abstract public class ReloadableConfig extends AbstractConfig {
 static Logger logger = Logger.getLogger(ReloadableConfig.class);

 private long lastModified;

 private File configFile;

 private Object lock = new Object();

 public ReloadableConfig() {
  configFile = getConfigFile();
 }

 public abstract File getConfigFile();

 @Override
 public void loadIfNeeded() {
  // lastModified starts at 0, which a missing file also reports; the time is reread after
  // loadConf, so an edit made during loading brings another reload.
  if (lastModified != this.configFile.lastModified()) {
   synchronized (lock) {
    if (lastModified != this.configFile.lastModified()) {
     logger.debug("reloading " + configFile.getAbsolutePath());
     loadConf();
     lastModified = this.configFile.lastModified();
    }
   }
  }
 }

}
