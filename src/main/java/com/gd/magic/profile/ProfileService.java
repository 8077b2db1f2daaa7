/*
 * Samples JVM memory, the global thread pool and the transaction service's concurrent transaction
 * count. It either logs them after forcing garbage collection or stores them as a ProfileLog row
 * for the current server. Both services it uses are looked up from MagicFactory when the instance
 * is built; txService, though declared last, is also assigned then, before any method can run.
 */
package com.gd.magic.profile;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.ServerDef;
import com.gd.magic.transaction.TxService;

import java.util.Date;

import org.apache.log4j.Logger;

public class ProfileService implements Service {
	
	static Logger logger = Logger.getLogger(ProfileService.class);
	
	/**
	 * Returns the memory still obtainable: free space in the current heap plus the room the heap
	 * may still grow. Example: max 1024M, total 256M and free 100M give 100 + 1024 - 256 = 868M.
	 */
	private long freeMemory() {
		return Runtime.getRuntime().freeMemory() + Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
	}
	
	EjbService ejbService = MagicFactory.getService(EjbService.class);
	
	public void manualGC() {
		logger.debug("强制垃圾回收,当前内存" + (freeMemory() / 1024 / 1024) + "M");
		
		// Requests collection five times, a second apart, so the call takes about five seconds; an
		// interrupt restores the interrupt flag and ends the loop early.
		for (int i = 0; i < 5; i++) {
			System.gc();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		logger.debug("当前并发交易为" + 
				txService.getTransactions());
		logger.debug("当前线程数为" + 
				MagicFactory.getGlobalThreadPool().getPoolSize() + 
				" - active " + MagicFactory.getGlobalThreadPool().getActiveCount());
		logger.debug("强制垃圾回收完成,当前内存" + (freeMemory() / 1024 / 1024) + "M");
	}
	
	public void recordProfile() {
		ProfileLog profile = new ProfileLog();
		profile.setFreeMemory(freeMemory());
		profile.setMaxMemory(Runtime.getRuntime().maxMemory());
		// Stores the number of threads actively running tasks, not the pool size.
		profile.setThreadCount(MagicFactory.getGlobalThreadPool().getActiveCount());
		profile.setRecordTime(new Date());
		profile.setTransactions(txService.getTransactions());
		
		ServerDef current = MagicFactory.getHelper().getCurrentServer();
		profile.setServerIp(current.getIp() + ':' + current.getPort());
		profile.persist();
		
		logger.debug("当前线程数为" + 
				MagicFactory.getGlobalThreadPool().getPoolSize() + 
				" - active " + MagicFactory.getGlobalThreadPool().getActiveCount());
		logger.debug("强制垃圾回收完成,当前内存" + (freeMemory() / 1024 / 1024) + "M");
	}
	
	public void profileHibernate() {
	}
	
	TxService txService = MagicFactory.getService(TxService.class);
}
