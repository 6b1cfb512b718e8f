/*
 * Resolves the sub-task meta named by this unit, builds a new task from it bound to this
 * container, and waits for it to finish. A sub-task that has its own pool is started through that
 * pool, otherwise through the task itself. Only EXIT_SUCCESSFUL becomes ES_SUCCESSFUL; every other
 * exit code becomes ES_FAILED.
 */
package com.velvora.task.units;

import com.velvora.are.ARE;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.Task;
import com.velvora.task.TaskConstants;
import com.velvora.task.TaskManager;
import com.velvora.task.TaskPool;
import com.velvora.task.meta.TaskMeta;

/**
 * <B>子任务容器单元</B>
 * <p>
 * 执行本任务中定义的子任务，找不到时执行TaskManager中同名的全局任务。
 * </p>
 * <p>
 * 每次执行都创建新的子任务实例，因此同一个任务元数据可以多实例运行。
 * </p>
 *
 */
public class SubTaskContainer extends ExecuteUnit {

	/*
	 * @see com.velvora.task.ExecuteUnit#execute()
	 */
	@Override
	public int execute() {

		// 取子任务的配置文件
		String subTaskName = getMeta().getSubTaskRef();
		TaskMeta subMeta = getTask().getMeta().getSubTaskMeta(subTaskName);
		if (subMeta == null) subMeta = TaskManager.getTaskMeta(subTaskName);
		// When neither lookup finds the name, the error is logged and nothing is run.
		if (subMeta == null) {
			ARE.getLog(getClass()).error("没有任务名为" + subTaskName + "的子任务或全局任务");
			return TaskConstants.ES_FAILED;
		}
		// Task，全新实例
		Task subTask = subMeta.newSubTask(this);

		// 开始等候执行
		ARE.getLog(getClass()).debug("子任务 " + subTask.getName() + " 开始");
		TaskPool pool = subTask.getTaskPool();
		int taskStat = 0;
		if (pool != null)
			taskStat = pool.start();
		else
			taskStat = subTask.start();
		ARE.getLog(getClass()).debug("子任务 " + subTask.getName() + " 结束, taskStat=" + taskStat);

		// 取执行结果
		return taskStat == Task.EXIT_SUCCESSFUL ? TaskConstants.ES_SUCCESSFUL : TaskConstants.ES_FAILED;
	}
}
