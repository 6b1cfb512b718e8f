/*
 * Finds task XML files by path pattern and builds TaskMeta objects from them. loadTasks resolves
 * the pattern, lists the matching configuration sources minus any server.xml, and hands them to
 * XMLTaskBuilder. When nothing matches or building fails, it returns an empty list rather than
 * null.
 */
package com.velvora.task.loader;

import com.velvora.are.ARE;
import com.velvora.are.io.FileFilterByName;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.task.TaskLoader;
import com.velvora.task.XMLTaskBuilder;
import com.velvora.task.meta.TaskMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XMLTaskLoader implements TaskLoader{

	public final static String TASK_FILES = XMLTaskLoader.class.getName() + ".taskFiles";
	private String taskFiles = null;

	public XMLTaskLoader() {
	}

	public XMLTaskLoader(String taskFiles) {
		this.taskFiles = taskFiles;
	}

	public String getTaskFiles() {
		return taskFiles;
	}

	public void setTaskFiles(String tasks) {
		// Only this setter expands environment variables; the constructor stores its argument
		// unchanged.
		this.taskFiles = ARE.replaceEnvVar(tasks);
	}

	@Override
	public List<TaskMeta> loadTasks() {
		List<TaskMeta> taskList = new ArrayList<TaskMeta>();
		FileFilterByName fileFilter = new FileFilterByName();
		fileFilter.setDirectoryInclude(false);
		if(StringX.isEmpty(taskFiles)) {
			taskFiles = ARE.getProperty(TASK_FILES);
		}
		if(StringX.isEmpty(taskFiles)) {
			taskFiles = ARE.getProperty("CONFDIR")+"/task/**/*.xml";
		}
		ConfigurationSource[] configSources = ConfigurationSource.listConfigurationSources(taskFiles).stream()//根据配置的路径加载配置文件
																							.filter(f-> !new File(f.getSourceUrl()).getName().equalsIgnoreCase("server.xml"))//排除server.xml配置
																							.toArray(ConfigurationSource[]::new);
		if(ObjectX.empty(configSources)) {
			ARE.getLog(getClass()).warn("No satisfied config files。 [" + taskFiles+"]");
		}else {
			try {
				List<TaskMeta> tasks = XMLTaskBuilder.buildTasks(Arrays.asList(configSources));
				if(tasks != null){
					taskList.addAll(tasks);
				}
			} catch (Exception e) {
				// A build error drops every file and leaves the returned list empty.
				ARE.getLog(getClass()).error(e);
			}
		}
		return taskList;
	}

}
