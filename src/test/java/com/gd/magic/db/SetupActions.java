/*
 * schema() returns a map whose drops and creates lists each hold one statement for the same index
 * on tbl_Property, and initDb() only counts its calls.
 */
package com.gd.magic.db;

import com.gd.magic.Service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 测试用的schema与initDb动作: SetupServiceTest临时把它们加入magicDeploy的动作列表。
 */
public class SetupActions implements Service {
	static final String CREATE = "create index idx_setup_name on tbl_Property (name)";

	/**
	 * Static, so the count survives whichever instance is called; tests reset it before they read
	 * it.
	 */
	static int initDbCalls;

	public Map schema() {
		Map m = new HashMap();
		m.put("drops", Arrays.asList("drop index idx_setup_name on tbl_Property"));
		m.put("creates", Arrays.asList(CREATE));
		return m;
	}

	public void initDb() {
		initDbCalls++;
	}
}
