/*
 * JobController submits FIX_DELAY jobs with a fixed delay and any other type at a fixed rate.
 */
package com.velvora.task.server.schedule;

/**
 * <strong>调度类型</strong>
 */
public enum ScheduleType {

	FIX_DELAY("固定延迟时间调度模式"), FIX_RATE("固定运行周期调度模式");
	private String describe = null;

	private ScheduleType(String describe) {
		this.describe = describe;
	}

	public String describe() {
		return describe;
	}

}
