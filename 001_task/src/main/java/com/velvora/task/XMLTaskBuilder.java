/*
 * Turns XML task configuration into TaskMeta objects. Each listed source is loaded, and a root
 * named "task" is parsed into a TaskMeta. The private builders fill in its attributes, enabled
 * listeners, nested subtasks, execute units, pool settings and either a serial or a parallel route
 * map. Subtasks reuse the task parser recursively, and parallel containers recurse through the
 * unit builder. A source that fails to load or parse is logged and skipped, so one bad file does
 * not stop the others.
 */
package com.velvora.task;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.ElementSet;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.element.ListDataElementSet;
import com.velvora.are.util.conf.Attributes;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.are.util.conf.Node;
import com.velvora.are.util.conf.Properties;
import com.velvora.task.meta.ExecuteUnitMeta;
import com.velvora.task.meta.TaskMeta;
import com.velvora.task.meta.TaskObjectMeta;
import com.velvora.task.meta.TaskPoolMeta;
import com.velvora.task.units.ParallelContainer;
import com.velvora.task.units.SubTaskContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XMLTaskBuilder {
	/**
	 * Splits the source string into ConfigurationSource entries through listConfigurationSources,
	 * then parses them with the list overload.
	 */
	public static List<TaskMeta> buildTasks(String configSources) throws Exception{
		List<ConfigurationSource> csList = ConfigurationSource.listConfigurationSources(configSources);
		return buildTasks(csList);
	}

	/**
	 * Each source is loaded and parsed inside its own try block. An exception is logged, and a
	 * root that is not "task" gives null and a warning. The returned list therefore holds only the
	 * tasks that built, possibly none.
	 */
	public static List<TaskMeta> buildTasks(List<ConfigurationSource> csList) throws Exception {
		List<TaskMeta> result = new ArrayList<>();
		for(ConfigurationSource cs : csList) {
			try {
				TaskMeta task = buildTask(cs.load());
				if(task != null) {
					result.add(task);
				}else {
					ARE.getLog(XMLTaskBuilder.class).warn("从"+cs.getSourceUrl()+"中没有加载到task");
				}
			}catch(Exception e1) {
				ARE.getLog(XMLTaskBuilder.class).error("加载task文件报错"+cs,e1);
			}   
		}
		return result;
	}

	/**
	 * Only a root element named exactly "task" is accepted; any other root returns null, which
	 * buildTasks reports as a warning.
	 */
	private static TaskMeta buildTask(Configuration conf) throws Exception {
		Node xTask = conf.getRootNode();
		if("task".equals(xTask.getName())) {
			return buildTask(xTask);
		}
		return null;
	}

	/**
	 * 从 node 节点进行解析，创建出一个task元数据
	 */
	private static TaskMeta buildTask(Node xTask) throws Exception {
		// Name, describe, traceOn and the child properties are copied first, so the error messages
		// thrown further down can include the task name.
		TaskMeta taskMeta = new TaskMeta();
		//基础属性
		initTaskObject(xTask,taskMeta,true);
		//其它属性
		List<String> otherAttrs = Arrays.asList("recovery","saveHistory", "historyFolder", "executeResultEnabled", "globalListenerEnabled");
		// Only the five listed attribute names are mapped onto TaskMeta through
		// ObjectX.setProperties; other attributes stay unused here.
		xTask.getAttributes().elementList().stream().filter(de -> otherAttrs.contains(de.getName()))
		.forEach(de -> ObjectX.setProperties(taskMeta, de));
		
		//全局监听器
		Node xListeners = xTask.getChild("listeners");
		if(xListeners != null) {
			List<Node> ll = xListeners.getChildren("listener");
			if(!ObjectX.empty(ll)) {
				List<DataElementSet> listenerMetas = new ArrayList<>();
				for(Node xl : ll) {
					// A listener with no enabled attribute defaults to "true", so only listeners
					// whose enabled value reads as false are dropped.
					DataElement en = xl.getAttributes().getAttribute("enabled", "true");
					if(en.getBoolean()) {
						DataElementSet lmeta = toDataElementSet(xl);
						// The enabled flag has already been applied, so it is removed to keep it
						// out of the listener's settings.
						lmeta.removeElement("enabled");//加载过后删除开启状态
						listenerMetas.add(lmeta);
					}
				}
				taskMeta.getListenerMetas().addAll(listenerMetas);
			}
		}
		//子任务节点
		Node xSubTasks = xTask.getChild("subTasks");
		if(xSubTasks != null) {
			// Each subTask child goes through the full task parser, so a subtask must have its own
			// executeUnits node.
			taskMeta.setSubTaskMetas(buildSubtask(xSubTasks));
		}
		
		//执行单元列表
		Node xUnits = xTask.getChild("executeUnits");
		// executeUnits is the one required child. Without it the task fails, and buildTasks logs
		// it and skips it.
		if(xUnits == null) {
			throw new AREException("Task: "+taskMeta.getName()+" miss executeUnits node!");
		}
		List<ExecuteUnitMeta> units = buildUnits(xUnits);
		taskMeta.setUnitMetas(units);
		
		//线程的并发池配置
		Node xPool = xTask.getChild("pool");
		if(xPool != null) {
			TaskPoolMeta poolMeta = buildPool(xPool);
			taskMeta.setTaskPoolMeta(poolMeta);
		}
		//配置路由
		RouteMap rm = null;
		// routeMap takes precedence: routeTable is read only when no routeMap node is present.
		Node xRouteMap = xTask.getChild("routeMap");
		if(xRouteMap != null) {
			rm = buildRouteMap(xRouteMap);
		}
		if(rm == null) {
			Node xRouteTable = xTask.getChild("routeTable");
			if(xRouteTable != null) {
				rm = buildRouteTable(xRouteTable);
			}
		}
		// parallelTable is read only when no parallelMap node exists. parallelMap takes precedence.
		ParallelRouteMap prm = null;
		Node xp = xTask.getChild("parallelMap");
		if(xp != null) {
			prm = buildParallelRouteMap(xp);
		}
		if(prm == null) {
			xp = xTask.getChild("parallelTable");
			if(xp != null) {
				prm = buildParallelRouteMap(xp);
			}
		}
		// Serial and parallel routes exclude each other, and configuring both fails the task. When
		// neither is present, no route map is set on the task.
		if(rm != null) {
			if(prm != null) { 
				throw new Exception(taskMeta.getName()+" 不应该既配置串行路由又并行路由");
			}
			taskMeta.setRouteMap(rm);
		}else if(prm != null) {
			taskMeta.setParallelRouteMap(prm);
		}
		
		return taskMeta;
	}
	
	/**
	 * Builds one element set from the node's attributes and adds the node's property elements to
	 * it. Listener, pool, producer and thread-handler listener settings are all gathered this way.
	 */
	private static DataElementSet toDataElementSet(Node node) {
		ListDataElementSet attrs = node.getAttributes().clone();
		attrs.putElements((ElementSet) node.getProperties());
		return attrs;
	}

	/**
	 * 构建子任务
	 */
	private static Map<String,TaskMeta> buildSubtask(Node xSubTasks) throws Exception {
		Map<String, TaskMeta> result = new HashMap<>();
		List<Node> subList = xSubTasks.getChildren("subTask");
		for(Node xSubTask : subList) {
			TaskMeta subTask = buildTask(xSubTask);
			// Subtasks are keyed by name, so a later subTask with a name already used replaces the
			// earlier one in the map.
			result.put(subTask.getName(), subTask);
		}
		return result;
	}

	private static TaskPoolMeta buildPool(Node xPool) throws AREException {
		TaskPoolMeta pool = new TaskPoolMeta();
		DataElementSet desPool = toDataElementSet(xPool);
		// The pool node's own attributes and properties become the pool properties; producer and
		// thread-handler listeners are optional children.
		pool.setPoolProperties(desPool);
		
		Node xProducer = xPool.getChild("producer");
		if(xProducer != null) {
			DataElementSet des = toDataElementSet(xProducer);
			pool.setProducerProperties(des);
		}
		Node xThreadHandlerListeners = xPool.getChild("threadHandlerListeners");
		if(xThreadHandlerListeners != null) {
			List<DataElementSet> poolThreadListenerMetas = new ArrayList<>();
			// Unlike task-level listeners, these listeners have no enabled filter: every listener
			// child is added.
			for(Node xListener : xThreadHandlerListeners.getChildren("listener")) {
				DataElementSet des = toDataElementSet(xListener);
				poolThreadListenerMetas.add(des);
			}
			pool.addThreadHandlerListeners(poolThreadListenerMetas);
		}
		return pool;
	}

	private static RouteMap buildRouteMap(Node xRouteMap) throws Exception {
		RouteMap rm = new RouteMap();
		Attributes attr = xRouteMap.getAttributes();
		// setup, start and teardown are set only when the attribute is present and non-empty.
		DataElement setup = attr.getAttribute("setup");
		if(!StringX.isEmpty(setup)) {
			rm.setSetup(setup.getString());
		}
		DataElement start = attr.getAttribute("start");
		if(!StringX.isEmpty(start)) {
			rm.setStart(start.getString());
		}
		DataElement teardown = attr.getAttribute("teardown");
		if(!StringX.isEmpty(teardown)) {
			rm.setTeardown(teardown.getString());
		}
		
		//加载路由表
		Iterator<Node> it = xRouteMap.getChildren("route").iterator();
		while(it.hasNext()) {
			Node xRoute = it.next();
			Attributes attrs  =  xRoute.getAttributes();
			DataElement un = attrs.getAttribute("unit");
			DataElement su = attrs.getAttribute("successful");
			DataElement fu = attrs.getAttribute("failed");
			// successful and failed are per-unit shortcuts, and when children add routes for
			// specific statuses. For example, route unit="A" successful="B" holding when
			// executeStatus="X" nextUnit="C" gives setSuccessful("A","B") and
			// addRoute("A","X","C").
			if(!StringX.isEmpty(su)) {
				rm.setSuccessful(un.getString(),su.getString());
			}
			if(!StringX.isEmpty(fu)) {
				rm.setFailed(un.getString(),fu.getString());
			}
			Iterator<Node> wt = xRoute.getChildren("when").iterator();
			while(wt.hasNext()) {
				Node xWhen  = wt.next();
				Attributes wattr = xWhen.getAttributes();
				DataElement next = wattr.getAttribute("nextUnit");
				DataElement status = wattr.getAttribute("executeStatus");
				// Every when child must carry both nextUnit and executeStatus; a missing one
				// throws and fails the whole task.
				if(StringX.isEmpty(next)) {
					throw new IllegalAccessException("Illegal route, unit  ["+next.getString()+"] not access!");
				}
				if(StringX.isEmpty(status)) {
					throw new IllegalAccessException("Illegal route, executeStatus miss, unit=["+
				un.getString()+"] -> ["+next.getString()+"]");
				}
				rm.addRoute(un.getString(),status.getString(),next.getString());
			}
		}
		return rm;
	}
	
	private static RouteMap buildRouteTable(Node xRouteTable) throws Exception {
		RouteMap rm = new RouteMap();
		// Flat table form: each route row must name unit, nextUnit and executeStatus, or parsing
		// throws.
		Iterator<Node> it = xRouteTable.getChildren("route").iterator();
		while(it.hasNext()) {
			Node xRoute = it.next();
			Attributes attrs  =  xRoute.getAttributes();
			DataElement uname = attrs.getAttribute("unit");
			DataElement nname = attrs.getAttribute("nextUnit");
			DataElement status = attrs.getAttribute("executeStatus");
			if(StringX.isEmpty(uname)) {
				throw new IllegalAccessException("Illegal route,unit ["+uname.getString()+"] not access!");
			}
			if(StringX.isEmpty(nname)) {
				throw new IllegalAccessException("Illegal route,nextUnit ["+nname.getString()+"] not access!");
			}
			if(StringX.isEmpty(status)) {
				throw new IllegalAccessException("Illegal route, executeStatus miss, unit=["+
						uname+"] -> ["+nname+"]");
			}
			String st = status.getString();
			// A row that routes a unit to itself with status "unexecute" (any case), or the string
			// form of ES_UNEXECUTE, marks the start unit instead of adding a route. For example,
			// unit="A" nextUnit="A" executeStatus="unexecute" calls setStart("A").
			if(uname.getString().equals(nname.getString()) && (st.equalsIgnoreCase("unexecute") || st.equals(String.valueOf(TaskConstants.ES_UNEXECUTE)))) {//处理后等的跳转表，没有start，所以这里指定
				rm.setStart(uname.getString());
			}else {
				rm.addRoute(uname.getString(),st,nname.getString());
			}
		}
		return rm;
	}
	
	
	/**
	 * parallelMap and parallelTable both go through this parser, so both use the same unit and
	 * preUnit layout.
	 */
	private static ParallelRouteMap buildParallelRouteMap(Node xRouteMap) throws Exception {
		ParallelRouteMap rm = new ParallelRouteMap();
		Attributes attr = xRouteMap.getAttributes();
		DataElement setup = attr.getAttribute("setup");
		if(!StringX.isEmpty(setup)) {
			rm.setSetup(setup.getString());
		}
		DataElement teardown = attr.getAttribute("teardown");
		if(!StringX.isEmpty(teardown)) {
			rm.setTeardown(teardown.getString());
		}
		DataElement parallelNumber = attr.getAttribute("parallelNumber");
		if(!StringX.isEmpty(parallelNumber)) {
			// parallelNumber is read as an int, so a non-numeric value fails here.
			rm.setParallelNumber(parallelNumber.getInt());
		}
		
		//加载路由表
		Iterator<Node> it = xRouteMap.getChildren("unit").iterator();
		while(it.hasNext()) {
			Node xRoute = it.next();
			DataElement un = xRoute.getAttributes().getAttribute("name");
			if(StringX.isEmpty(un)) {
				throw new IllegalAccessException("Illegal route, unit name is empty!");
			}
			Iterator<Node> pt = xRoute.getChildren("preUnit").iterator();
			// Each named unit gets an entry even without preUnit children, so units with no
			// predecessors still appear. A repeated unit name puts a fresh empty map in place of
			// the earlier one, losing its preUnits.
			rm.getRouteMap().put(un.getString(), new ConcurrentHashMap<>());
			while(pt.hasNext()) {
				Node xPreUnit  = pt.next();
				Attributes pattr = xPreUnit.getAttributes();
				DataElement pre = pattr.getAttribute("unit");
				DataElement status = pattr.getAttribute("executeStatus");
				if(StringX.isEmpty(pre)) {
					throw new IllegalAccessException("Illegal route, unit  ["+pre.getString()+"] not access!");
				}
				if(StringX.isEmpty(status)) {
					throw new IllegalAccessException("Illegal route, executeStatus miss, unit=["+
				un.getString()+"] -> ["+pre.getString()+"]");
				}
				// Records that unit un depends on unit pre reaching the given executeStatus.
				rm.addPreRoute(un.getString(),pre.getString(),status.getString());
			}
		}
		return rm;
	}

	private static List<ExecuteUnitMeta> buildUnits(Node xUnits) throws AREException {
		List<ExecuteUnitMeta> result = new ArrayList<>();
		List<Node> units = xUnits.getChildren("executeUnit");
		// Units are gathered by tag: all executeUnit nodes first, then parallelContainer, then
		// taskContainer, whatever their order in the XML.
		List<Node> parallelContainers = xUnits.getChildren("parallelContainer");
		for(Node node : parallelContainers) {
			// Container nodes get an executeClass attribute written onto the configuration node,
			// so the shared loop below handles them like ordinary units.
			node.getAttributes().addAttribute("executeClass", ParallelContainer.class.getName());
		}
		units.addAll(parallelContainers);
		List<Node> taskContainers = xUnits.getChildren("taskContainer");
		for(Node node : taskContainers) {
			node.getAttributes().addAttribute("executeClass", SubTaskContainer.class.getName());
		}
		units.addAll(taskContainers);
		for(Node xUnit : units) {
			ExecuteUnitMeta umeta = new ExecuteUnitMeta();
			initTaskObject(xUnit,umeta,false);
			// Unit properties whose names are not in UnitProperties are also mapped onto
			// ExecuteUnitMeta through ObjectX.setProperties.
			umeta.getProperties().elementList().stream().filter(de -> !ExecuteUnitMeta.UnitProperties.contains(de.getName()))
			.forEach(de -> ObjectX.setProperties(umeta, de));
			
			//检查执行类的
			umeta.setExecuteClass(xUnit.getAttributes().getString("executeClass"));
			if(StringX.isEmpty(umeta.getExecuteClass())) {
				throw new AREException("unit " + umeta.getName() + " has no executeClass attribute");
			}
			// A taskContainer unit must carry the taskRef attribute, which is copied into the
			// unit's properties for SubTaskContainer.
			if(SubTaskContainer.class.getName().equals(umeta.getExecuteClass())) {
				String taskRef = xUnit.getAttributes().getString(ExecuteUnitMeta.taskRef);
				if(StringX.isEmpty(taskRef)) {
					throw new AREException("unit " + umeta.getName() + " has no " + ExecuteUnitMeta.taskRef + " attribute");
				}
				umeta.setProperty(ExecuteUnitMeta.taskRef, taskRef);
			}
			/**
			 * 并行model处理入口1：
			 */
			if(ParallelContainer.class.getName().equals(umeta.getExecuteClass())) {
				// A parallel container's own executeUnit, parallelContainer and taskContainer
				// children are built recursively as its parallel units. Fewer than two only logs a
				// warning.
				List<ExecuteUnitMeta> parallelUnits = buildUnits(xUnit);
				umeta.getParallelUnits().addAll(parallelUnits);
				if(parallelUnits.size() <= 1) {
					ARE.getLog(XMLTaskBuilder.class).warn("并行容器单元内的可执行单元数应该至少为2，实际值为"+parallelUnits.size()+"，unit:"+umeta);
				}
			}
			result.add(umeta);
		}
		return result;
	}
	
	/**
	 * Only the name, describe and traceOn attributes are mapped, and empty attributes are skipped,
	 * so an empty name leaves the name unset. Every child property is then put into the object's
	 * property set.
	 */
	private static void initTaskObject(Node objectNode, TaskObjectMeta object, boolean replaceARETags) {
		Attributes attr = objectNode.getAttributes();
		for(DataElement de : attr.getAttributes()) {
			if(StringX.isEmpty(de)) {
				continue;
			}
			String n = de.getName();
			if(n.equals("name")) {
				object.setName(de.getString());
			}else if(n.equals("describe")) {
				object.setDescribe(de.getString());
			}else if(n.equals("traceOn")) {
				object.setTraceOn(de.getBoolean());
			}
		}
		
		Properties xProps = objectNode.getProperties();
		for(DataElement ele : xProps.elementList()) {
			object.getProperties().putElement(ele);
		}
	}
	
}
