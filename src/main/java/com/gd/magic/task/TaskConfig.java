/*
 * Loads task definitions from the deployed XML file into a map keyed by task code. Each task
 * element must have an action and a name. The code defaults to the action and must be unique. The
 * raw time, period and day attributes are copied into a TaskDef and validated before the entry is
 * kept.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ReloadableConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TaskConfig extends ReloadableConfig {
	static Logger logger = Logger.getLogger(TaskConfig.class);
	public static final String CONF_FILE = "/conf/magicTask.xml";
	SAXReader reader ;

	protected Map<String,TaskDef> taskDefs = new HashMap();
	
	public TaskConfig() {
		reader = new SAXReader();
	}
	
	public File getConfigFile() {
		return MagicFactory.getDeployFile(CONF_FILE);
	}

	/**
	 * Both getters call loadIfNeeded before reading the map.
	 */
	public TaskDef getTaskDef(String code){
		this.loadIfNeeded();
		return taskDefs.get(code);
	}

	public Map getTaskDefs() {
		this.loadIfNeeded();
		// Returns the live map, not a copy.
		return taskDefs;
	}
	

	@Override
	public void loadConf() {
		try {
			// Entries are collected in a fresh map and swapped in only after every element is
			// valid, so a bad file leaves the previous definitions in place.
			Map newDefs = new HashMap();
			File inputFile;
			if ((inputFile = getConfigFile()) == null || !inputFile.exists())
				return;
			Document doc = reader.read(inputFile);
			logger.debug(CONF_FILE + " is loaded");
			Element rootEl = doc.getRootElement();
			for (Iterator actionIter = rootEl.selectNodes("task").iterator(); actionIter
					.hasNext();) {
				Element el = (Element) actionIter.next();
				String actionStr = null;
				if ((actionStr = el.attributeValue("action")) == null)
					throw new MagicException("任务定义的[action]不能为空");
				TaskDef taskDef = new TaskDef();
				taskDef.setAction(actionStr);
				String code = null;
				if ((code = el.attributeValue("code")) != null)
					taskDef.setCode(code);
				else
					taskDef.setCode(taskDef.getAction());

				if (newDefs.containsKey(taskDef.getCode()))
					throw new MagicException("任务重复定义:" + taskDef.getCode());

				String name = null;
				if ((name = el.attributeValue("name")) == null)
					throw new MagicException("任务定义的[name]不能为空");

				taskDef.setName(name);
				
				String time = el.attributeValue("time");
				taskDef.setTime(time);
				
				if((el.attributeValue("period")!=null)){
					// A non-numeric period surfaces as the wrapped "fail to load" MagicException
					// below.
					taskDef.setPeriod(Long.parseLong(el.attributeValue("period")));
				}
				
				String day = el.attributeValue("day");
				taskDef.setDay(day);
				String dayOfMonth = el.attributeValue("dayOfMonth");
				taskDef.setDayOfMonth(dayOfMonth);
				String dayOfYear = el.attributeValue("dayOfYear");
				taskDef.setMonth(dayOfYear);
				taskDef.validate();
				newDefs.put(taskDef.getCode(), taskDef);
			}
			taskDefs = newDefs;
		} catch (MagicException e) {
			throw e;
		} catch (Exception e) {
			throw new MagicException("fail to to load " + CONF_FILE, e);
		}
	}
}
