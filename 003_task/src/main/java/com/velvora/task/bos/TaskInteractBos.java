/*
 * Binds the business-object service to the TASK_RUN_INTERACT class, where stop requests are
 * written.
 */
package com.velvora.task.bos;

import com.velvora.are.jbo.BizObjectService;

/** 任务停止操作
* 
* 
*/
public class TaskInteractBos extends BizObjectService {

	public String getBizObjectClass() {
		return "jbo.task.TASK_RUN_INTERACT";
	}
	
}
