/*
 * Adapts a Task to the scheduler's Command interface so a Job can run it: execute binds a new
 * TaskContext for the task to the current thread, starts the task's pool if it has one or else the
 * task itself, clears the context and returns the task's result.
 */
package com.velvora.task.server;

import com.velvora.task.ExecuteResult;
import com.velvora.task.Task;
import com.velvora.task.TaskContext;
import com.velvora.task.TaskPool;
import com.velvora.task.server.schedule.Command;

/**
 * <strong>Task的命令包装对象</strong><br>
 * 作为 JobController的命令对象
 */
public class TaskCommand implements Command {
   
    private Task task = null;
    public TaskCommand(Task task) {
        this.task = task;
    }

    public ExecuteResult execute() {
        // 有任务池时启动任务池，否则直接启动任务
        TaskPool pool = task.getTaskPool();
        TaskContext.set(new TaskContext(task));
        if(pool != null){
            pool.start();
        }else{
            task.start();
        }
        TaskContext.clear();
        return task.getExecuteResult();
    }
    public String getDescribe(){
    	return task.getDescribe();
    }
    public String getName(){
    	return task.getName();
    }
}
