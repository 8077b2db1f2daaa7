/*
 * Builds the kernel's configuration model from XML on the classpath: loadConf reads the deploy
 * descriptor, then the main configuration, then every plugin file, in that order. Each file's root
 * element is passed to parse methods that fill shared maps and lists (backends, remotes, services,
 * properties, bootstrap actions), so later files merge into entries created by earlier ones. Many
 * values can be overridden by JVM system properties, usually named after the element's name plus a
 * suffix. Invalid or duplicate definitions raise MagicException. The order matters because
 * services can only reference remotes already read from the main file.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.task.TaskServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MagicConfig {
	static Logger log = Logger.getLogger(MagicConfig.class);
	public final String DEPLOY_CONF_FILE = "/magicDeploy.xml";
	public final String CONF_FILE = "/conf/magicConf.xml";
	/**
	 * Class.getResourceAsStream paths with a leading slash resolve from the classpath root, while
	 * the plugin path has none because ClassLoader.getResources takes names without it.
	 */
	public final String PLUGIN_CONF_FILE = "conf/magicPlugin.xml";

	/**
	 * Filled from the action attribute of each schema element in the deploy file, in document
	 * order.
	 */
	protected List<String> schemas = new ArrayList<String>();

	protected List<String> initDbs = new ArrayList<String>();

	/**
	 * Global properties from the main file and plugins; a later file overwrites an earlier value
	 * with the same name.
	 */
	protected Properties properties = new Properties();

	/**
	 * Keyed by backend name with BackendDef values, merged across the main file and every plugin.
	 */
	protected Map backendDefs = new HashMap();

	protected ServerDef serverDef;

	/**
	 * Filled only from the main file, where names must be unique.
	 */
	protected Map<String, RemoteDef> remoteDefs = new HashMap<String, RemoteDef>();

	/**
	 * Stays null until a main file has been parsed.
	 */
	protected ServerDef currentServer;

	protected Map serviceDefs = new HashMap();

	/**
	 * Stays null when no deploy file is found.
	 */
	protected DeployDef currentDeploy;

	/**
	 * Root elements of the plugin files, in the order the class loader returned them.
	 */
	protected List pluginDomRoots = new ArrayList();

	protected List bootstrapActions = new ArrayList();

	/**
	 * One reader is shared by every file this class loads.
	 */
	SAXReader saxReader = new SAXReader();

	/**
	 * The getters hand out the live collections, so callers see and can change the configuration
	 * itself.
	 */
	public Map getBackendDefs() {
		return backendDefs;
	}

	public DeployDef getCurrentDeploy() {
		return currentDeploy;
	}

	public ServerDef getCurrentServer() {
		return currentServer;
	}

	/**
	 * 返回 schemas.
	 */
	public List<String> getSchemas() {
		return schemas;
	}

	/**
	 * 返回 initDbs.
	 */
	public List<String> getInitDbs() {
		return initDbs;
	}

	public List getPluginDomRoots() {
		return pluginDomRoots;
	}

	public Properties getProperties() {
		return properties;
	}

	public Map getServiceDefs() {
		return serviceDefs;
	}

	/**
	 * Call once before using the getters; a second call would append schemas, requires and
	 * bootstraps again and hit the duplicate checks for classes, impls and remotes.
	 */
	public void loadConf() {
		// 在1.5版本的虚拟机上指定使用内置的xalan TransformerFactory
		String vmVersion = System.getProperty("java.vm.version");
		// Only VMs whose version string starts with 1.5 get the TransformerFactory property;
		// others keep the default lookup.
		if (vmVersion != null && vmVersion.startsWith("1.5")) {
			System.setProperty("javax.xml.transform.TransformerFactory",
					"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		}

		// The main file must come before the plugins, because plugin services can only name
		// remotes that the main file has already defined.
		loadDeployConf();
		loadMainConf();
		loadPluginConfs();
	}

	/**
	 * A missing deploy file is not an error: the method returns and currentDeploy stays null. A
	 * MagicException from parsing is rethrown as is, and any other failure is wrapped with the
	 * file name.
	 */
	private void loadDeployConf() {
		try {
			InputStream in = MagicConfig.class.getResourceAsStream(DEPLOY_CONF_FILE);
			if (in == null) {
				return;
			}
			Document conf;
			try {
				conf = saxReader.read(in);
			} finally {
				in.close();
			}
			log.debug(DEPLOY_CONF_FILE + " is loaded");
			Element root = conf.getRootElement();
			parseDeploy(root);
			parseSchemasAndInitDbs(root);
		} catch (MagicException e) {
			throw e;
		} catch (Exception e) {
			throw new MagicException("fail to to load " + DEPLOY_CONF_FILE, e);
		}
	}

	/**
	 * 读取magicConf文件 
	 */
	private void loadMainConf() {
		// The magicConf JVM property replaces the default path; it is resolved with
		// Class.getResourceAsStream, so a value starting with a slash is taken from the classpath
		// root.
		String confFile = System.getProperty("magicConf");
		if (confFile == null) {
			confFile = CONF_FILE;
		}
		try {
			InputStream in = MagicConfig.class.getResourceAsStream(confFile);
			// Without a main file nothing is parsed and currentServer stays null.
			if (in == null) {
				return;
			}
			Document conf;
			try {
				conf = saxReader.read(in);
			} finally {
				in.close();
			}
			log.debug(confFile + " is loaded");
			Element root = conf.getRootElement();
			// Server and remotes go first so that parseServices below can resolve remote
			// attributes.
			parseServerAndRemotes(root);
			parseProperties(root);
			parseBackends(root);
			parseServices(root);
			parseBootstraps(root);
		} catch (Exception e) {
			throw new MagicException("fail to to load " + confFile, e);
		}
	}

	private void loadPluginConfs() {
		// Uses the thread's context class loader and visits every conf/magicPlugin.xml it can see,
		// for example one per plugin jar.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			for (Enumeration e = cl.getResources(PLUGIN_CONF_FILE); e
					.hasMoreElements();) {
				URL url = (URL) e.nextElement();
				InputStream in = url.openStream();
				Document doc;
				try {
					doc = saxReader.read(in);
				} finally {
					in.close();
				}
				log.debug("plugin " + url + " is loaded");
				Element root = doc.getRootElement();
				// Plugins add properties, backends, services and bootstraps but no server or
				// remotes, so a plugin service with a remote attribute must name a remote from the
				// main file.
				parseProperties(root);
				parseBackends(root);
				parseServices(root);
				parseBootstraps(root);
				pluginDomRoots.add(root);
			}
		} catch (Exception e) {
			throw new MagicException("fail to to load " + PLUGIN_CONF_FILE, e);
		}
	}

	/**
	 * 解析Backend 节点
	 * 
	 * @param root
	 */
	public void parseBackends(Element root) {
		// Backends merge by name across files: a later element for a known name updates the same
		// BackendDef.
		List nodes = root.selectNodes("backend");
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Element backendEle = (Element) it.next();
			String name = backendEle.attributeValue("name");
			if (name == null) {
				throw new MagicException("<backend>的name属性不能为空");
			}
			BackendDef backend = (BackendDef) backendDefs.get(name);
			if (backend == null) {
				backend = new BackendDef();
				backend.setName(name);
				backendDefs.put(backend.getName(), backend);
			}
			String clsName = backendEle.attributeValue("class");
			// Only one element per backend name may carry class; a second one throws.
			if (clsName != null) {
				if (backend.getClassName() != null) {
					throw new MagicException("重复定义backend的class");
				} else {
					backend.setClassName(clsName);
				}
			}
			// enabled is recomputed for every element, so the last element for a name decides, and
			// only the exact text false disables the backend.
			backend.setEnabled(!("false".equals(backendEle.attributeValue("enabled"))));
			// The JVM property <name>.port wins over the port attribute, e.g. -Dcache.port=7001
			// beats port="7000" for a backend named cache; with neither set, the port is left
			// unchanged.
			String portStr = System.getProperty(backend.getName() + ".port");
			if (portStr == null) {
				portStr = backendEle.attributeValue("port");
			} else {
				log.debug("use vm property defined port : " + backend.getName()
						+ ".port = " + portStr);
			}
			if (portStr != null) {
				try {
					backend.setPort(Integer.parseInt(portStr));
				} catch (Exception e) {
					throw new MagicException(backend.getName() + "的端口设置错误:" + portStr);
				}
			}

			List properties = backendEle.selectNodes("property");
			// Only when property children exist is the backend's Properties replaced, and then
			// wholesale; each value can be overridden by the JVM property <backend>.<property>.
			if (properties.size() > 0) {
				Properties props = new Properties();
				for (Iterator it2 = properties.iterator(); it2.hasNext();) {
					Element property = (Element) it2.next();
					String propName = property.attributeValue("name");
					String propSysValue = System.getProperty(backend.getName()
							+ "." + propName);
					String propConfValue = property.attributeValue("value");
					props.put(propName,
							propSysValue != null ? propSysValue : propConfValue);
				}
				backend.setProperties(props);
			}

			String requireStr;
			if ((requireStr = backendEle.attributeValue("require")) != null) {
				// Both comma and space separate names, so require="a, b" adds a and b; requires
				// from later elements are appended.
				StringTokenizer st = new StringTokenizer(requireStr, ", ");
				while (st.hasMoreTokens()) {
					backend.getRequires().add(st.nextToken());
				}
			}
		}
		// After each call the TaskServer.SERVER_NAME backend exists and defaults to TaskServer's
		// class. Because this also runs for the main file, a plugin that later gives that backend
		// a class attribute is rejected as a duplicate.
		BackendDef backend = (BackendDef) backendDefs.get(TaskServer.SERVER_NAME);
		if (backend == null) {
			backend = new BackendDef();
			backend.setName(TaskServer.SERVER_NAME);
		}
		if (backend.getClassName() == null) {
			backend.setClassName(TaskServer.class.getName());
		}
		backendDefs.put(backend.getName(), backend);

	}

	/**
	 * Copies the single deploy element's attributes into a new DeployDef and prints them as a
	 * banner on standard output.
	 */
	private void parseDeploy(Element root) {
		Element deployEle = (Element) root.selectSingleNode("deploy");
		DeployDef deployDef = new DeployDef();
		currentDeploy = deployDef;
		deployDef.setVendor(deployEle.attributeValue("vendor"));
		deployDef.setApplication(deployEle.attributeValue("application"));
		deployDef.setVersion(deployEle.attributeValue("version"));
		deployDef.setCopyright(deployEle.attributeValue("copyright"));
		System.out.println("*******************************");
		System.out.println("   " + currentDeploy.getApplication() + " "
				+ currentDeploy.getVersion());
		System.out.println("   ");
		System.out.println("   " + currentDeploy.getVendor());
		System.out.println("   " + currentDeploy.getCopyright());
		System.out.println("*******************************");
	}

	/**
	 * Collects the action of every schema element and then of every initDb element in document
	 * order; an element without action throws.
	 */
	private void parseSchemasAndInitDbs(Element root) {
		List nodes = root.selectNodes("schema");

		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Element schemaEle = (Element) it.next();
			String action = schemaEle.attributeValue("action");
			if (action == null) {
				throw new MagicException("schema的action不能为空");
			}
			schemas.add(action);
		}

		nodes = root.selectNodes("initDb");

		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Element initDbEle = (Element) it.next();
			String action = initDbEle.attributeValue("action");
			if (action == null) {
				throw new MagicException("initDb的action不能为空");
			}
			initDbs.add(action);
		}

	}

	/**
	 * Bootstrap actions accumulate across the main file and plugins in load order, with no
	 * duplicate check.
	 */
	private void parseBootstraps(Element root) {
		List nodes = root.selectNodes("bootstrap");
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Element bootstrapEle = (Element) it.next();
			String action = bootstrapEle.attributeValue("action");
			if (action == null) {
				throw new MagicException("bootstrap的action不能为空");
			}
			bootstrapActions.add(action);
		}
	}

	/**
	 * Each top-level property needs both name and value; a JVM property with the same name
	 * replaces the configured value.
	 */
	private void parseProperties(Element root) {
		List properties = root.selectNodes("property");
		Element propertyEle = null;
		for (Iterator it = properties.iterator(); it.hasNext();) {
			propertyEle = (Element) it.next();
			String propName = propertyEle.attributeValue("name");
			String propConfValue = propertyEle.attributeValue("value");
			if (propName == null || propConfValue == null) {
				throw new MagicException("<property>的name和value属性不能为空");
			}
			String propSysValue = System.getProperty(propName);
			this.properties.put(propName, propSysValue != null ? propSysValue
					: propConfValue);
		}

	}

	/**
	 * Builds currentServer and the remote definitions; it is called only for the main file.
	 */
	private void parseServerAndRemotes(Element root) {
		Element serverEle = (Element) root.selectSingleNode("server");
		ServerDef serverDef = new ServerDef();
		currentServer = serverDef;
		serverDef.setName(serverEle.attributeValue("name"));
		// The serverName JVM property overrides the name attribute, so the attribute may be left
		// out when that property is set.
		String serverName = System.getProperty("serverName");
		if (serverName != null) {
			serverDef.setName(serverName);
		}
		if (serverDef.getName() == null) {
			throw new MagicException("<server>的name属性不能为空");
		}
		// The port comes from the magicServer.port JVM property, else from the port attribute,
		// else 9990; a non-numeric value throws.
		String portStr = System.getProperty("magicServer.port");
		if (portStr == null) {
			portStr = serverEle.attributeValue("port", "9990");
		} else {
			log.debug("use vm property defined port : magicServer.port = "
					+ portStr);
		}
		try {
			serverDef.setPort(Integer.parseInt(portStr));
		} catch (NumberFormatException e) {
			// 会自己抛出MagicException
			throw new MagicException("解析server的port属性出错", e);
		}
		// A failed address lookup is only logged, and the IP then stays unset.
		try {
			serverDef.setIp(InetAddress.getLocalHost().getHostAddress());
		} catch (Exception e) {
			log.warn("取当前服务器IP地址失败", e);
		}
		log.warn("当前Magic服务器端口:" + serverDef.getPort());
		List remotes = root.selectNodes("remote");

		for (Iterator it = remotes.iterator(); it.hasNext();) {
			Element remoteEle = (Element) it.next();
			RemoteDef remoteDef = new RemoteDef();
			remoteDef.setName(remoteEle.attributeValue("name"));
			remoteDef.setInterceptor(remoteEle.attributeValue("interceptor"));
			// The JVM properties <remote>.poolSize and <remote>.timeout override the attributes,
			// which default to 0 and 60. Timeout is given in seconds and stored in milliseconds,
			// so timeout="30" becomes 30000.
			String poolSizeStr = System.getProperty(remoteDef.getName()
					+ ".poolSize");

			remoteDef.setPoolSize(Integer.parseInt(poolSizeStr != null ? poolSizeStr
					: remoteEle.attributeValue("poolSize", "0")));
			String timeoutStr = System.getProperty(remoteDef.getName()
					+ ".timeout");

			remoteDef.setTimeout(Integer
					.parseInt(timeoutStr != null ? timeoutStr : remoteEle
							.attributeValue("timeout", "60")) * 1000);
			if (remoteDef.getName() == null) {
				throw new MagicException("<remote>的name属性不能为空");
			}
			if (remoteDefs.containsKey(remoteDef.getName())) {
				throw new MagicException("重复定义remote:" + remoteDef.getName());
			}

			// Each nested server needs an ip and a numeric port; servers are appended in document
			// order.
			List remoteServers = remoteEle.selectNodes("server");
			for (Iterator it2 = remoteServers.iterator(); it2.hasNext();) {
				RemoteServerDef remoteServer = new RemoteServerDef();
				Element remoteServerEle = (Element) it2.next();
				remoteServer.setIp(remoteServerEle.attributeValue("ip"));
				if (remoteServer.getIp() == null) {
					throw new MagicException("<remote><server>的ip属性不能为空");
				}
				try {
					remoteServer.setPort(Integer.parseInt(remoteServerEle
							.attributeValue("port")));
				} catch (NumberFormatException e) {
					throw new MagicException("解析<remote><server>的port属性出错", e);
				}
				remoteDef.getServers().add(remoteServer);
			}

			// Values are written into the RemoteDef's own Properties, and <remote>.<name> JVM
			// properties override them.
			Properties properties = remoteDef.getProperties();
			List ps = remoteEle.selectNodes("property");
			for (Iterator it2 = ps.iterator(); it2.hasNext();) {
				Element pEle = (Element) it2.next();
				String propSysValue = System.getProperty(remoteDef.getName()
						+ "." + pEle.attributeValue("name"));
				properties.put(pEle.attributeValue("name"),
						propSysValue != null ? propSysValue : pEle
								.attributeValue("value"));
			}
			remoteDefs.put(remoteDef.getName(), remoteDef);
		}
	}

	/**
	 * 解析service信息
	 * 
	 * @param root
	 */
	private void parseServices(Element root) {
		// Services merge by name like backends, and only one element may give impl.
		List nodes = root.selectNodes("service");
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Element serviceEle = (Element) it.next();
			String name = serviceEle.attributeValue("name");
			if (name == null) {
				throw new MagicException("magicConf中<service>的name属性不能为空");
			}
			ServiceDef service = (ServiceDef) serviceDefs.get(name);
			if (service == null) {
				service = new ServiceDef();
				service.setName(name);
				serviceDefs.put(service.getName(), service);
			}

			String serviceImplName = serviceEle.attributeValue("impl");
			if (serviceImplName != null) {
				if (service.getSImpl() != null) {
					throw new MagicException("重复定义service " + service.getName()
							+ "\u7684impl");
				} else {
					service.setSImpl(serviceImplName);
				}
			}
			String remoteName;
			// A remote attribute must name a remote already parsed or it throws, and when it is
			// present the interceptor attribute is ignored. A later remote replaces an earlier
			// one, while interceptor, like impl, may be set only once.
			if ((remoteName = serviceEle.attributeValue("remote")) != null) {
				RemoteDef remote = remoteDefs.get(remoteName);
				if (remote == null) {
					throw new MagicException("service " + service.getName()
							+ "定义出错,没有定义remote:" + remoteName);
				}
				service.setRemoteDef(remote);
			} else if ((remoteName = serviceEle.attributeValue("interceptor")) != null) {
				if (service.getSInterceptor() != null) {
					throw new MagicException("重复定义service " + service.getName()
							+ "的interceptor");
				} else {
					service.setSInterceptor(remoteName);
				}
			}
		}
	}

	/**
	 * 返回 remoteDefs.
	 */
	public Map<String, RemoteDef> getRemoteDefs() {
		return remoteDefs;
	}

	/**
	 * 返回 bootstrapActions.
	 */
	public List getBootstrapActions() {
		return bootstrapActions;
	}

	/**
	 * 设置 bootstrapActions.
	 */
	public void setBootstrapActions(List bootstrapActions) {
		// Replaces the list; later parseBootstraps calls append to the new one.
		this.bootstrapActions = bootstrapActions;
	}

}
