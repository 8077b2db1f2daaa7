/*
 * Keeps task definitions in the database through EjbService. A task is looked up by its code
 * column first and, if none matches, by its action column, so either value can identify a task for
 * reading or removal.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;

import java.util.Collection;

public class DbTaskStoreService implements TaskStoreService{
	EjbService ejbService = MagicFactory.getService(EjbService.class);
	@Override
	public TaskDef getTask(String taskCode) {
		TaskDef taskDef = ejbService.loadByField(TaskDef.class, "code", taskCode);
		if(taskDef ==null){
			taskDef = ejbService.loadByField(TaskDef.class, "action", taskCode);
		}
		return taskDef;
	}
	
	@Override
	public Collection getTasks() {
		return ejbService.findAll(TaskDef.class);
	}
	@Override
	public void removeTask(String taskCode) {
		// A key that matches neither code nor action is silently ignored.
		TaskDef task = this.getTask(taskCode);
		if(task!=null){
			task.remove();
		}
	}

	@Override
	public void saveTask(TaskDef task) {
		task.persistOrMerge();
	}

}
