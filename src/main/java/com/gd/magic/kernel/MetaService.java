/*
 * Finds every classpath root that holds the magic.sign resource, loads each class file there, and
 * sorts the loaded classes into domain entities and services. Groovy classes also get
 * EntityMetaClass or ServiceMetaClass installed in Groovy's metaclass registry. Classes from
 * directory roots go into entityClasses and serviceClasses. Classes from jars go into per-jar
 * lists in entityZipEntries and serviceZipEntries, so callers need both sources. The scan runs
 * lazily on the first getter call, and physicalFiles keeps each class's File or ZipEntry for
 * getLastModified.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.Service;
import com.gd.magic.groovy.DomainClassUtils;
import com.gd.magic.groovy.EntityMetaClass;
import com.gd.magic.groovy.ServiceMetaClass;

import groovy.lang.GroovyObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * 扫描带magic.sign标记的目录或jar文件中的类，识别：<br>
 * 1.可持久化的对象，其metaclass设置为EntityMetaClass<br>
 * 2.服务，metaclass设置为ServiceMetaClass<br>
 */
public class MetaService implements Service {
 /**
  * Resource name looked up on the classpath; only roots containing it are scanned, and for
  * directory roots its length plus the separator is cut off the URL path to get the root.
  */
 public static final String SIGN = "magic.sign";

 static Logger logger = Logger.getLogger(MetaService.class);

 /**
  * Holds only classes found under directory roots; jar classes are kept in the per-jar lists of
  * entityZipEntries instead.
  */
 public List entityClasses = new ArrayList();

 public List serviceClasses = new ArrayList();

 /**
  * Maps each scanned JarFile to the list of entity classes found in it; serviceZipEntries does the
  * same for services.
  */
 public Map entityZipEntries = new HashMap();

 public Map serviceZipEntries = new HashMap();

 /**
  * Set only after a scan finishes without an IOException, so a failed scan is rerun, with fresh
  * collections, by the next getter call.
  */
 private boolean loaded = false;

 /**
  * Class to the File or ZipEntry it was loaded from; filled for entities and services only.
  */
 private Map<Class, Object> physicalFiles = new HashMap();

 synchronized void scanClasses() {
  if (loaded)
   return;
  entityClasses = new ArrayList();
  serviceClasses = new ArrayList();
  entityZipEntries = new HashMap();
  serviceZipEntries = new HashMap();
  ClassLoader cl = Thread.currentThread().getContextClassLoader();
  try {
   // One URL per classpath root (directory or jar) that contains the sign resource.
   Enumeration resources = cl.getResources(SIGN); // 查找带签名的配置目录或文件

   Set jarFiles = new HashSet();

   while (resources.hasMoreElements()) {
    URL url = (URL) resources.nextElement();
    // Plus signs are escaped first because URLDecoder turns a literal '+' into a space, so a path
    // such as "/a+b/magic.sign" would otherwise break.
    String path = URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8);
    jarFiles.add(path);
   }

   int counter;
   // Paths come from a Set, so a root reported twice is scanned once.
   for (Iterator it = jarFiles.iterator(); it.hasNext();) {

    String path = (String) it.next();
    // A jar URL file looks like "file:/app/lib/x.jar!/magic.sign"; cutting at the last '!' and
    // dropping "file:" gives "/app/lib/x.jar".
    int ix = path.lastIndexOf("!");

    // 配置文件在jar中
    if (ix > 0) {
     String filePath = path.substring(0, ix);
     if (filePath.startsWith("file:") && filePath.length() >= 5) {
      filePath = filePath.substring(5);
     }

     logger.info("在jar文件中寻找配置文件: " + filePath);
     counter = scanJar(filePath);
     logger.debug("共找到" + counter + "个配置文件");

    } else {// 配置文件为非jar类型的目录或文件

     if (path.startsWith("file:") && path.length() >= 5) {
      path = path.substring(5);
     }
     // For "/app/classes/magic.sign", removing SIGN.length() + 1 = 11 characters leaves the root
     // "/app/classes".
     String filePath = path.substring(0, path.length()
       - SIGN.length() - 1);

     logger.debug("在目录中寻找配置文件:" + filePath);

     File cfgFile = new File(filePath);

     // The root's absolute length plus one for the separator lets scanDirectory cut the root
     // prefix off each class file path.
     counter = scanDirectory(cfgFile.getAbsolutePath()
       .length() + 1, cfgFile);
     logger.debug("共找到" + counter + "个配置文件");
    }
   }
  } catch (IOException e) {
   throw new MagicException("搜寻配置文件发生错误", e);
  }
  loaded = true;
 }

 /**
  * 获取所有业务对象
  */
 public List<Class> getEntityClasses() {
  if (!loaded) {
   scanClasses();
  }
  return entityClasses;
 }

 public Map<JarFile, List<Class>> getEntityZipEntries() {
  if (!loaded) {
   scanClasses();
  }
  return entityZipEntries;
 }

 /**
  * 获取对象实体文件最后更新时间，找不到实体文件时返回-1
  */
 public long getLastModified(Class cls) {
  // ZipEntry.getTime itself gives -1 when the entry has no time, and File.lastModified gives 0 for
  // a missing file.
  Object f = getPhysicalFile(cls);
  if (f instanceof ZipEntry) {
   return ((ZipEntry) f).getTime();
  } else if (f instanceof File) {
   return ((File) f).lastModified();
  } else {
   return -1;
  }
 }

 /**
  * 获取类文件句柄，可能是File、ZipEntry。
  */
 public Object getPhysicalFile(Class cls) {
  return physicalFiles.get(cls);
 }

 /**
  * 获取所有服务
  */
 public List<Class> getServiceClasses() {
  if (!loaded) {
   scanClasses();
  }
  return serviceClasses;
 }

 public Map<JarFile, List<Class>> getServiceZipEntries() {
  if (!loaded) {
   scanClasses();
  }
  return serviceZipEntries;
 }

 /**
  * 扫描jar文件中的类，返回找到的实体和服务数量
  * 
  * @param configPath
  *            jar文件路径
  * @throws IOException
  */
 private int scanJar(String configPath) throws IOException {
  ClassLoader cl = Thread.currentThread().getContextClassLoader();
  int counter = 0;

  JarFile jarFile;

  try {
   jarFile = new JarFile(configPath);

  } catch (IOException e) {
   logger.error("在jar文件中寻找配置文件失败", e);
   throw new MagicException(e);
  }
  if (jarFile == null) {
   throw new MagicException("Resource: " + configPath + " not found");
  }

  List entities = new ArrayList();
  List services = new ArrayList();
  // Both lists go into the maps before scanning, so a jar with no matching classes still appears
  // with empty lists.
  serviceZipEntries.put(jarFile, services);
  entityZipEntries.put(jarFile, entities);
  for (Enumeration it = jarFile.entries(); it.hasMoreElements();) {
   ZipEntry entry = (ZipEntry) it.nextElement();
   if (entry.getName().endsWith(".class")) {
    String fileName = entry.getName();
    // Jar entry names always use '/', so "com/x/Foo.class" minus the 6-character suffix becomes
    // "com.x.Foo".
    String className = fileName.substring(0, fileName.length() - 6)
      .replace('/', '.');

    Class cls = null;
    try {
     // Any Throwable, including linkage errors, makes the entry be skipped silently.
     cls = cl.loadClass(className);
    } catch (Throwable e) {
     continue;
    }

    // Every domain class is recorded; only the Groovy ones get an EntityMetaClass.
    if (DomainClassUtils.isDomainClass(cls)) {
     if (GroovyObject.class.isAssignableFrom(cls)) {
      InvokerHelper.getMetaRegistry().setMetaClass(cls,
        new EntityMetaClass(cls));
     }

     physicalFiles.put(cls, entry);

     entities.add(cls);

    } else {

     // Every non-domain Groovy class gets a ServiceMetaClass here, before and regardless of the
     // service check below.
     if (GroovyObject.class.isAssignableFrom(cls)) {
      InvokerHelper.getMetaRegistry().setMetaClass(cls,
        new ServiceMetaClass(cls));
     }

     // Classes that are neither entities nor services skip the counter, so the returned count
     // covers only those two kinds.
     if (!DomainClassUtils.isServiceClass(cls)) {
      continue;
     }

     physicalFiles.put(cls, entry);

     services.add(cls);

    }
    counter++;
   }
  }

  return counter;
 }

 /**
  * 递归扫描目录中的类，返回找到的实体和服务数量
  * 
  * @param dirLength
  *            根目录绝对路径长度加1，用于截取类名
  * @param path
  *            要扫描的目录
  * @throws IOException
  */
 private int scanDirectory(int dirLength, File path) throws IOException {
  ClassLoader cl = Thread.currentThread().getContextClassLoader();
  int counter = 0;

  if (path.isDirectory()) {
   // 非jar类型配置文件
   File[] files = path.listFiles();
   for (int i = 0; i < files.length; i++) {
    File file = files[i];
    // Subdirectories are scanned with the same dirLength, so nested packages map to dotted class
    // names relative to the root.
    if (file.isDirectory()) {
     // 获取子配置文件
     counter += scanDirectory(dirLength, file);
    }
    if (file.getName().endsWith(".class")) {

     // With root "/app/classes" (dirLength 13), "/app/classes/com/x/Foo.class" becomes
     // "com/x/Foo.class", then "com.x.Foo" after the platform separator is replaced.
     String fileName = file.getAbsolutePath().substring(
       dirLength);
     String className = fileName.substring(0,
       fileName.length() - 6).replace(File.separatorChar, '.');

     Class cls = null;
     try {
      cls = cl.loadClass(className);
     } catch (Throwable e) {

      // 无法装载的类忽略
      continue;
     }
     if (DomainClassUtils.isDomainClass(cls)) {
      if (GroovyObject.class.isAssignableFrom(cls)) {

       InvokerHelper.getMetaRegistry().setMetaClass(cls,
         new EntityMetaClass(cls));
      }
      physicalFiles.put(cls, file);
      entityClasses.add(cls);

     } else {

      if (GroovyObject.class.isAssignableFrom(cls)) {
       InvokerHelper.getMetaRegistry().setMetaClass(cls,
         new ServiceMetaClass(cls));
      }

      if (!DomainClassUtils.isServiceClass(cls)) {
       continue;
      }

      physicalFiles.put(cls, file);
      serviceClasses.add(cls);
     }

     counter++;

    }
   }
  }
  return counter;

 }
}
