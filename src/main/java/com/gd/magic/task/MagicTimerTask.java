/*
 * Runs one firing of a scheduled task on a timer thread. It first checks the day-of-week,
 * day-of-month, month and time-of-day limits in the task's TimeCond. It then takes the database
 * lock for singleton tasks and invokes the configured action method on its service proxy. The
 * thread's worker index is published through TaskService for the duration of the run and reset to
 * 0 afterwards.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class MagicTimerTask extends TimerTask {
	Logger logger = Logger.getLogger(MagicTimerTask.class);
	Timer timer;
	TaskDef taskDef;
	int index = 0;
	/**
	 * Zero at start, so the first run always logs; progress messages are then throttled to one
	 * batch per ten minutes.
	 */
	long lastLogTime;
	
	public MagicTimerTask(TaskDef taskDef,Timer timer, int i) {
		super();
		this.taskDef = taskDef;
		this.timer = timer;
		this.index = i;
	}
	
	private boolean isLogDue(){
		if(System.currentTimeMillis()- lastLogTime > 1000*60*10){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void run() {
		// The thread index is set first so the invoked action can read it through
		// TaskService.getThreadIndex.
		TaskService service = MagicFactory.getProxy(TaskService.class);
		service.setThreadIndex(index);
		TimeCond timeCond = taskDef.getTimeCond();
		try{
			Calendar currDate = Calendar.getInstance();
			if(!timeCond.days.isEmpty()){
			   // DAY_OF_WEEK runs 1 (Sunday) to 7, matching the 1..7 range TaskDef.parseRanges
			   // accepts.
			   int day=currDate.get(Calendar.DAY_OF_WEEK);
			   if(!timeCond.days.contains(day)){
			   		logger.debug("[自动任务] 由于日期限制，"+taskDef.getName()+"]今日不会执行");
					return;
			   }
			}
			if(!timeCond.daysOfMonth.isEmpty()){
				int day = currDate.get(Calendar.DAY_OF_MONTH);
				if(!timeCond.daysOfMonth.contains(day)){
					logger.debug("[自动任务] 由于日期限制，"+taskDef.getName()+"]今日不会执行");
					return;
				}
			}
			if(!timeCond.months.isEmpty()){
				// Calendar.MONTH is zero-based, which is why TaskDef parses month limits in the
				// range 0..11.
				int month = currDate.get(Calendar.MONTH);
				if(!timeCond.months.contains(month)){
					logger.debug("[自动任务] 由于月份限制，"+taskDef.getName()+"]今日不会执行");
					return;
				}
			}
			if(!timeCond.timeRanges.isEmpty()){
				boolean exist = false;
				// Seconds of the day are derived from epoch millis the same way TaskDef.validate
				// derives the range bounds, so both sides are comparable. A range is half-open:
				// from 08:00:00 to 12:00:00 covers 08:00:00 but not 12:00:00.
				long second = currDate.getTimeInMillis()/1000 % (24*60*60);
				for(long[] t:timeCond.timeRanges){
					if(t[0] <= second && t[1]>second){
						exist = true;
						break;
					}
				}
				if(!exist){
					return;
				}
			}
			if(taskDef.isSingleton()){
				// Another process holds the lock, so this firing is skipped entirely.
				if(!service.tryAcquireLock(taskDef)){
					return;
				}
			}
			if(isLogDue())
				logger.debug("[自动任务] "+taskDef.getName() + (taskDef.getThreads()>1?("("+index+")"):"") +" 开始执行");
			long t1 = System.currentTimeMillis();
			try {
				ServiceHelper helper = MagicFactory.getService(ServiceHelper.class);
				MethodDef methodDef = helper.getMethodDef(taskDef.getAction());
				Object proxy = MagicFactory.getProxy(methodDef.getServiceDef().getService());
				// The action method is invoked with no arguments on the service proxy.
				methodDef.getMethod().invoke(proxy, (Object[])null);
				long t2 = System.currentTimeMillis();
				if(isLogDue())
					logger.debug("[自动任务] "+taskDef.getName() + (taskDef.getThreads()>1?("("+index+")"):"") +" 执行成功，耗时" + (t2-t1) +"ms");
			} catch (Throwable e) {
				logger.error("[自动任务] "+taskDef.getName() + (taskDef.getThreads()>1?("("+index+")"):"") +" 执行失败" ,e);
			}
			// The timestamp is only advanced after a logged run, so the start and end messages of
			// that run both appear.
			if(isLogDue()){
				lastLogTime = System.currentTimeMillis();
			}
			if(taskDef.isSingleton()){
				service.releaseLock(taskDef);
			}
		}catch(Throwable e){
			logger.error("find a task error " ,e);
		}finally{
			service.setThreadIndex(0);
		}
	}
}
