/*
 * Empty-default hooks around a task pool's thread handler and around each task it handles, so
 * implementors override only what they need.
 */
package com.velvora.task.listener;

import com.velvora.task.Task;
import com.velvora.task.TaskPool;

public interface ThreadHanlderListener{

    default void poolThreadHandlerStart(TaskPool pool) throws Exception{
    }
    
    default void poolThreadHandlerEnd(TaskPool pool) throws Exception{
    }
    
    default void poolDataStart(Task task) throws Exception{
    }
    
    default void poolDataEnd(Task task) throws Exception{
    }
    
}
