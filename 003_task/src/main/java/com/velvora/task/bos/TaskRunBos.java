/*
 * Binds the business-object service to the TASK_RUN_STATUS class, which run-status queries read.
 */
package com.velvora.task.bos;

import com.velvora.are.jbo.BizObjectService;

/** 批量运行日志
* 
* 
*/
public class TaskRunBos extends BizObjectService {

	public String getBizObjectClass() {
		return "jbo.task.TASK_RUN_STATUS";
	}
	
}
