/*
 * Interval scheduler that reports the FIX_RATE type; it keeps BasicScheduler's defaults, parses a
 * three-item parameter string that may throw AREException, or takes the time unit, delay and
 * period directly.
 */
package com.velvora.task.server.schedule.scheduler;

import com.velvora.are.AREException;
import com.velvora.task.server.schedule.ScheduleType;

import java.util.concurrent.TimeUnit;

/**
 * <B>FIX_RATE</B>调度方式，调度器类
 * <p>执行时间间隔为<code>前次</code>启动和<code>本次</code>启动间隔period长时间</p> 
 *
 */
public class FixRateScheduler extends BasicScheduler {

	public FixRateScheduler() {
		super(ScheduleType.FIX_RATE);
	}

	public FixRateScheduler(String scheduleParameter) throws AREException {
		super(ScheduleType.FIX_RATE);
		setParameter(scheduleParameter);
	}

	public FixRateScheduler(TimeUnit timeUnit, long initialDelay, long period) {
		super(ScheduleType.FIX_RATE);
		setTimeUnit(timeUnit);
		setInitialDelay(initialDelay);
		setPeriod(period);
	}
}
