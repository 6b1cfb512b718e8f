/*
 * Describes one execution unit: the class to instantiate and, for a parallel container, the metas
 * of the units it runs. newExecuteUnit turns this description into a live unit.
 */
package com.velvora.task.meta;

import com.velvora.task.ExecuteUnit;
import com.velvora.task.units.ParallelContainer;
import com.velvora.task.units.SubTaskContainer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExecuteUnitMeta extends TaskObjectMeta{

	public final static String taskRef = "taskRef";

	public static List<String> UnitProperties = Arrays.asList("executeClass",taskRef);

	private String executeClass;

	private List<ExecuteUnitMeta> parallelUnits = new CopyOnWriteArrayList<>();

	public ExecuteUnit newExecuteUnit(){
		try {
			// Each call builds a fresh instance through the no-arg constructor and copies name,
			// describe and trace flag; a missing or wrong class surfaces as a RuntimeException
			// naming it.
			ExecuteUnit unit = (ExecuteUnit) Class.forName(executeClass).newInstance();
			unit.setMeta(this);
			unit.setName(getName());
			unit.setDescribe(getDescribe());
			unit.setTraceOn(isTraceOn());
			return unit;
		} catch (Exception e) {
			throw new RuntimeException("ExecuteUnit 初始化，executeClass=" + executeClass, e);
		}
	}

	public String getExecuteClass() {
		return executeClass;
	}

	public void setExecuteClass(String executeClass) {
		this.executeClass = executeClass;
	}

	public boolean isSubTaskContainer(){
		// An exact class-name match, so a subclass of the container is not recognized.
		return SubTaskContainer.class.getName().equals(executeClass);
	}

	public boolean isParallelContainer(){
		return ParallelContainer.class.getName().equals(executeClass);
	}

	public String getSubTaskRef(){
		return getProperty(taskRef);
	}

	public List<ExecuteUnitMeta> getParallelUnits(){
		return parallelUnits;
	}

	public ExecuteUnitMeta getParallelUnit(String unitName){
		// A linear scan that returns the first unit with that name, or null.
		for(ExecuteUnitMeta m : parallelUnits){
			if(m.getName().equals(unitName)){
				return m;
			}
		}
		return null;
	}
}
