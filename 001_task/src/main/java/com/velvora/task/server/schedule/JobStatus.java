package com.velvora.task.server.schedule;

/**
 * <strong>任务执行状态</strong>
 */
public enum JobStatus {

	/**
	 * code() values 1 to 5 follow declaration order. stopJob counts every state except TERMINATED
	 * as still active.
	 */
	UNEXECUTED(1,"未启动"),
	RUNNING(2,"运行中"),
	IDLE(3,"空闲"),
	SUSPENDED(4,"暂停"),
	TERMINATED(5,"中止");
    /**
     * 代码
     */
	private int code;
	  /**
	   * 标签
	   */
    private String label;
    /**
     * 构造函数
     * @param code 代码
     * @param label 标签
     */
	JobStatus(int code, String label) {
	    this.code = code;
	    this.label = label;
	  }
	/**
	 * 获取代码
	 * @return 代码
	 */
	public int code() {
	    return code;
	  }
	/**
	 * 获取标签
	 * @return 标签
	 */
	public String label() {
	    return label;
	  }

}
