/*
 * Blueprint from which every Task instance is built. newTask, newSubTask and newPooledTask all go
 * through doNewTask, which gives each task its own units, a clone of the route map and freshly
 * configured listeners; the three differ only in where the task pool comes from. The route map is
 * either serial or parallel, and isParallel decides which getter callers may use. The recovery and
 * history flags are read by listeners such as the file recovery one, while the result and global
 * listener flags are copied into each task.
 */
package com.velvora.task.meta;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.element.ListDataElementSet;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.ParallelRouteMap;
import com.velvora.task.RouteMap;
import com.velvora.task.Task;
import com.velvora.task.TaskPool;
import com.velvora.task.listener.TaskEventListener;
import com.velvora.task.units.SubTaskContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskMeta extends TaskObjectMeta{

	private Map<String, ExecuteUnitMeta> unitMetas = new ConcurrentHashMap<>();

	/**
	 * Holds either a RouteMap or a ParallelRouteMap; both getters cast directly, so check
	 * isParallel first or a ClassCastException follows.
	 */
	private Object routeMap;

	private List<DataElementSet> listenerMetas = new CopyOnWriteArrayList<>();

	private TaskPoolMeta taskPoolMeta = null;

	private Map<String,TaskMeta> subTaskMetas = new  ConcurrentHashMap<>();

	private boolean executeResultEnabled =true; 

	private boolean fileRecoveryEnabled = true;
	
	private boolean saveHistory = false;//配置是否保存执行历史文件

	private String historyFolder = null;//配置recovery文件保存路径

	/**
	 * When true, a root task with a saved recovery file resumes from where the last failed run
	 * stopped.
	 */
	private boolean recovery = false;//配置的是否从上次崩溃处开始执行的属性
	
	private boolean globalListenerEnabled = true;//配置是否加载全局监听方法
	
	public Task newTask(){
		Task task = doNewTask();
		if(taskPoolMeta != null){
			TaskPool pool = taskPoolMeta.newTaskPool(task,this);
			task.setTaskPool(pool);
		}
		return task;
	}

	/**
	 * Same as newTask, except that the task also records the container unit that launched it.
	 */
	public Task newSubTask(SubTaskContainer containerUnit){		
		Task task = doNewTask();
		task.setSubTaskContainer(containerUnit);
		if(taskPoolMeta != null){
			TaskPool pool = taskPoolMeta.newTaskPool(task,this);
			task.setTaskPool(pool);
		}
		return task;
	}

	/**
	 * Uses the caller's pool instead of creating one from taskPoolMeta.
	 */
	public Task newPooledTask(TaskPool pool){
		Task task = doNewTask();
		task.setTaskPool(pool);
		return task;
	}

	private Task doNewTask(){
		Task task = new Task();
		task.setMeta(this);
		task.setName(getName());				
		task.setDescribe(getDescribe());
		task.setProperties(extendProperties);
		task.setExecuteResultEnabled(executeResultEnabled);
		task.setGlobalListenerEnabled(globalListenerEnabled);
		//初始化unit
		for(Map.Entry<String, ExecuteUnitMeta> e : getUnitMetas().entrySet()){
			// Every unit meta yields a new unit per task, keyed by the same name, so tasks never
			// share unit objects.
			ExecuteUnit unit = e.getValue().newExecuteUnit();
			unit.setTask(task);
			task.getUnits().put(e.getKey(), unit);
		}
		//初始化RoueMap
		if(isParallel()){
			// Cloning lets one task change its route, for example a recovery start unit, without
			// touching the meta or later tasks.
			task.setParallelRouteMap(getParallelRouteMap().clone());
		}else{
			task.setRouteMap(getRouteMap().clone());
		}
		
		//初始化Listener
		for(DataElementSet listenerMeta : copyListenerProps(listenerMetas)){
			// Listener properties come from a fresh copy because their values are rewritten below
			// with task variables; editing the stored metas would carry one task's values into the
			// next.
			String listenerClass = listenerMeta.getString("listenerClass");
			try {
				TaskEventListener listener = (TaskEventListener) Class.forName(listenerClass).newInstance();
				//执行设置参数
				for (DataElement de : listenerMeta.elementList()) {
					// Every element except listenerClass is applied to the listener by name, after
					// task variables are substituted; null values are applied unchanged.
					if (!"listenerClass".equals(de.getName())) {
						if(!de.isNull()){
							String value = de.getString();
							de.setValue(Task.replaceVar(value, task));
						}
						ObjectX.setProperties(listener, de);
					}
				}
				task.addListener(listener);
			} catch (Exception e) {
				// One failing listener aborts building the whole task.
				throw new RuntimeException("TaskListener 初始化失败，listenerClass= " + listenerClass, e);
			}
		}

		return task;
	}

	private List<DataElementSet> copyListenerProps(List<DataElementSet> desList) {
		List<DataElementSet> result = new ArrayList<DataElementSet>();
		for(DataElementSet des:desList){
			DataElementSet desNew = new ListDataElementSet();
			result.add(desNew);
			for(DataElement de:des){
				// ARE tags are expanded here during the copy; task variables are expanded later in
				// doNewTask.
				String value = ARE.replaceARETags(de.getString());
				DataElement deCopy = new DataElement(de.getName(), de.getType());
				deCopy.setValue(value);
				desNew.putElement(deCopy);
			}
		}
		return result;
	}

	public boolean hasTaskPool(){
		return taskPoolMeta != null;
	}

	public Map<String, ExecuteUnitMeta> getUnitMetas() {
        return unitMetas;
    }

	public void setUnitMetas(List<ExecuteUnitMeta> unitMetas) {
		// Replaces all unit metas, keyed by name; when two metas share a name, the later one wins.
		this.unitMetas.clear();
		for(ExecuteUnitMeta m : unitMetas){
			this.unitMetas.put(m.getName(), m);
		}
    }

	public ExecuteUnitMeta getUnitMeta(String unitName) {
        return unitMetas.get(unitName);
    }

	public boolean isParallel(){
		return routeMap instanceof ParallelRouteMap;
	}

	public RouteMap getRouteMap() {
		return (RouteMap)routeMap;
	}

	public ParallelRouteMap getParallelRouteMap(){
		return (ParallelRouteMap)routeMap;
	}

	public void setRouteMap(RouteMap routeMap) {
		this.routeMap = routeMap;
	}

	public void setParallelRouteMap(ParallelRouteMap routeMap){
		this.routeMap = routeMap;
	}

	public List<DataElementSet> getListenerMetas() {
		return listenerMetas;
	}

	public TaskPoolMeta getTaskPoolMeta() {
		return taskPoolMeta;
	}

	public void setTaskPoolMeta(TaskPoolMeta taskPoolMeta) {
		this.taskPoolMeta = taskPoolMeta;
	}

	public Map<String,TaskMeta> getSubTaskMetas(){
		// Re-created lazily if setSubTaskMetas was given null.
		if(subTaskMetas==null) {
			subTaskMetas=new LinkedHashMap<>();
		}
		return subTaskMetas;
	}
	
	public TaskMeta getSubTaskMeta(String taskName) {
		return getSubTaskMetas().get(taskName);
	}

	public void setSubTaskMetas(Map<String,TaskMeta> subTaskMetas) {
		this.subTaskMetas=subTaskMetas;
	}

	public boolean isExecuteResultEnabled() {
		return executeResultEnabled;
	}

	public void setExecuteResultEnabled(boolean executeResultEnabled) {
		this.executeResultEnabled = executeResultEnabled;
	}

	public boolean isSaveHistory() {
		return saveHistory;
	}

	public void setSaveHistory(boolean saveHistory) {
		this.saveHistory = saveHistory;
	}

	public String getHistoryFolder() {
		return historyFolder;
	}

	public void setHistoryFolder(String historyFolder) {
		this.historyFolder = historyFolder;
	}

	public boolean isRecovery() {
		return recovery;
	}

	public void setRecovery(boolean recovery) {
		this.recovery = recovery;
	}

	public boolean isFileRecoveryEnabled() {
		return fileRecoveryEnabled;
	}

	public void setFileRecoveryEnabled(boolean fileRecoveryEnabled) {
		this.fileRecoveryEnabled = fileRecoveryEnabled;
	}

	public boolean isGlobalListenerEnabled() {
		return globalListenerEnabled;
	}

	public void setGlobalListenerEnabled(boolean globalListenerEnabled) {
		this.globalListenerEnabled = globalListenerEnabled;
	}
}
