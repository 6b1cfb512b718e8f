/*
 * Loads task definitions through a configurable loader class into a name-keyed registry, builds
 * optional global task, server and pool listeners from class names and attribute strings, and
 * validates every task before publishing itself as the shared instance. Callers reach it through
 * getManager, which loads the service on first use, and then look up metadata with getTaskMeta or
 * getTaskMetas. Validation first rejects sub-task reference cycles across all tasks, then checks
 * each task's routes, setup and teardown units, and instantiates its unit, listener and producer
 * classes. Whether a validation error aborts startup or is only logged depends on
 * throwBuildException, which must be set before init runs.
 */
package com.velvora.task;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.AREService;
import com.velvora.are.AREServiceStub;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.task.listener.TaskEventListener;
import com.velvora.task.listener.TaskServerListener;
import com.velvora.task.listener.ThreadHanlderListener;
import com.velvora.task.meta.ExecuteUnitMeta;
import com.velvora.task.meta.TaskMeta;
import com.velvora.task.meta.TaskPoolMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 统一任务服务<br>
 * 不仅可以支持连续级联任务执行，还可以支持任务并行
 * 
 * @see TaskObject
 * @see TaskMeta
 * @see RouteMap
 *
 */
public class TaskManager implements AREService{

	/**
	 * Written only at the end of a successful init; volatile so the double-checked lock in
	 * getManager sees a fully published instance.
	 */
	protected static volatile TaskManager manager;

	public static final String serviceId = "TASK";
	/**
	 * Keyed by task name in load order; a synchronized map because lookups can come from any
	 * thread after startup.
	 */
	private Map<String, TaskMeta> tasks = Collections.synchronizedMap(new LinkedHashMap<String,TaskMeta>());

	//缺省的task加载器，需要做不同系统适配
	private String loaderClass = "com.velvora.task.loader.XMLTaskLoader";

	//缺省情况下构造器异常直接抛出，不忽略
	private boolean throwBuildException = true;
	
	//缺省情况下开启执行结果
	private boolean executeResultEnabled = true;
	
	//缺省情况下开启文件断点续传
	private boolean fileRecoveryEnabled = true;
	
	//缺省没有定义全局的task监听器
	private String globalTaskListenerClass;
	/**
	 * Comma-separated key=value pairs, such as hangEnabled=true,hangInterval=30, applied to the
	 * listener as properties after it is created in init.
	 */
	private String globalTaskListenerClassAttributes; 
	private TaskEventListener globalTaskListener;
	
	//缺省没有定义全局的taskServer监听器
	private String globalServerListenerClass;
	private String globalServerListenerClassAttributes; 
	private TaskServerListener globalServerListener;
	
	//缺省没有定义全局的pool监听器
	private String globalPoolListenerClass;
	private String globalPoolListenerClassAttributes;
	private ThreadHanlderListener globalPoolListener;
	
	//缺省9和2都做为错误状态
	private Collection<Integer> errorStatus = Arrays.asList(TaskConstants.ES_EXCEPTION,TaskConstants.ES_FAILED);
	
	@SuppressWarnings("unchecked")
	@Override
	public void init() throws AREException {
		// Configuration must be set through the setters before this runs, since the loader, the
		// listeners and the error handling all read their fields here.
		try {
			ARE.getLog(getClass()).debug("准备使用TASK加载器"+loaderClass+"来加载task");
			// The loader is created reflectively with its no-argument constructor, so any class
			// named in loaderClass must have one and implement TaskLoader.
			TaskLoader taskLoader =	(TaskLoader)Class.forName(loaderClass).newInstance();
			List<TaskMeta> taskList = taskLoader.loadTasks();
			ARE.getLog(getClass()).debug("使用TASK加载器"+loaderClass+"共加载了"+
			    taskList.size()+"个task");
			//加载到tasks中
			for(TaskMeta task:taskList){
				// On a duplicate name the first loaded task stays registered and later ones are
				// skipped with a warning; for example, loading A, B, A keeps the first A.
				if(this.tasks.containsKey(task.getName())){
					ARE.getLog(getClass()).warn("发现同名task："
					    +task.getName()+"，存在task被覆盖情况，只能有一个task生效");
					continue;
				}
				tasks.put(task.getName(), task);
			}
			
			//做任务监听器初始化
			if(!StringX.isEmpty(globalTaskListenerClass)){
				globalTaskListener = (TaskEventListener) Class.forName(globalTaskListenerClass).newInstance();
				if(!StringX.isEmpty(globalTaskListenerClassAttributes)){
					try {
						// Each pair is split on "=" and trimmed; a pair without "=" makes segs[1]
						// fail, and that failure is reported with the expected format.
						String[] attrs = globalTaskListenerClassAttributes.split(",");
						for (String attr : attrs) {
						  String[] segs = attr.split("=");
						  String key = segs[0].trim();
						  String value = segs[1].trim();
						  ObjectX.setProperty(globalTaskListener, key, value);
						}
					}catch(Exception e) {
						throw new Exception("给全局监听"+globalTaskListenerClass+"设置属性出错（不是有效的逗号分割和等号分割键值对）："+globalTaskListenerClassAttributes
							+"。有效的格式如 hangEnabled=true,hangInterval=30");
					}
				}
			}
			
			//做任务服务器监听器初始化
			if(!StringX.isEmpty(globalServerListenerClass)){
				globalServerListener = (TaskServerListener) Class.forName(globalServerListenerClass).newInstance();
				if(!StringX.isEmpty(globalServerListenerClassAttributes)){
					try {
						String[] attrs = globalServerListenerClassAttributes.split(",");
						for (String attr : attrs) {
						  String[] segs = attr.split("=");
						  String key = segs[0].trim();
						  String value = segs[1].trim();
						  ObjectX.setProperty(globalServerListener, key, value);
						}
					}catch(Exception e) {
						throw new Exception("给全局监听"+globalServerListenerClass+"设置属性出错（不是有效的逗号分割和等号分割键值对）："+globalServerListenerClassAttributes
							+"。有效的格式如 hangEnabled=true,hangInterval=30");
					}
				}
			}
			
			//做线程池监听器初始化
			if(!StringX.isEmpty(globalPoolListenerClass)){
				globalPoolListener = (ThreadHanlderListener) Class.forName(globalPoolListenerClass).newInstance();
				if(!StringX.isEmpty(globalPoolListenerClassAttributes)){
					try {
						String[] attrs = globalPoolListenerClassAttributes.split(",");
						for (String attr : attrs) {
						  String[] segs = attr.split("=");
						  String key = segs[0].trim();
						  String value = segs[1].trim();
						  ObjectX.setProperty(globalPoolListener, key, value);
						}
					}catch(Exception e) {
						throw new Exception("给全局监听"+globalPoolListenerClass+"设置属性出错（不是有效的逗号分割和等号分割键值对）："+globalPoolListenerClassAttributes
							+"。有效的格式如 hangEnabled=true,hangInterval=30");
					}
				}
			}
						
			// With throwBuildException false, a configuration error is logged and init still
			// completes, leaving the invalid tasks registered.
			if(throwBuildException){
				checkTasks();
			}else{
				try{
					checkTasks();
				}catch(Exception e){
					ARE.getLog(getClass()).error("Task配置异常",e);
				}
			}			
						
			// Publishing last means getManager keeps returning null whenever any earlier step
			// threw.
			manager = this;
		}catch(AREException aree)
		{
			throw aree;
		}catch (Exception ex) {
			throw new AREException("Init task service manager failed!",ex);
		}
	}	
	
	
	/**
	 * 系统初始化的时候，对tasks所定义的路由进行检验，检测路由中定义的unit名称和挂接的unit名称是否都能够运行，<br>
	 * 比如存在无效的unitName，则任务无法执行，可以通过throwBuildException=true异常抛出，也可以通过false<br>
	 * 		仅将具体的异常记录在日志文件中
	 * @throws Exception
	 */
	private void checkTasks() throws Exception{
		//检测是否存在task子任务循环引用的情况
		for(TaskMeta task:this.tasks.values()){
			// Cycle detection runs on every task before any per-task check, so a circular sub-task
			// reference is reported ahead of route or class errors.
			checkSubCircle(task,new ArrayList<TaskMeta>());
		}
		
		//检测每个task的配置是否正常
		for(TaskMeta task:this.tasks.values()){
			checkTask(task);
		}
	}
	/**
	 * Checks one task and, recursively, its nested sub-task definitions; the first problem found
	 * stops the check by throwing.
	 */
	private void checkTask(TaskMeta meta) throws Exception{
		String setup = null;
		String teardown = null;
		// Parallel routes map each unit to its prerequisite units, while sequential routes map
		// each unit to status-keyed next units; both sides of every edge must name a defined unit.
		if(meta.isParallel()){
			ParallelRouteMap prm = meta.getParallelRouteMap();
			setup = prm.getSetup();
			teardown = prm.getTeardown();
			for(Map.Entry<String, ConcurrentHashMap<String,Integer>> e:prm.getRouteMap().entrySet()){
				//检测每个route中的unit
				String uname = e.getKey();
				if(StringX.isEmpty(uname)||meta.getUnitMeta(uname)==null){
					throw new IllegalAccessException("Illegal route,unit ["+uname+"] not access!");
				}
				for(Map.Entry<String,Integer> e2 : e.getValue().entrySet()){
					String preName = e2.getKey();
					if(StringX.isEmpty(preName)||meta.getUnitMeta(preName)==null){
						throw new IllegalAccessException("Illegal route,preUnit ["+preName+"] not access!");
					}
				}
			}
		}else{
			RouteMap rm = meta.getRouteMap();
			setup = rm.getSetup();
			teardown = rm.getTeardown();
			// Only sequential tasks need a start unit, and it must be a defined unit.
			String start = rm.getStart();
			if(!meta.isParallel()&&(StringX.isEmpty(start)||meta.getUnitMeta(start)==null)){
				throw new IllegalAccessException("Illegal start unit,  ["+start+"] not access!");
			}
			
			for(Map.Entry<String, Map<Integer,String>> e:rm.getRouteMap().entrySet()){
				//检测每个route中的unit
				String uname = e.getKey();
				if(StringX.isEmpty(uname)||meta.getUnitMeta(uname)==null){
					throw new IllegalAccessException("Illegal route,unit ["+uname+"] not access!");
				}
				for(Map.Entry<Integer, String> e2 : e.getValue().entrySet()){
					String nname = e2.getValue();
					if(StringX.isEmpty(nname)||meta.getUnitMeta(nname)==null){
						throw new IllegalAccessException("Illegal route,nextUnit ["+nname+"] not access!");
					}
				}
			}	
		}
		// Setup and teardown are optional, but a named one must exist among the task's units.
		if(!StringX.isEmpty(setup)&&meta.getUnitMeta(setup)==null){
			throw new IllegalAccessException("Illegal setup unit,  ["+setup+"] not access!");
		}
		if(!StringX.isEmpty(teardown)&&meta.getUnitMeta(teardown)==null){
			throw new IllegalAccessException("Illegal teardown unit,  ["+teardown+"] not access!");
		}
		
		// Units are instantiated here only to surface class-loading or constructor errors at
		// startup; the instances are discarded.
		for(ExecuteUnitMeta umeta:meta.getUnitMetas().values()){
			String unitClass = umeta.getExecuteClass();
			try{
				umeta.newExecuteUnit();
			}catch(Throwable e){
				throw new Exception(meta.getName()+"."+umeta.getName()+"的class "+unitClass+" 实例化出错",e);
			}
		}
		
		// Listener classes are likewise created from their configured listenerClass and element
		// list and then dropped.
		for(DataElementSet lmeta:meta.getListenerMetas()){
			String listenerClass = lmeta.getString("listenerClass");
			try{
				ObjectX.createObject(listenerClass, lmeta.elementList());
			}catch(Throwable e){
				throw new Exception(meta.getName()+"监听类 "+listenerClass+" 实例化出错",e);
			}
		}
		
		TaskPoolMeta poolMeta=  meta.getTaskPoolMeta();
		if(poolMeta!=null){ 
			DataElementSet producerProperties = poolMeta.getProducerProperties();
			String producerClass = producerProperties == null ? null : producerProperties.getString("className");
			// The producer is built only when producer properties are present; its class name
			// comes from the className element.
			if(producerProperties != null) try{
				ObjectX.createObject(producerClass,producerProperties);
			}catch(Throwable e){
					throw new Exception(meta.getName()+".pool的producer： "+producerClass+" 实例化出错",e);
			}
			
			for(DataElementSet des:poolMeta.getThreadHandlerListeners()){
				String className = des.getString("className");
				try{
					ObjectX.createObject(className, des.elementList());
				}catch(Exception e){
						throw new Exception(meta.getName()+".pool的监听类threadHandlerListener： "+className+" 实例化出错",e);
				}				
			}
		}
		
		// Nested sub-task definitions are validated with the same rules as top-level tasks.
		for(TaskMeta subMeta:meta.getSubTaskMetas().values()){
			checkTask(subMeta);
		}
	}
	
	/**
	 * Depth-first walk over sub-task references; path holds the chain of tasks currently being
	 * visited, not every task seen.
	 */
	private void checkSubCircle(TaskMeta task,List<TaskMeta> path) throws Exception{
		// A task already on the current chain closes a loop: if a unit of A refers to B and a unit
		// of B refers back to A, path is [A, B] when A is reached again, and the error shows that
		// chain.
		if(path.contains(task)){
			String error = "检测到子任务循环引用，引用路径："+path + "-->"+ task;
			throw new Exception(error);
		}else{
			path.add(task);
			for(ExecuteUnitMeta u:task.getUnitMetas().values()){
				String info = "检测到task配置错误：task"+task.getName()+"的unit单元"+u.getName();
				// A reference is resolved first against the task's own sub-task definitions and
				// then against the global task names; if neither has it, the configuration is
				// rejected.
				if(u.isSubTaskContainer()){
					String ref = u.getSubTaskRef();
					
					//判断ref是否是subTaskMetas
					TaskMeta sub = task.getSubTaskMeta(ref);
					
					if(sub==null){
						sub = this.tasks.get(ref);//全局任务定义
					}
					if(sub==null){
						String error = info+"配置的taskRef "+ref+" 不在子任务中，也不是全局task名称";
						throw new Exception(error);
					}else{
						checkSubCircle(sub,path);
					}
				}else if(u.isParallelContainer()){
					// Inside a parallel container only its direct sub-task units are followed;
					// other unit kinds there are not examined.
					for(ExecuteUnitMeta u2:u.getParallelUnits()){
						if(u2.isSubTaskContainer()){
							String ref = u2.getSubTaskRef();
							//判断ref是否是subTaskMetas
							TaskMeta sub = task.getSubTaskMeta(ref);
							if(sub==null){
								sub = this.tasks.get(ref);//全局任务定义
							}
							if(sub==null){
								String error = info+"配置的taskRef "+ref+" 不在子任务中，也不是全局task名称";
								throw new Exception(error);
							}else{
								checkSubCircle(sub,path);
							}
						}
					}					
				}
			}
			// Removing the task on the way back lets two branches share a sub-task without being
			// reported as a loop.
			path.remove(task);
		}
	}

	/**
	 * service id
	 */
	@Override
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * 获得TaskManager实例，未加载时加载Task服务
	 */
	public static TaskManager getManager(){
		// Double-checked locking: the unsynchronized test avoids locking once the instance exists,
		// and the second test stops two threads from both loading the service.
		if(manager==null){
			synchronized(TaskManager.class){
				if(manager==null){
					AREServiceStub s = ARE.getServiceStub(serviceId);
					// When no stub is registered under the service id, one is created on the spot
					// that names this class as the implementation.
					if(s==null){
						s =  new AREServiceStub(serviceId);
						s.setServiceClass(TaskManager.class.getName());
					}
					// A load failure is only logged, so the caller gets null and must handle it.
					try{
						s.loadService();
					}catch(AREException aree)
					{
						ARE.getLog(TaskManager.class).error("Task服务加载失败", aree);
					}
				}
			}
		}
		return manager;
	}
	public static String defaultDs(){		
		return ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);
	} 

	/**
	 * 根据taskName获得TaskMeta的描述信息
	 * @param taskName
	 * @return
	 */
	public static TaskMeta getTaskMeta(String taskName){
		return getManager().taskMeta(taskName);
	}
	/**
	 * 获得当前服务中的全部任务描述信息
	 * @return
	 */
	public static TaskMeta[] getTaskMetas(){
		return getManager().taskMetas();
	}
	
	/**
	 * 实现了 getTaskMeta
	 * @param taskName
	 * @return
	 */
	public TaskMeta taskMeta(String taskName){
		// A get on a synchronized map is already atomic; locking here keeps it consistent with
		// taskMetas, which must hold the map's lock while copying.
		synchronized(tasks){
			return this.tasks.get(taskName);
		}
	}
	
	/**
	 * 获得当前服务中的全部任务描述信息
	 * @return
	 */
	public TaskMeta[] taskMetas(){
		// Copying the values to an array under the map's own lock gives the caller a snapshot that
		// later changes to the map cannot affect.
		synchronized(tasks){
			return this.tasks.values().toArray(new TaskMeta[0]);
		}
	}
	@Override
	public void shutdown() {
	}
	@Override
	public String getServiceDescribe() {
		return "Task服务";
	}

	@Override
	public String getServiceProvider() {
		return "Velvora Technology Co., Ltd";				
	}

	@Override
	public String getServiceVersion() {
		return "2.0";
	}
	public boolean isThrowBuildException() {
		return throwBuildException;
	}
	public void setThrowBuildException(boolean throwBuildException) {
		this.throwBuildException = throwBuildException;
	}
	public String getLoaderClass() {
		return loaderClass;
	}
	public void setLoaderClass(String loaderClass) {
		this.loaderClass = loaderClass;
	}
	public boolean isExecuteResultEnabled() {
		return executeResultEnabled;
	}
	public void setExecuteResultEnabled(boolean executeResultEnabled) {
		this.executeResultEnabled = executeResultEnabled;
	}
	public boolean isFileRecoveryEnabled() {
		return fileRecoveryEnabled;
	}
	public void setFileRecoveryEnabled(boolean fileRecoveryEnabled) {
		this.fileRecoveryEnabled = fileRecoveryEnabled;
	}
	
	public String getGlobalTaskListenerClass() {
		return globalTaskListenerClass;
	}
	public void setGlobalTaskListenerClass(String globalTaskListenerClass) {
		this.globalTaskListenerClass = globalTaskListenerClass;
	}
	public TaskEventListener getGlobalTaskListener() {
		return globalTaskListener;
	}
	public String getGlobalTaskListenerClassAttributes() {
		return globalTaskListenerClassAttributes;
	}
	public void setGlobalTaskListenerClassAttributes(
			String globalTaskListenerClassAttributes) {
		this.globalTaskListenerClassAttributes = globalTaskListenerClassAttributes;
	}
	public Collection<Integer> getErrorStatus() {
		return errorStatus;
	}
	/**
	 * Looks the status up in the current instance's collection, which holds the ES_EXCEPTION and
	 * ES_FAILED constants until setErrorStatus replaces it.
	 */
	public static boolean isErrorStatus(int status){
		return getManager().getErrorStatus().contains(status);
	}
	/**
	 * Parses a list of status tokens and reuses RouteMap's route parsing to turn each one into a
	 * status key under a placeholder unit name; the resulting key set becomes the error statuses.
	 */
	public void setErrorStatus(String areArray) {
		String[] array = StringX.parseArray(areArray);
		//借用RouteMap解析返回状态
		RouteMap r = new RouteMap();
		for(String seg:array){
			try {
				// Each token serves both as the status and as the target unit name, and only the
				// status key is kept; a token that RouteMap rejects is logged and left out instead
				// of aborting.
				r.addRoute("anyUnit", seg, seg);
			} catch (Exception e) {
				ARE.getLog(TaskManager.class).error(areArray+"中"+seg+"不是有效的ExecuteUnit返回状态",e);
			}
		}
		this.errorStatus = r.getRoute("anyUnit").keySet();
		ARE.getLog(TaskManager.class).debug("errorStatus="+this.errorStatus);
	}
	public String getGlobalServerListenerClass() {
		return globalServerListenerClass;
	}
	public void setGlobalServerListenerClass(String globalServerListenerClass) {
		this.globalServerListenerClass = globalServerListenerClass;
	}
	public String getGlobalServerListenerClassAttributes() {
		return globalServerListenerClassAttributes;
	}
	public void setGlobalServerListenerClassAttributes(
			String globalServerListenerClassAttributes) {
		this.globalServerListenerClassAttributes = globalServerListenerClassAttributes;
	}
	public TaskServerListener getGlobalServerListener() {
		return globalServerListener;
	}
	public String getGlobalPoolListenerClass() {
		return globalPoolListenerClass;
	}
	public void setGlobalPoolListenerClass(String globalPoolListenerClass) {
		this.globalPoolListenerClass = globalPoolListenerClass;
	}
	public String getGlobalPoolListenerClassAttributes() {
		return globalPoolListenerClassAttributes;
	}
	public void setGlobalPoolListenerClassAttributes(
			String globalPoolListenerClassAttributes) {
		this.globalPoolListenerClassAttributes = globalPoolListenerClassAttributes;
	}
	public ThreadHanlderListener getGlobalPoolListener() {
		return globalPoolListener;
	}

}
