/*
 * Holds one persisted snapshot of a server's health: free and maximum memory, active thread count,
 * in-flight transaction count and when it was taken, tagged with the server's ip:port.
 * ProfileService fills every field and then calls persist, which is inherited from RootEntity.
 */
package com.gd.magic.profile;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

import java.util.Date;

public class ProfileLog extends RootEntity {

	/**
	 * Receives the ip and port joined by a colon, kept within the 32-character column.
	 */
	@Column(size=32)
	protected String serverIp;
	
	protected long maxMemory;
	
	protected long freeMemory;

	protected int threadCount;
	
	/**
	 * Boxed so that an absent transaction count can be stored as null.
	 */
	protected Long transactions;
	
	/**
	 * Mapped to the column recordDate rather than to the field name.
	 */
	@Column(columnName="recordDate")
	protected Date recordTime;

	public long getFreeMemory() {
		return freeMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public Long getTransactions() {
		return transactions;
	}

	public void setTransactions(Long transactions) {
		this.transactions = transactions;
	}
	
}
