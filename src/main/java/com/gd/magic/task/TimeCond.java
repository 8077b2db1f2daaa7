package com.gd.magic.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 自动任务的时间条件
 */
public class TimeCond {
	/** 每天执行的时刻 */
	List<Calendar> times = new ArrayList<Calendar>();

	/** 允许执行的时间段,一天中的秒数[起,止) */
	List<long[]> timeRanges = new ArrayList<long[]>();

	/** 星期几(1-7) */
	Set<Integer> days = new HashSet<Integer>();

	/** 每月的几号(1-31) */
	Set<Integer> daysOfMonth = new HashSet<Integer>();

	/** 月份(0-11) */
	Set<Integer> months = new HashSet<Integer>();
}
