/*
 * Collects the names of the parallel units from this unit's meta and builds a virtual task whose
 * only unit is AdapterUnit. It then starts a TaskPool that hands each name to one run of that task
 * as the argument "unit". Each AdapterUnit run finds the container through the pool owner, creates
 * the named unit bound to the container's own task, and fires the start and end listener events
 * around its execution. The pool's exit code is then reduced to success or failure.
 */
package com.velvora.task.units;

import com.velvora.are.ARE;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.RouteMap;
import com.velvora.task.Task;
import com.velvora.task.TaskConstants;
import com.velvora.task.TaskEvent;
import com.velvora.task.TaskPool;
import com.velvora.task.listener.TaskEventListener;
import com.velvora.task.meta.ExecuteUnitMeta;
import com.velvora.task.meta.TaskMeta;
import com.velvora.task.meta.TaskPoolMeta;
import com.velvora.task.producer.ArrayProducer;

import java.util.ArrayList;
import java.util.List;

/**
 * <B>并行任务容器单元</B>
 * <p>
 * 该单元将在本单元内部并行执行parallelUnits中声明的多个处理单元。
 * 并行任务容器将自动创建TaskPool并行执行处理单元，线程数取单元属性taskThreadNumber，缺省为处理单元的个数。
 * </p>
 * <p>
 * 该单元内部引入中间“虚拟”任务，“虚拟”任务只含一个适配单元（AdapterUnit），每次从处理单元名称列表中取出一个名称并执行对应的处理单元。
 * 用户可在侦听器中侦听parallelUnitStart和parallelUnitEnd两个事件点，
 * 从而获取并行处理单元的处理结果。
 * </p>
 *
 */
public class ParallelContainer extends ExecuteUnit {

	/*
	 * @see com.velvora.task.ExecuteUnit#execute()
	 */
	@Override
	public int execute() {

		// 取处理单元定义
		List<String> units = new ArrayList<String>();// unit name
		List<ExecuteUnitMeta> metas = getMeta().getParallelUnits();
		if (metas != null) {
			for (ExecuteUnitMeta m : metas) {
				units.add(m.getName());
			}
		}
		// With no parallel units configured, no pool is started and success is returned.
		if (units == null || units.size() == 0) {
			ARE.getLog(getClass()).warn("并行任务容器单元里没有可执行的单元，直接返回SUCCESSFUL");
			return TaskConstants.ES_SUCCESSFUL;
		}
		ARE.getLog(getClass()).debug(units.size() + "个并行任务开始：" + units);

		// 准备TaskPool
		// 设置虚拟Task的元数据
		ArrayProducer producer = new ArrayProducer();
		producer.setArray(units.toArray());

		TaskMeta vmeta = new TaskMeta();
		vmeta.setName(getQualifiedName() + ".vtask");
		ExecuteUnitMeta adapterUnit = new ExecuteUnitMeta();
		// The adapter is loaded by its binary class name, so this string must stay in step with
		// the nested AdapterUnit class.
		adapterUnit.setExecuteClass("com.velvora.task.units.ParallelContainer$AdapterUnit");
		adapterUnit.setName("ParallelContainer_adapterUnit");
		vmeta.getUnitMetas().put(adapterUnit.getName(), adapterUnit);
		RouteMap rm = new RouteMap(adapterUnit.getName());
		vmeta.setRouteMap(rm);

		TaskPoolMeta vpoolMeta = new TaskPoolMeta();
		vmeta.setTaskPoolMeta(vpoolMeta);

		// Task
		Task vtask = new Task();
		vtask.setExecuteResultEnabled(false);
		vtask.setName(getQualifiedName() + ".vtask");
		// This link lets each AdapterUnit reach back to the container through
		// getTaskPool().getOwner().
		vtask.setParallelContainer(this);

		// TaskPool
		TaskPool pool = new TaskPool(vtask);
		pool.setExitOnTaskFailed(true);
		pool.setTaskMeta(vmeta);
		pool.setStartArgName("unit");
		pool.setProducer(producer);
		pool.setQueueSize(1);
		transferUnitProperties();
		// By default there is one thread per unit, e.g. three units get three threads unless
		// taskThreadNumber is set.
		int taskThreadNumber = getProperty("taskThreadNumber", units.size());
		pool.setTaskThreadNumber(taskThreadNumber);
		//该属性只用来控制父任务等候子任务的时间
		int awaitThreadTermination = getProperty("awaitThreadTermination", -1);
		// -1 means unset, so the unit property wins, then the ARE property, then 360.
		if(awaitThreadTermination != -1){
			pool.setAwaitThreadTermination(awaitThreadTermination);
		}else{
			pool.setAwaitThreadTermination(getDefaultAwait());
		}

		// 开始等候执行
		int poolStat = pool.start();

		// 取执行结果
		int stat = poolStat == Task.EXIT_SUCCESSFUL ? TaskConstants.ES_SUCCESSFUL : TaskConstants.ES_FAILED;
		ARE.getLog(getClass()).debug(units.size() + "个并行任务结束(stat=" + stat + ") ：" + units);
		return stat;
	}

	/**
	 * 取默认等候时间：系统属性task.parallelUnits.awaitThreadTermination，未设置时为360
	 * 
	 * @return
	 */
	private int getDefaultAwait() {
		int awaitThreadTermination = ARE.getProperty("task.parallelUnits.awaitThreadTermination", -1);
		if(awaitThreadTermination == -1){
			// -1 is the unset marker, so an explicit -1 in the ARE property also falls back to
			// 360.
			awaitThreadTermination = 360;
		}
		return awaitThreadTermination;
	}

	/**
	 * 虚拟任务的处理单元，
	 * 由这个类做代理(adapter)，执行用户级的并行处理单元。
	 */
	public static class AdapterUnit extends ExecuteUnit {
		@Override
		public int execute() {

			// container
			Task taskInPool = getTask();
			// The pool owner is the virtual task, which execute linked to this container with
			// setParallelContainer.
			ParallelContainer parallelContainer = taskInPool.getTaskPool().getOwner().getParallelContainer();

			// target
			Task targetTask = parallelContainer.getTask();

			// target unit
			String targetUnitName = (String) taskInPool.getArgument("unit");
			ExecuteUnit targetUnit = null;
			int stat = -1;
			try {
				ExecuteUnitMeta unitMeta = parallelContainer.getMeta().getParallelUnit(targetUnitName);
				targetUnit = unitMeta.newExecuteUnit();
				// The new unit belongs to the container's task rather than to the virtual task
				// that runs this adapter.
				targetUnit.setTask(targetTask);

				// fire listeners
				fireParallelEvent(TaskEvent.BEFORE_UNIT, parallelContainer, targetUnit);

				// start target
				targetUnit.transferUnitProperties();
				// execute
				stat = targetUnit.execute();
				return stat;
			} catch (Throwable e) {
				// Any error is rethrown wrapped, after the finally block has recorded ES_FAILED on
				// the unit and fired the end event.
				stat = TaskConstants.ES_FAILED;
				throw new RuntimeException("执行并行单元报错", e);
			} finally {
				if (targetUnit != null)
					try {
						// The end event sees the unit's final status. If an end listener throws,
						// the return below replaces both the normal result and any pending
						// exception with ES_FAILED.
						targetUnit.setExecuteStatus(stat);
						fireParallelEvent(TaskEvent.AFTER_UNIT, parallelContainer, targetUnit);
					} catch (Throwable e) {
						ARE.getLog(getClass()).error("parallelUnitEnd error", e);
						return TaskConstants.ES_FAILED;
					}
			}
		}

		/**
		 * 侦听事件
		 * @param type
		 * @param container
		 * @param unit
		 * @throws Throwable
		 */
		private void fireParallelEvent(int type, ParallelContainer container, ExecuteUnit unit) throws Throwable {
			Throwable exception = null;
			// The listeners come from the task running this adapter.
			for (TaskEventListener tl : getTask().getListeners()) {
				// 一个侦听器抛出异常后，除了TaskController，其他都不再通知了
				if (exception != null && !tl.isTaskController()) continue;
				try {
					if (type == TaskEvent.BEFORE_UNIT)
						tl.parallelUnitStart(container, unit);
					else if (type == TaskEvent.AFTER_UNIT)
						tl.parallelUnitEnd(container, unit);
					else
						throw new RuntimeException("编程错误");
				} catch (Throwable e) {
					if (exception == null)
						exception = e;
					else
						// 只抛出第一个异常，其余的记录日志
						ARE.getLog(getClass()).error(e);
				}
			}
			if (exception != null) throw exception;
		}
	}

}
