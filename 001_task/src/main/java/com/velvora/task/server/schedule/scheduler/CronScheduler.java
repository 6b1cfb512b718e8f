/*
 * Decides, at most once per minute value, whether the current clock time matches a five-field
 * pattern of minute, hour, day of month, month and day of week. setParameter stores the pattern
 * and turns each field into a BitSet of allowed values. A field containing '*' leaves its BitSet
 * null, and null matches any value. The caller is expected to poll readyExecute on the fixed
 * 30-second period reported here, while lastMinute suppresses repeat answers within one minute.
 */
package com.velvora.task.server.schedule.scheduler;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.lang.StringX;
import com.velvora.task.server.schedule.ScheduleType;
import com.velvora.task.server.schedule.Scheduler;

import java.util.BitSet;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class CronScheduler implements Scheduler {

	private BitSet
	/** 分钟 */
	minute,
	/** 小时 */
	hour,
	/** 日期 */
	date,
	/** 月份 */
	month,
	/** 星期 */
	week;

	private String scheduleParam;

	/**
	 * Minute value seen by the previous poll, -1 before the first; state shared between successive
	 * readyExecute calls.
	 */
	private int lastMinute = -1;

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getScheduleType()
	 */
	@Override
	public ScheduleType getScheduleType() {
		return ScheduleType.FIX_RATE;
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getName()
	 */
	@Override
	public String getName() {
		return "CRON";
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getDescribe()
	 */
	@Override
	public String getDescribe() {
		return "模拟Unix CRON的调度模式";
	}

	private void parseParameter(String value) throws AREException {
		String[] sc = StringX.parseArray(value);
		if (sc.length != 5)
			throw new AREException("Schedule parameter error，must have five param: minite hour date month week");
		if (sc[0].indexOf('*') < 0) {
			minute = new BitSet(60);
			parseTimeElement(StringX.trimAll(sc[0]), minute);
		}
		if (sc[1].indexOf('*') < 0) {
			hour = new BitSet(24);
			parseTimeElement(StringX.trimAll(sc[1]), hour);
		}
		if (sc[2].indexOf('*') < 0) {
			date = new BitSet(32);
			parseTimeElement(StringX.trimAll(sc[2]), date);
		}
		if (sc[3].indexOf('*') < 0) {
			month = new BitSet(13);
			parseTimeElement(StringX.trimAll(sc[3]), month);
		}
		if (sc[4].indexOf('*') < 0) {
			week = new BitSet(7);
			parseTimeElement(StringX.trimAll(sc[4]), week);
		}
	}

	private void parseTimeElement(String value, BitSet bits) {
		// Items are comma separated, each a single value or an inclusive range, e.g. "1,5-7" sets
		// bits 1, 5, 6 and 7; an item that fails to parse is logged at debug and skipped.
		String[] tt = value.split(",");
		int index;
		for (String p : tt) {
			int minusPosition = p.indexOf('-');
			if (minusPosition < 0) {
				// 单个值
				try {
					index = Integer.parseInt(StringX.trimAll(p));
					bits.set(index);
				} catch (NumberFormatException ex) {
					ARE.getLog(getClass()).debug(ex);
				}
			} else {
				// 范围，包括最后的值
				int startIndex, endIndex;
				try {
					startIndex = Integer.parseInt(StringX.trimAll(p.substring(0, minusPosition)));
					endIndex = Integer.parseInt(StringX.trimAll(p.substring(minusPosition + 1)));
					// A reversed range is swapped, so "7-5" sets the same bits as "5-7".
					if (startIndex > endIndex) {
						int x = startIndex;
						startIndex = endIndex;
						endIndex = x;
					}
					for (int x = startIndex; x <= endIndex; x++) {
						// BitSet.set rejects negative indexes, so negative values are skipped.
						if (x >= 0)
							bits.set(x);
					}
				} catch (NumberFormatException ex) {
					ARE.getLog(getClass()).debug(ex);
				}
			}
		}
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#readyExecute()
	 */
	@Override
	public boolean readyExecute() {
		Calendar now = Calendar.getInstance();
		return matchScheduleTime(now);
	}

	private boolean matchScheduleTime(Calendar now) {
		int currentMinute = now.get(Calendar.MINUTE);
		// A second poll within the same minute value returns false without checking the pattern.
		if (currentMinute == lastMinute) return false;

		// 每分钟只可以返回一次true
		lastMinute = currentMinute;
		// Calendar numbering is shifted to cron numbering: DAY_OF_WEEK 1 (Sunday) becomes bit 0
		// and MONTH 0 (January) becomes bit 1, so a Monday in March checks week bit 1 and month
		// bit 3.
		return (week == null || week.get(now.get(Calendar.DAY_OF_WEEK) - 1)) //
				&& (month == null || month.get(now.get(Calendar.MONTH) + 1)) //
				&& (date == null || date.get(now.get(Calendar.DATE))) //
				&& (hour == null || hour.get(now.get(Calendar.HOUR_OF_DAY))) //
				&& (minute == null || minute.get(now.get(Calendar.MINUTE)));
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getInitialDelay()
	 */
	@Override
	public long getInitialDelay() {
		return 0;
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getPeriod()
	 */
	@Override
	public long getPeriod() {
		// A 30-second poll sees every minute at least once, and lastMinute drops the second
		// sighting.
		return 30;
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getTimeUnit()
	 */
	@Override
	public TimeUnit getTimeUnit() {
		return TimeUnit.SECONDS;
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#setParameter(java.lang.String)
	 */
	@Override
	public void setParameter(String value) throws AREException {
		this.scheduleParam = value;
		parseParameter(value);
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getParameter()
	 */
	@Override
	public String getParameter() {
		return this.scheduleParam;
	}

}
