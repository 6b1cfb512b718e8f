/*
 * Launches a task either in a Swing window or on the command line, depending on a static mode flag
 * that both runTask overloads read. A config file path is first turned into a Task through
 * TaskBuilder. main initialises ARE, reads the task file and gui switch from the arguments, then
 * runs. In command-line mode it exits the JVM with the returned code.
 */
package com.velvora.task;

import com.velvora.are.ARE;
import com.velvora.are.util.CommandLineArgument;
import com.velvora.task.ui.TaskWindow;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class TaskRunner {
	
	/**
	 * Read by runTask on every call, so it has to be set before running; main sets it from the gui
	 * argument.
	 */
	private static boolean guiMode = false;
	
	public static void setGuiMode(boolean gui){
		guiMode = gui;
	}
	
	public static boolean isGuiMode(){
		return guiMode;
	}
	
	public static int runTask(String configFile){
		int ret = 0;
		
		if(isGuiMode()){
			ret =  runGui(configFile);
		}
		else{			
			ret = runCli(configFile);
		}
		
		return ret;
	}
	
	public static int runTask(Task task){
		int ret = 0;
		
		if(isGuiMode()){
			ret =  runGui(task);
		}
		else{			
			ret = runCli(task);
		}
		
		return ret;
	}
	
	public static int runGui(String configFile){
		
		Task task = TaskBuilder.buildTaskFromXML(configFile);
		
		return runGui(task);
	}
	
	public static int runGui(Task task){
		
		// Fonts are replaced before the window is built so that its components pick up the new
		// defaults.
		setUIFont();
		
		TaskWindow tw = new TaskWindow();
		tw.setTask(task);
		tw.setVisible(true);
		
		return 0;
	}

	private static void setUIFont(){
		// 为所有界面组件统一设置默认字体
		Font ft = Font.getFont("defaultFont", new Font("宋体", Font.PLAIN, 12));
		FontUIResource f = new FontUIResource(ft);
		Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			// Only entries whose value is a FontUIResource are swapped, so other look-and-feel
			// defaults keep their values.
			if (value instanceof FontUIResource) {
				UIManager.put(key, f);
			}
		}
	}
	
	public static int runCli(String configFile){
		if(configFile == null){
			ARE.getLog().fatal("没有定义任务配置文件！");
			
			// A missing path or a failed build gives -1, while runCli(Task) returns 0 once
			// task.start() comes back.
			return -1;
		}
		
		Task task = TaskBuilder.buildTaskFromXML(configFile);
		
		if(task == null){
			ARE.getLog().fatal("创建任务失败！");
			return -1;
		}
		
		return runCli(task);
	}
	
	public static int runCli(Task task){
		task.start();
		
		ARE.getLog().info("任务运行完成！");
		
		return 0;
	}
	
	public static void main(String[] args) {		
		CommandLineArgument arg = new CommandLineArgument(args);

		String are = arg.getArgument("are");
		if(are!=null) ARE.init(are);
		else ARE.init();
				
		//传入任务配置
		String configFile = arg.getArgument("task", ARE.getProperty("taskFile"));
				
		//设置运行方式
		setGuiMode(arg.getArgument("gui", false));
		
		int exitCode = 0;
		exitCode = runTask(configFile);
		
		// In GUI mode the JVM is left running for the window, and the exit code is not used.
		if(!isGuiMode()) 
		{
			System.exit(exitCode);
		}
	}
}
