package com.velvora.task.server.schedule;

import com.velvora.task.TaskManager;
import com.velvora.task.listener.TaskServerListener;
import com.velvora.task.server.TaskServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * <strong>调度控制器</strong>/job/<br/>
 * 用于管理Job实例,以及所有TaskServerListener<br/>
 *
 */
public class JobController {
	private ArrayList<Job> jobs = new ArrayList<Job>();
	private ScheduledThreadPoolExecutor scheduler = null;
	private boolean globalListenerEnabled=true;
	private TaskServer server;
	/**
	 * 创建JobController
	 * @param server 任务服务器
	 */
	public JobController(TaskServer server) {
		this.server = server;
		// Four threads are shared by all jobs, so at most four jobs run at the same time.
		scheduler = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(4);
		//对于周期性被调度的任务，设置其在被停止后可以继续运行
		scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
		//对于延时任务被调度的任务，设置其在被停止后可以继续运行
		scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(true);
	}
	/**
	 * 开启任务列表中的任务
	 * @throws Exception
	 */
	public void start() throws Exception {
		// Listeners are told the server started before any job is submitted.
		for (TaskServerListener l : getListeners()) {
			l.serverStart(server);
		}
		for (Job job : jobs) {
			startJob(job);
		}
	}
	/**
	 * 开启任务
	 * @param job 任务对象
	 * @throws Exception
	 */
	public void startJob(Job job) throws Exception{
		if(job==null)
			return;
		// Starting an unknown job registers it first, which also sets its controller.
		if(!jobs.contains(job))
			this.addJob(job);
		
		Scheduler scd = job.getScheduler();
	    ScheduledFuture<?> future = job.getFuture();
		//作业尚未被调度时才提交到调度线程池
		if(future==null || future.isCancelled()) {
	    	// Any type other than FIX_DELAY is scheduled at a fixed rate. At a fixed rate, a run
	    	// longer than the period delays the next run instead of overlapping it.
	    	if(scd.getScheduleType()==ScheduleType.FIX_DELAY){
				future = scheduler.scheduleWithFixedDelay(job, scd.getInitialDelay(), scd.getPeriod(), scd.getTimeUnit());
			}else{
				future = scheduler.scheduleAtFixedRate(job, scd.getInitialDelay(), scd.getPeriod(), scd.getTimeUnit());
			} 
	    	// A job still scheduled is not resubmitted, so calling startJob again only notifies
	    	// listeners; a job cancelled by stopJob is submitted again.
	    	job.setFuture(future);	    	
	    }
	    for (TaskServerListener l : getListeners()) {
			l.jobServerStart(job);
		}
	}
	/**
	 * 开启作业
	 * @param jobName
	 * @throws Exception
	 */
	public void startJob(String jobName) throws Exception{
		Job job = getJob(jobName);
		if(job!=null)
			startJob(job);
	}
	/**
	 * 停止任务
	 * @throws Exception 失败
	 */
	public void stop() throws Exception {
		// Every job is cancelled. The pool is shut down by the stopJob call that terminates the
		// last active job.
		for(Job job : jobs){
			stopJob(job);
		}
		for (TaskServerListener l : getListeners()) {
			l.serverStop(server);
		}
	}
	/**
	 * 停止作业
	 * @param job 作业
	 * @throws Exception 错误
	 */
	public void stopJob(Job job) throws Exception {
		job.cancel();
    	// The pool shuts down, and jobServerStop is sent, only once every registered job is
    	// TERMINATED.
    	boolean hasRunningFuture = false;
    	for(Job j:jobs) {
    		if(j.getStatus() != JobStatus.TERMINATED){
    			hasRunningFuture = true;
    			break;
    		}
        }
    	if(hasRunningFuture)
    		return;
    	
		if(scheduler!=null){
			// Because of the policies set in the constructor, shutdown does not drop periodic
			// tasks still scheduled. Only each job's cancel stops them.
			scheduler.shutdown();
		}
		 for (TaskServerListener l : getListeners()) {
				l.jobServerStop(job);
			}
	}
	/**
	 * 停止作业
	 * @param jobName 作业名称
	 * @throws Exception 错误
	 */
	public void stopJob(String jobName) throws Exception{
		Job job = getJob(jobName);
		if(job!=null)
			stopJob(job);
	}
	/**
	 * 挂起作业
	 * @param job 作业对象
	 */
	public final void pauseJob(Job job) {
		// Pausing only sets a flag. The job keeps being triggered and skips its work while paused.
		job.setSuspended(true);
	}
	/**
	 * 挂起
	 * @param jobName 作业名称
	 */
	public void pauseJob(String jobName){
		Job job = getJob(jobName);
		if (job != null)
			pauseJob(job);
	}
	/**
	 * 恢复执行,任务
	 * @param job 执行对象
	 */
	public final void resumeJob(Job job) {
		job.setSuspended(false);
	}
	/**
	 * 恢复作业
	 * @param jobName 作业名称
	 */
	public void resumeJob(String jobName) {
		Job job = getJob(jobName);
		if (job != null)
			resumeJob(job);
	}
	/**
	 * 添加任务
	 * @param job 作业
	 */
	public void addJob(Job job) {
		jobs.add(job);
		job.setJobController(this);
	}
	
	/**
	 * 获取作业数量
	 * @return 数量
	 */
	public int getJobCount() {
		return jobs.size();
	}
	/**
	 * 获取作业数组
	 * @return  作业数组
	 */
	public Job[] getJobs() {
		return jobs.toArray(new Job[jobs.size()]);
	}
	/**
	 * 获取第几个任务作业
	 * @param index 第几个
	 * @return 作业对象
	 */
	public Job getJob(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= jobs.size())
			return null;
		return jobs.get(index);
	}
	/**
	 * 添加作业
	 * @param newJobs 新作业列表
	 */
	public void addJobs(List<Job> newJobs) {
		jobs.addAll(newJobs);
		for (Job job : newJobs)
			job.setJobController(this);
	}
	/**
	 * 根据名称获取作业
	 * @param name 作业名称
	 * @return 作业对象
	 */
	public Job getJob(String name) {
		Job j = null;
		for (Job job : jobs) {
			// The first job with an equal name wins, because this list does not enforce unique
			// names.
			if (job.getName().equals(name)) {
				j = job;
				break;
			}
		}
		return j;
	}
	/**
	 * 获取所有监听器
	 * @return
	 */
	public TaskServerListener[] getListeners(){
		List<TaskServerListener> result = new ArrayList<TaskServerListener>();
		// Rebuilt on each call and holding at most the global listener, so a change in TaskManager
		// applies from the next event.
		TaskServerListener globalListener=TaskManager.getManager().getGlobalServerListener();
		if(globalListenerEnabled && globalListener!=null){//如果加载了全局监听器，并且全局监听器没有被本控制器禁用
			result.add(globalListener);
		}		
		return result.toArray(new TaskServerListener[]{});
	}
	/**
	 * 执行作业前调用监听
	 * @param job 作业
	 * @throws Exception 错误
	 */
	public void fireBeforeJobRun(Job job) throws Exception{
		for (TaskServerListener l : getListeners()) {
			l.beforeJobRun(job);
		}
	}
	/**
	 * 执行作业后调用监听
	 * @param job 作业
	 * @throws Exception 错误
	 */
	public void fireAfterJobRun(Job job) throws Exception{
		for (TaskServerListener l : getListeners()) {
			l.afterJobRun(job);
		}
	}
}
