package com.velvora.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 功能：记录单个任务执行结果的类
 *
 */
public class ExecuteResult{
	/** 结果类型-任务自身 */
	public static final String TYPE_TASK = "TASK";
	/** 结果类型-组件 */
	public static final String TYPE_UNIT = "UNIT";
	/** 结果类型-初始化功能组件 */
	public static final String TYPE_SETUP = "UNIT_SETUP";
	/** 结果类型-结束功能组件 */
	public static final String TYPE_TEARDOWN = "UNIT_TEARDOWN";
	/** 结果类型-子任务 */
	public static final String TYPE_SUBTASK = "UNIT_SUBTASK";
	/** 结果类型-并行容器 */
	public static final String TYPE_PARALLEL_CONTAINER = "UNIT_PARALLEL_CONTAINER";
	
	/**
	 * A new result has type TASK, status ES_UNKNOWN and zero times. An endTime of 0 means the
	 * result has not ended yet.
	 */
	private String type = TYPE_TASK;
	private String name = null;
	private long startTime = 0;
	private long endTime = 0;
	private int status = TaskConstants.ES_UNKNOWN;
	/**
	 * This list is copy-on-write, so children can be added while another thread iterates. Each
	 * loop sees a snapshot of the list.
	 */
	private List<ExecuteResult> childrenResult = new CopyOnWriteArrayList<ExecuteResult>();
	/**
	 * 默认构造函数
	 */
	public ExecuteResult() {}
	/**
	 * 执行结果构造函数
	 * @param type 结果的类型
	 * @param name 任务或组件名称
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param status 执行状态
	 */
	public ExecuteResult(String type,String name,long startTime,long endTime,int status){
		this.type = type;
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
	}
	/**
	 * @return 名称
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name 名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return 开始时间
	 */
	public long getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	/**
	 * @return 结束时间
	 */
	public long getEndTime() {
		return endTime;
	}
	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * @return 状态
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @param status 状态
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * @return 结果类型
	 */
	public String getType() {
		return type;
	}
	/**
	 * 开始结果计时，将类型设置为 TYPE_TASK
	 * @param taskName 任务名称
	 * @return this
	 */
	public ExecuteResult startTask(String taskName) {
		this.type = TYPE_TASK;
		this.name = taskName;
		this.startTime = System.currentTimeMillis();
		return this;
	}
	/**
	 * 开始结果计时
	 * @param unitName 组件名称
	 * @param unitType 组件类型
	 * @return this
	 */
	public ExecuteResult startUnit(String unitName,String unitType) {
		this.type = unitType;
		this.name = unitName;
		this.startTime = System.currentTimeMillis();
		return this;
	}
	/**
	 * 结束结果计时
	 * @param status 状态
	 * @return this
	 */
	public ExecuteResult end(int status) {
		// Both times come from System.currentTimeMillis, so endTime - startTime gives the duration
		// in milliseconds.
		this.status = status;
		this.endTime = System.currentTimeMillis();
		return this;
	}
	/**
	 * @param childResult 子节点的结果
	 */
	public void addChildResult(ExecuteResult childResult){
		childrenResult.add(childResult);
	}
	/**
	 * Returns the first child whose name equals the given name, or null when none matches. The
	 * name must not be null.
	 */
	public ExecuteResult getChild(String name){
		if(childrenResult == null){
			return null;
		}
		for(ExecuteResult er:childrenResult){
			if(name.equals(er.getName())){
				return er;
			}
		}
		return null;
	}
	public List<ExecuteResult> getChildren(){
		return this.childrenResult;
	}

	/**
	 * The status is shown only once endTime is positive, for example "load(UNIT)_1". Otherwise the
	 * output is "load(UNIT)_undone".
	 */
	public String toString(){
		return name + "(" + type + ")_" + (endTime > 0 ? status : "undone");
	}
	public boolean isSuccessful() {
		// A task's result ends with its exit status; a sub task's ends, like a unit's, with the
		// container unit's status.
		if(TYPE_TASK.equals(type)) {
			return Task.EXIT_SUCCESSFUL == status;
		}
		return TaskConstants.ES_SUCCESSFUL == status;
	}

	
}
