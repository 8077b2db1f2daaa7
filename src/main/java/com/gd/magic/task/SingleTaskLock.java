/*
 * Entity whose code column is marked unique, so each task code has one row, and which records when
 * the current holder began.
 */
package com.gd.magic.task;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

import java.util.Date;

/**
 * 单例任务的锁:同一时间只有一个进程执行此任务
 */
public class SingleTaskLock extends RootEntity {

	@Column(unique=true)
	protected String code;

	protected Date beginTime;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}
}
