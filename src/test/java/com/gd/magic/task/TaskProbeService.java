/*
 * A task action that records the running thread index in a shared list and prints it, for tests in
 * this JVM and the log of a child JVM.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试用的任务动作(taskProbeService_run): 记下并打印每次执行时的线程索引
 */
public class TaskProbeService implements Service {
	static final List<Integer> runs = new CopyOnWriteArrayList<Integer>();

	public void run() {
		int index = MagicFactory.getProxy(TaskService.class).getThreadIndex();
		runs.add(index);
		System.out.println("TASKPROBE ran " + index);
	}
}
