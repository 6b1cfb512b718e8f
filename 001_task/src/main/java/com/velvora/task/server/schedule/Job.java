package com.velvora.task.server.schedule;

import com.velvora.are.ARE;
import com.velvora.task.ExecuteResult;
import com.velvora.task.TaskConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * <strong>作业实体对象</strong> <br/>
 * 实现Runable接口，作为适配器连接ScheduledThreadPoolExecutor
 */
public class Job implements Runnable {
   /**
    * 命令对象
    */
	private Command command = null;
	  /**
	   * 调度器对象
	   */
	private Scheduler scheduler = null;
	/**
	 * 状态，默认为未执行
	 */
	private JobStatus status = JobStatus.UNEXECUTED;
	  /**
	   * 最后一次执行结果
	   */
    private ExecuteResult lastExecuteResult = null;
  /**
   * 最后一次执行开始时间
   */
	private long lastExecuteStartTime = 0;
	/**
	 * 最后一次执行结束时间
	 */
	private long lastExecuteEndTime = 0;
	/**
	 * 是否挂起
	 */
	private boolean suspended = false;
	  /**
	   * 该作业操作对象
	   */
    private ScheduledFuture<?> future = null;
	  /**
	   * 作业属性
	   */
	  protected Map<String,Object> attributes = null;
     /**
      * 名称
      */
    private String name;
    /**
     * 控制器
     */
	private JobController jobController;
	/**
	 * 构造函数
	 * @param name   作业名称
	 * @param command  命令对象
	 * @param scheduler  调度器对象
	 */
	public Job(String name,Command command, Scheduler scheduler) {
        // jobController stays null until JobController.addJob or addJobs sets it. Because run
        // calls it first, a job must be added to a controller before it is scheduled.
        this.name = name;
		this.command = command;
		this.scheduler = scheduler;
	}
	/**
	 * 获取运行中状态
	 * @return  运行状态
	 */
	public final JobStatus getStatus() {
		return status;
	}
	
	/**
	 * 获取调度器
	 * @return Scheduler
	 */
	public final Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * 获取执行命令
	 * @return Command
	 */
	public final Command getCommand() {
		return command;
	}
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	/**
	 * 作业执行方法
	 */
	public void run() {
		try {
			// Listeners are called on every tick, including ticks that are then skipped by
			// suspension or by readyExecute.
			jobController.fireBeforeJobRun(this);
			// A suspended job keeps its schedule and only skips this tick. fireAfterJobRun below
			// still runs.
			if (isSuspended()) {
				status = JobStatus.SUSPENDED;
				return;
			}
			// Returns without changing status, so the status from the previous tick remains.
			if (!scheduler.readyExecute())
				return;
			
			setStatus(JobStatus.RUNNING);
			
			ARE.getLog(getClass()).debug("[JOB]{" + getName() + "} start......");
			
			Date sd = new Date();
			setLastExecuteStartTime(sd.getTime());
			
			try {
				//执行任务
				setLastExecuteResult(command.execute());  
			} catch (Throwable ex) {
				// A failed command is recorded with result code 2. End time and IDLE status are
				// still set, so one failing run does not end the periodic schedule.
				ExecuteResult result = new ExecuteResult(ExecuteResult.TYPE_TASK, command.getName(), getLastExecuteStartTime(), System.currentTimeMillis(), TaskConstants.ES_FAILED);
				setLastExecuteResult(result);
				ARE.getLog(getClass()).error("Uncatched exception of " + getName() + ", execute failed!", ex);
			}
			
			Date ed = new Date();
			setLastExecuteEndTime(ed.getTime());
			
			// Elapsed seconds; for example, a start of 1000 ms and an end of 3500 ms give 2.5.
			double t = (double) (getLastExecuteEndTime() - getLastExecuteStartTime()) / 1000;
			
			ARE.getLog(getClass()).debug(
					"[JOB]{" + getName() + "} end {BeginTime="+timeFormat.format(sd)
							+",EndTime="+timeFormat.format(ed)+"}{" + t + " 秒}");
			
			setStatus(JobStatus.IDLE);

		} catch (Throwable e) {
			// Failures outside the command, such as from the before-listener, also record a result
			// with code 2. Status is not reset here.
			ExecuteResult result = new ExecuteResult(ExecuteResult.TYPE_TASK, command.getName(), getLastExecuteStartTime(), System.currentTimeMillis(), TaskConstants.ES_FAILED);
			setLastExecuteResult(result);
			ARE.getLog(getClass()).error("job [" + getName() + "] run failed!",e);
		}

		try {
			
			// This call has its own try so that a listener failure is logged instead of escaping
			// run, which would stop later scheduled runs.
			jobController.fireAfterJobRun(this);
			
		} catch (Exception e) {
			ARE.getLog(getClass()).error(
					"Uncatched exception of " + getName() + ", fireAfterJobRun failed!", e);
		}
	}

	/**
	 * 获取最后执行开始时间
	 * @return
	 */
	public final long getLastExecuteStartTime() {
		return lastExecuteStartTime;
	}
	/**
	 * 设置最后一次开始执行时间
	 * @param lastExecuteStartTime
	 */
	private void setLastExecuteStartTime(long lastExecuteStartTime) {
		this.lastExecuteStartTime = lastExecuteStartTime;	
	}
	/**
	 * 得到最后执行的结束时间
	 * @return time
	 */
	public final long getLastExecuteEndTime() {
		return lastExecuteEndTime;
	}
	/**
	 * 设置最后一次执行的结束时间
	 * @param lastExecuteEndTime
	 */
	private void setLastExecuteEndTime(long lastExecuteEndTime) {
		this.lastExecuteEndTime = lastExecuteEndTime;
	}
	/**
	 * 得到是否挂起标志
	 * @return
	 */
	public final boolean isSuspended() {
		return suspended;
	}
	/**
	 * 设置挂起标志
	 * @param suspended
	 */
	public final void setSuspended(boolean suspended) {
		this.suspended = suspended;
		ARE.getLog(getClass()).trace(getName()+" is suspended!");
	}
	
	/**
	 * 取消此作业
	 */
	public void cancel(){
		ScheduledFuture<?> f = getFuture();
		if (f != null && !f.isDone()) {
    		// Passing false lets a run already in progress finish, while no further runs are
    		// triggered.
    		f.cancel(false); // 不允许当前正在执行的任务被中断  				  		
		}
        // Status becomes TERMINATED even when no future was set. stopJob relies on this to decide
        // when to shut the pool down.
        setStatus(JobStatus.TERMINATED);
	}
	/**
	 * 设置运行状态
	 * @param executeStatus JobStatus
	 */
	private void setStatus(JobStatus executeStatus) {
		// A job stopped during a run stays TERMINATED when the run ends, until startJob submits it again.
		if(status != JobStatus.TERMINATED) status = executeStatus;
	}
	/**
	 * 获取未来不可直接修改
	 * @return 未来
	 */
	ScheduledFuture<?> getFuture() {
		// Package-private so that only JobController sets it. Null means the job has not been
		// submitted yet.
		return future;
	}
	/**
	 * 设置未来
	 * @param future 
	 */
	void setFuture(ScheduledFuture<?> future) {
		// A job submitted again after stopJob is no longer TERMINATED.
		if(status == JobStatus.TERMINATED) status = JobStatus.IDLE;
		this.future = future;
	}
	
	
	
	/**
	 * @return the lastExecuteResult
	 */
	public ExecuteResult getLastExecuteResult() {
		return lastExecuteResult;
	}
	/**
	 * @param lastExecuteResult the lastExecuteResult to set
	 */
	private void setLastExecuteResult(ExecuteResult lastExecuteResult) {
		this.lastExecuteResult = lastExecuteResult;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	public JobController getJobController() {
		return jobController;
	}
	public void setJobController(JobController jobController) {
		this.jobController = jobController;
	}
	/**
	 * 设置属性
	 * @param name 名称
	 * @param object 属性值
	 */
	public void setAttribute(String name, Object object){
		// The map is created on the first set; until then getAttribute returns null.
		if(attributes == null){
			attributes = new HashMap<String,Object>();
		}
		attributes.put(name, object);
	}
	/**
	 * 获取属性
	 * @param name 属性名称
	 * @return 属性值
	 */
	public Object getAttribute(String name){
		return attributes == null ? null : attributes.get(name);
	}
}
