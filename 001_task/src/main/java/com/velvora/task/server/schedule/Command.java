package com.velvora.task.server.schedule;

import com.velvora.task.ExecuteResult;

/**
 * <strong>定义命令接口</strong><br/>
 */
public interface Command {
  /**
   * 获取描述
   * @return 描述字符串
   */
    public String getDescribe();
    /**
     * 获取名称
     * @return 名称
     */
    public String getName();
    /**
     * 执行命令
     * @return 执行结果
     */
    public ExecuteResult execute();
}
