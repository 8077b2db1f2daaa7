/*
 * Backend lifecycle hook that starts every eligible task through TaskService on start and cancels
 * all of them on stop.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

public class TaskServer extends BackendAdapter{

	TaskService taskService = MagicFactory.getProxy(TaskService.class);
	public static final String SERVER_NAME = "taskServer";
	
	@Override
	public void doStart() {
		taskService.startAll();
	}

	@Override
	public void doStop() {
		taskService.stopAll();
	}

}
