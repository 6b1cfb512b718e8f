/*
 * Holds the timing settings shared by the interval schedulers: a time unit, an initial delay, a
 * period and the raw parameter string they came from. A subclass passes its ScheduleType to the
 * constructor, and the name and description are read from that type. setParameter stores the
 * string and then hands it to parseParameter, which expects three items in the order time unit,
 * initial delay, period and fills the fields through the setters. readyExecute always answers
 * true, so only the timing fields decide when a run happens.
 */
package com.velvora.task.server.schedule.scheduler;

import com.velvora.are.AREException;
import com.velvora.are.lang.StringX;
import com.velvora.task.server.schedule.ScheduleType;
import com.velvora.task.server.schedule.Scheduler;

import java.util.concurrent.TimeUnit;

public abstract class BasicScheduler implements Scheduler {

	protected BasicScheduler(ScheduleType scheduleType) {
		super();
		this.scheduleType = scheduleType;
	}

	/**
	 * With no parameter set, these defaults start at once and repeat every second.
	 */
	private TimeUnit timeUnit = TimeUnit.SECONDS;
	private long initialDelay = 0;
	private long period = 1;
	private ScheduleType scheduleType = null;
	private String scheduleParam;

	@Override
	public String getName() {
		// scheduleType is set only by the constructor, so a null type passed there makes this
		// method and getDescribe throw.
		return scheduleType.toString();
	}

	@Override
	public String getDescribe() {
		return scheduleType.describe();
	}

	@Override
	public ScheduleType getScheduleType() {
		return this.scheduleType;
	}

	/**
	 * 取得初始执行延迟.
	 * 
	 * @see com.velvora.task.server.schedule.Scheduler#getInitialDelay()
	 */
	@Override
	public long getInitialDelay() {
		return this.initialDelay;
	}

	/**
	 * 设置初始延迟
	 * 
	 * @param delay
	 */
	public void setInitialDelay(long delay) {
		this.initialDelay = delay;
	}

	/**
	 * 取得控制任务队列重复周期.
	 * 
	 * @see com.velvora.task.server.schedule.Scheduler#getPeriod()
	 */
	@Override
	public long getPeriod() {
		return this.period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	@Override
	public TimeUnit getTimeUnit() {
		return this.timeUnit;
	}

	public void setTimeUnit(TimeUnit tu) {
		this.timeUnit = tu;
	}

	/**
	 * A null or unrecognised string leaves the current unit unchanged, whereas parseParameter
	 * rejects the same input with an exception.
	 */
	public void setTimeUnit(String tu) {
		TimeUnit t = parseTimeUnit(tu);
		if (t != null)
			setTimeUnit(t);
	}

	/**
	 * 时间单位处理，支持中英文，不区分大小写.
	 * 
	 * @param value
	 * @return 无法识别时返回null
	 */
	protected TimeUnit parseTimeUnit(String value) {
		TimeUnit tu = null;
		if (value != null)
			if (value.equalsIgnoreCase("DAYS") || value.equalsIgnoreCase("天")) {
				tu = TimeUnit.DAYS;
			} else if (value.equalsIgnoreCase("HOURS") || value.equalsIgnoreCase("小时")) {
				tu = TimeUnit.HOURS;
			} else if (value.equalsIgnoreCase("MINUTES") || value.equalsIgnoreCase("分钟")) {
				tu = TimeUnit.MINUTES;
			} else if (value.equalsIgnoreCase("SECONDS") || value.equalsIgnoreCase("秒")) {
				tu = TimeUnit.SECONDS;
			} else if (value.equalsIgnoreCase("MILLISECONDS") || value.equalsIgnoreCase("毫秒")) {
				tu = TimeUnit.MILLISECONDS;
			} else if (value.equalsIgnoreCase("MICROSECONDS") || value.equalsIgnoreCase("微秒")) {
				tu = TimeUnit.MICROSECONDS;
			} else if (value.equalsIgnoreCase("NANOSECONDS") || value.equalsIgnoreCase("纳秒")) {
				tu = TimeUnit.NANOSECONDS;
			}
		return tu;
	}

	/**
	 * 默认准备好执行
	 * 
	 * @see com.velvora.task.server.schedule.Scheduler#readyExecute()
	 */
	@Override
	public boolean readyExecute() {
		return true;
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#setParameter(java.lang.String)
	 */
	@Override
	public void setParameter(String value) throws AREException {
		// The raw string is kept even when the parsing below throws.
		this.scheduleParam = value;
		parseParameter(value);
	}

	/*
	 * @see com.velvora.task.server.schedule.Scheduler#getParameter()
	 */
	@Override
	public String getParameter() {
		return scheduleParam;
	}

	/**
	 * 处理调度器参数,如果有变化，需要重写该方法
	 * 
	 * @param value
	 * @throws AREException
	 */
	protected void parseParameter(String value) throws AREException {
		String[] sc = StringX.parseArray(value);
		// Any item count other than three is rejected before any field is changed.
		if (sc.length != 3)
			throw new AREException("Schedule parameter error，must have three param: timeunit initialDelay period");
		TimeUnit tu = parseTimeUnit(StringX.trimAll(sc[0]));
		if (tu == null)
			throw new AREException("Schedule parameter error，timeunit error: " + sc[0]);
		// The unit is stored before the numbers are parsed, so a bad delay still leaves the new
		// unit set, and a bad period leaves both the new unit and the new delay set.
		setTimeUnit(tu);
		try {
			setInitialDelay(Long.parseLong(StringX.trimAll(sc[1])));
			setPeriod(Long.parseLong(StringX.trimAll(sc[2])));
		} catch (NumberFormatException ne) {
			throw new AREException("Schedule parameter error，timet error: " + sc[1] + " " + sc[2]);
		}
	}

}
