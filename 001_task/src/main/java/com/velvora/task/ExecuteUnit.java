/*
 * Defines the base for a task's executable units. Each unit holds its owning task, its metadata
 * and an execute status, and subclasses implement execute(). transferUnitProperties rebuilds the
 * inherited extendProperties from the metadata, substitutes task variables in their values, and
 * hands entries prefixed "unit." to ObjectX.setProperties for this unit; transferProperties does
 * the same for any other object, using a given prefix or the class name. Task arguments and
 * attributes are reached through the owning task, and getQualifiedName walks from unit to task,
 * and through sub-task or parallel containers, to build a dotted path.
 */
package com.velvora.task;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.ElementSet;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.task.meta.ExecuteUnitMeta;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 功能：定义任务的执行单元
 *
 */
public abstract class ExecuteUnit extends TaskObject {
	
	private boolean allowManualExecute = false;
	private Task task = null;
	private ExecuteUnitMeta meta;
	/**
	 * Starts as ES_UNEXECUTE (0) and changes only through setExecuteStatus.
	 */
	private int executeStatus = TaskConstants.ES_UNEXECUTE;
	/**
	 * 获取本组件所属的任务
	 */
	public final Task getTask(){
		return task;
	}
	/**
	 * 设置本组件所属的任务
	 */
	public final void setTask(Task task){
		this.task = task;
	}
	/**
	 * 执行本组件任务
	 */
	public abstract int execute();

	/**
	 * 将extend属性值中的任务变量替换成任务变量的值
	 */
	protected final void replaceTaskVar() {
		// Checked once, so the per-entry trace lines below cost nothing when tracing is off.
		final boolean trace = logger.isTraceEnabled();
		if(trace) logger.trace("TaskVar replace start...");
		for(DataElement e:extendProperties){
			String n = e.getName();
			String v = e.getString();
			// 仅对长度超过7的值做替换
			if(v != null && v.length() > 7){
				String nv = Task.replaceVar(v,task);
				// The value is written back only when substitution changed it.
				if(!nv.equals(v)){
					e.setValue(nv);
				}
			}
			if(trace) {
				// The new value is read back from extendProperties by name, so it shows what the
				// entry holds after any write above.
				logger.trace(n + " old value : " + v);
				logger.trace(n + " new value : " + extendProperties.getString(n));
			}
		}
	}
	
	/**
	 * 是否允许手动直接执行，缺省为false
	 */
	public final boolean isAllowManualExecute() {
		return allowManualExecute;
	}
	
	/**
	 * 设置组件是否可直接执行
	 */
	public final void setAllowManualExecute(boolean allowStandaloneRun) {
		this.allowManualExecute = allowStandaloneRun;
	}
	/**
	 * 将extends属性传递给当前组件
	 * 
	 */
	public final void transferUnitProperties() {
		// The order matters. The map is cleared and refilled from meta, so properties from an
		// earlier call do not linger. Variables are replaced before the "unit." entries are
		// applied. meta must be set first, or getProperties is called on null.
		extendProperties.clear();
		extendProperties.putAll(meta.getProperties());
		replaceTaskVar();
		transferProperties(this,"unit");
	}

	/**
	 * 将extends属性传递给传入对象
	 * 其原型为 public void setXXXX(Object xxxx)
	 */
	protected final void transferObjectProperties(Object internalObject) {
		if(internalObject == null) return;
		transferProperties(internalObject,null);
	}
	/**
	 * 将extends属性传递给传入对象
	 * 其原型为 public void setXXXX(Object xxxx)
	 */
	protected final void transferProperties(Object targetObject,String pre) {
		if(targetObject == null) return;
		// With pre "unit" the prefix is "unit."; with a null or empty pre and a target of class
		// a.b.Foo it becomes "a.b.Foo.".
		String prefix = (StringX.isEmpty(pre) ? targetObject.getClass().getName() : pre) + ".";
		List<DataElement> props = extendProperties.elementList().stream()
		.filter(e->e.getName().startsWith(prefix))
		.map(e->{
			// Each matching entry is renamed without its prefix, so "unit.timeout" is passed on as
			// "timeout" with the original element's value.
			return DataElement.valueOf(e.getName().substring(prefix.length()), e);
		}).collect(Collectors.toList());
		// When no key carries the prefix, ObjectX.setProperties is not called at all.
		if(!props.isEmpty()) {
			ObjectX.setProperties(targetObject, props);
		}
	}
	/**
	 * 将extends属性传递给传入对象-以类名为前缀
	 * @param targetObject 目标对象
	 */
	protected final void transferProperties(Object targetObject) {
		if(targetObject == null) return;
		transferProperties(targetObject,null);
	}
	
	/**
	 * 将external外部参数返回给当前组件
	 * @param name，参数名称
	 * @return 参数值
	 */
	public Object getTaskArgument(String name){
		// Returns null when the unit has no task instead of failing; the other argument and
		// attribute getters below do the same, and setTaskAttribute then does nothing.
		return task == null ? null : task.getArgument(name);
	}

	/**
	 * 将external外部参数返回给当前组件
	 * @param index，参数位置，index从0计算
	 * @return 参数值
	 */
	public Object getTaskArgument(int index){
		return task == null ? null : task.getArgument(index);
	}
	
	/**
	 * 将task外部参数数组返回给当前组件
	 * @return 参数值集合
	 */
	public ElementSet<Element> getTaskArguments() {
		return task == null ? null : task.getArguments();
	}

	/**
	 * 返回Task的attribute值<br> attribute值是一个用于执行过程中传递信息的中间变量
	 * @param name 参数名称
	 * @return 参数值
	 */
	public final Object getTaskAttribute(String name){
		return task == null ? null : task.getAttribute(name);
	}

	/**
	 * 设置Task的attribute值
	 * @param name 参数名称
	 * @param object 参数值
	 */
	public final void setTaskAttribute(String name,Object object){
		if(task != null) task.setAttribute(name,object);
	}
	
	/**
	 * 返回组件的全路径名称：[taskName].[unitName]，
	 * 子任务及并行容器中的组件以其容器组件的全路径名称为前缀
	 * @return 全路径名称
	 */
	public String getQualifiedName() {
		return getQName(this);
	}

	/**
	 * 递归求取任务对象的全路径名称
	 */
	private static String getQName(TaskObject taskObj) {
		// A unit with no task reaches here through its null task, so its path comes out as "."
		// followed by its name.
		if(taskObj == null) return "";
		if(taskObj instanceof ExecuteUnit) {
			Task task = ((ExecuteUnit)taskObj).getTask();
			// Example: unit "load" in top-level task "daily" gives "daily.load"; unit "u2" in a
			// sub task whose container unit "sub" sits in "daily" gives "daily.sub.u2".
			return getQName(task)+"."+taskObj.getName();
		}else if(taskObj instanceof Task) {
			Task task = (Task)taskObj;
			// A sub task or parallel container task adds no name of its own; the path continues
			// from the container that holds it.
			if(task.isSubTask()) {
				return getQName(task.getSubTaskContainer());
			}else if(task.isParallelContainerTask()) {
				return getQName(task.getParallelContainer());
			}else {
				return task.getName();
			}
		}else {
			// Any other TaskObject yields a fixed marker string instead of a name.
			return "未预料";
		}
	}
	/**
	 * 组件是否属于并行容器任务
	 * @return 属于并行容器任务时返回true
	 */
	public boolean isParallelUnit() {
		return task != null && task.isParallelContainerTask();
	}
	/**
	 * @return the meta
	 */
	@Override
	public ExecuteUnitMeta getMeta() {
		return meta;
	}
	/**
	 * @param meta the meta to set
	 */
	public void setMeta(ExecuteUnitMeta meta) {
		this.meta = meta;
	}
	/**
	 * @return 执行结果状态
	 */
	public int getExecuteStatus() {
		return executeStatus;
	}
	/**
	 * @param executeStatus 执行结果状态
	 */
	public void setExecuteStatus(int executeStatus) {
		this.executeStatus = executeStatus;
	}

	
	
}
