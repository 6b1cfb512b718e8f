/*
 * Interval scheduler that reports the FIX_DELAY type; it keeps the defaults, parses a "timeunit
 * initialDelay period" string, or takes the three values directly.
 */
package com.velvora.task.server.schedule.scheduler;

import com.velvora.are.AREException;
import com.velvora.task.server.schedule.ScheduleType;

import java.util.concurrent.TimeUnit;

/**
 * <B>FIX_DELAY</B>调度方式，调度器类
 */
public class FixDelayScheduler extends BasicScheduler {

	public FixDelayScheduler() {
		super(ScheduleType.FIX_DELAY);
	}

	public FixDelayScheduler(String scheduleParameter) throws AREException {
		super(ScheduleType.FIX_DELAY);
		setParameter(scheduleParameter);
	}

	public FixDelayScheduler(TimeUnit timeUnit, long initialDelay, long period) {
		super(ScheduleType.FIX_DELAY);
		setTimeUnit(timeUnit);
		setInitialDelay(initialDelay);
		setPeriod(period);
	}
}
