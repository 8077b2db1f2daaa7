/*
 * Reads the groovy.xml deployment file into a set of entity class names and a map of service class
 * names keyed by bean-style short name. Both getters call loadIfNeeded before returning, so
 * reloading is left to ReloadableConfig. loadConf fills new collections and swaps them in only
 * after the whole file is read, so a failed parse keeps the previous ones, and a missing file
 * leaves them as they are.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ReloadableConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class GroovyConfig extends ReloadableConfig {
    static Logger log = Logger.getLogger(GroovyConfig.class);
    public static final String CONF_FILE = "/conf/groovy.xml";


    SAXReader reader;

    protected Map<String, String> services;
    protected Set<String> entities;

    /**
     * Starts with empty collections so the getters return them when no file has been read.
     */
    public GroovyConfig() {
	this.reader = new SAXReader();
	this.services = new HashMap<String, String>();
	this.entities = new HashSet<String>();
    }

    @Override
    public File getConfigFile() {
	return MagicFactory.getDeployFile(CONF_FILE);
    }

    public Set<String> getEntities() {
	loadIfNeeded();
	return entities;
    }

    public Map<String, String> getServices() {
	loadIfNeeded();
	return services;
    }

    @Override
    public void loadConf() {
	try {

	    File file = getConfigFile();
	    // A missing file is not an error; the current collections stay.
	    if (file == null || !file.exists()) {
		return;
	    }

	    // do not resolve external entities while parsing the config
	    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    Document doc = reader.read(file);
	    log.debug(CONF_FILE + " is loaded");
	    Element root = doc.getRootElement();
	    // These locals shadow the fields and replace them only when every element has been read.
	    Set<String> entities = new HashSet<String>();
	    Map<String, String> services = new HashMap<String, String>();
	    List<Element> elements = root.selectNodes("entity");
	    Iterator it = elements.iterator();
	    while (it.hasNext()) {
		Element element = (Element) it.next();
		String className = element.attributeValue("class");
		// Elements without a class attribute, or with an empty one, are skipped.
		if (className == null || className.equals("")) {
		    continue;
		}
		entities.add(className);
	    }

	    elements = root.selectNodes("service");
	    it = elements.iterator();
	    while (it.hasNext()) {
		Element element = (Element) it.next();
		String className = element.attributeValue("class");
		if (className == null || className.equals("")) {
		    continue;
		}
		// Example: "a.b.OrderService" gives the key "orderService"; a second service with the same
		// short name overwrites the first.
		String shortName = className;
		int index;
		if ((index = className.lastIndexOf(".")) >= 0) {
		    shortName = shortName.substring(index + 1);
		}
		String name = shortName.substring(0, 1).toLowerCase() + shortName.substring(1);
		services.put(name, className);
	    }
	    this.entities = entities;
	    this.services = services;
	} catch (MagicException e) {
	    throw e;
	} catch (Exception e) {
	    throw new MagicException("fail to to load " + CONF_FILE, e);
	}
    }

}
