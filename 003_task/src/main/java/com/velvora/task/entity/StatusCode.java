package com.velvora.task.entity;

/**
 * 异常捕获返回状态码
 */
public class StatusCode {
	/**
	 * These codes are strings, not numbers, and the leading zeros are part of each one. Compare
	 * them with equals rather than by parsing.
	 */
	public static final String SUCCESS = "000000"; // 调用业务层接口的返回
	public static final String FAIL = "01"; // 调用业务层接口的返回
	public static final String ERROR = "02"; // 调用业务层接口的返回

	//任务服务 自定义返回码
	public static final String FAIL_NOTFOUND = "03"; //任务不存在
	public static final String FAIL_ISRUNNING = "04"; //任务正在运行
	public static final String FAIL_STATUS_UNCERTAIN = "05"; //任务状态不能确定
	public static final String FAIL_END = "06"; //任务已经停止
	public static final String PARAM_ERROR = "07"; //参数错误
	public static final String FAIL_START_ERROR = "08"; //任务启动失败
	public static final String FAIL_NOTRUNNING = "09"; //任务未运行
	public static final String FAIL_STOP = "10"; //任务停止失败
}
