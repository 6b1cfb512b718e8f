/*
 * Defines one login step: given a task, return its user, or null when login fails.
 */
package com.velvora.task.security;

import com.velvora.task.Task;

public interface LoginModule {
	/**
	 * 登录到Task，返回登录的用户，如果登录不成功，需要返回一个null值
	 */
	public TaskUser login(Task task);
}
