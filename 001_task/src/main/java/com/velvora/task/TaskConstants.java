package com.velvora.task;

/**
 * 任务开发中所需要的常量
 * 包括:<br>
 * ES_UNKNOWN：代表任务执行结果未知；<br>
 * ES_UNEXECUTE：代表任务还未执行；<br>
 * ES_SUCCESSFUL：代表任务执行结果为成功；<br>
 * ES_FAILED：代表任务执行结果为失败；<br>
 * ES_WARNING：代表任务执行结果为警告；<br>
 * ES_RUNNING：代表任务正在执行；<br>
 * ES_BREAK：代表任务间执行中断&退出；<br>
 * ES_EXCEPTION：代表任务间中断及异常；<br>
 *
 */
public class TaskConstants {
	
	/**
	 * ES_UNKNOWN：代表任务执行结果未知
	 */
	public static final int ES_UNKNOWN = -1;
	/**
	 * ES_UNEXECUTE：代表任务还未执行
	 */
	public static final int ES_UNEXECUTE = 0;
	/**
	 * ES_SUCCESSFUL：代表任务执行结果为成功
	 */
	public static final int ES_SUCCESSFUL = 1;
	/**
	 * ES_FAILED：代表任务执行结果为失败
	 */
	public static final int ES_FAILED = 2;
	/**
	 * ES_WARNING：代表任务执行结果为警告
	 */
	public static final int ES_WARNING = 3;
	/**
	 * ES_RUNNING：代表任务正在执行
	 */
	public static final int ES_RUNNING = 4;
	/**
	 * ES_BREAK：代表任务间执行中断&退出
	 */
	public static final int ES_BREAK = 5;
	/**
	 * ES_EXCEPTION：代表任务间中断及异常
	 */
	public static final int ES_EXCEPTION = 9; 
	/**
	 * 产品文本名称
	 */
	public static final String PRODUCT_PROMPT = "Velvora Task Platform";
	/**
	 * 产品版本
	 */
	public static final String PRODUCT_VERSION = "2.0";
	/**
	 * Task专用数据源名称
	 */
	public static final String DEFAULT_DATASOURCE	= "task.datasource";
	/**
	 * 任务的状态：0新增，未执行
	 */
	public static final String JOB_STATUS_NEW = "0";
	/**
	 * 任务的状态：1执行中
	 */
	public static final String JOB_STATUS_RUNNING = "1";
	/**
	 * 任务的状态：2执行完成
	 */
	public static final String JOB_STATUS_DONE = "2";
	/**
	 * 任务的状态：3执行错误
	 */
	public static final String JOB_STATUS_ERROR = "3";
	/**
	 * Task任务分组数据表
	 */
	public static final String TABLE_JOB_GROUP = "TASK_JOB_GROUP";
	/**
	 *Task任务分组详细表数据表
	 */
	public static final String TABLE_GROUP_DATA	= "TASK_GROUP_DATA";
	/**
	 * Task任务分组详细数据表的状态：0新增，未执行
	 */
	public static final String JOB_DATA_STATUS_NEW = "0";
	/**
	 * Task任务分组详细数据表的状态：1执行中
	 */
	public static final String JOB_DATA_STATUS_RUNNING = "1";
	/**
	 * Task任务分组详细数据表的状态：2执行完成
	 */
	public static final String JOB_DATA_STATUS_DONE = "2";
	/**
	 * Task任务分组详细数据表的状态：3执行错误
	 */
	public static final String JOB_DATA_STATUS_ERROR = "3";
	
	
}
