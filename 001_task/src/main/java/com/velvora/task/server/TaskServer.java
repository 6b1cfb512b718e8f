/*
 * Runs the task scheduling server, with init required before start. init reads job entries from a
 * configuration whose root node must be server and stores them in the JobContainer. start turns
 * each stored entry into a Job by building its scheduler and a Task from TaskManager metadata,
 * adds them all to the JobController, and only then starts the controller. main picks the ARE
 * configuration and the server configuration path from the command line, falling back to an ARE
 * property and then a default path, and exits the process if init or start throws.
 */
package com.velvora.task.server;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.CommandLineArgument;
import com.velvora.are.util.conf.Attributes;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.Node;
import com.velvora.task.Task;
import com.velvora.task.TaskManager;
import com.velvora.task.TaskRunner;
import com.velvora.task.meta.TaskMeta;
import com.velvora.task.server.schedule.Job;
import com.velvora.task.server.schedule.JobController;
import com.velvora.task.server.schedule.Scheduler;
import com.velvora.task.server.schedule.scheduler.CronScheduler;
import com.velvora.task.server.schedule.scheduler.FixDelayScheduler;
import com.velvora.task.server.schedule.scheduler.FixRateScheduler;

import java.util.List;

/**
 * <strong>任务调度服务器</strong> /job/<br>
 * 
 *
 */
public class TaskServer {
    private JobController jobController = null;
    private JobContainer jobContainer = null;
    /**
     * 创建服务器
     */
    public TaskServer(){
    	jobContainer = new JobContainer();
    	// The controller keeps this server so that listener callbacks such as serverStart and
    	// serverStop receive it.
    	jobController = new JobController(this);
    }
    /**
     * 任务作业容器
     * @return 容器
     */
    public final JobContainer getJobContainer(){
    	return this.jobContainer;
    }
    /**
     * 启动服务器
     * @throws Exception
     */
    public void start() throws Exception{
        System.out.println("Northwind Task Platform , version 2.0, Copyright 2017-2019, Northwind. All rights reserved!");
        ARE.getLog(TaskServer.class).info("Loading jobs......");
        
        // The container is a LinkedHashMap keyed by name, so jobs are registered in configuration
        // order; a repeated name keeps the first entry's position but the last entry's values.
        List<TaskJob> jl = jobContainer.listJob();
        if(!ObjectX.empty(jl)){
	        for(TaskJob tj : jl){
	        	// A scheduler that cannot be built only skips its job with a warning, while an
	        	// unknown task name below throws and aborts start before jobController.start runs,
	        	// so no job is scheduled at all.
	        	Scheduler sc = buildScheduler(tj.getScheduler(),tj.getSchedulerParameter());
	            if(sc == null){
	                ARE.getLog(TaskServer.class).warn("Build scheuler ["+tj.getScheduler()+"] of job ["+tj.getName()+"] error，ignore this job!");
	                continue;
	            }
	            
	            TaskMeta taskMeta = TaskManager.getTaskMeta(tj.getTask());
	            if(taskMeta == null){
	                throw new Exception("No this task [ "+tj.getTask()+"] of job ["+tj.getName()+"]");
	            }
	            Task task = taskMeta.newTask();  
	            
	            task.setRunInSchedule(true);
	            jobController.addJob(new Job(tj.getName(), new TaskCommand(task), sc));
	        }
        }
        
        ARE.getLog(TaskServer.class).info("Start job contoller......");
        // 最后启动 JOB Contoller
        jobController.start();
        ARE.getLog(TaskServer.class).info("Task server started!");
    }
    /**
     * 停止服务器
     * @throws Exception
     */
    public void stop() throws Exception{
    	jobController.stop();
    }
    /**
     * 根据名称创建调度器,作业名称和参数创建调度器对象
     * @param scheduler 名称，CRON为CronScheduler对象，FIXRATE和FIXDELAY为对应的固定调度调度器，其他为Class对象
     * @param parameter 参数
     * @return 调度器对象
     */
    private Scheduler buildScheduler(String scheduler, String parameter) {
        Scheduler scl = null;
        try {
            
            String cls = StringX.trimAll(scheduler);
            // Built-in names are matched ignoring case after trimAll, so " cron " selects
            // CronScheduler; any other value is taken as a class name, created with no arguments
            // and cast to Scheduler, and a class that is not a Scheduler fails the cast and lands
            // in the catch below.
            if (cls.equalsIgnoreCase("FIXRATE")) {
                scl = new FixRateScheduler();
            } else if (cls.equalsIgnoreCase("FIXDELAY")) {
                scl = new FixDelayScheduler();
            } else if (cls.equalsIgnoreCase("CRON")) {
                scl = new CronScheduler();
            } else {
                scl = (Scheduler) ObjectX.createObject(cls, new Element[] {});
            }
            // When the parameter is empty, setParameter is never called on the new scheduler.
            if(!StringX.isEmpty(parameter)){
                scl.setParameter(parameter);
            }
        } catch (Exception ex) {
            // If construction or setParameter fails, null is returned and the caller skips the job.
            ARE.getLog(TaskServer.class).debug("Build scheuler error.", ex);
            scl = null;
        }
        return scl;
    }
    /**
     * 从配置文件中初始化
     * @param confSource 配置文件路径
     * @throws AREException error
     */
    public void init(String confSource)throws AREException{
        Configuration conf = Configuration.loadConfiguration(confSource);
        Node server = conf.getRootNode();
        // The root name is compared case-sensitively, so a root of Server is rejected.
        if(!server.getName().equals("server")){
            throw new AREException(confSource+" is not a  task server configuration, root node is not server!");
        }
        // Without a jobs node the container stays empty, and start then launches the controller
        // with no jobs.
        Node xJobs = server.getChild("jobs");
        if(xJobs != null){
            List<Node> xJobList = xJobs.getChildren("job");
            for(Node xJob : xJobList){
                Attributes attrs = xJob.getAttributes();
                // An entry missing any of name, task or scheduler is dropped without a message;
                // schedulerParameter and describe are optional and stay null when absent.
                if(attrs.getAttribute("name") != null && attrs.getAttribute("task") != null && attrs.getAttribute("scheduler") != null){
                    TaskJob job = new TaskJob();
                    job.setName(attrs.getAttribute("name").getString());
                    job.setTask(attrs.getAttribute("task").getString());
                    job.setScheduler(attrs.getAttribute("scheduler").getString());
                    if(attrs.getAttribute("schedulerParameter") != null){
                        job.setSchedulerParameter(attrs.getAttribute("schedulerParameter").getString());
                    }
                    if(attrs.getAttribute("describe") != null){
                        job.setDescribe(attrs.getAttribute("describe").getString());
                    }
                    jobContainer.addJob(job);
                }
            }
        }
    }
    /**
     * 使用命令行启动，启动参数为"are=[are配置文件路径] configFile=[服务器配置文件路径]"
     * @param args 命令行参数
     */
	public static void main(String[] args) {
		CommandLineArgument arg = new CommandLineArgument(args);
		
		String are = arg.getArgument("are");
		if(are != null){
			// With an are argument, ARE is initialised from that file; otherwise ARE.init runs
			// with no arguments.
			ARE.init(new String[]{are});  //根据are配置文件初始化are
		}else{
			ARE.init();
		}
		
		TaskRunner.initLogback();
		
		TaskServer server = new TaskServer();
		String conf = arg.getArgument("configFile");
		// The server configuration path is resolved in order: the configFile argument, then the
		// task argument, then the ARE property, then the default path.
		if(StringX.isSpace(conf)){
			conf = arg.getArgument("task");
		}
		if(StringX.isSpace(conf)){
			conf = ARE.getProperty("com.velvora.task.server.TaskServer.configFile");
			if(StringX.isEmpty(conf)){
				ARE.getLog(TaskServer.class).info("shell中没有传入configFile参数，且are.xml中也没有配置com.velvora.task.server.TaskServer.configFile，尝试使用${CONFDIR}/task/server.xml");
				// The path is passed to init exactly as written, placeholder included.
				conf = "${CONFDIR}/task/server.xml";
			}
		}
		ARE.getLog(TaskServer.class).info("Task Server Initializing with "+conf+"...");
		try {
			server.init(conf);
		} catch (AREException e) {
			ARE.getLog(TaskServer.class).fatal("Task Server Initialize failed ,  starting abort!", e);
			// A configuration that fails to load ends the process with status -1 before any job is
			// scheduled.
			System.exit(-1);
		}
        try {
	        // 启动任务服务器
	        server.start();
        } catch (Exception e) {
        	ARE.getLog(TaskServer.class).fatal("Task Server start error", e);
        	System.exit(-1);
        }
	}
	/**
	 * Gives callers the controller, through which single jobs can be started, stopped, paused or
	 * resumed by name.
	 */
	public JobController getJobController() {
		return jobController;
	}
	

}
