/*
 * Manages running task workers, one per task code, in an in-memory map. It reads definitions
 * through the configured TaskStoreService. It also provides the database lock that keeps a
 * singleton task to one process at a time, and a thread-local worker index that MagicTimerTask
 * sets around each run.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.ejb3.DupDataException;
import com.gd.magic.ejb3.EjbService;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.StaleObjectStateException;

/**
 * 自动任务 每天定时执行
 */
public class TaskService implements Service {

	static Logger logger = Logger.getLogger(TaskService.class);

	/**
	 * Holds only the tasks started in this process; a code is present exactly while its worker is
	 * running here.
	 */
	Map<String, TaskWorker> workers = new HashMap();

	TaskStoreService store;
	
	MagicHelper helper;
	
	EjbService ejb ;
	
	ThreadLocal<Integer> threadIndex = new ThreadLocal<Integer>();


	public TaskService() {
		store = MagicFactory.getService(TaskStoreService.class);
		helper = MagicFactory.getHelper();
		ejb = MagicFactory.getService(EjbService.class);
	}

	public void saveTask(TaskDef taskDef){
		store.saveTask(taskDef);
	}
	

	public TaskDef getTask(String code){
		return store.getTask(code);
	}
	
	public Collection getTasks(){
		return store.getTasks();
	}

	/**
	 * 获取当前线程的索引.
	 * 在对任务设成多线程时候使用
	 */
	public int getThreadIndex(){
		Integer i = threadIndex.get();
		if(i ==null){
			return 0;
		}else{
			return i.intValue();
		}
	}
	
	public void removeTask(String code){
		store.removeTask(code);
	}
	
	void setThreadIndex(int i){
		threadIndex.set(i);
	}
	/**
	 * <code>TaskDef</code>的<code>code<code>必须唯一，一般情况<code>code</code>就是服务的调用方法名，也可以随意定义.
	 */
	public boolean isTaskRunning(String code) {
		if (workers.get(code) != null)
			return true;
		else
			return false;
	}

	public Set getRunningTasks() {
		// Returns the live key set of the worker map.
		return workers.keySet();
	}

	public void startTask(String code) {
		TaskDef taskDef = store.getTask(code);
		if (taskDef == null)
			throw new MagicException("没有定义[自动任务]" + code);
		startWorker(taskDef);
	}

	private void startWorker(TaskDef taskDef) {
		TaskWorker t = workers.get(taskDef.getCode());
		if (t != null) {
			throw new MagicException("[自动任务] " + taskDef.getName() + " 已经被启动");
		}

		// The worker is registered only after start returns, so a failing start leaves no entry
		// behind.
		t = new TaskWorker(taskDef);
		t.start();
		workers.put(taskDef.getCode(), t);
	}
	
	void startAll(){
		// Stopping first makes a restart replace every worker. Only enabled tasks whose server
		// list includes the current server are started.
		stopAll();
		Collection c = this.getTasks();
		int count=0;
        for(Iterator it = c.iterator();it.hasNext();){
        	TaskDef taskDef = (TaskDef)it.next();
        	if(!taskDef.isEnabled()){
        		continue;
        	}
        	if(taskDef.isProvidedBy(helper.getCurrentServer().getName())){
        		this.startWorker(taskDef);
        		count++;
        	}
        }
        logger.debug("共有" + count + "项自动任务成功加载");
	}

	public void stopTask(String code) {
		TaskDef taskDef = store.getTask(code);
		if (taskDef == null)
			throw new MagicException("没有定义[自动任务]" + code);

		TaskWorker t = workers.get(code);
		if (t == null) {
			throw new MagicException("[自动任务] " + taskDef.getName() + " 未启动");
		}

		try {
			// If cancel throws, the failure is only logged and the entry stays in the map.
			t.cancel();
			workers.remove(code);
			logger.error("[自动任务] " + taskDef.getName() + " 被停止");
		} catch (Exception e) {
			logger.error("[自动任务] " + taskDef.getName() + " 停止失败", e);
		}
	}
	
	void stopAll(){
		Iterator it = workers.values().iterator();
		while(it.hasNext()){
			TaskWorker w = (TaskWorker)it.next();
			w.cancel();
		}
		workers.clear();
	}
	
	boolean tryAcquireLock(TaskDef taskDef){
		SingleTaskLock lock = ejb.createByFields(SingleTaskLock.class, new String[]{"code"}, new Object[]{taskDef.getCode()});
		// A begin time less than an hour old means another run holds the lock. An older one is
		// treated as abandoned and taken over.
		if(lock.getBeginTime() !=null && System.currentTimeMillis() - lock.getBeginTime().getTime() < 60*60*1000){// 正在执行
			logger.debug("[自动任务] " + taskDef.getName() + " 已被其他进程执行");
			return false;
		}
		try{
			lock.setBeginTime(new Date());
			lock.persistOrMerge();
		    // Flushing forces the write now, so a concurrent insert or version conflict is
		    // detected here rather than later.
		    ejb.flush();
	    }catch(DupDataException e){
			// The losing process evicts its copy of the lock row and skips this run.
			lock.evict();
			logger.debug("[自动任务] " + taskDef.getName() + " 已被其他进程执行");
			return false;
		}catch(StaleObjectStateException e){
			lock.evict();
			logger.debug("[自动任务] " + taskDef.getName() + " 已被其他进程执行");
			return false;
		}
		return true;
	}
	
	void releaseLock(TaskDef taskDef){
		SingleTaskLock lock = ejb.loadByFields(SingleTaskLock.class, new String[]{"code"}, new Object[]{taskDef.getCode()});
		// Clearing the begin time lets the next firing on any process acquire the lock at once.
		lock.setBeginTime(null);
		lock.merge();
	}
}
