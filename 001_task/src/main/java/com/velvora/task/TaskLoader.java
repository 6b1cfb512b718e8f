/*
 * Contract for supplying a list of task metadata definitions.
 */
package com.velvora.task;

import com.velvora.task.meta.TaskMeta;

import java.util.List;

/**
 * 加载Task Meta数据的接口
 *
 */
public interface TaskLoader {

	public List<TaskMeta> loadTasks();

}
