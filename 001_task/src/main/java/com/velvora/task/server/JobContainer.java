package com.velvora.task.server;

import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <strong>作业容器</strong> /job/<br>
 * 维护Job列表
 *
 */
public class JobContainer {
	/**
	 * 维护对象容器
	 */
	private HashMap<String,TaskJob> container = new LinkedHashMap<String,TaskJob>();
	/**
	 * 构造函数
	 */
	public JobContainer(){
	}
	/**
	 * 添加作业
	 * @param job 作业
	 */
	public void addJob(TaskJob job){
		// Jobs are keyed by name, so a later job with the same name replaces the earlier one but
		// keeps the earlier one's position in the linked map.
		if(job != null){
			container.put(job.getName(), job);
		}
	}
	/**
	 * 添加作业列表
	 * @param jobs  作业列表
	 */
	public void addJobs(List<TaskJob> jobs){
		if(!ObjectX.empty(jobs)){
			for(TaskJob t : jobs){
				// Each element must be non-null, since getName is called on it directly.
				container.put(t.getName(), t);
			}
		}
	}
	/**
	 * 根据名字得到作业
	 * @param jobName 作业名
	 * @return  对应名称的作业对象
	 */
	public TaskJob getJob(String jobName){
		if(StringX.isSpace(jobName)){
			return null;
		}
		return container.get(jobName);
	}
	/**
	 * 获取作业列表
	 * @return 作业列表
	 */
	public List<TaskJob> listJob(){
		// Returns a new list in insertion order, so changing it does not change the container.
		List<TaskJob> tl = new ArrayList<TaskJob>(container.size());
		for(TaskJob job : container.values()){
			tl.add(job);
		}
		return tl;
	}
}
