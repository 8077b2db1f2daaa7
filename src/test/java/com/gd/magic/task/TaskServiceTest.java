/*
 * Tests TaskService: tasks saved, looked up and started from the database store through an
 * intercepted proxy, with threads counted through TaskProbeService; day, date, month and time
 * conditions checked by running a MagicTimerTask once in this thread; singleton tasks gated by the
 * global lock; and each validation error by its exact message.
 */
package com.gd.magic.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServiceHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

public class TaskServiceTest {

	/**
	 * Uses the code as the name too; period and time go in unchecked until validate.
	 */
	static TaskDef task(String code, String action, long period, String time) {
		TaskDef t = new TaskDef();
		t.setCode(code);
		t.setName(code);
		t.setAction(action);
		t.setPeriod(period);
		t.setTime(time);
		return t;
	}

	/** runs the task once now as its timer would, as thread 2; true when its action ran */
	static boolean runsNow(TaskDef t) {
		t.validate();
		TaskProbeService.runs.clear();
		// Runs in this thread with thread index 2, which the probe records.
		new MagicTimerTask(t, null, 2).run();
		// True only for exactly one run at index 2, so a skipped run and a second run both give
		// false.
		return TaskProbeService.runs.equals(Collections.singletonList(2));
	}

	/**
	 * Passes only on a MagicException with exactly this message; the AssertionError from fail and
	 * any other exception pass through.
	 */
	public static void assertRefused(String message, Runnable r) {
		try {
			r.run();
			fail("no error: " + message);
		} catch (MagicException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void dbStoreTasksStartRunThreadsAndStop() throws Exception {
		// TaskService over DbTaskStoreService (magicConf's <service name="taskStoreService" impl=...>), in transactions
		TaskService impl = new TaskService();
		impl.store = new DbTaskStoreService();
		ServiceHelper helper = MagicFactory.getService(ServiceHelper.class);
		// Calls go through the default interceptor, as they would through the container's own
		// proxy.
		final TaskService tasks = helper.createProxy(TaskService.class, impl, helper.createDefaultInterceptor());
		// Clears leftovers of an earlier failed run.
		tasks.removeTask("probeThreads");
		tasks.removeTask("probeElsewhere");
		TaskDef threads = task("probeThreads", "taskProbeService_run", 1, null);
		threads.setThreads(2);
		tasks.saveTask(threads);
		threads.setThreads(3);
		// The second save updates the stored row; getThreads reads back 3 below.
		tasks.saveTask(threads); // a stored task saved again
		TaskDef elsewhere = task("probeElsewhere", "taskProbeService_elsewhere", 1, null);
		// It only ends with this server's name, so startAll must leave it stopped.
		elsewhere.setServers("other" + MagicFactory.getHelper().getCurrentServer().getName()); // ends with this server's name
		tasks.saveTask(elsewhere);
		assertRefused("自动任务的代码或操作重复: probeThreads", () -> tasks.saveTask(task("probeThreads", "x_y", 1, null)));
		assertRefused("自动任务的代码或操作重复: taskProbeService_run",
				() -> tasks.saveTask(task("probeOther", "taskProbeService_run", 1, null)));
		assertEquals(3, tasks.getTask("probeThreads").getThreads());
		assertEquals(tasks.getTask("probeThreads").getId(), tasks.getTask("taskProbeService_run").getId()); // by its action too
		HashSet<Long> ids = new HashSet<Long>(); // ids only: the store's entities are lazy outside its transaction
		for (Object t : tasks.getTasks()) ids.add(((TaskDef) t).getId());
		assertTrue(ids.containsAll(Arrays.asList(tasks.getTask("probeThreads").getId(), tasks.getTask("probeElsewhere").getId())));

		TaskProbeService.runs.clear();
		tasks.startAll(); // as the taskServer backend does; probeElsewhere belongs to another server
		try {
			assertEquals(Collections.singleton("probeThreads"), tasks.getRunningTasks());
			assertFalse(tasks.isTaskRunning("probeElsewhere"));
			assertRefused("[自动任务] probeThreads 已经被启动", () -> tasks.startTask("probeThreads"));
			// Waits up to 20 seconds for all three thread indexes 0, 1 and 2 to appear.
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
					&& !TaskProbeService.runs.containsAll(Arrays.asList(0, 1, 2));) {
				Thread.sleep(200);
			}
			assertTrue("" + TaskProbeService.runs, TaskProbeService.runs.containsAll(Arrays.asList(0, 1, 2)));
		} finally {
			tasks.stopTask("probeThreads");
		}
		assertFalse(tasks.isTaskRunning("probeThreads"));
		// Lets a run already under way finish before counting.
		Thread.sleep(300);
		int count = TaskProbeService.runs.size();
		// Longer than the 1-second period, so any run still scheduled would add to the count.
		Thread.sleep(1500);
		assertEquals(count, TaskProbeService.runs.size());
		assertRefused("[自动任务] probeThreads 未启动", () -> tasks.stopTask("probeThreads"));
		assertRefused("没有定义[自动任务]nope", () -> tasks.startTask("nope"));
		tasks.removeTask("probeThreads");
		tasks.removeTask("probeElsewhere");
		assertNull(tasks.getTask("probeThreads"));
	}

	@Test
	public void conditionsSkipRunsOutsideThem() {
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_WEEK), date = now.get(Calendar.DAY_OF_MONTH), month = now.get(Calendar.MONTH);
		TaskDef t = task("probeCond", "taskProbeService_run", 60, null);
		assertTrue(runsNow(t));
		assertEquals(0, MagicFactory.getProxy(TaskService.class).getThreadIndex()); // reset after the run
		// A range of one day, e.g. 3-3 on a Tuesday.
		t.setDay(day + "-" + day);
		assertTrue(runsNow(t));
		// The next weekday, wrapping 7 to 1.
		t.setDay("" + (day % 7 + 1));
		assertFalse(runsNow(t));
		t = task("probeCond", "taskProbeService_run", 60, null);
		t.setDayOfMonth("" + date);
		assertTrue(runsNow(t));
		// Never today: 28 maps to 1, and 29 to 31 map to 2 to 4.
		t.setDayOfMonth("" + (date % 28 + 1));
		assertFalse(runsNow(t));
		t = task("probeCond", "taskProbeService_run", 60, null);
		// Calendar months count from 0, as the month settings here do.
		t.setMonth("" + month);
		assertTrue(runsNow(t));
		t.setMonth("" + (month + 1) % 12);
		assertFalse(runsNow(t));
		long secondOfDay = System.currentTimeMillis() / 1000 % 86400;
		// Within 180 seconds of the boundary the ranges of one and two minutes either side could
		// wrap, so the checks are skipped there.
		if (secondOfDay > 180 && secondOfDay < 86400 - 180) { // ranges do not cross midnight
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
			long ms = System.currentTimeMillis();
			String before = f.format(new Date(ms - 60000)), after = f.format(new Date(ms + 60000));
			assertTrue(runsNow(task("probeCond", "taskProbeService_run", 60, before + "-" + after)));
			// A range starting a minute from now excludes now.
			assertFalse(runsNow(task("probeCond", "taskProbeService_run", 60, after + "-" + f.format(new Date(ms + 120000)))));
		}
	}

	@Test
	public void singletonTaskRunsOnlyWhenItsLockIsFree() {
		TaskService global = MagicFactory.getProxy(TaskService.class);
		TaskDef t = task("probeSingle" + System.currentTimeMillis(), "taskProbeService_run", 60, null);
		t.setSingleton(true);
		t.validate();
		assertTrue(global.tryAcquireLock(t)); // another process holds it
		// Another holder's lock makes the run skip its action.
		assertFalse(runsNow(t));
		assertFalse(global.tryAcquireLock(t));
		global.releaseLock(t);
		assertTrue(runsNow(t));
		assertTrue(global.tryAcquireLock(t)); // the run handed it back
		global.releaseLock(t);
	}

	@Test
	public void invalidSettingsGiveTheirMessages() {
		assertRefused("自动任务的action不能为空", () -> task("bad", null, 60, null).validate());
		// A day-long period with no time is refused.
		assertRefused("自动任务的时间设置错误: null", () -> task("bad", "a_b", 24 * 3600, null).validate());
		assertRefused("自动任务的时间设置错误: 10:00:00,noon", () -> task("bad", "a_b", 0, "10:00:00,noon").validate());
		// With a 60-second period a single time is refused, while a from-to range is accepted
		// above.
		assertRefused("自动任务的时间设置错误: 10:00:00", () -> task("bad", "a_b", 60, "10:00:00").validate());
		TaskDef t = task("bad", "a_b", 60, null);
		t.setDay("8");
		// Weekdays run 1 to 7.
		assertRefused("自动任务的星期设置错误: 8", t::validate);
		t.setDay(null);
		t.setDayOfMonth("0-3");
		// Days of the month start at 1.
		assertRefused("自动任务的日期设置错误: 0-3", t::validate);
		t.setDayOfMonth(null);
		t.setMonth("12");
		// Months run 0 to 11.
		assertRefused("自动任务的月份设置错误: 12", t::validate);
		t.setSingleton(true);
		t.setThreads(2);
		assertRefused("singleton task can only have 1 thread", t::validate);
		t.setSingleton(false);
		t.setThreads(0);
		assertRefused("task thread count must be more than 0", t::validate);
	}
}
