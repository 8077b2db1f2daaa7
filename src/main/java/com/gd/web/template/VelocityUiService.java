/*
 * Helper that templates reach as ui: x looks up UI-properties text for the current locale, and the
 * widget methods render fixed templates through VelocityService.parse, so output lands inline in
 * the page being rendered with params visible to the widget.
 */
package com.gd.web.template;

import com.gd.magic.MagicConstant;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.i18n.I18nService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class VelocityUiService implements Service{

	VelocityService velocityService = MagicFactory.getService(VelocityService.class);
	I18nService i18nService = MagicFactory.getService(I18nService.class);
	public VelocityUiService(){
		// Field initializers run before the constructor body, so the map exists here; these names
		// lack a leading slash, so they resolve against the calling template's directory.
		templates.put("select", "../templet/select.vm");
		templates.put("radio", "../templet/radio.vm");
		templates.put("multiselect", "../templet/multiselect.vm");
	}
	private Map<String, String> templates = new HashMap<String,String>();

	public String x(String key)throws SQLException{
		return i18nService.getString(MagicConstant.UI_PROPERTIES, MagicFactory.getLocale(),key);
	}
	
	public String x(String key,Object[] params){
		return i18nService.getString(MagicConstant.UI_PROPERTIES, MagicFactory.getLocale(),key,params);
	}
	
	public void select(Map params) throws Exception {
		velocityService.parse(templates.get("select"),params);
	}
	public void radio(Map params)throws Exception {
		velocityService.parse(templates.get("radio"),params);
	}
	public void multiSelect(Map params)throws Exception {
		velocityService.parse(templates.get("multiselect"),params);
	}
	
	
	public void template(String path,Map params) throws Exception{
		velocityService.parse(path, params);
	}
}
