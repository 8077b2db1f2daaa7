/*
 * Read-only task store that takes task definitions from its own TaskConfig; lookups delegate to
 * it, and saving or removing always throws MagicException.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;

import java.util.Collection;

public class XmlTaskStoreService implements TaskStoreService {

	TaskConfig config = new TaskConfig();


	public TaskDef getTask(String code) {
		return config.getTaskDef(code);
	}


	public Collection getTasks() {
		return config.getTaskDefs().values();
	}


	public void removeTask(String taskCode) {
		throw new MagicException("not support by "+getClass().getName());
	}


	public void saveTask(TaskDef task) {
		throw new MagicException("not support by "+getClass().getName());
	}

	
}
