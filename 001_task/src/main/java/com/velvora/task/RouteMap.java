package com.velvora.task;

import com.velvora.are.lang.ObjectX;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能：保存Unit间执行路由关系的类
 *
 */
public class RouteMap implements Cloneable{
	private String setup = null;
	private String start = null;
	/**
	 * Maps each unit to a table from its execute status to the next unit's name. Each status leads
	 * to at most one next unit.
	 */
	private Map<String/*unitName*/,Map<Integer/*executeStatus*/,String/*nextUnit*/>> routeMap = new ConcurrentHashMap<>();	
	private String teardown = null;

	public RouteMap(){};
	/**
	 * 构造函数
	 * @param start 开始
	 */
	public RouteMap(String start) {
		this.start = start;
	}
	/**
	 * 寻路
	 * @param srcUnit 当前组件名称
	 * @param executeStatus 当前组件执行状态
	 * @return 下一组件名称或null
	 */
	public final String findNext(String srcUnit,int executeStatus) {
		// Returns null when the unit has no routes or has none for this status.
		Map<Integer, String> nm = routeMap.get(srcUnit);
		if(ObjectX.empty(nm)) {
			return null;
		}
		return nm.get(executeStatus);
	}

	/**
	 * @return 初始化功能组件名称
	 */
	public String getSetup() {
		return setup;
	}
	/**
	 * 设置初始化功能组件名称
	 * @param setup 初始化功能组件名称
	 */
	public void setSetup(String setup) {
		this.setup = setup;
	}
	/**
	 * @return 开始组件名称
	 */
	public final String getStart() {
		return start;
	}
	/**
	 * 设置开始组件名称
	 * @param start 开始组件名称
	 */
	public final void setStart(String start) {
		this.start = start;
	}

	/**
	 * 设置结束功能组件名称
	 * @param teardown 结束功能组件名称
	 */
	public final void setTeardown(String teardown) {
		this.teardown = teardown;
	}
	/**
	 * @return 结束功能组件名称
	 */
	public String getTeardown() {
		return teardown;
	}

	/**
	 * 设置组件执行与子组件结果的对应关系
	 * @param executeStatus 组件需要达到的state值
	 * @param nextUnit 子组件名称
	 */
	public final void addRoute(String srcUnit,int executeStatus,String nextUnit){
		// A second route for the same unit and status replaces the first. ConcurrentHashMap
		// rejects nulls, so srcUnit and nextUnit must not be null.
		Map<Integer, String> route = routeMap.get(srcUnit);
		if(route == null){
			route = new ConcurrentHashMap<Integer,String>();
			routeMap.put(srcUnit, route);
		}
		route.put(executeStatus, nextUnit);
	}

	/**
	 * 设置组件执行与子组件结果的对应关系
	 * @param executeStatus 组件需要达到的state值
	 * @param nextUnit 子组件名称
	 * @throws Exception 执行结果异常，值不存在时抛出异常
	 */
	public final void addRoute(String srcUnit,String executeStatus,String nextUnit) throws Exception{
		// Parsing is the same as in ParallelRouteMap.addPreRoute. Digits are parsed and the four
		// names match ignoring case. Anything else, such as "-1" or "RUNNING", throws.
		int status = -1;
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
		if(status == -1){
			throw new Exception(executeStatus + " is neither a number nor a constant in TaskConstants " );
		}
		
		addRoute(srcUnit,status,nextUnit);
	}

	
	/**
	 * 组件执行成功后下一路由信息
	 * @param nextUnit 子组件名称
	 */
	public final void setSuccessful(String srcUnit,String nextUnit){
		addRoute(srcUnit,TaskConstants.ES_SUCCESSFUL,nextUnit);
	}
	/**
	 * 组件执行失败后下一路由信息 
	 * @param nextUnit 子组件名称
	 */
	public final void setFailed(String srcUnit, String nextUnit){
		addRoute(srcUnit,TaskConstants.ES_FAILED,nextUnit);
	}
	/**
	 * @return 结果和路由关系
	 */
	public Map<String, Map<Integer, String>> getRouteMap() {
		return routeMap;
	}
	/**
	 * @return 某组件的结果和路由关系
	 */
	public Map<Integer, String> getRoute(String unitName) {
		return routeMap.get(unitName);
	}
	/**
	 * 对当前路由信息复制一份
	 * @return 参数拷贝
	 */
	@Override
	public RouteMap clone(){
		try {
			RouteMap c = (RouteMap)super.clone();
			// Only the outer map is copied, and the per-unit status tables are shared with the
			// original. An addRoute for a unit present in both therefore changes both.
			c.routeMap = new ConcurrentHashMap<String,Map<Integer,String>>(routeMap);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
