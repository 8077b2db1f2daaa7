/*
 * Contract for reading, listing, saving and removing task definitions; defImpl names the
 * XML-backed class as default.
 */
package com.gd.magic.task;

import com.gd.magic.Service;

import java.util.Collection;

public interface TaskStoreService extends Service{
	public static final String defImpl = XmlTaskStoreService.class.getName();
	public TaskDef getTask(String code);
	public Collection getTasks();
	public void removeTask(String taskCode);
	public void saveTask(TaskDef task);
}
