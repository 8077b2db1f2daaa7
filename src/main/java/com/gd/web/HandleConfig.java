/*
 * Loads the deployed handle.xml file into two results: an ordered list of routing rules from its
 * "handle" elements, and a map of template settings keyed by "urlext" from its "template"
 * elements. loadConf must run before getHandles or getTemplateDef return anything; both stay null
 * until a load finds the file. Each result is built in a local collection and then assigned whole.
 * Any failure while parsing is rethrown as a RuntimeException.
 */
package com.gd.web;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.AbstractConfig;
import com.gd.web.template.TemplateDef;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class HandleConfig extends AbstractConfig {
    public static final String CONF_FILE = "/conf/handle.xml";

	static Logger log = Logger.getLogger(HandleConfig.class);


	/**
	 * Kept in the same order as the elements in the file, because the dispatcher takes the first
	 * rule that matches.
	 */
	List<HandleDef> handles = null; 
	
	SAXReader reader = new SAXReader();	

	/**
	 * A later template element with the same urlext replaces the earlier one in this map.
	 */
	Map<String, TemplateDef> templateDefs = null;

	public File getConfigFile() {
		return MagicFactory.getDeployFile(CONF_FILE);
	}
    
	public List<HandleDef> getHandles() {
		return handles;
	}

	@Override
	public void loadConf() {
		try {
			List<HandleDef> tmphandles = new ArrayList<HandleDef>();
			File file = getConfigFile();
			// A missing file returns without touching either field, so a reload keeps the previous
			// rules and templates.
			if (file == null || !file.exists()) {
				return;
			}
			Document doc = reader.read(file);
			log.debug(CONF_FILE + " is loaded");
			Element node = doc.getRootElement();
			List nodes = node.selectNodes("handle");
			for (Iterator<Element> iter = nodes.iterator(); iter.hasNext();) {
				Element element = iter.next();
				HandleDef h = new HandleDef();
				// The path defaults to "/" when absent, and "admin" becomes "/admin".
				String path = element.attributeValue("path", "/");
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				h.setPath(path);
				h.setExt(element.attributeValue("ext"));				
				h.setHandler(element.attributeValue("handler"));
				// Only the exact string "true" turns this on; an absent value or "TRUE" both give
				// false.
				boolean noTx = "true".equals(element.attributeValue("noTx"));
				h.setNoTx(noTx);
				// A rule without a handler is still added, so a URI it matches stops the search
				// and then finds no service to call.
				if (h.getHandler() == null) {
					log.warn(CONF_FILE + " configuration error: no handler ");
				}
				tmphandles.add(h);
			}
			// The rules are published before the templates are parsed, so a bad template element
			// leaves the new rules with the old templateDefs.
			this.handles = tmphandles;
			
			Map<String,TemplateDef> tmpTemplateDef = new HashMap<String,TemplateDef>();
			
			nodes = node.selectNodes("template");
			for (Iterator<Element> iter = nodes.iterator(); iter.hasNext();) {
				Element element = iter.next();
				String urlext = element.attributeValue("urlext"); 
				String ext = element.attributeValue("ext");  
				if (urlext == null) {
					// This is caught below and wrapped like any other load failure.
					throw new MagicException("must provide urlext in template Node");
				}				
				TemplateDef def = new TemplateDef();
				def.setUrlext(urlext);			
				def.setExt(ext);			
				def.setBscache("true".equals(element.attributeValue("bscache")));
				tmpTemplateDef.put(urlext, def);
			}
		
			templateDefs = tmpTemplateDef;
			
		} catch (Exception e) {
			throw new RuntimeException("fail to to load " + CONF_FILE, e);
		}
	}
	
	public TemplateDef getTemplateDef(String urlExt) {
		return templateDefs.get(urlExt);
	}
}
