/*
 * Velocity context that resolves names lazily. Entries put into it come first, then the per-call
 * local map, then the reserved names request and ui, and last any service whose definition
 * ServiceHelper finds under that name, created on lookup. VelocityService keeps one instance per
 * thread and reuses it across requests.
 */
package com.gd.web.template;

import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;

import java.util.Map;

import org.apache.velocity.VelocityContext;

public class MVContext extends VelocityContext{
	MagicHelper helper = MagicFactory.getHelper();
	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
	VelocityUiService uiService = null;
	/**
	 * Fetched on first use rather than at construction, then kept for the life of this context.
	 */
	private VelocityUiService getUiService(){
		if(uiService==null){
			uiService = MagicFactory.getService(VelocityUiService.class);
		}
		return uiService;
	}

	 /**
	  * Parameters of the current VelocityService.parse call, null between calls; a key mapped to
	  * null here counts as absent.
	  */
	 Map localMap = null;
	 
	public MVContext(){
		super();
	}
	
	
	public void setLocalMap(Map map){
		localMap = map;
	}
	
	
	public boolean internalContainsKey(Object key){
		boolean found = super.internalContainsKey(key);
		if(found)return true;
		if(localMap!=null){
			Object value = localMap.get(key);
			if(value!=null)return true;
		}
		String key_str = key.toString();
		if("ui".equals(key_str))return true;
		if("page".equals(key_str))return true;
		if("request".equals(key_str))return true;
		ServiceDef def = serviceHelper.findServiceDef(key_str);
		if(def!=null)return true;
		return false;
	}
	
	public Object internalGet(String key){
		if(super.internalContainsKey(key)){
			return super.internalGet(key);
		}
		
		if(localMap!=null){
			Object value = localMap.get(key);
			if(value!=null)return value;
		}
		
		if("request".equals(key)){
			return helper.getRequest();
		}else if("ui".equals(key)){
			return getUiService();
		}
		
		ServiceDef def = serviceHelper.findServiceDef(key);
		if(def!=null){
			return serviceHelper.create(def.getService());
		}
		return null;
	}

	/**
	 * Keys are copied to an array first so removal does not disturb the walk; VelocityService
	 * calls this after each web request.
	 */
	void removeAllKeys() {
		Object[] keys = internalGetKeys();
		for(Object k : keys){
			internalRemove(k);
		}
	}
	
	
}
