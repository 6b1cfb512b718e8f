/*
 * Describes an event in a task's run. It carries the task as its source, an event type and, when
 * the event concerns a unit, that unit.
 */
package com.velvora.task;

import java.util.EventObject;

/**
 * 功能：任务事件类
 *
 */
public class TaskEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	/** 事件类型计数器，用于依次生成事件类型值 */
	private static int nextType = 0;
	/**
	 * Static initializers run in textual order, so these take 0 to 9 as declared: BEFORE_TASK is
	 * 0, AFTER_UNIT 6 and AFTER_TASK 9. Inserting or moving a line shifts every later value.
	 */
	public static final int BEFORE_TASK = nextType++;
	public static final int BEFORE_SETUP = nextType++;
	public static final int AFTER_SETUP = nextType++;
	public static final int BEFORE_UNITS = nextType++;
	public static final int AFTER_UNITS = nextType++;
	public static final int BEFORE_UNIT = nextType++;
	public static final int AFTER_UNIT = nextType++;
	public static final int BEFORE_TEARDOWN = nextType++;
	public static final int AFTER_TEARDOWN = nextType++;
	public static final int AFTER_TASK = nextType++;
	
	private int type = 0;
	private ExecuteUnit  unit = null;
	/**
	 * 任务事件构造函数
	 * @param source 任务
	 * @param type 类型
	 * @param unit 执行结果单元
	 */
	public TaskEvent(Task source,int type,ExecuteUnit unit) {
		super(source);
		this.type = type;
		this.unit = unit;
	}
	
	/**
	 * 任务事件构造函数
	 * @param source 任务
	 * @param type 类型
	 */
	public TaskEvent(Task source,int type) {
		// Task-level events use this form, which leaves getUnit returning null.
		this(source, type, null);
	}
	/**
	 * @return 类型
	 */
	public int getType(){
		return type;
	}
	/**
	 * @return 执行任务
	 */
	public final Task getTask(){
		return (Task)getSource();
	}
	/**
	 * @return 执行结果单元
	 */
	public final ExecuteUnit getUnit(){
		return unit;
	}

}
