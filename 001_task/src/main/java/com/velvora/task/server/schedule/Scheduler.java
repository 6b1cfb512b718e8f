package com.velvora.task.server.schedule;

import com.velvora.are.AREException;

import java.util.concurrent.TimeUnit;

/**
 * <strong>调度器接口</strong> <br/>
 * 用于实现不同类型的调度，即不同的任务执行间隔规则
 */
public interface Scheduler {
	/**
	 * 获取名称
	 * @return
	 */
	public String getName();
	
	/**
	 * 获取描述
	 * @return
	 */
	public String getDescribe();
	
	/**
	 * 首次运行前的延迟时间
	 * 
	 * @return
	 */
	public long getInitialDelay();

	/**
	 * 运行周期
	 * 
	 * @return
	 */
	public long getPeriod();

	/**
	 * 时间单位
	 * 
	 * @return
	 */
	public TimeUnit getTimeUnit();

	/**
	 * Initial delay, period and time unit are read once when the job is submitted. readyExecute is
	 * asked on every tick, and false skips that run.
	 */
	public ScheduleType getScheduleType();

	/**
	 * 该方法决定触发类型的调度模式下，每次启动任务时是否需要进行调度判断
	 * 
	 * @return
	 */
	public boolean readyExecute();

	/**
	 * 设置参数
	 * @param contentText
	 */
	public void setParameter(String contentText) throws AREException;

	/**
	 * 返回参数 setParameter(getParameter()) 与 getParameter() 应该相等
	 * 
	 * @return
	 */
	public String getParameter();
	
}
