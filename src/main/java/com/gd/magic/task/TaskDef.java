/*
 * Persistent definition of a scheduled task: the action to call, its schedule strings, thread
 * count and server restrictions. The validate method checks the settings, fills in defaults and
 * compiles the schedule strings into a TimeCond, which MagicTimerTask reads at every firing.
 * Before a database save, preUpdate also rejects another record that has the same code or action.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;
import com.gd.magic.anno.Entity;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.i18n.I18nService;
import com.gd.magic.util.FormatUtil;

import java.util.Calendar;
import java.util.Set;

/**
 * 自动任务定义
 */
@Entity(cacheUsage="nonstrict-read-write")
public class TaskDef extends RootEntity {
	
	/**
	 * Not stored; null until validate has run.
	 */
	@Column(isTransient=true)
	protected TimeCond timeCond;
	
	protected String action;
	
	protected String time;
	
	protected String day;
	
	protected String dayOfMonth;
	
	protected String month;
	
	/**
	 * Seconds between runs; a period of exactly one day switches time to a list of fixed times
	 * instead of ranges.
	 */
	protected long period = 24*60*60;// 每天一次
	
	@Column(unique=true)
	protected String name;
	
	@Column(unique=true)
	protected String code;
	
	protected int threads = 1;
	
	protected int delayEachThread = 1000;
	
	protected boolean enabled = true;
	
	/**
	 * Comma-separated server names allowed to run this task; null means every server.
	 */
	protected String servers;
	
	protected boolean singleton = false;

	public boolean isSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public String getAction() {
		return action;
	}

	public String getDay() {
		return day;
	}

	public int getDelayEachThread() {
		return delayEachThread;
	}

	public String getName() {
		return name;
	}

	public long getPeriod() {
		return period;
	}

	public String getServers() {
		return servers;
	}

	public int getThreads() {
		return threads;
	}

	public String getTime() {
		return time;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isProvidedBy(String server){
		if(servers ==null){
			return true;
		}
		// Spaces are removed and commas added at both ends so only whole names match: servers "a,
		// b" becomes ",a,b,", which contains ",b," but not ",ab,".
		String serverList = (',' + servers + ',').replace(" ", "");
		return serverList.contains(',' + server + ',');
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public void setDelayEachThread(int delayEachThread) {
		this.delayEachThread = delayEachThread;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void preUpdate(boolean isNew) {
		I18nService i18n = MagicFactory.getService(I18nService.class);
		EjbService ejb = MagicFactory.getService(EjbService.class);
		TaskDef t = ejb.loadByField(TaskDef.class, "code", code);
		// A match with a different id means another record already uses this code; the same check
		// is then repeated for action.
		if(t!=null &&!t.getId().equals(this.id)){
			throw new MagicException(i18n.getString("i18n/exception/exception", MagicFactory.getLocale(), "MAGIC_TASK_DUP", new Object[]{this.code}));			
		}
		t = ejb.loadByField(TaskDef.class, "action", action);
		if(t!=null && !t.getId().equals(this.id)){
			throw new MagicException(i18n.getString("i18n/exception/exception", MagicFactory.getLocale(), "MAGIC_TASK_DUP", new Object[]{this.action}));			
		}
		validate();
		super.preUpdate(isNew);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	public void validate(){
		// Checks run in order: singleton with several threads, non-positive threads, then period,
		// which is clamped to one day when it is not above zero or is over a day.
		if(singleton && threads>1){
			throw new MagicException("singleton task can only have 1 thread");
		}
		if(threads <=0){
			throw new MagicException("task thread count must be more than 0");
		}
		if(period <=0 || period > 24*60*60){
			period = 24*60*60;
		}
		if(action == null){
			MagicFactory.throwI18NException("MAGIC_TASK_ACTION_NULL");
		}
		if(code == null){
			code = action;
		}
		timeCond = new TimeCond();
		// Daily tasks need time as comma-separated HH:mm:ss values, such as "02:00:00,14:30:00";
		// each becomes a Calendar in timeCond.times.
		if(period == 24*60*60){
			if(time == null){
				MagicFactory.throwI18NException("MAGIC_TASK_TIME_INVALID", new Object[]{time});
			}
			String[] arr = time.split(",");
			for(String t:arr){
				try{
					Calendar cal = Calendar.getInstance();
					cal.setTime(FormatUtil.parseDate("HH:mm:ss", t));
					timeCond.times.add(cal);
				}catch(Exception e){
					MagicFactory.throwI18NException("MAGIC_TASK_TIME_INVALID", new Object[]{time});
				}
			}
		}else if(time != null){
			String[] arr = time.split(",");
			for(String t:arr){
				// A value without "-" fails on arrTemp[1] and is reported as an invalid time.
				String[] arrTemp = t.split("-");
				try{
					String from ;
					String to;
					from = arrTemp[0];
					to = arrTemp[1];
					Calendar cal = Calendar.getInstance();
					cal.setTime(FormatUtil.parseDate("HH:mm:ss", from));
					long fromSecond = cal.getTimeInMillis()/1000 % (24*60*60);
					cal = Calendar.getInstance();
					cal.setTime(FormatUtil.parseDate("HH:mm:ss", to));
					long toSecond = cal.getTimeInMillis()/1000 % (24*60*60);
					timeCond.timeRanges.add(new long[]{fromSecond,toSecond});
				}catch(Exception e){
					MagicFactory.throwI18NException("MAGIC_TASK_TIME_INVALID", new Object[]{time});
				}
			}
		}
		parseRanges(timeCond.days,day,"MAGIC_TASK_DAY_INVALID",1,7);
		parseRanges(timeCond.daysOfMonth,dayOfMonth,"MAGIC_TASK_DAYOFMONTH_INVALID",1,31);
		parseRanges(timeCond.months,month,"MAGIC_TASK_MONTH_INVALID",0,11);
	}

	public String getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}
	
	public TimeCond getTimeCond(){
		return timeCond;
	}
	
	/**
	 * Adds each single value or inclusive range from a comma list to set, with bounds checked
	 * against scopeFrom..scopeTo. For example "1-3,5" yields {1,2,3,5}. A reversed range such as
	 * "5-3" adds nothing, and any unparsable or out-of-range entry reports the whole definition
	 * under msgKey.
	 */
	private void parseRanges(Set set,String def,String msgKey,int scopeFrom,int scopeTo){
		if(def == null){
			return;
		}
		String[] arr = def.split(",");
		for(String value:arr){
			String[] arrTemp = value.split("-");
			try{
				int from ;
				from = Integer.parseInt(arrTemp[0]);
				if(from < scopeFrom || from> scopeTo){
					throw new Exception();
				}
				if(arrTemp.length ==1){
					set.add(from);
					continue;
				}
				int to = Integer.parseInt(arrTemp[1]);
				if(to<scopeFrom || to > scopeTo){
					throw new Exception();
				}
				for(int i=from;i<=to;i++){
					set.add(i);
				}
			}catch(Exception e){
				MagicFactory.throwI18NException(msgKey, new Object[]{def});
			}
		}
	}
	
}
