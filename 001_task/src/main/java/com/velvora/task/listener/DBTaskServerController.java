/*
 * Lets rows in database tables steer a TaskServer's scheduled jobs, and records each job run. When
 * enabled, serverStart starts a daemon Timer whose CmdFetcher polls taskserver_run_interact for
 * active rows. A 'break' row stops the named job and is deleted; a 'hang' row pauses it and stays;
 * any suspended job with no active hang row is resumed. jobServerStart replaces the job's
 * taskserver_run_status row and keeps its serial number on the job, jobServerStop stamps that
 * row's end time, and serverStop cancels the timer.
 */
package com.velvora.task.listener;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;
import com.velvora.are.sql.tools.DBKeyUtil;
import com.velvora.task.TaskConstants;
import com.velvora.task.server.TaskServer;
import com.velvora.task.server.schedule.Job;
import com.velvora.task.util.TaskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * taskServer接收外部（数据库）控制指令
 * <br>
 * 此Controller会每过10秒钟（可配置）从taskserver_run_interact表里读取list。
 * 如果记录serverJobName=任务名，记录interactType记录中断或者挂起
 */
public class DBTaskServerController implements TaskServerListener {
	/**
	 * Attribute key linking a job to the status row inserted for its current run.
	 */
	private static final String SERIALNO="run_status_serialno";
	//数据源
	private String dataSource;
	//是否开启控制功能（缺省为开启）
	private boolean interactEnabled=true;
	//轮询间隔，缺省为10秒
	private long interactInterval=10;
	//线程
	private Timer timerCmdFetcher;
	/**
	 * 获得数据库连接
	 */
	private Connection getDBConnection() throws Exception{
		if(dataSource==null){//获取默认数据源
			dataSource = ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);
		}
		if(dataSource==null){
			throw new Exception("没有在are里配置DBTaskServerController数据源"+dataSource+"，也没有配置are默认数据源"+TaskConstants.DEFAULT_DATASOURCE);
		}
		return ARE.getDBConnection(dataSource);
	}

	/**
	 * 启动TaskServer时启动Interact定时器
	 */
	@Override
	public void serverStart(TaskServer server) throws Exception {
		if(interactEnabled){
			// A daemon timer does not keep the JVM alive; the first poll runs at once (delay 0).
			timerCmdFetcher = new Timer("DBTaskServerController_Interact",true);
			CmdFetcher cmdFetcher = new CmdFetcher(timerCmdFetcher,server);
			// Example: interactInterval 10 gives a period of 10000 ms; a value of zero or below
			// makes Timer.schedule throw IllegalArgumentException.
			timerCmdFetcher.schedule(cmdFetcher, 0, interactInterval*1000);
			ARE.getLog(getClass()).info("DBTaskServerController交互轮询线程启动，轮询间隔时间："+interactInterval+"妙");
		}
	}

	/**
	 * 停止TaskServer时停止定时器
	 */
	@Override
	public void serverStop(TaskServer server) throws Exception {
		// Null when interaction is disabled or serverStart never ran.
		if(this.timerCmdFetcher!=null){
			this.timerCmdFetcher.cancel();
		}
	}

	/**
	 * 在运行任务之前
	 */
	@Override
	public void jobServerStart(Job job) throws Exception{
		Connection conn =null;
		Query q=null;
		try{
			conn = getDBConnection();
			// Deleting first leaves at most one status row per job name.
			String sqlDelete="delete from taskserver_run_status  where serverJobName=:serverJobName  ";
			q = conn.createQuery(sqlDelete).setParameter("serverJobName", job.getName());
			q.executeUpdate();
			q.close();
			
			//===================设置任务状态===========================
			String sqlInsert="insert into  taskserver_run_status (serialno,serverJobName,   begintime) values  (:serialno,:serverJobName,   :begintime) ";
			q = conn.createQuery(sqlInsert);
			String serialNo = DBKeyUtil.getSerialNo();
			q.setParameter("serialno",  serialNo)
					.setParameter("serverJobName", job.getName())
					.setParameter("begintime", now());
			q.executeUpdate();
			q.close();
			job.setAttribute(SERIALNO, serialNo);	
		}finally{
			TaskUtil.tryClose(conn);
			TaskUtil.tryClose(q);
		}
	}
	/**
	 * 在执行完成任务之后
	 */
	@Override
	public void jobServerStop(Job job) throws Exception{
		// Null if jobServerStart failed before storing it, and then no row is updated.
		String serialNo = (String) job.getAttribute(SERIALNO);
		if(serialNo!=null){
			Connection conn =null;
			Query q=null;
			try{
				conn = getDBConnection();
				//===================设置任务状态===========================
				String sqlUpdateTask="update  taskserver_run_status  set endtime=:endtime where serialno=:serialno";
				q = conn.createQuery(sqlUpdateTask);
				q.setParameter("serialno", serialNo).setParameter("endtime",  now());
				q.executeUpdate();
				q.close();
			}finally{
				TaskUtil.tryClose(q);
				TaskUtil.tryClose(conn);
			}
		}
	}
	
	/**
	 * 交互定时器，每隔一段时间检查接收到的指令，并执行相应的操作
	 *
	 */
	private final class CmdFetcher extends TimerTask {
		private final Timer t;
		private final TaskServer server;//server引用
		/**
		 * Counts failed polls across runs and is never reset on success; reaching maxErrorCount
		 * cancels the timer for good.
		 */
		int errorCount;//错误次数
		int maxErrorCount=1000;//允许出错的最大次数，超过此数将停止定时器
		private CmdFetcher(Timer t,TaskServer server) {
			this.t = t;
			this.server = server;
		}

		@Override
		public void run() {
			Connection conn = null;
			Query q = null;
			try{
				conn=getDBConnection();
				String sql = "select * from taskserver_run_interact  where isinuse='1'  ";
				q = conn.createQuery(sql);
				List<DataElementSet> list = q.getRecordList();
				q.close();
				//执行指令
				for(DataElementSet cmd:list){
					String jobName = cmd.getString("serverJobName");
					String interactType = cmd.getString("interactType");
					String serialNo= cmd.getString("serialNo");
					ARE.getLog(getClass()).info("收到taskserver_run_interact数据，serverJobName=："+jobName+",interactType="+interactType);
					// Rows naming an unknown job are skipped and left in the table, so they are
					// logged again on every poll.
					if(server.getJobContainer().getJob(jobName)==null){
						ARE.getLog(getClass()).warn("serverJobName不存在："+jobName);
						continue;
					}
					if("break".equals(interactType)){
						server.getJobController().stopJob(jobName);
						ARE.getLog(getClass()).info("定时任务"+jobName+"已执行stop终止操作");
						//中断指令执行后，删除该指令
						String sqlDelete = "delete from taskserver_run_interact where serialno=:serialno";
						q = conn.createQuery(sqlDelete);
						q.setParameter("serialno", serialNo);
						q.executeUpdate();
						q.close();
					}else if("hang".equals(interactType)){
						server.getJobController().pauseJob(jobName);
						ARE.getLog(getClass()).info("定时任务"+jobName+"已执行pause挂起操作");
					}
				}
				
				//挂起或者恢复任务
				for(Job job :server.getJobController().getJobs()){
					if(job.isSuspended()){
						//如果数据库不再发送hang指令，则恢复任务执行
						boolean continueHang=false;
						for(DataElementSet cmd:list){
							String jobName = cmd.getString("serverJobName");
							String interactType = cmd.getString("interactType");
							if(job.getName().equals(jobName)&&"hang".equals(interactType)){
								continueHang=true;
								break;
							}
						}
						if(!continueHang){
							job.getJobController().resumeJob(job);
						}
					}
					
				}
			}catch(Exception e){
				// An exception ends only this poll; the timer keeps firing until the error limit
				// is reached.
				ARE.getLog(getClass()).error("DBTaskServerController轮询线程报错,报错次数"+(++errorCount));
				if(errorCount>=maxErrorCount){
					t.cancel();
					ARE.getLog(getClass()).error("DBTaskServerController轮询线程报错次数超过"+maxErrorCount+",轮询线程终止");
				}
			}finally{
				TaskUtil.tryClose(conn);
				TaskUtil.tryClose(q);
			}
		}
	}
	
	/**
	 * Same timestamp format as DBTaskRecovery's status rows.
	 */
	private String now(){
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public boolean isInteractEnabled() {
		return interactEnabled;
	}

	public void setInteractEnabled(boolean interactEnabled) {
		this.interactEnabled = interactEnabled;
	}

	public long getInteractInterval() {
		return interactInterval;
	}

	public void setInteractInterval(long interactInterval) {
		this.interactInterval = interactInterval;
	}
}
