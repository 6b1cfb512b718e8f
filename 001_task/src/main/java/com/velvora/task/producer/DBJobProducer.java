/*
 * Feeds a task pool with work by claiming groups of one job from the TASK_JOB_GROUP table. init
 * adds a listener entry to the pool's task metadata, and open picks the datasource, falling back
 * to a configured default. hasNext first waits until the job's dispatch row no longer counts
 * exactly one status '1' row. It then claims a group into nextSeed, which next() returns and
 * clears, so each next() call should follow a successful hasNext().
 */
package com.velvora.task.producer;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.element.MapDataElementSet;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.DBConnectionFactory;
import com.velvora.are.sql.Query;
import com.velvora.task.TaskConstants;
import com.velvora.task.TaskPool;
import com.velvora.task.TaskPoolProducer;
import com.velvora.task.util.TaskUtil;

import java.util.Date;
import java.util.List;

/**
 * <pre>
 * 数据库Job控制类
 * </pre>
 * 
 */
public class DBJobProducer implements TaskPoolProducer {

	private String database;
	private String jobName;
	private int pollInterval = 30;
	private DataElementSet nextSeed;

	/**
	 * Once set, the dispatch wait is skipped by every later hasNext call on this instance.
	 */
	private boolean distributionDone = false;

	public void init(TaskPool pool) {
		DataElementSet des = new MapDataElementSet();
		des.putElement("listenerClass", "com.velvora.task.dispatch.DBJobExecuteListener");
		pool.getTaskMeta().getListenerMetas().add(des);
	}

	/**
	 * Must run before hasNext, which needs database to get connections.
	 */
	public void open() throws A3Exception {
		if (database == null) {
			database = ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);
		}
		if (database == null) {
			throw new AREException("no database");
		}
	}

	/**
	 * Claims one group of the job with status '0' or '3'. A claim is made by moving the row to
	 * status '1' only while it still has the status just read, so only one consumer succeeds. When
	 * that update matches no row (another consumer claimed it first) and no earlier claimed row
	 * waits for next(), the next unclaimed group is tried.
	 */
	public boolean hasNext() throws A3Exception {
		Connection conn = null;
		Query qry = null;
		try {
			awaitJobDistributionDone();

			conn = DBConnectionFactory.getConnection(database);
			String sql = "select * from TASK_JOB_GROUP where jobName=:jobName and status in('0', '3') ";
			qry = conn.createQuery(sql);
			qry.setParameter("jobName", jobName);
			// Only one candidate row is read. With no ORDER BY, the database decides which group
			// comes first.
			qry.setMaxRows(1);
			List<DataElementSet> list = qry.getRecordList();
			if (list.size() == 0) {
				ARE.getLog(getClass()).info("任务" + jobName + "的所有分组号都已被领取处理，DBJobProducer即将结束");
				return false;
			}
			DataElementSet des = list.get(0);
			// Shadows the field, but holds the same value because the select filters on it.
			String jobName = des.getString("jobName");
			String groupNo = des.getString("groupNo");
			String status = des.getString("status");

			// 当前线程对其加锁
			String ip = TaskUtil.getLocalIpDescribe();

			// The CASE makes a first claim record 0, and each later claim of the same row add one,
			// for example a row at 0 reclaimed from '3' records 1.
			String sqlUpdate = "update TASK_JOB_GROUP set status= :status,"
					+ "errorMessage=:errorMessage,"
					+ "consumerIp=:consumerIp,"
					+ "beginTime=:beginTime,"
					+ "retrycount= CASE WHEN retrycount is NULL THEN 0 ELSE retrycount+1 end "
					+ " where jobName=:jobName and groupno=:groupno and status=:oldStatus";
			int updateCount = conn.createQuery(sqlUpdate).setParameter("status", "1")
					.setParameter("jobName", jobName)
					.setParameter("groupno", groupNo)
					.setParameter("oldStatus", status)
					.setParameter("errorMessage", "")
					.setParameter("consumerIp", ip)
					.setParameter("beginTime", new Date())
					.executeUpdate();

			if (updateCount > 0) {
				nextSeed = des;
			}
			else if (nextSeed == null) {
				// Each lost race re-queries through recursion, so stack depth grows with the
				// number of consecutive lost claims.
				return hasNext();
			}
			// A failed update with an unconsumed earlier row still in nextSeed reports true for
			// that earlier row.
			return nextSeed != null;
		}
		catch (Exception ex) {
			// Any failure, including an interrupted sleep during the wait, surfaces as
			// AREException.
			throw new AREException("polling db error", ex);
		}
		finally {
			// A recursive call opens its own connection, so this one stays open until the
			// recursion returns.
			TaskUtil.tryClose(qry);
			TaskUtil.tryClose(conn);
		}
	}

	private void awaitJobDistributionDone() throws Exception {
		if (distributionDone) {
			return;
		}
		int totalAwait = 0;
		while (true) {
			Connection conn = null;
			Query q = null;
			int count = 0;
			try {
				conn = ARE.getDBConnection(database);
				String sql = "select count(0) from TASK_JOB_DISPATCH where jobName=:jobName and status='1' " +
						" ";
				q = conn.createQuery(sql).setParameter("jobName", jobName);
				count = q.getRecordList().get(0).getInt(0);
			}
			finally {
				TaskUtil.tryClose(q);
				TaskUtil.tryClose(conn);
			}
			// Only a count of exactly 1 keeps waiting; 0 or any larger count ends the wait.
			if (count != 1) {
				break;
			}
			int interval = pollInterval;
			ARE.getLog(getClass()).info("awaitJobDistributionDone，等待" + interval + "秒钟" + "(之前已累计等待了" + totalAwait + "秒)" + "，jobName="
					+ jobName);
			// The interval is in seconds, so the default 30 sleeps 30000 ms, and the logged total
			// reads 0, then 30, then 60.
			Thread.sleep(interval * 1000);
			totalAwait += interval;
		}

		distributionDone = true;
	}

	public DataElementSet next() throws A3Exception {
		DataElementSet result = nextSeed;
		nextSeed = null;
		return result;
	}

	/**
	 * Nothing to release, because hasNext and the wait loop close their connections on each call.
	 */
	public void close() throws A3Exception {
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

}
