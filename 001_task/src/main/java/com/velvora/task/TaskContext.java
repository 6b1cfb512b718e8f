/*
 * Binds a root Task to the current thread and copies its attributes whose keys start with a
 * configurable prefix into the SLF4J MDC, so log lines carry task details. The constructor stores
 * the task name under that prefix, so the name always reaches the MDC. Call set before
 * setTaskAttributesToMdc, and run clearTaskAttributesInMdc under the same context to remove those
 * keys.
 */
package com.velvora.task;

import com.velvora.are.ARE;

import java.util.Map;

import org.slf4j.MDC;

/**
 *	任务执行上下文，线程绑定
 */
public class TaskContext {
	
	public static final String MDC_PARAM_PREFIX="mdc_param_prefix";

	private Task rootTask;
	
	public TaskContext(Task rootTask){
		this.rootTask=rootTask;
		this.rootTask.setAttribute(mdcParamPrefix()+"taskname", rootTask.getName());
	}
	
	/**
	 * Child threads created after set inherit the same TaskContext object.
	 */
	private static ThreadLocal<TaskContext> threadLocal = new InheritableThreadLocal<>();
	
	public static TaskContext get() {
		return threadLocal.get();
	}
	
	public static void set(TaskContext context) {
		threadLocal.set(context);
	}
	
	public static void clear() {
		threadLocal.remove();
	}
	
	public Task getRootTask() {
		return this.rootTask;
	}
	
	public static void setTaskAttributesToMdc(){
		TaskContext context=TaskContext.get();
		if(context==null){
			ARE.getLog(TaskContext.class).warn(" No TaskContext in current thread");
			return;
		}
		Task rootTask=context.getRootTask();
		if(rootTask==null){
			ARE.getLog(TaskContext.class).warn(" No RootTask in current task context");
			return;
		}
		setTaskAttributesToMdc(rootTask);
	}
	
	public static void setTaskAttributesToMdc(Task task){
		for(Map.Entry<String, Object> e:task.getAttributes().entrySet()){
			// Keys are lowercased before matching, so "Log_User" with the default "log_" prefix is
			// stored as "log_user".
			String attr=e.getKey().toLowerCase();
			String prefix=mdcParamPrefix();
			// A null attribute value becomes the string "null".
			if(attr.startsWith(prefix)) MDC.put(attr, e.getValue()+"");
		}
	}
	
	public static void clearTaskAttributesInMdc(){
		String prefix=mdcParamPrefix();
		TaskContext context=TaskContext.get();
		// Returns silently, unlike the setter, which logs a warning.
		if(context==null || context.rootTask == null) return;
		for(Map.Entry<String, Object> e:context.rootTask.getAttributes().entrySet()){
			String attr=e.getKey().toLowerCase();
			if(attr.startsWith(prefix)) MDC.remove(attr);
		}
		
	}
	
	/**
	 * The property is read on every call, so changing it between set and clear leaves the old keys
	 * in the MDC.
	 */
	public static String mdcParamPrefix(){
		return ARE.getProperty(MDC_PARAM_PREFIX, "log_");
	}
}
