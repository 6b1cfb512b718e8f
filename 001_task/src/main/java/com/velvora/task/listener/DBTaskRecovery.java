/*
 * Records the run state of a root task and its units in task_run_status, and uses the rows a
 * failed run leaves behind to restart the task where it stopped. taskStart reads the previous
 * run's failed unit rows and sets either the route start (sequential) or a recovery map of
 * succeeded units (parallel). It then wipes the task's rows and inserts a fresh task row, keeping
 * its serial number on the task. unitStart inserts a row per unit after optional hang and break
 * checks against task_run_interact, and unitEnd and taskEnd close rows through endRunStatus by
 * serial number. taskEnd can copy rows to task_run_history, then deletes them unless the run
 * failed outside a schedule without a break.
 */
package com.velvora.task.listener;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.StringX;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;
import com.velvora.are.sql.tools.DBKeyUtil;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.Task;
import com.velvora.task.TaskConstants;
import com.velvora.task.TaskEvent;
import com.velvora.task.util.TaskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBTaskRecovery implements TaskEventListener 
{
	/**
	 * Attribute key holding the serial number of the status row inserted for a task or unit;
	 * taskEnd and unitEnd read it back to update exactly that row.
	 */
	private static final String SERIALNO="run_status_serialno";
	
	/**
	 * Codes written to the status column: Running at insert, then Succ or Error from endRunStatus;
	 * taskStart looks for Error rows to find where to resume.
	 */
	private static final String Status_Running="0";
	private static final String Status_Succ="1";
	private static final String Status_Error="2";
	/**
	 * Set from strings by the setters below: only a case-insensitive "true" enables a flag, and
	 * any other value, null included, gives false.
	 */
	private boolean hangEnabled = false;
	private boolean breakEnabled = false;
	private boolean historyEnabled=false;
	/**
	 * Seconds between hang polls; zero or below makes hang fall back to an ARE property,
	 * defaulting to 30.
	 */
	private int hangInterval=-1;
	
	private String dataSource;

	/**
	 * The configured name wins; otherwise the ARE default is read once and cached in the field for
	 * later calls. Throws if neither exists. Every caller closes the returned connection in its
	 * own finally block.
	 */
	private Connection getDBConnection() throws Exception
	{
		if(dataSource==null){//获取默认数据源
			dataSource = ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);
		}
		if(dataSource==null){
			throw new Exception("没有在are里配置DBTaskRecovery数据源"+dataSource+"，也没有配置are默认数据源"+TaskConstants.DEFAULT_DATASOURCE);
		}
		return ARE.getDBConnection(dataSource);
	}

	@Override
	public void taskStart(Task task) throws Exception {
		if(!task.isRoot()){//只需要在主线程中处理就可以了
			return;
		}
		Connection conn =null;
		Query q=null;
		try{
			conn = getDBConnection();
			
			//================检查是否须要恢复========================
			String sql="select serialNo,taskName,unitName,status from task_run_status where taskName=:taskName and statusType='unit'  and  status=:status";
			// A leftover Error row exists only when the previous run's taskEnd did not delete its
			// rows.
			q = conn.createQuery(sql).setParameter("taskName", task.getName()).setParameter("status", Status_Error);
			List<DataElementSet> list = q.getRecordList();
			q.close();
			if(list!=null&&list.size()>0){
				if(!task.isParallel()){	
					// Sequential mode stops at its first failing unit, so one row is expected;
					// extra rows are only logged and the first one is used.
					if(list.size()>1){
						ARE.getLog(getClass()).error("从task_run_status取报错单元只能返回1条才对，但实际返回了"+list.size()+"条",new Exception());
					}
					//如果当前为非并行模式，则取出上次失败单元进行开始单元设置
					String errorUnit = list.get(0).getString("unitName");
					// A null unit name leaves the route's start unchanged, so the task runs from
					// its normal first unit.
					if(errorUnit!=null){
						ARE.getLog(getClass()).info("任务["+task.getName()+"]以恢复模式启动，开始单元为["+errorUnit+"]！");
						//任务从errorUnit开始处理，跳过之前的单元
						task.getRouteMap().setStart(errorUnit);
					}
				}else{
					//如果当前为并行模式，则取出所有已经执行成功的单元，并告诉任务路由表，跳过这些已经执行成功的单元
					String sqlSucc="select unitName,executeStatus from task_run_status where taskName=:taskName and statusType='unit'  and status=:status";
					q = conn.createQuery(sqlSucc).setParameter("taskName", task.getName()).setParameter("status", Status_Succ);
					List<DataElementSet> listSucc = q.getRecordList();
					q.close();
					if(listSucc!=null&&listSucc.size()>0){
						Map<String,Integer> recoveryMap = new HashMap<String,Integer>();
						for(DataElementSet des:listSucc){
							// Rows missing a name or executeStatus are skipped rather than failing
							// the recovery; a duplicate unit name keeps the last row read.
							if(des.get("unitName")==null||des.get("executeStatus")==null){
								continue;
							}
							String unit = des.getString("unitName");
							int status = des.getInt("executeStatus");
							recoveryMap.put(unit, status);
						}
						// The map is set only when at least one succeeded row was found.
						task.getParallelRouteMap().setRecoveryMap(recoveryMap);
					}
				}
			}
			// Set whether or not any failed row was found.
			task.setRunInRecovery(true);
			//===================设置任务状态===========================
			String sqlDelete="delete from task_run_status  where taskName=:taskName  ";
			// This order matters: the recovery data above must be read before the task's rows are
			// wiped, and the new run then starts with no rows for this task name.
			q = conn.createQuery(sqlDelete).setParameter("taskName", task.getName());
			q.executeUpdate();
			q.close();
			
			//===================设置任务状态===========================
			String sqlInsertTask="insert into  task_run_status (serialno,statusType, taskname, taskdescribe,  begintime,status) values " +
					" (:serialno,:statusType,:taskname, :taskdescribe,  :begintime,:status) ";
			q = conn.createQuery(sqlInsertTask);
			// Stored on the task only after the insert succeeds; if the insert throws, the
			// attribute stays unset and taskEnd skips the update.
			String serialNo = DBKeyUtil.getSerialNo();
			q.setParameter("serialno",  serialNo)
					.setParameter("statusType", "task")
					.setParameter("taskname",  task.getName())
					.setParameter("taskdescribe",  task.getDescribe())
					.setParameter("begintime", now())
					.setParameter("status", Status_Running);
			q.executeUpdate();
			q.close();
			task.setAttribute(SERIALNO, serialNo);	
		}finally{
			// Releases q and conn when a query throws before reaching its own close call.
			TaskUtil.tryClose(q);
			TaskUtil.tryClose(conn);
		}
	}

	@Override
	public void taskEnd(Task task) throws Exception {
		if(!task.isRoot()){//只需要在主线程中处理就可以了
			return;
		}
		//===================设置任务状态===========================
		String serialNo = (String) task.getAttribute(SERIALNO);
		
		// The status column follows isExitSuccessful, while executeStatus keeps the raw exit
		// status code.
		String status = task.isExitSuccessful()?Status_Succ:Status_Error;
		if(serialNo!=null){
			this.endRunStatus(serialNo,status,task.getExitStatus());
		}
		// Runs after the update, so the copied task row already carries its end time and final
		// status; inputdate comes from getBizDate.
		if(historyEnabled){
			//===================记录历史状态=========================
			Connection conn =null;
			Query q=null;
			try{
				conn = getDBConnection();
				String sql = "insert into task_run_history(serialno,statusType,inputdate, taskname, taskdescribe, unitname,unitdescribe, begintime,endtime,status)" +
						" select serialno,statusType,:inputdate, taskname, taskdescribe, unitname,unitdescribe, begintime,endtime,status" +
						" from task_run_status where taskname=:taskname ";
				q = conn.createQuery(sql);
				q.setParameter("taskname", task.getName())
				.setParameter("inputdate", getBizDate(task));
				q.executeUpdate();
				q.close();
			}finally{
				TaskUtil.tryClose(q);
				TaskUtil.tryClose(conn);
			}
		}
		//如果是成功结束或者是因交互指令中断,或者是在调度中运行的,则删除错误状态
		if(status.equals(Status_Succ)||task.isRunInSchedule()||task.isBreakOnInteract()){
			Connection conn =null;
			Query q=null;
			try{
				conn = getDBConnection();
				String sql = "delete from task_run_status where taskName=:taskName ";
				q = conn.createQuery(sql);
				q.setParameter("taskName", task.getName());
				q.executeUpdate();
				q.close();
			}finally{
				TaskUtil.tryClose(q);
				TaskUtil.tryClose(conn);
			}
		}
	}
	
	/**
	 * Sets status, executeStatus and end time on one row found by serial number; used for both the
	 * task row and unit rows.
	 */
	private void endRunStatus(String serialNo,String status,int executeStatus) throws Exception
	{
		if(serialNo==null){
			return;
		}
		Connection conn =null;
		Query q=null;
		try{
			conn = getDBConnection();
			String sqlUpdateTask="update  task_run_status  set status= :status,executeStatus=:executeStatus ,endtime=:endtime where serialno=:serialno";
			q = conn.createQuery(sqlUpdateTask);
			q.setParameter("serialno", serialNo).setParameter("endtime",  now()).setParameter("executeStatus",  executeStatus).setParameter("status",  status);
			q.executeUpdate();
			q.close();
		}finally{
			TaskUtil.tryClose(q);
			TaskUtil.tryClose(conn);
		}
	}
	
	@Override
	public void unitStart(ExecuteUnit unit, int eventType) throws Exception {
		Task task = unit.getTask();
		if(!task.isRoot()){//只需要在主线程中处理就可以了
			return;
		}
		// Only BEFORE_UNIT events write rows; other event types do nothing here.
		if(eventType==TaskEvent.BEFORE_UNIT){
			if(hangEnabled){
				// Blocks the calling thread until no matching hang row remains; the break check
				// runs only after that.
				hang(unit);
			}
			// A broken unit gets no status row and no SERIALNO attribute, so unitEnd returns early
			// for it.
			if(breakEnabled&&doBreak(unit)){
				return;
			}
			Connection conn =null;
			Query q=null;
			try{
				conn = getDBConnection();
				String sqlInsertUnit="insert into  task_run_status (serialno,statusType, taskname, taskdescribe,unitname,unitdescribe, " +
						" begintime,status) values  (:serialno,:statusType,:taskname, :taskdescribe, :unitname,:unitdescribe, :begintime,:status) ";
				q = conn.createQuery(sqlInsertUnit);
				String serialNo = DBKeyUtil.getSerialNo();
				q.setParameter("serialno",  serialNo)
				.setParameter("statusType", "unit")
				.setParameter("taskname",  task.getName())
				.setParameter("taskdescribe",  task.getDescribe())
				.setParameter("unitname",  unit.getName())
				.setParameter("unitdescribe",  unit.getDescribe())
				.setParameter("begintime",  now())
				.setParameter("status",  Status_Running);
				q.executeUpdate();
				q.close();
				unit.setAttribute(SERIALNO, serialNo);
			}finally{
				TaskUtil.tryClose(q);
				TaskUtil.tryClose(conn);
			}
		}
	}

	@Override
	public void unitEnd(ExecuteUnit unit, int eventType) throws Exception {
		Task task = unit.getTask();
		if(!task.isRoot()){//只需要在主线程中处理就可以了
			return;
		}
		if(eventType==TaskEvent.AFTER_UNIT){
			String serialNo = (String) unit.getAttribute(SERIALNO);
			// Null when unitStart inserted nothing, e.g. after a break or a failed insert.
			if(serialNo==null){
				return;
			}
			int executeStatus = unit.getExecuteStatus();
			// Any executeStatus other than ES_SUCCESSFUL gives Error, which the next taskStart
			// treats as the resume point.
			String status = executeStatus==TaskConstants.ES_SUCCESSFUL?Status_Succ:Status_Error;
			endRunStatus(serialNo,status,executeStatus);
		}
	}
	/**
	 * Polls for active 'hang' rows matching this unit or the whole task (null unitName), sleeping
	 * between checks, and returns once none remain; there is no time limit, and totalAwait only
	 * feeds the log.
	 */
	private void hang(ExecuteUnit unit) throws Exception{
		Task task = unit.getTask();
		int totalAwait = 0;//总共等待的时间
		while(true){
			Connection conn=null;
			Query q=null;
			int count =0;
			try{
				conn = getDBConnection();
				String sql = "select count(0) from task_run_interact where(" +
						"( taskName=:taskName  and unitName=:unitName) or (taskName=:taskName  and unitName is null) " +
						" ) and isinuse='1' and interactType='hang'  ";
				q = conn.createQuery(sql).setParameter("taskName", task.getName()).setParameter("unitName", unit.getName());
				// count(0) yields one row, read by column index 0.
				count = q.getRecordList().get(0).getInt(0);
			}finally{
				TaskUtil.tryClose(q);
				TaskUtil.tryClose(conn);
			}
			if(count<=0){//不需要挂起了
				return;
			}else{
				// Example: hangInterval -1 with the property unset gives 30, so each loop sleeps
				// 30000 ms and totalAwait grows 0, 30, 60.
				int interval=hangInterval;
				if(interval<=0){
					interval=ARE.getProperty("com.velvora.task.listener.DBTaskRecovery.hangInterval",30);
				}
				ARE.getLog(getClass()).warn("遇到任务挂起点，等待"+interval+"秒钟(之前已累计等待了"+totalAwait+"秒)，taskName="+unit.getTask().getName()+",unitName="+unit.getName());
				Thread.sleep(interval*1000);
				totalAwait+=interval;
			}
		}
	}
	/**
	 * Matches 'break' rows for this unit or task-wide. When found, it marks the task broken,
	 * deletes those rows so the break fires once, and returns true so unitStart skips the insert.
	 */
	private boolean doBreak(ExecuteUnit unit) throws Exception{
		Task task = unit.getTask();
		Connection conn=null;
		Query q=null;
		int count =0;
		try{
			conn = getDBConnection();
			String sql = "select count(0) from task_run_interact where(" +
					"( taskName=:taskName  and unitName=:unitName) or (taskName=:taskName  and unitName is null) " +
					" ) and isinuse='1' and interactType='break'  ";
			q = conn.createQuery(sql).setParameter("taskName", task.getName()).setParameter("unitName", unit.getName());
			count = q.getRecordList().get(0).getInt(0);
		}finally{
			TaskUtil.tryClose(q);
			TaskUtil.tryClose(conn);
		}
		if(count>0){
			ARE.getLog(getClass()).info("遇到任务中断点，taskName="+unit.getTask().getName()+",unitName="+unit.getName()+"，准备退出");
			// breakOnInteract also makes taskEnd delete the status rows, so a broken run is not
			// recovered later.
			task.setBreakOnInteract(true);
			//尝试取消在interact表里的状态，这样下次就可以正常执行了
			conn=null;
			q=null;
			try{
				conn = getDBConnection();
				String sql = "delete from task_run_interact where (" +
						"( taskName=:taskName  and unitName=:unitName) or (taskName=:taskName  and unitName is null) " +
						" ) and isinuse='1' and interactType='break'  ";
				q = conn.createQuery(sql).setParameter("taskName", task.getName()).setParameter("unitName", unit.getName());
				q.executeUpdate();
				q.close();
			}finally{
				TaskUtil.tryClose(q);
				TaskUtil.tryClose(conn);
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Business date for history rows: task property, then task attribute, then ARE property, then
	 * today as yyyy/MM/dd; each source is used only when the earlier ones are empty.
	 */
	private String getBizDate(Task task){
		String today = task.getProperty("BizDate");
		if(StringX.isEmpty(today)){
			today = (String) task.getAttribute("BizDate");
		}
		if(StringX.isEmpty(today)){
			today = ARE.getProperty("BizDate");
		}
		if(StringX.isEmpty(today)){
			today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		}
		return today;
	}
	private String now(){
		// A new formatter per call, since SimpleDateFormat is not thread-safe; timestamps are
		// stored as strings in this format.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	public boolean isHangEnabled() {
		return hangEnabled;
	}

	public void setHangEnabled(String hangEnabled) {
		this.hangEnabled = "true".equalsIgnoreCase(hangEnabled);
	}

	public int getHangInterval() {
		return hangInterval;
	}

	public void setHangInterval(String hangInterval) {
		// Integer.parseInt throws NumberFormatException for null or non-numeric input.
		this.hangInterval = Integer.parseInt(hangInterval);
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public boolean isHistoryEnabled() {
		return historyEnabled;
	}

	public void setHistoryEnabled(String historyEnabled) {
		this.historyEnabled = "true".equalsIgnoreCase(historyEnabled);
	}
	public boolean isBreakEnabled() {
		return breakEnabled;
	}

	public void setBreakEnabled(String breakEnabled) {
		this.breakEnabled = "true".equalsIgnoreCase(breakEnabled);
	}

}
