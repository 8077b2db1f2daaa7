/*
 * Runs a task definition's action on java.util.Timer instances, but only on a server the
 * definition names. start() checks the current server, validates the definition, and then picks
 * the first run time. For a period of exactly one day, there is one start per configured time of
 * day, moved to tomorrow if that time has passed today; any other period starts ten seconds from
 * now. scheduleThreads creates one Timer per configured thread with staggered starts and keeps
 * each Timer so cancel() can stop them together.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * 任务调度器
 *
 */
  public class TaskWorker  { 
     
	 static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	 static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     
     Logger logger = Logger.getLogger(TaskWorker.class);

     /**
      * Filled by scheduleThreads; cancel() stops every timer here and empties the list, so a later
      * start() begins with no leftover timers.
      */
     private List<Timer> timers = new ArrayList<Timer>(1);

     private TaskDef taskDef;
 
     public TaskWorker(TaskDef taskDef) {
         this.taskDef = taskDef;
     }


     public void cancel() {
		 for (Timer timer : timers) {
			 timer.cancel();
		 }
		 timers.clear();
     }
 
     /**
      * 计算首次启动时间并安排任务
      */
 
     public void start() {
         
         // 判断服务器
         
         if(!taskDef.isProvidedBy(MagicFactory.getHelper().getCurrentServer().getName())){
        	 logger.debug("[自动任务] "+taskDef.getAction()+" 不能在本服务器启动");
        	 return;
         }
         
    	 	// Validation happens only after the server check, so definitions meant for other
    	 	// servers are not validated here.
    	 	taskDef.validate();
         
         TimeCond cond = taskDef.getTimeCond();
         
         // 判断周期计算第一次开始时间
         
         if(taskDef.getPeriod() == 24*60*60){//一天只执行一次  
        	 for(Calendar start : cond.times){//每天的几点执行
        		 Calendar now = Calendar.getInstance();
        		 now.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));//小时 
        		 now.set(Calendar.MINUTE, start.get(Calendar.MINUTE));//分钟 
        		 now.set(Calendar.SECOND, start.get(Calendar.SECOND));//秒数
        		 // Example: a configured time of 08:00 at a current time of 09:30 gives today
        		 // 08:00, which is already past, so it becomes tomorrow 08:00.
        		 if(now.getTime().before(new Date())){ //小于当前时间 
        			 now.add(Calendar.DATE, 1);
        		 }
        		 scheduleThreads(now);
        	 }
        	 
         }else{ // 非一天一次的从当前时间往后推
        	 Calendar now = Calendar.getInstance();
        	 // Non-daily periods get their first run ten seconds after the current time.
        	 now.add(Calendar.SECOND, 10);
        	 scheduleThreads(now);
         } 
              
     }
     
     /**
      * 启动线程
      * @param start
      */
     private void scheduleThreads(Calendar start){
         logger.debug("[自动任务] "+taskDef.getName()+(taskDef.getThreads()>1?"(threads="+taskDef.getThreads()+")":"")+" 将在"+dateTimeFormat.format(start.getTime())+"启动");

         for (int i = 0; i < taskDef.getThreads(); i++) {
             Timer timer = new Timer();
             MagicTimerTask timerTask= new MagicTimerTask(taskDef, timer, i);
             // Periods of an hour or more use fixed-rate scheduling, so delayed runs catch up;
             // shorter periods use fixed-delay scheduling, timed from the previous actual run.
             if(taskDef.getPeriod() >= 3600){
            	 timer.scheduleAtFixedRate(timerTask, start.getTime(), taskDef.getPeriod() * 1000);
             }else{
            	 timer.schedule(timerTask, start.getTime(), taskDef.getPeriod() * 1000);
             }
             
             // This mutates the caller's Calendar so each thread starts later than the last; 3
             // threads with a 500 ms delay start at t, t+500 and t+1000.
             start.add(Calendar.MILLISECOND, taskDef.getDelayEachThread());
             timers.add(timer);
         }		
     }

}
