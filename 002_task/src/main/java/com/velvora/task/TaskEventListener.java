/*
 * Declares callbacks, each taking a TaskEvent, for the start and exit of tasks, targets and units,
 * and for the adding or removing of targets, units and routes.
 */
package com.velvora.task;

import java.util.EventListener;

public interface TaskEventListener extends EventListener {

	public void taskStart(TaskEvent evt);
	public void taskExit(TaskEvent evt);
	
	public void targetStart(TaskEvent evt);
	public void targetExit(TaskEvent evt);

	public void unitStart(TaskEvent evt);
	public void unitExit(TaskEvent evt);
	
	public void targetAdded(TaskEvent evt);
	public void targetRemoved(TaskEvent evt);
	
	public void unitAdded(TaskEvent evt);
	public void unitRemoved(TaskEvent evt);
	
	public void routeAdded(TaskEvent evt);
	public void routeRemoved(TaskEvent evt);
}
