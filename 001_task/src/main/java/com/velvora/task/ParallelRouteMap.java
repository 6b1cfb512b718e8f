/*
 * Holds the dependency routing for a parallel task: for each unit, the predecessor units and the
 * execute status each must reach, plus setup and teardown unit names, a parallel width and a
 * recovery map. Routes are added with a numeric status or with a status name that is resolved to a
 * TaskConstants value. clone copies the outer route map, so units can be added to the copy without
 * affecting this one.
 */
package com.velvora.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParallelRouteMap implements Cloneable{
	
	private String setup = null;
	private String teardown = null;
	/**
	 * Keyed by unit name, each inner map lists predecessor unit names with the status each must
	 * reach; ConcurrentHashMap rejects null keys and values, so a null unit or predecessor name
	 * throws.
	 */
	private Map<String/*unitName*/,ConcurrentHashMap<String/*preUnit*/,Integer/*executeStatus*/>> routeMap = new ConcurrentHashMap<String,ConcurrentHashMap<String,Integer>>();	
	/**
	 * Defaults to 0 until setParallelNumber is called.
	 */
	private int parallelNumber = 0;
	private Map<String,Integer> recoveryMap;
	
	/**
	 * 获取初始化功能组件名称
	 * @return setup
	 */
	public String getSetup() {
		return setup;
	}

	/**
	 * 设置初始化功能组件名称
	 * @param setup
	 */
	public void setSetup(String setup) {
		this.setup = setup;
	}

	/**
	 * 设置结束功能组件名称
	 * @param teardown
	 */
	public final void setTeardown(String teardown) {
		this.teardown = teardown;
	}

	/**
	 * 获取结束功能组件名称
	 * @return teardown
	 */
	public String getTeardown() {
		return teardown;
	}

	/**
	 * 设置组件执行与子组件结果的对应关系
	 * @param preUnit 前driver
	 * @param executeStatus 前driver需要达到的state值
	 */
	public void addPreRoute(String srcUnit, String preUnit,int executeStatus){
		// The inner map is created on the first route for a unit; a later call with the same
		// predecessor replaces its required status.
		ConcurrentHashMap<String, Integer> route = routeMap.get(srcUnit);
		if(route == null){
			route = new ConcurrentHashMap<String,Integer>();
			routeMap.put(srcUnit, route);
		}
		route.put(preUnit, executeStatus);
	}
	/**
	 * 设置组件执行与子组件结果的对应关系
	 * @param preUnit 前driver
	 * @param executeStatus 前driver需要达到的state值
	 * @throws Exception 执行结果异常
	 */
	public void addPreRoute(String srcUnit, String preUnit,String executeStatus) throws Exception {
		int status = -1;
		// Digit strings are parsed directly, so "3" gives 3; any other text is matched against the
		// names ignoring case, so "failed" gives ES_FAILED (2).
		if(executeStatus.matches("[0-9]*")){
			status = Integer.parseInt(executeStatus);
		}else{
			if(executeStatus.equalsIgnoreCase("UNEXECUTE")){
				status = TaskConstants.ES_UNEXECUTE;
			}else if(executeStatus.equalsIgnoreCase("SUCCESSFUL")){
				status = TaskConstants.ES_SUCCESSFUL;
			}else if(executeStatus.equalsIgnoreCase("FAILED")){
				status = TaskConstants.ES_FAILED;
			}else if(executeStatus.equalsIgnoreCase("WARNING")){
				status = TaskConstants.ES_WARNING;
			}
		}
		// -1 remains only when the text is neither digits nor one of the four known names, for
		// example "RUNNING".
		if(status == -1){
			throw new Exception(executeStatus + " is neither a number nor a constant in TaskConstants " );
		}
		addPreRoute(srcUnit,preUnit,status);
	}
	/**
	 * 获取组件前驱的RouteMap
	 * @return routeMap
	 */
	public Map<String, ConcurrentHashMap<String, Integer>> getRouteMap() {
		return routeMap;
	}
	
	/**
	 * 获取组件的前驱
	 * @param unitName 当前组件
	 * @return map 前驱组件
	 */
	 public Map<String, Integer> getPreRoute(String unitName) {
		return routeMap.get(unitName);
	 }

	 /**
	  * 复制当前路由信息
	  * @return 路由信息的拷贝
	  */
	@Override
	public ParallelRouteMap clone(){
		try {
			ParallelRouteMap c = (ParallelRouteMap)super.clone();
			// Only the outer map is copied. The per-unit inner maps and recoveryMap are shared
			// with the original, so changing an existing unit's predecessors in the copy also
			// changes them here.
			c.routeMap = new ConcurrentHashMap<String,ConcurrentHashMap<String,Integer>>(routeMap);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * 获取当前任务可并行宽度
	 * @return 可并行宽度
	 */
	public int getParallelNumber() {
		return parallelNumber;
	}
	/**
	 * 设置当前任务可并行宽度
	 * @param parallelNumber
	 */
	public void setParallelNumber(int parallelNumber) {
		this.parallelNumber = parallelNumber;
	}
	/**
	 * 获取恢复点信息
	 * @return 恢复点信息
	 */
	public Map<String, Integer>getRecoveryMap() {
		return recoveryMap;
	}
	/**
	 * 设置恢复点信息
	 * @param recoveryMap
	 */
	public void setRecoveryMap(Map<String, Integer> recoveryMap) {
		// The map is created on first use and its entries are replaced by copies of the
		// argument's, so later changes to the passed map are not seen here.
		if(this.recoveryMap == null) {
			this.recoveryMap = new ConcurrentHashMap<String,Integer>();
		}
		this.recoveryMap.clear();
		this.recoveryMap.putAll(recoveryMap);
	}
}
