/*
 * Gives each of twelve TaskEventListener callbacks an empty body, so a subclass overrides only the
 * task, target, unit or route events it needs and silently ignores the rest.
 */
package com.velvora.task.util;

import com.velvora.task.TaskEvent;
import com.velvora.task.TaskEventListener;

/**
 * Not abstract, so it can also be used directly as a listener that does nothing.
 */
public class GenericTaskEventListener implements TaskEventListener {

	@Override
	public void targetAdded(TaskEvent e) {}

	@Override
	public void targetExit(TaskEvent e) {}

	@Override
	public void targetRemoved(TaskEvent e) {}

	@Override
	public void targetStart(TaskEvent e) {}

	@Override
	public void taskExit(TaskEvent e) {}

	@Override
	public void taskStart(TaskEvent e) {}

	@Override
	public void unitAdded(TaskEvent e) {}

	@Override
	public void unitExit(TaskEvent e) {}

	@Override
	public void unitRemoved(TaskEvent e) {}

	@Override
	public void unitStart(TaskEvent e) {}
	
	/**
	 * Route events have only added and removed callbacks, with no start or exit pair.
	 */
	@Override
	public void routeAdded(TaskEvent e) {}

	@Override
	public void routeRemoved(TaskEvent e) {}
}
