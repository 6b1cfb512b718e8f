package com.velvora.task;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.velvora.are.ARE;
import com.velvora.are.AREConfigurationFinder;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.CommandLineArgument;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.task.loader.XMLTaskLoader;
import com.velvora.task.meta.TaskMeta;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Entry point for running one task, from the command line or from code.
 */
public class TaskRunner {
	/**
	 * Run the specified task in TaskManager.<br/>
	 * If taskName is null/empty, will run the only task in TaskManager, if TaskManager have zero or several tasks, will print fatal log and return 1
	 * @param taskName task name
	 * @param args the initialized arguments
	 * @return exit code, 0 if success, non-zero for failed
	 */
	public static int runTask(String taskName, Map<String,Object> args) {
		if(StringX.isEmpty(taskName)) {
			TaskMeta[] tasks = TaskManager.getTaskMetas();
			// Without a name, exactly one loaded task is required; zero or several return 1.
			if(tasks.length != 1) {
				ARE.getLog(TaskRunner.class).fatal("TaskManager中加载了"+tasks.length+"个任务，但是命令行没有配置run参数来指定需要运行的task");
				return 1;
			}else {
				taskName = tasks[0].getName();
			}
			ARE.getLog(TaskRunner.class).debug("TaskManager中只有一个task，默认执行该task："+taskName);
		}
		
		TaskMeta taskMeta = TaskManager.getTaskMeta(taskName);
		if(taskMeta == null) {
			ARE.getLog(TaskRunner.class).fatal("TaskManager没有名字为"+taskName+"的任务");
			return 1;
		}
		
		// A new Task instance is created for every run.
		return runTask(taskMeta.newTask(), args);
	}
	
	/**
	 * run the the specified task
	 * @param task the task to run
	 * @param args arguments for the task
	 * @return task exit code, 0 if success, non-zero for fail
	 */
	public static int runTask(Task task, Map<String,Object> args) {
		ARE.getLog(TaskRunner.class).info(task.getName()+"任务开始！");
		TaskContext.set(new TaskContext(task));
		int stat;
		TaskPool pool = task.getTaskPool();//从任务获取线程池
		// With a pool, args are not used; pooled tasks only receive their item.
		if(pool != null)
			stat = pool.start();
		else
			stat = task.start(args);
		TaskContext.clear();
		ARE.getLog(TaskRunner.class).info(task.getName()+"任务运行完成！");
		return stat;
	}
	
	/**
	 * run the specified task, see {@linkplain #runTask(Task, Map)}
	 * @param task the task to run
	 * @return 0 for success, non-zero for fail
	 */
	public static int run(Task task) {
		return runTask(task, null);
	}
	
	/**
	 * run the task specified by name, see {@linkplain #runTask(String, Map)}
	 * @param taskName task name
	 * @return 0 for success, non-zero for fail
	 */
	public static int run(String taskName) {
		return runTask(taskName, null);
	}
	
	public static void main(String[] args) {
		ARE.getLog(TaskRunner.class).info("执行task的命令行参数："+Arrays.toString(args));
		
		CommandLineArgument arg = new CommandLineArgument(args);
		// init are
		String areFile = arg.getArgument("are");
		if(!StringX.isEmpty(areFile)) {
			ARE.init(new String[] {areFile});
		}else {
			ARE.init();
		}
		
		// init logback
		initLogback();
		
		String taskFile = arg.getArgument("task");
		// "task" takes precedence over the argument named by XMLTaskLoader.TASK_FILES.
		if(taskFile == null) {
			taskFile = arg.getArgument(XMLTaskLoader.TASK_FILES);
		}
		if(!StringX.isEmpty(taskFile)) {
			String areTaskFiles=ARE.getProperty(XMLTaskLoader.TASK_FILES);
			ARE.getLog(TaskRunner.class).info("使用命令行参数值"+taskFile+" 来替换are参数"+XMLTaskLoader.TASK_FILES+"(替换前"+areTaskFiles+")");
			// Set before TaskManager is first queried below.
			ARE.setProperty(XMLTaskLoader.TASK_FILES, taskFile);
		}
		
		//get args
		String[] argName = arg.getArguments();
		// Every argument, including are, task and run, is passed to the task in command-line
		// order.
		Map<String,Object> argMap = new LinkedHashMap<String,Object>(argName.length);
		for(String name : argName) {
			argMap.put(name, arg.getArgument(name));
		}
		
		String taskName = arg.getArgument("run");
		// Here a missing run argument with zero or several tasks exits with 2, while
		// runTask(String, Map) would return 1.
		if(StringX.isEmpty(taskName)) {
			int length = TaskManager.getTaskMetas().length;
			if(length == 1) {
				taskName = TaskManager.getTaskMetas()[0].getName();
			}else {
				ARE.getLog(TaskRunner.class).error("系统加载了"+length+"个task，但是没有用run参数来指定需要运行的task，程序退出");
				System.exit(2);
			}
		}
		
		int exitStat = runTask(taskName, argMap);

		// The process exit code is the task status.
		System.exit(exitStat);
	}
	
	public static void initLogback() {
		String logbackFile = ARE.getProperty("logbackConfig", "${CONFDIR}/logback.xml");
		logbackFile = ARE.replaceARETags(logbackFile);
		ConfigurationSource cfs_log = AREConfigurationFinder.findConfigurationSource(new String[]{logbackFile});
		if(cfs_log != null){
			ILoggerFactory logFactory = LoggerFactory.getILoggerFactory();
			// Only reconfigures when SLF4J is bound to logback. reset() drops the earlier
			// configuration, and load errors are only printed to stderr.
			if(logFactory instanceof LoggerContext){
				try (InputStream in = cfs_log.getInputStream()) {
					LoggerContext loggerContext = (LoggerContext) logFactory;
					loggerContext.reset();
					JoranConfigurator joranConfigurator = new JoranConfigurator();
					joranConfigurator.setContext(loggerContext);
					joranConfigurator.doConfigure(in);
				} catch (JoranException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			System.out.println("没有配置logback:"+logbackFile+",Task将会使用默认logback配置");
		}
	}
}
