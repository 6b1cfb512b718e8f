/*
 * Runs a task built from named execute units, either one after another along a RouteMap or
 * concurrently along the prerequisite graph of a ParallelRouteMap. start() enters run(). run()
 * fires BEFORE_TASK, runs the optional setup unit, then runRoute() or runParallelRoute(), then the
 * optional teardown unit, and fires AFTER_TASK from a finally block. Every phase reports through
 * fireEvent(), which calls the result listener, the task's own listeners, the recovery listener
 * and the global listener in that order. Variable lookup and replaceVar() climb from a task to the
 * task that owns its sub-task container, parallel container or pool.
 */
package com.velvora.task;

import com.velvora.are.ARE;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.ElementSet;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.task.listener.FileTaskRecovery;
import com.velvora.task.listener.TaskEventListener;
import com.velvora.task.meta.TaskMeta;
import com.velvora.task.units.ParallelContainer;
import com.velvora.task.units.SubTaskContainer;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Task是执行任务调度的根对象。
 * <p>Task是由路由图（ExecuteUnit的执行顺序）和ExecuteUnit类定义的执行过程。
 * 在运行过程中，Task同时保存着运行属性和输入参数。</p>
 * <p>在Task执行过程中，Task可以动态的管理自己的SubTask或ParallelUnit。</p>
 */
public class Task extends TaskObject implements Cloneable{
	
	/** 任务执行状态:成功执行 */
	public static final int EXIT_SUCCESSFUL = 0;
	/** 任务执行状态:任务创建失败 */
	public static final int EXIT_FAILED_CREATE = 1;
	/** 任务执行状态:任务执行失败 */
	public static final int EXIT_FAILED_TASK = 2;
	/** 任务执行状态:任务有单元执行失败,该状态值为单元执行状态加1000 */
	public static final int EXIT_FAILED_UNIT = 1000;
	
	/** Attribute名称：TaskExecuteResult结果保存在此属性中，保存类型为ExecuteResult */
	public static final String EXECUTE_RESULT = "executeResult";
	/** Attribute名称：标记任务是否在调度过程中运行 */
	public static final String RUN_IN_SCHEDULE = "runInSchedule";
	/** Attribute名称：判断是否由任务恢复开始的任务运行 */
	public static final String RUN_IN_RECOVERY = "runInRecovery";
	/** Attribute名称：设置为true时，动作单元不再执行，运行状态置为PU_BREAKONINTERACT后Task马上打断执行 */ 
	public static final String BREAK_ON_INTERACT = "breakOnInteract";
	
	private TaskMeta meta;
	/**
	 * Keyed by unit name. getUnit, getStartUnit, setup, teardown and the serial route resolve
	 * names here, while parallel jobs build fresh units from the meta instead.
	 */
	private Map<String, ExecuteUnit> units = new ConcurrentHashMap<String, ExecuteUnit>();
	/**
	 * Holds either a RouteMap or a ParallelRouteMap. isParallel() picks the mode by runtime type,
	 * and the two typed getters cast it, so calling the wrong one throws ClassCastException.
	 */
	private Object routeMap = null;
	/**
	 * Copy-on-write, so getListeners() can copy it safely while parallel jobs fire events from
	 * pool threads.
	 */
	private List<TaskEventListener> listeners = new CopyOnWriteArrayList<TaskEventListener>();
	
	/** 如果任务为Parallel任务(isRunInPool=true)，那么Task对象从TaskPool获取，那么它就不是Task的子任务，而是一个独立任务 */
	private TaskPool taskPool = null;
	
	private ElementSet<Element> arguments = ElementSet.createSimpleMapSet(true);
	
	/**
	 * Written by the serial route, by executeUnit() and by any failing listener in fireEvent().
	 * When the route fails, run() adds this value to EXIT_FAILED_UNIT.
	 */
	private int lastUnitExecuteStatus = TaskConstants.ES_UNEXECUTE;
	/**
	 * Package-visible so that ExecuteResultListener.taskEnd can read it. It stays -1 until run()
	 * assigns a value.
	 */
	int exitStatus = -1;
	
	/**
	 * Only the serial route updates lastUnit and currentUnit. The parallel route leaves both
	 * untouched.
	 */
	private ExecuteUnit lastUnit = null;
	private ExecuteUnit currentUnit = null;
	
	private SubTaskContainer subTaskContainer;
	private ParallelContainer parallelContainer;
	
	/**
	 * Null when result tracking is disabled; getListeners() then simply leaves it out.
	 */
	private ExecuteResultListener erListener;
	private FileTaskRecovery recoveryListener;
	
	/**
	 * When false, getListeners() omits the TaskManager global listener for this task only.
	 */
	private boolean globalListenerEnabled = true;
	
	/**
	 * 创建任务。创建任务会根据设置为任务增加功能性监听器。
	 */
	public Task(){
		// The manager's settings are read once here. Later calls to the two setters replace the
		// listeners created now.
		TaskManager manager = TaskManager.getManager();
		
		setExecuteResultEnabled(manager.isExecuteResultEnabled());
		setFileRecoveryEnabled(manager.isFileRecoveryEnabled());
	}
	
	/**
	 * 获取输入参数，如果没有找到则返回null;
	 * @param name
	 * @return
	 */
	public Object getArgument(String name) {
		Object value = null;
		Element element = this.arguments.getElement(name);
		if(element != null)  value = element.getValue();
		return value;
	}
	
	/**
	 * 依次查找任务的Property、输入参数和Attribute，找不到则找父级Task，如果都找不到则返回null
	 * @param varName
	 */
	public Object findVarValue(String varName) {
		// Searches properties, then arguments, then attributes, then repeats on the parent from
		// getParent(). The first non-null value wins.
		return getVarValue(varName,this);
	}
	
	/**
	 * 获取输入参数，如果没有找到则返回null;
	 * @param index
	 * @return
	 */
	public Object getArgument(int index) {
		Object value = null;
		Element element = this.arguments.getElement(index);
		if(element != null)  value = element.getValue();
		return value;
	}

	/**
	 * 获取输入参数列表
	 * @return
	 */
	public ElementSet<Element> getArguments(){
		return this.arguments;
	}
	
	/**
	 * 获取动作单元列表
	 * @return 返回的map中，其key项为ExecuteUnit的Name属性
	 */
	public Map<String, ExecuteUnit> getUnits(){
		return this.units;
	}
	
	/**
	 * 获取路由图对象，在串行运行模式下该方法才能正确调用，并行模式下调用将抛出ClassCastException
	 * @return
	 */
	public RouteMap getRouteMap() {
		return (RouteMap) this.routeMap;
	}
	
	/**
	 * 获取路由图对象，在并行模式下该方法才能正确调用，串行模式下调用将抛出ClassCastException
	 * @return
	 */
	public ParallelRouteMap getParallelRouteMap() {
		return (ParallelRouteMap) this.routeMap;
	}
	
	/**
	 * 获取TaskPool对象
	 * @return 
	 */
	public TaskPool getTaskPool(){
		return this.taskPool;
	}
	
	/**
	 * 设置任务关联的线程池，该方法仅供框架调用，开发者不应该对该方法进行调用
	 * @param pool
	 */
	public void setTaskPool(TaskPool pool) {
		this.taskPool = pool;
	}
	
	/**
	 * 根据名称获取路由中的动作单元
	 * @param name 单元名称，动作单元的唯一标识
	 * @return 如果找不到则返回null
	 */
	public ExecuteUnit getUnit(String name){
		return this.units.get(name);
	}
	
	/**
	 * 获取结束运行单元的运行状态码。如果运行结束后getLastUnitExecuteStatus() == Unit.PU_OK，任务成功执行完成。
	 * 该方法获取是单元的运行结束状态，和任务运行结束状态（getExitStatus()）是不同的。
	 * @see #getExitStatus()
	 * @see #isExitSuccessful
	 * @return 单元状态码
	 */
	public int getLastUnitExecuteStatus() {
		return this.lastUnitExecuteStatus;
	}
	
	/**
	 * <p>
	 * 获取任务结束时刻最后运行完成的Unit对象。
	 * </p>
	 * @return 如果当前流程尚未开始，则返回null
	 */
	public ExecuteUnit getLastUnit() {
		return this.lastUnit;
	}
	
	/**
	 * <p>
	 * 获取当前正在执行的动作单元实例（串行条件下）。
	 * </p>
	 * @return 如果当前流程尚未开始，则返回null;
	 */
	public ExecuteUnit getCurrentUnit(){
		return this.currentUnit;
	}
	
	/**
	 * 开始执行Task, 任务开始执行前（包括SETUP单元）、结束后（TEARDOWN单元），将分别触发
	 * TaskEvent.BEFORE_TASK和TaskEvent.AFTER_TASK事件。
	 * 
	 * <p>通常，最好把start()之前的输入参数用setProperty()设置好
	 */
	public final int start(){
		return this.run();
	}
	
	/**
	 * 开始执行Task, 并指定输入参数，参数非空时将替换Task中原有的输入参数。
	 * @see #start()
	 * @see #getArgument(String)
	 * @param args 参数名列表
	 * @return
	 */
	public final int start(Map<String,Object> args){
		// A non-empty map replaces every existing argument. An empty one leaves the arguments set
		// before start() in place.
		if(!ObjectX.empty(args)){
			this.arguments.clear();
			this.arguments.putElements(args);
		}
		return this.run();
	}
	
	/**
	 * 该Task对象是否通过taskPool.pool()方法从任务池中获得的
	 * @return
	 */
	public boolean isRunInPool(){
		// The pool's owner also holds the pool, so the owner check keeps it from counting as
		// pooled. Only tasks handed out by the pool return true.
		return this.taskPool != null && this.taskPool.getOwner()!=this;
	}
	
	/**
	 * 任务运行的线程方法。
	 * @return 任务运行结束状态
	 */
	private final int run(){
		try{
			// 保存运行信息
			try{
				// A failing BEFORE_TASK listener stops the run before setup, yet the finally block
				// below still fires AFTER_TASK.
				fireEvent(TaskEvent.BEFORE_TASK, null);
			}catch(Throwable e){
				ARE.getLog(getClass()).error("执行BEFORE_TASK报错", e);
				exitStatus = EXIT_FAILED_TASK;
				return this.exitStatus;
			}
			
			try {
				// setup/teardown
				String setup = this.getSetup();
				// A blank setup name, or a name not present in units, gives a null unit. setup()
				// treats that as success, and fireEvent() does not pass it to unitStart.
				ExecuteUnit setupUnit = StringX.isEmpty(setup) ? null : this.units.get(setup);
				fireEvent(TaskEvent.BEFORE_SETUP, setupUnit);
				// A failed setup skips both the route and teardown, and the task exits with
				// EXIT_FAILED_TASK (2).
				if(this.setup(setupUnit)!=TaskConstants.ES_SUCCESSFUL){
					logger.fatal("任务["+this.getName()+"]的setup单元执行失败，不再执行任务！");
					exitStatus = EXIT_FAILED_TASK;
					return this.exitStatus;
				}
				
				fireEvent(TaskEvent.AFTER_SETUP, setupUnit);
			}
			catch(Throwable e){
				ARE.getLog(getClass()).error("执行SETUP和SETUP事件报错", e);
				exitStatus = EXIT_FAILED_TASK;
				return this.exitStatus;
			}
			
			// The assignment inside the condition gives the serial route its first currentUnit.
			// The parallel branch never sets it.
			if (!this.isParallel() && (currentUnit = getStartUnit()) == null) {
				logger.fatal("任务["+this.getName()+"]没有定义开始单元！");
				exitStatus = EXIT_FAILED_TASK;
				return this.exitStatus;
			}
			
			// 执行中间单元
			if(isParallel())
				exitStatus = this.runParallelRoute(); // 执行PARALLEL分支
			else
				exitStatus = this.runRoute(); // 执行ROUTE分支
			
			// Maps the route result to exit codes. ES_SUCCESSFUL becomes 0; anything else becomes
			// 1000 plus lastUnitExecuteStatus. For example, a last unit ending with status 3
			// yields 1003.
			if (exitStatus == TaskConstants.ES_SUCCESSFUL) exitStatus = EXIT_SUCCESSFUL;
			else exitStatus = EXIT_FAILED_UNIT + this.lastUnitExecuteStatus;
			
			try{
				/*
				 * 执行单元运行完成
				 */
				String teardown = this.getTeardown();
				// Teardown also runs after a failed route. If teardown fails, EXIT_FAILED_TASK
				// replaces the route's exit code.
				ExecuteUnit teardownUnit = StringX.isEmpty(teardown) ? null : this.units.get(teardown);
				fireEvent(TaskEvent.BEFORE_TEARDOWN, teardownUnit);
				if(this.teardown(teardownUnit) != TaskConstants.ES_SUCCESSFUL){
					logger.fatal("任务["+this.getName()+"]的teardownReturn单元执行失败，不再执行任务！");
					exitStatus = EXIT_FAILED_TASK;
					
					return this.exitStatus;
				}
				fireEvent(TaskEvent.AFTER_TEARDOWN, teardownUnit);
				
				return this.exitStatus;
			}
			catch(Throwable e){
				ARE.getLog(getClass()).error("执行TEARDOWN和TEARDOWN事件报错", e);
				exitStatus = EXIT_FAILED_TASK;
				
				return this.exitStatus;
			}
		}
		catch(Throwable e){
			// Catches anything the inner blocks let through, such as a RuntimeException from the
			// route, and records it as EXIT_FAILED_TASK.
			logger.error("Task(" + getName() + ")执行抛出未预料的错误", e);
			exitStatus = EXIT_FAILED_TASK;
			
			return this.exitStatus;
		}
		finally{
			try{
				// Runs on every return path above, so listeners always get taskEnd with exitStatus
				// already set. If this throws, the return in the catch replaces the try's return
				// value with EXIT_FAILED_TASK, while exitStatus keeps its earlier value.
				fireEvent(TaskEvent.AFTER_TASK, null);
			}
			catch(Throwable e){
				ARE.getLog(getClass()).error("执行AFTER_TASK报错", e);
				return EXIT_FAILED_TASK;
			}
		}
	}
	
	private String getSetup() {
		// Both read the unit name from whichever route map type routeMap holds.
		return this.isParallel() ? getParallelRouteMap().getSetup() : getRouteMap().getSetup();
	}
	private String getTeardown() {
		return this.isParallel() ? getParallelRouteMap().getTeardown() : getRouteMap().getTeardown();
	}
	
	/**
	 * 判断是否可以由外部正常创建调用的Task对象。
	 * @return
	 */
	public boolean isRoot(){
		// 并行任务池的获取的Task对象也不是子类任务
		return this.subTaskContainer == null && this.parallelContainer == null && !this.isRunInPool();
	}
	
	/**
	 * 执行setup单元，单元为空时直接返回成功状态。
	 * @return 单元运行状态码，不抛出例外
	 */
	private final int setup(ExecuteUnit setupUnit){
		int stat = TaskConstants.ES_SUCCESSFUL;
		
		if(setupUnit != null){
			try{
				// Every unit run in this class calls transferUnitProperties() immediately before
				// execute().
				setupUnit.transferUnitProperties();
				stat = setupUnit.execute();
			}catch(Exception ex){
				logger.error("任务["+this.getName()+"]的setup单元执行失败！", ex);
				// Any Exception becomes ES_EXCEPTION, so run() can decide from the status alone.
				// Errors still propagate to run()'s outer catch.
				stat = TaskConstants.ES_EXCEPTION;
			}
			
			// The status is stored on the unit even when it came from an exception.
			if(setupUnit!=null) setupUnit.setExecuteStatus(stat);
		}
		
		return stat;
	}
	
	/**
	 * 按路由图串行执行各动作单元，直到找不到下一个单元为止。
	 * 
	 * @return 单元运行状态码
	 */
	private final int runRoute(){
		// The loop ends when findNext returns null or a name missing from units. The status of the
		// last unit that ran is then the route result.
		while(this.currentUnit != null){
			this.trace(this.currentUnit);
			
			try{
				// A BEFORE_UNIT listener failure is only logged, and the unit still runs.
				fireEvent(TaskEvent.BEFORE_UNIT, this.currentUnit);
			}
			catch(Throwable e){
				logger.fatal("单元["+this.getName()+"]执行BEFORE_UNIT事件意外终止！", e);
				this.lastUnitExecuteStatus = TaskConstants.ES_EXCEPTION;
			}
			try{
				// 判断是否是断点任务，如果是断点任务使Unit运行结果为PU_BREAKONINTERACT
				if(this.isBreakOnInteract()){
					this.lastUnitExecuteStatus = TaskConstants.ES_BREAK;
				}
				else{
					this.currentUnit.transferUnitProperties();
					this.lastUnitExecuteStatus = this.currentUnit.execute();
				}
			}catch(Exception ex){
				logger.fatal("单元["+this.getName()+"]意外终止！", ex);
				this.lastUnitExecuteStatus = TaskConstants.ES_EXCEPTION;
			}
			// lastUnit and its status are set before AFTER_UNIT, so ExecuteResultListener.unitEnd,
			// which reads getLastUnitExecuteStatus(), records this unit's result.
			this.lastUnit = this.currentUnit;
			this.lastUnit.setExecuteStatus(this.lastUnitExecuteStatus);
			
			try{				
				fireEvent(TaskEvent.AFTER_UNIT, this.currentUnit);
			}
			catch(Throwable e){
				logger.fatal("单元["+this.getName()+"]执行AFTER_UNIT意外终止！", e);
				// An AFTER_UNIT failure changes only the task status, not the status already
				// stored on the unit. That ES_EXCEPTION then chooses the next route.
				this.lastUnitExecuteStatus = TaskConstants.ES_EXCEPTION;
			}
			
			// Checked again after the unit runs, so a flag set by the unit or by a listener during
			// this step also stops the route.
			if(this.isBreakOnInteract())
				return this.lastUnitExecuteStatus;// 运行后立即退出

			// The successor depends on both the unit name and its status, so one unit can branch
			// to different units on success and on failure.
			String nextName = this.getRouteMap().findNext(this.currentUnit.getName(), this.lastUnitExecuteStatus);
			this.currentUnit = nextName == null ? null : this.units.get(nextName);
		}
		
		return this.lastUnitExecuteStatus;
	}
	
	/**
	 * Same contract as setup(): a null unit counts as success, and exceptions become ES_EXCEPTION
	 * stored on the unit.
	 */
	private final int teardown(ExecuteUnit teardownUnit){
		int stat = TaskConstants.ES_SUCCESSFUL;
		
		if(teardownUnit!=null){
			try{
				teardownUnit.transferUnitProperties();
				stat = teardownUnit.execute();
			}catch(Exception ex){
				logger.error("任务["+this.getName()+"]的setup单元执行失败！", ex);
				stat = TaskConstants.ES_EXCEPTION;
			}
			
			if(teardownUnit!=null) teardownUnit.setExecuteStatus(stat);
		}
		
		return stat;
	}
	
	/**
	 * 执行指定名称的单元。参数中的unitName必须在任务实体中（即存在于getUnits()中）
	 * @param unitName
	 * @return 执行完成后的执行状态码
	 */
	public final int executeUnit(String unitName) {
		ExecuteUnit unit = this.getUnit(unitName);
		// An unknown name stores and returns EXIT_FAILED_TASK (2) instead of throwing.
		if(unit == null) {
			this.lastUnitExecuteStatus = EXIT_FAILED_TASK;
			return this.lastUnitExecuteStatus;
		}
		
		// Unlike the route, this path fires no events, does not set the unit's execute status, and
		// lets exceptions from the unit reach the caller.
		unit.transferUnitProperties();
		this.lastUnitExecuteStatus = unit.execute();
		return this.lastUnitExecuteStatus;
	}
	
	/**
	 * 向任务增加事件监听器，在任务运行阶段，监听器会收到各种执行事件。
	 * 请参考TaskEventListener接口中的说明。
	 * @see TaskEventListener
	 * @param l
	 */
	public void addListener(TaskEventListener l) {
		// Duplicates by equals are ignored, so a listener added twice is still called once per
		// event.
		if(!listeners.contains(l))
			this.listeners.add(l);
	}
	
	/**
	 * 删除事件监听器。
	 * @param l
	 */
	public void removeListener(EventListener l) {
		if(listeners.contains(l))
			this.listeners.remove(l);
	}
	
	/**
	 * 触发事件，遍历任务中的所有事件监听器，并依次调用。
	 * <p>
	 * 事件触发顺序为：<br>
	 * > 执行结果监听器
	 * > 任务单独配置的监听器
	 * > 可恢复任务监听器
	 * > 全局配置监听器
	 * 本地事件处理过程中，如事件执行过程中产生未处理例外，将设置Task的单元运行状态为失败，并继续向所有TaskController组件
	 * 通告，但不再向非TaskController组件通告，此时会在ARE日志中记录后续处理过程中产生的未处理的例外。
	 * </p>
	 * @param eventType 事件发生类型
	 * @param relativeUnit 事件触发的相关ExecuteUnit
	 * @throws Throwable
	 */
	protected void fireEvent(int eventType, ExecuteUnit relativeUnit) throws Throwable{
		TaskEvent e = new TaskEvent(this,eventType, relativeUnit);
		fireEvent(e);
	}
	
	/**
	 * 触发事件，遍历任务中的所有事件监听器，并依次调用。
	 * <p>
	 * 事件触发顺序为：<br>
	 * > 执行结果监听器
	 * > 任务单独配置的监听器
	 * > 可恢复任务监听器
	 * > 全局配置监听器
	 * 本地事件处理过程中，如事件执行过程中产生未处理例外，将设置Task的单元运行状态为失败，并继续向所有TaskController组件
	 * 通告，但不再向非TaskController组件通告，此时会在ARE日志中记录后续处理过程中产生的未处理的例外。
	 * </p>
	 * @param e 任务事件实例
	 * @throws Throwable
	 */
	protected void fireEvent(TaskEvent e)throws Throwable{
		// Only the first listener failure is kept and rethrown, after all remaining listeners have
		// had their turn. Later failures are just logged.
		Throwable exception = null;
		
		// Once a failure has occurred, only listeners whose isTaskController() returns true, such
		// as ExecuteResultListener, still receive the event, so result bookkeeping can complete.
		for (TaskEventListener tl:getListeners()){
			/*
			 * 如果已经发生例外，则只通知TaskController组件
			 */
			if(exception != null && !tl.isTaskController())
				continue;
			
			try{
				/*
				 * 触发本地事件
				 */
				if(e.getType() == TaskEvent.BEFORE_TASK)
					tl.taskStart(e.getTask());
				else if(e.getType() == TaskEvent.AFTER_TASK)
					tl.taskEnd(e.getTask());
				else if(e.getType() == TaskEvent.BEFORE_UNIT) {
					// Units whose isParallelUnit() is true are not reported as unit starts or ends
					// here.
					if(!e.getUnit().isParallelUnit())
						tl.unitStart(e.getUnit(), e.getType());
				}
				else if((e.getType() == TaskEvent.BEFORE_SETUP || e.getType() == TaskEvent.BEFORE_TEARDOWN) && e.getUnit() != null )
					tl.unitStart(e.getUnit(), e.getType());
				else if(e.getType() == TaskEvent.AFTER_UNIT) {
					if(!e.getUnit().isParallelUnit())
						tl.unitEnd(e.getUnit(), e.getType());
				}
				else if((e.getType() == TaskEvent.AFTER_SETUP || e.getType() == TaskEvent.AFTER_TEARDOWN) && e.getUnit() != null )
					tl.unitEnd(e.getUnit(), e.getType());
			}catch(Throwable e1){
				// Any listener failure sets the task's unit status to ES_FAILED, which the serial
				// route then uses for routing.
				this.lastUnitExecuteStatus = TaskConstants.ES_FAILED;
				if(exception == null) {
					exception = e1;
				}
				else{
					ARE.getLog(this.getClass()).error(e1);
				}
			}
		}
		
		if(exception!=null) throw exception;
	}
	
	/**
	 * 获取当前任务的事件监听器，注意，系统级别的事件监听器是统一交由TaskManager对象的getGlobalTaskListener()方法管理的。
	 * @see TaskManager
	 * @return
	 */
	public TaskEventListener[] getListeners() {
		// The returned array is a fresh snapshot, so listeners added or removed during delivery
		// take effect from the next event.
		List<TaskEventListener> result = new ArrayList<TaskEventListener>();
		if(this.erListener != null) result.add(this.erListener); // 最早触发
		
		result.addAll(listeners);
		
		if(this.recoveryListener != null) result.add(this.recoveryListener);
		// The global listener is fetched on every call, so a change in TaskManager applies from
		// the next event.
		TaskEventListener globalListener = TaskManager.getManager().getGlobalTaskListener();
		if(this.globalListenerEnabled && globalListener != null) result.add(globalListener);
		
		return result.toArray(new TaskEventListener[0]);
	}
	
	/**
	 * 判断当前任务是否由SubTaskContainer触发的子任务
	 * 
	 * @return
	 */
	public boolean isSubTask() {
		return this.subTaskContainer != null;
	}
	
	/**
	 * 由ParallelContainer调用生成的子任务
	 * @return
	 */
	boolean isParallelContainerTask(){
		return this.parallelContainer != null;
	}
	
	/**
	 * 判断当前任务是否采用Parallel处理模式
	 * @return
	 * @see #getParallelRouteMap()
	 */
	public boolean isParallel(){
		// A null routeMap counts as serial mode.
		return this.routeMap instanceof ParallelRouteMap;
	}
	
	/**
	 * 获取开始运行单元，如果找不到返回null。
	 * @return
	 */
	private ExecuteUnit getStartUnit() {
		// Only reached in serial mode, because getRouteMap() casts.
		String startName = getRouteMap().getStart();
		
		return startName == null ? null : units.get(startName);
	}
	/**
	 * 当前任务在结束运行状态下，返回成功结束则返回true
	 * @return
	 */
	public boolean isExitSuccessful() {
		// Reads the ExecuteResult attribute that ExecuteResultListener stores at task start. With
		// that listener disabled, nothing here sets the attribute.
		return getExecuteResult().getStatus() == EXIT_SUCCESSFUL;
	}
	
	/**
	 * 获取任务执行结果。
	 * @return
	 */
	public ExecuteResult getExecuteResult() {
		return (ExecuteResult) this.getAttribute(EXECUTE_RESULT);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	/****************************   subTask受控制   ********************************************/
	////////////////////////////////////////////////////////////////////////////////////////////
	public SubTaskContainer getSubTaskContainer() {
		return subTaskContainer;
	}
	public void setSubTaskContainer(SubTaskContainer subTaskContainer) {
		// Setting a container makes this task a sub-task. isRoot() then becomes false, and
		// getParent(), getRootTask() and the result listener follow the container's task.
		this.subTaskContainer = subTaskContainer;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	/****************************   ParallelUnit子任务受控   ********************************************/
	////////////////////////////////////////////////////////////////////////////////////////////
	public ParallelContainer getParallelContainer() {
		return parallelContainer;
	}
	public void setParallelContainer(ParallelContainer parallelContainer) {
		this.parallelContainer = parallelContainer;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/***********************   ExecuteResult监听器，将任务分解成执行状态结果信息   ***********************/
	///////////////////////////////////////////////////////////////////////////////////////////////
	private class ExecuteResultListener implements TaskEventListener{

		/* (non-Javadoc)
		 * @see com.velvora.task.listener.TaskEventListener#isTaskController()
		 */
		@Override
		public boolean isTaskController() {
			// Returning true keeps this listener receiving events after another listener has
			// failed, so results still get closed.
			return true;
		}

		/* (non-Javadoc)
		 * @see com.velvora.task.listener.TaskEventListener#taskStart(com.velvora.task.Task)
		 */
		@Override
		public void taskStart(Task task) {
			ExecuteResult taskResult = null;
			// Tasks started by a parallel container or a sub-task container reuse that container
			// unit's ExecuteResult, so their unit results nest under it in the parent's tree. Only
			// a task with neither container gets a new root result.
			if(task.isParallelContainerTask()){
				ParallelContainer container = task.getParallelContainer();
				taskResult = (ExecuteResult) container.getAttribute(EXECUTE_RESULT);
			}
			else if(task.isSubTask()){
				taskResult = (ExecuteResult) task.getSubTaskContainer().getAttribute(EXECUTE_RESULT);
			}
			else{
				taskResult = new ExecuteResult();
				taskResult.startTask(task.getName());
			}
			
			task.setAttribute(EXECUTE_RESULT, taskResult); 
		}

		/* (non-Javadoc)
		 * @see com.velvora.task.listener.TaskEventListener#taskEnd(com.velvora.task.Task)
		 */
		@Override
		public void taskEnd(Task task) {
			ExecuteResult taskResult = (ExecuteResult) task.getAttribute(EXECUTE_RESULT);
			// Closes the result with the exit code that run() assigned before firing AFTER_TASK.
			if(taskResult!=null) taskResult.end(task.exitStatus);
		}

		/* (non-Javadoc)
		 * @see com.velvora.task.listener.TaskEventListener#unitStart(com.velvora.task.ExecuteUnit, int)
		 */
		@Override
		public void unitStart(ExecuteUnit unit, int eventType) {
			ExecuteResult subResult = new ExecuteResult();
			String typeName = ExecuteResult.TYPE_UNIT;
			if(unit instanceof SubTaskContainer) typeName = ExecuteResult.TYPE_SUBTASK;
			else if(unit instanceof ParallelContainer) typeName = ExecuteResult.TYPE_PARALLEL_CONTAINER;
			
			subResult.startUnit(unit.getName(), typeName);
			unit.setAttribute(EXECUTE_RESULT, subResult);
			
			// Relies on the task result stored by taskStart. BEFORE_TASK fires before any unit
			// event, so the result is present during a normal run.
			ExecuteResult parentResult = (ExecuteResult) unit.getTask().getAttribute(EXECUTE_RESULT);
			parentResult.addChildResult(subResult);
		}

		/* (non-Javadoc)
		 * @see com.velvora.task.listener.TaskEventListener#unitEnd(com.velvora.task.ExecuteUnit, int)
		 */
		@Override
		public void unitEnd(ExecuteUnit unit, int eventType) {
			ExecuteResult unitResult = (ExecuteResult) unit.getAttribute(EXECUTE_RESULT);
			if(unitResult != null){
				// In parallel mode several units end concurrently, so each reads its own status.
				// Serial units read the task status, which runRoute sets just before AFTER_UNIT.
				if(unit.getTask().isParallel()){
					unitResult.end(unit.getExecuteStatus());
				}
				else{
					unitResult.end(unit.getTask().getLastUnitExecuteStatus());
				}
			}
		}

		/* (non-Javadoc)
		 * @see com.velvora.task.listener.TaskEventListener#parallelUnitStart(com.velvora.task.units.ParallelContainer, com.velvora.task.ExecuteUnit)
		 */
		@Override
		public void parallelUnitStart(ParallelContainer container,
				ExecuteUnit unit) {
			// Hangs the unit's result under the container's result, so the container must already
			// hold one.
			ExecuteResult parentResult = (ExecuteResult) container.getAttribute(EXECUTE_RESULT);
			ExecuteResult pResult = new ExecuteResult();
			parentResult.addChildResult(pResult);
			
			unit.setAttribute(EXECUTE_RESULT, pResult);
			
			String typeName = ExecuteResult.TYPE_UNIT;
			if(unit instanceof SubTaskContainer) typeName = ExecuteResult.TYPE_SUBTASK;
			else if(unit instanceof ParallelContainer) typeName = ExecuteResult.TYPE_PARALLEL_CONTAINER;
			pResult.startUnit(unit.getName(), typeName);
		}

		/* (non-Javadoc)
		 * @see com.velvora.task.listener.TaskEventListener#parallelUnitEnd(com.velvora.task.units.ParallelContainer, com.velvora.task.ExecuteUnit)
		 */
		@Override
		public void parallelUnitEnd(ParallelContainer container,
				ExecuteUnit unit) {
			ExecuteResult unitResult = (ExecuteResult) unit.getAttribute(EXECUTE_RESULT);
			if(unitResult != null){
				unitResult.end(unit.getExecuteStatus());
			}
		}
	}
	
	/**
	 * 获取当前任务的根任务，如果该方法返回null，表明当前Task没有父级任务。
	 * @return Task对象
	 */
	public Task getRootTask() {
		// Checks the sub-task container, then the parallel container, then the pool owner. A task
		// with none of these returns itself; null comes only when some link in the chain yields
		// null.
		Task tmp = this;
		while(tmp != null){
			if(tmp.isSubTask())
				tmp = tmp.getSubTaskContainer().getTask();
			else if(tmp.isParallelContainerTask())
				tmp = tmp.getParallelContainer().getTask();
			else if(tmp.isRunInPool())
				tmp = tmp.getTaskPool().getOwner();
			else
				return tmp;
		}
		
		return null;
	}
	
	/**
	 * 获取任务元数据，该数据可以查询Task的具体信息
	 * @return 元数据
	 * @see TaskMeta
	 */
	@Override
	public TaskMeta getMeta() {
		return meta;
	}
	/**
	 * 设置任务元数据
	 * @param taskMeta
	 */
	public void setMeta(TaskMeta taskMeta) {
		this.meta = taskMeta;
	}
	
	/**
	 * 设置路由图
	 * @param routeMap
	 */
	public void setRouteMap(RouteMap routeMap) {
		this.routeMap = routeMap;
	}
	
	/**
	 * 设置并行路由图
	 * @param routeMap
	 */
	public void setParallelRouteMap(ParallelRouteMap routeMap){
		this.routeMap = routeMap;
	}
	
	/**
	 * <p>
	 * 设置是否启用执行结果监听，如果启用，会在属性executeResult中保存执行结果。
	 * </p>
	 * @param enabled
	 */
	public void setExecuteResultEnabled(boolean enabled) {
		this.erListener = enabled ? new ExecuteResultListener() : null;
	}
	
	/**
	 * <p>
	 * 设置是否启用任务纪录，如果启用会采用FileTaskRecovery持久化任务执行内容，
	 * 该功能对任务恢复调度非常有效。但会导致任务执行过程中的资源消耗。
	 * </p>
	 * @param enabled
	 * @see com.velvora.task.listener.FileTaskRecovery
	 */
	public void setFileRecoveryEnabled(boolean enabled) {
		this.recoveryListener = enabled ? new FileTaskRecovery() : null;
	}
	
	/**
	 * <p>
	 * 替换字符串中的变量参数{$TASK.变量名}和${TASK.变量名}，变量参数的值时在Task中进行获取的。
	 * 获取变量值时，优先顺序为：
	 * 1、Task.getProperty(变量名)
	 * 2、Task.getArgument(变量名)
	 * 3、Task.getAttribute(变量名)
	 * 4、父级Task中按相同顺序获取
	 * </p>
	 * @param srcString
	 * @param task
	 * @return
	 */
	public static String replaceVar(String srcString,Task task) {
		StringBuffer sb = new StringBuffer();
		
		// The first pass handles {$TASK.name}. The group excludes braces, so "{$TASK.a}" matches
		// with group "a".
		String regex = "\\{\\$TASK\\.([^\\{\\}]*)\\}";
		
		//创建 Pattern
		Pattern pattern = Pattern.compile(regex);
		//创建 Matcher
		Matcher matcher = pattern.matcher(srcString);

		while(matcher.find()){
			String value = getVarString(matcher.group(1),task);
			// quoteReplacement keeps $ and \ in a value literal; otherwise appendReplacement would
			// read them as group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		
		String tmp = sb.toString();
		// The same buffer is reused for the second pass, so it must be emptied here.
		sb.delete(0, sb.length());
		
		//替换$
		String newRegex = "\\$\\{TASK\\.([^\\{\\}]*)\\}";
		// The second pass handles ${TASK.name} on the first pass's output, so a value inserted by
		// the first pass that itself contains ${TASK.x} is also replaced. For example,
		// "{$TASK.n}-${TASK.n}" with n=7 becomes "7-7".
		Pattern newPattern = Pattern.compile(newRegex);
		Matcher newMatcher = newPattern.matcher(tmp);
		while(newMatcher.find()){
			String value = getVarString(newMatcher.group(1),task);
			newMatcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		newMatcher.appendTail(sb);
		
		// ARE tags are replaced last, after both task passes.
		return ARE.replaceARETags(sb.toString());
	}
	
	private static Object getVarValue(String varName,Task task){
		/*
		 * 1、从任务属性中获取属性
		 * 2、从任务输入参数中获取属性
		 */
		Object result = task.getProperty(varName);
		// Each source is consulted only while result is still null, so a stored null behaves like
		// a missing value.
		if(result == null){
			Object arg = task.getArgument(varName);
			if(arg != null) result = arg;
		}
		
		if(result == null){
			Object attr = task.getAttribute(varName);
			if(attr != null) result = attr;
		}
		
		if(result == null){
			Task parentTask = task.getParent();
			if(parentTask != null){
				// Recursion climbs parents until a value is found or no parent remains. A name
				// missing at every level yields null.
				result = getVarValue(varName,parentTask);
			}
		}

		return result;
	}
	
	private static String getVarString(String varName,Task task){
		Object result = getVarValue(varName,task);

		// A missing variable becomes an empty string in replaceVar's output.
		return result == null ? "" : result.toString();
	}
	
	private Task getParent(){
		Task parent = null;

		// Checks the sub-task container, then the pool, then the parallel container. getRootTask
		// checks the pool last instead.
		if(isSubTask()){
			parent = getSubTaskContainer().getTask();
		}else if(isRunInPool()){
			parent = getTaskPool().getOwner();
		}else if(isParallelContainerTask()){
			parent = getParallelContainer().getTask();
		}
		
		return parent;
	}
	
	/**
	 * 并行任务处理的具体实现方法。该方法运行过程中，传入ParallelJob对象，添加到任务线程池，
	 * 在每次job运行完成后都尝试运行后续可以执行的job对象。
	 * 
	 * @return 并行路由的总体运行状态
	 */
	private final int runParallelRoute() {
		int threadNum = getParallelRouteMap().getParallelNumber(); // 采用路由图定义的线程数
		
		// 创建线程任务对象，辅助进行任务编排工作
		Map<String,ConcurrentHashMap<String,Integer>> preMap = getParallelRouteMap().getRouteMap();
		// Clamps the thread count. A parallel number below 1 or above the unit count becomes the
		// unit count; for example, 0 or 10 with 4 units gives 4 threads.
		if(threadNum < 1 || threadNum > preMap.size()) threadNum = preMap.size();
		// Ready units beyond threadNum wait in the queue for a free thread.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threadNum, threadNum, 30, TimeUnit.DAYS , new LinkedBlockingQueue<Runnable>());

		/**
		 * todo处理的对象Map，初始化时为路由图中所有的unit
		 * runList 运行队列对象，由ParallelJob生产和消费
		 * done 运行结果状态的Map，它记录每个单元运行完成后的状态，
		 */
		Set<String> todo = new HashSet<String>(preMap.keySet());
		List<String> runList = new ArrayList<String>();
		Map<String,Integer> done = new HashMap<String,Integer>();
		
		// 如果设置了恢复机制，将未做异常执行的Unit加入到Done列表，如果返回失败的stat值，不加入
		Map<String,Integer> recoveryMap = getParallelRouteMap().getRecoveryMap();
		if(recoveryMap != null){
			for(Map.Entry<String,Integer> e : recoveryMap.entrySet()){
				if(TaskManager.isErrorStatus(e.getValue())) continue;
				
				todo.remove(e.getKey());
				done.put(e.getKey(), e.getValue());
			}
		}
		
		/**
		 * 1、先执行无前序的pu
		 * 2、每个job完成后再派发满足前序条件的pu，直到运行队列为空
		 */
		boolean interrupted = false;
		// The dispatcher holds runList's lock while it reads done and submits jobs. A job
		// finishing meanwhile blocks in its finally block until runList.wait() releases the lock,
		// so done does not change during a scan.
		synchronized (runList) {
			Set<String> dispatched = new HashSet<String>();
			while(true){
				dispatched.clear();
				// 遍历所有的unit并加入对应Job
				for(String unitName : todo){
					Map<String,Integer> conditions = getParallelRouteMap().getPreRoute(unitName);
					
					//加入任务，遍历所有未处理的单元，如果满足条件则加入线程
					boolean prepared = true;
					for(Map.Entry<String, Integer> eCond : conditions.entrySet()){
						String preUnit = eCond.getKey();
						Integer stat = eCond.getValue();
						
						Integer doneStat = done.get(preUnit);
						if(!stat.equals(doneStat)){
							prepared = false;
							break;
						}
					}
					
					if(!prepared) continue;
					
					// The name enters runList before the job is submitted, so the emptiness check
					// below cannot end the loop while that job is pending.
					runList.add(unitName);
					dispatched.add(unitName);
					ParallelJob job = new ParallelJob(unitName, runList, done);
					executor.execute(job);
				}
				todo.removeAll(dispatched);
				//如果运行队列已经没有任务
				if(runList.size()==0) break;
				
				try {
					runList.wait();
				} catch (InterruptedException e) {
					// 保留中断标志；仍有单元在运行，总体结果不能算成功
					Thread.currentThread().interrupt();
					interrupted = true;
					break;
				}
			}
		}
		// shutdown stops the pool's threads once the submitted jobs complete; it does not wait for
		// them.
		executor.shutdown();
		
		// The overall result is 1 unless some finished unit has an error status, or the wait was
		// interrupted while units still ran, in which case it is 2. Units that never ran do not
		// affect it.
		int stat = interrupted ? TaskConstants.ES_FAILED : TaskConstants.ES_SUCCESSFUL;
		for(Integer s : done.values()){
			if(s!=null && TaskManager.isErrorStatus(s)) stat = TaskConstants.ES_FAILED;
		}
		ARE.getLog(Task.class).debug("parallelMap执行结果细节："+done+"，总体结果："+stat);
		
		return stat;
	}
	
	/**
	 * 多线程执行执行单元的实现类。
	 * 
	 */
	private class ParallelJob implements Runnable{
		private String unitName;
		/**
		 * runList and done are shared with the dispatcher and every other job. Jobs touch them
		 * only inside runList's lock.
		 */
		private List<String> runList;
		private Map<String,Integer> done;
		
		public ParallelJob(String unitName,List<String> runList,Map<String,Integer> done){
			this.unitName= unitName; 
			this.runList = runList;
			this.done = done;
		}
		
		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run(){
			// An Error, which the catch below does not handle, leaves this value to be recorded in
			// done by the finally block.
			int executeStatus = TaskConstants.ES_UNKNOWN;
			ExecuteUnit unit = null;
			try{
				// Each job builds a new unit from the task meta rather than taking one from units,
				// then binds it to this task.
				unit = Task.this.getMeta().getUnitMeta(this.unitName).newExecuteUnit();
				unit.setTask(Task.this);
				
				trace(unit);
				
				try{									
					Task.this.fireEvent(TaskEvent.BEFORE_UNIT, unit);
				}
				catch(Throwable e){
					// Wrapping the failure as an Exception sends it to the outer catch, so the
					// unit is skipped and recorded as ES_EXCEPTION.
					throw new Exception("并行路由单元["+unit.getName()+"]执行BEFORE_UNIT事件意外终止！", e);
				}
				
				try{
					unit.transferUnitProperties();
					executeStatus = unit.execute();
					unit.setExecuteStatus(executeStatus);
				}
				catch(Exception ex){
					throw new Exception("并行路由单元["+unit.getName()+"]意外终止！", ex);
				}
			}
			catch(Exception e){
				executeStatus = TaskConstants.ES_EXCEPTION;
				if(unit!=null) unit.setExecuteStatus(executeStatus);
				logger.fatal("并行路由单元["+Task.this.getName()+"]执行报错",e);
			}
			finally{
				
				// AFTER_UNIT fires only when a unit object was built. If building failed, only
				// done is updated.
				if(unit!=null){
					try{				
						Task.this.fireEvent(TaskEvent.AFTER_UNIT, unit);
					}
					catch(Throwable e){
						logger.fatal("并行路由单元["+unit.getName()+"]执行AFTER_UNIT意外终止！", e);
						// This changes the status recorded in done, which prerequisite checks use,
						// but not the status stored on the unit.
						executeStatus = TaskConstants.ES_EXCEPTION;
					}
				}
				
				//完成单元执行后，修改Done列表
				synchronized (runList) {
					//任务运行完成，修改done和runList队列
					runList.remove(this.unitName);
					done.put(this.unitName, executeStatus);
					runList.notifyAll();
				}
			}
		}
	}
	/**
	 * 获取任务运行结束的运行状态。
	 * @see #isExitSuccessful()
	 * @return
	 *  - EXIT_SUCCESSFUL(0) : 单元执行成功；
	 *  - EXIT_FAILED_CREATE(1) : 任务创建失败；
	 *  - EXIT_FAILED_TASK(2) : 任务执行错误；
	 *  - EXIT_FAILED_UNIT(1000) : 任务有单元执行失败,该状态值为单元执行状态加1000。
	 */
	public int getExitStatus() {
		return exitStatus;
	}
	public boolean isGlobalListenerEnabled() {
		return globalListenerEnabled;
	}
	public void setGlobalListenerEnabled(boolean globalListenerEnabled) {
		this.globalListenerEnabled = globalListenerEnabled;
	}
	
	/**
	 * RUN_IN_SCHEDULE属性的简单封装
	 * @return
	 */
	public boolean isRunInSchedule(){
		// These flags are stored as the strings "true" and "false". Only the string "true" reads
		// as set, so a Boolean stored under the same key reads as false.
		return "true".equals(getAttribute(Task.RUN_IN_SCHEDULE));
	}
	
	/**
	 * 设置当前Task运行模式，如果设置为true，表明当前任务在调度过程中运行。
	 * @param value
	 */
	public void setRunInSchedule(boolean value) {
		setAttribute(Task.RUN_IN_SCHEDULE, value ? "true" : "false");
	}
	
	/**
	 * <p>RUN_IN_RECOVERY属性的简单封装</p>
	 * @return
	 */
	public boolean isRunInRecovery(){
		return "true".equals(getAttribute(Task.RUN_IN_RECOVERY));
	}
	
	/**
	 * 设置当前Task运行模式，如果设置为true，表明当前任务在任务恢复过程中运行。
	 * @param value
	 */
	public void setRunInRecovery(boolean value) {
		setAttribute(Task.RUN_IN_RECOVERY, value ? "true" : "false");
	}
	
	/**
	 * <p>BREAK_ON_INTERACT属性的简单封装</p>
	 * @return
	 */
	public boolean isBreakOnInteract(){
		return "true".equals(getAttribute(Task.BREAK_ON_INTERACT));
	}
	
	/**
	 * <p>设置任务是否尽快打断运行。设置为true后，串行任务的单元不再执行，运行状态会立即进入PU_BREAKONINTERACT状态。</p>
	 * @param breakOnInteract
	 */
	public void setBreakOnInteract(boolean breakOnInteract) {
		// The serial route checks this flag before and after each unit; runParallelRoute does not
		// read it.
		setAttribute(Task.BREAK_ON_INTERACT, breakOnInteract ? "true" : "false");
	}
	
}
