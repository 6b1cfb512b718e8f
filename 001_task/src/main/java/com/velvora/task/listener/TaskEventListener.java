/*
 * Callbacks fired around a task, its units and the units inside a parallel container. Every method
 * defaults to doing nothing, so implementors override only the events they need, and any of them
 * may throw.
 */
package com.velvora.task.listener;

import com.velvora.task.ExecuteUnit;
import com.velvora.task.Task;
import com.velvora.task.units.ParallelContainer;

import java.util.EventListener;

public interface TaskEventListener extends EventListener{

    default void taskStart(Task task) throws Exception{
    }

    default void taskEnd(Task task) throws Exception{
    }

    default void unitStart(ExecuteUnit unit,int eventType) throws Exception{
    }

    default void unitEnd(ExecuteUnit unit,int eventType) throws Exception{
    }

    /**
     * 并行容器中的单元开始时调用
     */
    default void parallelUnitStart(ParallelContainer parallelContainer,ExecuteUnit executeUnit) throws Exception{
    }

    default void parallelUnitEnd(ParallelContainer parallelContainer,ExecuteUnit executeUnit) throws Exception{
    }

    /**
     * <b>模板方法模式-钩子</b><br>
     *     为{@code true}的时候,标识为<b>总线</b>
     */
    default boolean isTaskController() {
		return false;
	}
}
