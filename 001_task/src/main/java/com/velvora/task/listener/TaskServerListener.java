/*
 * Hooks for task server start and stop, each job server's start and stop, and the moments before
 * and after a job runs. Every hook is an empty default.
 */
package com.velvora.task.listener;

import com.velvora.task.server.TaskServer;
import com.velvora.task.server.schedule.Job;

public interface TaskServerListener{

    default void serverStart(TaskServer taskServer) throws Exception{
    }

    default void serverStop(TaskServer taskServer) throws Exception{
    }

    default void jobServerStart(Job job) throws Exception{
    }

    default void jobServerStop(Job job) throws Exception{
    }

    default void beforeJobRun(Job job) throws Exception{
    }

    default void afterJobRun(Job job) throws Exception{
    }

}
