/*
 * Reports and controls task runs through two business-object services. Rows in TaskRunBos carry
 * status type 'task' or 'unit'. Stop requests go to TaskInteractBos. The query methods merge these
 * rows with the task metadata from TaskManager, so configured tasks or units that have no row
 * still appear as "unexecuted". Stored codes "0", "1" and "2" are turned into running, successful
 * and failed. Every call uses NO_TRANSACTION.
 */
package com.velvora.task.comp;

import com.velvora.are.bm.BizObjectComp;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.sql.tools.DBKeyUtil;
import com.velvora.task.TaskManager;
import com.velvora.task.bos.TaskInteractBos;
import com.velvora.task.bos.TaskRunBos;
import com.velvora.task.meta.ExecuteUnitMeta;
import com.velvora.task.meta.TaskMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** 任务信息查询
* 
* 
*/
public class TaskRunComp extends BizObjectComp<TaskRunBos> {

	/**
	 * A separate service for the interaction table, used only by stopTask.
	 */
	private TaskInteractBos interactBos = new TaskInteractBos();
	
	public TaskRunComp() {
		super(new TaskRunBos());
	}
	
	/** 根据任务名，判断任务是否已经在运行
	 * @param taskName
	 * @return
	 * @throws Exception
	 */
	public boolean isTaskRunning(String taskName) throws Exception {
		// A task counts as running only when its task-level row has status "0". Any matching row
		// makes the result true.
		return bos().findObject(JBOTransaction.NO_TRANSACTION, "select taskName from O where taskName=:taskName and statusType='task' and status=:status ", DataElement.valueOf("taskName", taskName),DataElement.valueOf("status", "0")) != null;
	}
	
	/** 根据任务获得任务运行情况
	 * @param taskName
	 * @return 任务状态，无记录时返回-1
	 * @throws JBOException
	 */
	public int taskRunningStatus(String taskName) throws JBOException{
		// -1 tells a missing task-level row apart from any stored status code.
		int status = -1;
		BizObject findObject = bos().findObject(JBOTransaction.NO_TRANSACTION, "SELECT status FROM O WHERE taskName=:taskName and statusType='task' ", DataElement.valueOf("taskName", taskName));
		if(findObject == null) {
			return status;
		}
		status = findObject.getAttribute("status").getInt();
		return status;
	}
	
	/** 查询所有任务的运行状态
	 * @throws JBOException 
	 */
	public QueryResult getTaskRunStatus() throws JBOException {
		// Returns the raw rows with numeric status codes. Unlike queryAllTask, it neither
		// translates the codes nor adds tasks that have never run.
		return bos().findObjects(JBOTransaction.NO_TRANSACTION, null, "SELECT taskName ,beginTime, status  FROM O WHERE statustype='task'   ", Collections.emptyList());
	}
	
	/** 登记中断交互信息，停止正在执行的任务
	 * @param taskName
	 * @throws JBOException 
	 */
	public void stopTask(String taskName) throws JBOException {
		// Only inserts a "break" interaction row marked in use. No run-status row is changed here.
		BizObject interactItem = interactBos.newObject();
		// Each call takes a new serial number, so repeated stop calls insert separate rows.
		interactItem.setAttributeValue("SERIALNO", DBKeyUtil.getSerialNo());
		interactItem.setAttributeValue("TASKNAME", taskName);
		interactItem.setAttributeValue("INTERACTTYPE", "break"); // 交互信息设置为中断
		interactItem.setAttributeValue("ISINUSE", "1");
		interactBos.saveObject(JBOTransaction.NO_TRANSACTION, interactItem);
	}
	
	/** 根据任务名获取任务运行状态，如果任务未执行  则添加任务执行结果
	 * @param taskName
	 * @return
	 * @throws JBOException 
	 */
	public LinkedHashMap<String, Object> queryTask(String taskName) throws JBOException {
		// The same bound parameter serves both the task query and the unit query.
		DataElement dataElement = DataElement.valueOf("taskname", taskName);
		TaskMeta taskmeta = TaskManager.getTaskMeta(taskName);
		// A name with no metadata returns null, even if status rows exist for it.
		if(taskmeta == null){
			return null;
		}
		// Copying lets units found in the database be removed without touching the TaskMeta's own
		// map. The LinkedHashMap keeps metadata order for the units left over.
		Map<String, ExecuteUnitMeta> unitMetas = new LinkedHashMap<String, ExecuteUnitMeta>(taskmeta.getUnitMetas());
		String queryString = "SELECT taskdescribe,status, beginTime,endTime FROM O WHERE  statustype='task'  and taskname = :taskname";
		BizObject taskResult = bos().findObject(JBOTransaction.NO_TRANSACTION, queryString, dataElement);
		ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
		LinkedHashMap<String, Object> context = new LinkedHashMap<String, Object>();
		// With no task-level row, every configured unit is reported as unexecuted with null times,
		// in metadata order.
		if(ObjectX.empty(taskResult)){  // 如果任务未执行  则添加任务执行结果
			//任务信息
			context.put("taskName",taskName);
			context.put("taskDescribe",taskmeta.getDescribe());
			context.put("taskStatus", "unexecuted");
			context.put("beginTime", null);
			context.put("endTime", null);
			//任务单元信息
			Set<String> keySet = unitMetas.keySet();
			for (String s : keySet) {
				ExecuteUnitMeta unitMeta = unitMetas.get(s);
				LinkedHashMap<String, String> unitMap = new LinkedHashMap<String,String>();
				unitMap.put("unitName", unitMeta.getName());
				unitMap.put("unitDescribe", unitMeta.getDescribe());
				unitMap.put("unitStatus", "unexecuted");
				unitMap.put("beginTime", null);
				unitMap.put("endTime", null);
				list.add(unitMap);
			}
			context.put("units", list);
			return context;
		}
		
		//任务信息
		context.put("taskName",taskName);
		context.put("taskDescribe",taskResult.getAttribute("taskdescribe").getString());
		// Task status is translated the same way as unit status, by statusChange.
		context.put("taskStatus", statusChange(taskResult.getAttribute("status").getString()));
		context.put("beginTime", taskResult.getAttribute("beginTime").getString());
		context.put("endTime", taskResult.getAttribute("endTime").getString());
		//任务单元信息
		String unitQueryString = "SELECT unitName,unitDescribe,status,beginTime,endTime FROM O WHERE  statustype='unit'  and taskname = :taskname";
		// Units found in the database are listed first, in query order. Configured units with no
		// row follow.
		QueryResult unitResults = bos().findObjects(JBOTransaction.NO_TRANSACTION, null, unitQueryString, dataElement);
		if(unitResults != null && unitResults.size() > 0){
			for (BizObject bizObject : unitResults) {
				LinkedHashMap<String, String> unitMap = new LinkedHashMap<String,String>();
				String unitName = bizObject.getAttribute("unitName").getString();
				unitMap.put("unitName", unitName);
				unitMap.put("unitDescribe", bizObject.getAttribute("unitDescribe").getString());
				unitMap.put("unitStatus", statusChange(bizObject.getAttribute("status").getString()));
				unitMap.put("beginTime", bizObject.getAttribute("beginTime").getString());
				unitMap.put("endTime", bizObject.getAttribute("endTime").getString());
				list.add(unitMap);
				// Example: metadata units A, B, C and rows for B then A give B, A, then C as
				// unexecuted. A row whose unit name is not in the metadata is still listed.
				if(unitMetas != null && unitName != null){
					unitMetas.remove(unitName);
				}
			}
		}
		if(unitMetas != null && unitMetas.size() > 0){
			Set<String> keySet = unitMetas.keySet();
			for (String s : keySet) {
				LinkedHashMap<String, String> unitMap = new LinkedHashMap<String,String>();
				ExecuteUnitMeta unitMeta = unitMetas.get(s);
				unitMap.put("unitName", unitMeta.getName());
				unitMap.put("unitDescribe", unitMeta.getDescribe());
				unitMap.put("unitStatus", "unexecuted");
				unitMap.put("beginTime", null);
				unitMap.put("endTime", null);
				list.add(unitMap);
			}
		}
		context.put("units", list);
		return context;
	}
	
	/** 查询所有任务，并根据查询结果修改任务状态,如果查询结果中不存在 ，则添加状态为未执行
	 * @return
	 * @throws JBOException 
	 */
	public ArrayList<LinkedHashMap<String, String>> queryAllTask() throws JBOException{
		// Builds one entry per configured task, in the order TaskManager returns them. This result
		// uses the keys "status" and "startTime", while queryTask uses "taskStatus" and
		// "beginTime".
		ArrayList<LinkedHashMap<String,String>> list = new ArrayList<>();
		String queryString = "SELECT taskName,status,taskdescribe, beginTime,endTime FROM O WHERE statustype='task' ";
		QueryResult result = bos().findObjects(JBOTransaction.NO_TRANSACTION, null, queryString,Collections.emptyList());
		TaskMeta[] taskMetas = TaskManager.getTaskMetas();
	    for (TaskMeta meta : taskMetas) {
	    	LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put("taskName", meta.getName());
			map.put("taskDescribe", meta.getDescribe());
			map.put("status", "unexecuted");
			// Defaults stay in place unless a row with the same task name is found below.
			map.put("startTime", null);
			map.put("endTime", null);
			// Only the first row matching each task is used. Rows whose name matches no configured
			// task never appear in the list.
			if(result.size() > 0){
				for (BizObject mapObject : result) {
					String taskName = mapObject.getAttribute("taskName").getString();
					if (taskName.equals(meta.getName())) {
						map.put("taskName", taskName);
						map.put("taskDescribe", mapObject.getAttribute("taskDescribe").getString());
						map.put("status", statusChange(mapObject.getAttribute("status").getString()));
						map.put("startTime", mapObject.getAttribute("beginTime").getString());
						map.put("endTime", mapObject.getAttribute("endTime").getString());
						// The loop breaks right after the removal, so it does not keep iterating
						// over the changed result. Removing matched rows shortens the scans for
						// later tasks.
						result.remove(mapObject);  // 已经赋值完成的，从结果中移除
						break;
					}
				}
			}
			list.add(map);
		}
		return list;
	}
	
	/**
	 * Null or empty status is returned unchanged. Codes other than "1" and "2" map to "running",
	 * for example "3" gives "running".
	 */
	private String statusChange(String status){
		if(!StringX.isEmpty(status)){
			switch (status){
			case "0":
				status = "running";
				break;
			case "1":
				status = "successful";
				break;
			case "2":
				status = "failed";
				break;
			default:
				status = "running";
			}
		}
		return status;
	}
}
