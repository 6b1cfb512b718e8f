/*
 * REST handlers for tasks: post starts a task on a new thread, put stops a running one, and get
 * and list query task state. Each handler builds its own TaskRunComp and keeps no state between
 * calls. Outcomes become HTTP codes through Result.newHttpResponse, and failures are logged and
 * answered with 500.
 */
package com.velvora.task.service;

import com.velvora.are.ARE;
import com.velvora.are.io.http.HttpResponse;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.element.ListDataElementSet;
import com.velvora.are.lang.json.Json;
import com.velvora.are.security.acl.manage.RestService;
import com.velvora.are.security.acl.manage.WebQuery;
import com.velvora.task.TaskManager;
import com.velvora.task.TaskRunner;
import com.velvora.task.comp.TaskRunComp;
import com.velvora.task.entity.Result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 任务服务管理模块
 *
 */
public class TaskService extends RestService {


	// 任务启动
	@Override
	public HttpResponse<Object> post(Json reqParam) throws Exception {
		String taskName = reqParam.getString("taskName");
		// A missing or empty taskName is answered with 404 before the parameters are read.
		if (StringX.isEmpty(taskName)) {
			return Result.newHttpResponse("taskName字段为空", java.net.HttpURLConnection.HTTP_NOT_FOUND);
		}
		Json json = reqParam.getJson("parameters");

		try {

			// Every parameter value is copied as a string, and a missing or empty "parameters"
			// object leaves the task with an empty list.
			ListDataElementSet parametersList = new ListDataElementSet();
			if (!ObjectX.empty(json)) {
				Set<String> keySet = json.keySet();
				for (String key : keySet) {
					parametersList.put(key, json.getString(key));
				}
			}

			TaskRunComp taskRunComp = new TaskRunComp();
			// Status 1 (finished) and 0 (running) refuse with 500, and 2 goes ahead. For -1, the
			// task goes ahead only if TaskManager has metadata for it, so -1 with no metadata
			// gives 404. Any other value gives 500.
			int status = taskRunComp.taskRunningStatus(taskName);
			switch (status) {
				case 1:
					return Result.newHttpResponse(taskName + "任务已经执行完成", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
				case 0:
					return Result.newHttpResponse(taskName + "任务正在运行", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
				case 2:
					break;
				case -1:
					if (TaskManager.getTaskMeta(taskName) == null) {
						return Result.newHttpResponse(taskName + "任务不存在", java.net.HttpURLConnection.HTTP_NOT_FOUND);
					}
					break;
				default:
					return Result.newHttpResponse(taskName + "任务状态异常", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
			}

			// The task runs on a thread named "task_" plus its name, so the success reply only
			// means the thread was started. Exceptions thrown inside runTask never reach the catch
			// below.
			new Thread("task_" + taskName) {
				@Override
				public void run() {
					TaskRunner.runTask(taskName, parametersList);
				}
			}.start();

		} catch (Exception e) {

			ARE.getLog(this.getClass()).error("post is error", e);
			return Result.newHttpResponse(taskName + "任务启动失败", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);

		}
		return Result.newHttpResponse(taskName + "任务执行成功", java.net.HttpURLConnection.HTTP_OK);
	}

	// 任务停止

	public HttpResponse<Object> put(String id, Json reqParam) throws Exception {
		String status = reqParam.getString("status");
		TaskRunComp taskRunComp = new TaskRunComp();
		try {
			// equalsIgnoreCase returns false on null, so a missing status gives 500. The checks
			// run in order: status, then existence, then whether the task is running.
			if (!"stop".equalsIgnoreCase(status)) {
				return Result.newHttpResponse("status参数必须为stop", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			if (TaskManager.getTaskMeta(id) == null) {
				return Result.newHttpResponse(id + "任务不存在", java.net.HttpURLConnection.HTTP_NOT_FOUND);
			}
			if (!taskRunComp.isTaskRunning(id)) {
				return Result.newHttpResponse(id + "任务未运行", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			// stopTask is reached only after all three checks pass.
			taskRunComp.stopTask(id);
		} catch (Exception e) {

			ARE.getLog(this.getClass()).error("put is error", e);
			return Result.newHttpResponse(id + "任务停止失败", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		return Result.newHttpResponse(id + "任务停止成功", java.net.HttpURLConnection.HTTP_OK);
	}

	// 根据TaskID查询Task信息
	public HttpResponse<Object> get(String id) throws Exception {
		try {
			TaskRunComp taskRunComp = new TaskRunComp();
			LinkedHashMap<String, Object> content = taskRunComp.queryTask(id);
			// A null from queryTask is read as an unknown id and answered with 404.
			if (content == null) {
				return Result.newHttpResponse(id + "任务不存在", java.net.HttpURLConnection.HTTP_NOT_FOUND);
			}
			return Result.newHttpResponse(id + "任务查询成功", java.net.HttpURLConnection.HTTP_OK, content);
		} catch (JBOException e) {
			ARE.getLog(this.getClass()).error("get is error", e);
			return Result.newHttpResponse(id + "任务查询失败", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	// 查询所有任务的状态
	public HttpResponse<Object> list(WebQuery reqParam) throws Exception {
		try {
			TaskRunComp taskRunComp = new TaskRunComp();
			ArrayList<LinkedHashMap<String, String>> list = taskRunComp.queryAllTask();
			// The whole task list is sent as the response content, and only JBOException is mapped
			// to 500.
			return Result.newHttpResponse("查询成功", java.net.HttpURLConnection.HTTP_OK, list);
		} catch (JBOException e) {
			ARE.getLog(this.getClass()).error("list is error", e);
			return Result.newHttpResponse("查询失败", java.net.HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}
}
