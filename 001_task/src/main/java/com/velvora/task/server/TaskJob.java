package com.velvora.task.server;

/**
 *  任务作业<br/>
 *  对应与配置文件中每一项
 */
public class TaskJob implements Cloneable{
	/**
	 * 任务作业名称
	 */
	private String name;
	/**
	 * 任务作业描述
	 */
	private String describe;
	/**
	 * 任务名称
	 */
	private String task;
	/**
	 * 调度器
	 */
	private String scheduler;	
	/**
	 * 调度器参数
	 */
	private String schedulerParameter;
	/**
	 * 获取任务作业名称
	 * @return 任务作业名称
	 */
	public String getName() {
		return name;
	}
	/**
	 * 设置任务作业名称
	 * @param name 任务作业名称
	 */
	public void setName(String name) {
		// The name is the key in JobContainer and becomes the Job name. Changing it after the job
		// is added does not re-key the container.
		this.name = name;
	}
	/**
	 * 获取描述
	 * @return 描述
	 */
	public String getDescribe() {
		return describe;
	}
	/**
	 * 设置描述
	 * @param describe 描述
	 */
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	/**
	 * 获取任务名称
	 * @return 任务名称
	 */
	public String getTask() {
		return task;
	}
	/**
	 * 设置任务名称
	 * @param task 任务名称
	 */
	public void setTask(String task) {
		this.task = task;
	}
	/**
	 * 获取调度器名称
	 * @return 调度器名称
	 */
	public String getScheduler() {
		return scheduler;
	}
	/**
	 * 设置调度器名称
	 * @param scheduler 调度器名称
	 */
	public void setScheduler(String scheduler) {
		this.scheduler = scheduler;
	}
	/**
	 * 获取调度器参数
	 * @return  调度器参数
	 */
	public String getSchedulerParameter() {
		return schedulerParameter;
	}
	/**
	 * 设置调度器参数
	 * @param schedulerParameter 调度器参数
	 */
	public void setSchedulerParameter(String schedulerParameter) {
		this.schedulerParameter = schedulerParameter;
	}
	/**
	 * 重新克隆此对象
	 */
	public TaskJob clone(){
		TaskJob job = null;
		try {
			job = (TaskJob) super.clone();
		} catch (CloneNotSupportedException e) {
			
		}
		return job;
	}
	
	
}
