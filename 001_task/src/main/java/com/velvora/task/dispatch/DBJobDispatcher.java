/*
 * Uses the TASK_JOB_DISPATCH row for jobName as a database lock, so that per run one node builds
 * the job's groups and then waits for them to finish. The row's status is 1 while groups are being
 * created and 2 while they run; any other value counts as free, and 0 is written on release.
 * execute either inserts the row or moves it from the status it just read to 1 with a conditional
 * update. Only a node whose insert or update touched a row runs the configured creator unit. On
 * success that node sets status 2 and registers a task-end listener, which polls TASK_JOB_GROUP
 * until no group is waiting or failed, then writes status 0 and the business date.
 */
package com.velvora.task.dispatch;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.StringX;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.Task;
import com.velvora.task.TaskConstants;
import com.velvora.task.listener.TaskEventListener;
import com.velvora.task.util.TaskUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DBJobDispatcher  extends ExecuteUnit {
    private String database = ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);
    private String jobName;
    /**
     * Built by reflection in initJobCreator on every execute from the unit.jobCreator property,
     * and handed this unit's properties through transferProperties.
     */
    private ExecuteUnit jobCreator;
    /**
     * Seconds between completion polls; awaitAllGroupsDone multiplies it by 1000, so the default
     * 60 becomes a 60000 ms sleep.
     */
    private int checkInterval = 60; // 默认60秒检查一次完成情况

    /**
     * When false, a run whose business date equals the bizDate stored by the last finished
     * dispatch returns the failed code instead of dispatching again.
     */
    private boolean recoveryAllowed = true;
    public int execute() {
        Connection conn = null;
        Query q = null;
        Query qUpdate = null;
        try {

            // Runs before any database access, so a missing or wrong creator class fails the run
            // through the outer catch without touching the dispatch row.
            initJobCreator();

            // 本机信息
            String ip = TaskUtil.getLocalIpDescribe();

            // 数据库连接
            conn = ARE.getDBConnection(database);
            // sql
            String sql = "select jobName,status,bizDate from TASK_JOB_DISPATCH where jobName=:jobName ";
            q = conn.createQuery(sql);
            q.setParameter("jobName", jobName);
            List<DataElementSet> recordList = q.getRecordList();

            boolean getLock = false;
            // With no row, the insert itself is the lock: if it throws, the exception is only
            // traced and getLock stays false, so this node returns success without dispatching.
            if (recordList == null || recordList.size() == 0) {
                ARE.getLog(this.getClass()).info("任务"+jobName+"在"+"TASK_JOB_DISPATCH"+"中不存在，准备插入新记录");
                String sqlInsert = "insert into TASK_JOB_DISPATCH( jobName,status,dispatcherIp,beginTime) " +
                        "values (:jobName ,:status ,:ip,:beginTime) ";
                Query qInsert = null;
                try {
                    qInsert = conn.createQuery(sqlInsert);
                    qInsert.setParameter("jobName", jobName);
                    qInsert.setParameter("status", "1");
                    qInsert.setParameter("ip", ip);
                    qInsert.setParameter("beginTime", new Date());
                    int count = qInsert.executeUpdate();
                    if (count > 0) {
                        getLock = true;
                    }
                }
                catch(Exception e) {
                    ARE.getLog(getClass()).trace(e.getMessage());
                }
                finally {
                    TaskUtil.tryClose(qInsert);
                }
            }
            else {
                DataElementSet record = recordList.get(0);
                // bizDate is written only after every group finished. Equality compares exact
                // instants, so a stored midnight date matches getBizDate's midnight date for the
                // same day. A null bizDateInDb never matches, and dispatch goes on.
                Date bizDateInDb = record.getDate("bizDate");
                String statusInDb = record.getString("status");
                // A run that finds the job held takes no lock and does no work, but still reports
                // success.
                if ("1".equals(statusInDb) || "2".equals(statusInDb)) {
                    // 已经开始或完成就不再重复执行
                    return TaskConstants.ES_SUCCESSFUL;
                }

                // 状态不是1或2时才能走到这里
                //如果时间范围内 表示已经执行
                if(getBizDate().equals(bizDateInDb)){
                    if(recoveryAllowed) {
                        ARE.getLog(this.getClass()).info("任务"+jobName+"准备重跑，bizDate="+bizDateInDb);
                    }else{
                        ARE.getLog(this.getClass()).info("任务"+jobName+"不允许重跑，bizDate="+bizDateInDb+"，不做任务分发操作");
                        return TaskConstants.ES_FAILED;
                    }
                }
                //开始执行任务状态 置为1
                String sqlUpdate = "update TASK_JOB_DISPATCH set status='1',beginTime=:beginTime,dispatcherIp=:ip " +
                        "where jobName=:jobName and status=:status  ";
                qUpdate = conn.createQuery(sqlUpdate);
                qUpdate.setParameter("jobName", jobName);
                // Because the WHERE clause matches the status just read, a node that changed the
                // row after the select makes count 0 here, and this node does not dispatch.
                qUpdate.setParameter("status", statusInDb);  // Use Compare-and-Swap(CAS)
                qUpdate.setParameter("ip", ip);
                qUpdate.setParameter("beginTime", new Date());

                int count = qUpdate.executeUpdate();
                qUpdate.close();
                if (count > 0) {
                    getLock = true;
                }
            }


            // 获取锁，执行后续操作
            if(getLock) {
                ARE.getLog(getClass()).info("拿到" + jobName + "的分发锁，准备分发");

                // Status 2 (waiting) only when the creator succeeded; when it fails, status 0 releases
                // the lock without recording bizDate, and the run fails with 2.
                boolean created = jobCreator.execute() != TaskConstants.ES_FAILED;

                String sqlUpdate = "update TASK_JOB_DISPATCH set status=:status,endTime=:endTime  where jobName=:jobName   ";
                qUpdate = conn.createQuery(sqlUpdate);
                qUpdate.setParameter("status", created ? "2" : "0");
                qUpdate.setParameter("jobName", jobName);
                qUpdate.setParameter("endTime", new Date() );
                qUpdate.executeUpdate();
                qUpdate.close();
                if (!created) {
                    return TaskConstants.ES_FAILED;
                }

                // 注册监听，任务结束时检查完成情况
                getTask().addListener(new TaskEventListener() {
                    public void taskStart(Task task) throws Exception { }
                    public void taskEnd(Task task) throws Exception {
                        // 阻塞等待任务完成
                        awaitAllGroupsDone();
                    }
                    public boolean isTaskController() {
                        return true;
                    }
                });
            }

            // Also reached when no lock was obtained, so a node that lost the lock ends as
            // successful.
            return TaskConstants.ES_SUCCESSFUL;
        }
        catch(Exception ex) {
            ARE.getLog(getClass()).error(ex);
            return TaskConstants.ES_FAILED;
        }
        finally {
            TaskUtil.tryClose(q);
            TaskUtil.tryClose(qUpdate);
            TaskUtil.tryClose(conn);
        }
    }


    // 定时检测任务完成情况
    private void awaitAllGroupsDone() {
        // Groups in status 3 count as unfinished, so the wait also lasts until every failed group
        // is rerun and marked 2.
        try {
            int totalAwait = 0;

            while (true) {
                // A fresh connection per poll, closed before sleeping, so none is held during the
                // wait; a poll that fails counts as not done, and the next one comes after
                // checkInterval.
                Connection conn = null;
                Query q = null;

                int count = 1;

                try {
                    conn = ARE.getDBConnection(database);
                    // 0：待执行 , 3：执行失败
                    String sql = "select count(0) from TASK_JOB_GROUP where jobName=:jobName and status in('0', '3') ";
                    // 为空则执行完成
                    q = conn.createQuery(sql);
                    q.setParameter("jobName", jobName);
                    // If no group row exists for jobName, count(0) is 0 and the loop ends on the
                    // first poll.
                    count = q.getRecordList().get(0).getInt(0);
                } catch (Exception e) {
                    ARE.getLog(this.getClass()).error("awaitAllGroupsDone error", e);
                } finally {
                    TaskUtil.tryClose(q);
                    TaskUtil.tryClose(conn);
                }

                if (count <= 0) {
                    // 全部完成才退出
                    break;
                }

                ARE.getLog(getClass()).info("任务分发完成后等待所有任务完成，等待" + checkInterval + "秒钟(之前已累计等待了" + totalAwait + "秒)，jobName=" + jobName);
                // Total waiting has no limit; totalAwait is used only in the log message.
                Thread.sleep(checkInterval * 1000);
                totalAwait += checkInterval;
            }
            ARE.getLog(getClass()).info("所有分组任务均已完成jobNam=" + jobName);

            Connection conn = null;
            Query q = null;

            try {
                conn = ARE.getDBConnection(database);
                // Status 0 frees the row for the next run, and the bizDate stored here is what
                // execute compares against when recoveryAllowed is false.
                String sql = "update TASK_JOB_DISPATCH set status=:status, bizDate=:bizDate,endTime=:endTime " +
                        "where jobName=:jobName  ";
                q = conn.createQuery(sql);
                q.setParameter("status", "0");
                q.setParameter("jobName", jobName);

                q.setParameter("bizDate", getBizDate());
                q.setParameter("endTime", new Date());

                q.executeUpdate();
            } finally {
                TaskUtil.tryClose(q);
                TaskUtil.tryClose(conn);
            }
        } catch (Exception e) {
            // An error of the final update (or an interrupted sleep) is only logged; the status then
            // stays 2 and later runs skip until the row is changed.
            ARE.getLog(this.getClass()).error("awaitAllGroupsDone error", e);
        }
    }

    private void initJobCreator() throws Exception {
        String jobCreatorClass = getProperty("unit.jobCreator");
        // newInstance needs an accessible no-argument constructor, and the cast throws
        // ClassCastException unless the class extends ExecuteUnit; a missing property makes
        // Class.forName throw.
        jobCreator = (ExecuteUnit) Class.forName(jobCreatorClass).newInstance();
        transferProperties(jobCreator); // 传递属性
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


    /**
     * 若配置了bizDate属性，则使用bizDate属性，bizDate可以使用系统参数，如<property name="bizDate">${CBOD.bizDate}</property>
     * 若没有配置bizDate属性，则尝试读取系统日期
     * @return 业务日期
     */
    private Date getBizDate(){
        String bizd = getTask().getProperty("bizDate");
        // The task's bizDate property wins when it is non-empty and is parsed by
        // StringX.parseDate; otherwise today's date is used.
        if(!StringX.isEmpty(bizd)){
            return StringX.parseDate(bizd);
        }
        //bizDate配置不存在，则取系统日期
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        // Formatting to yyyyMMdd and parsing back drops the time of day, so runs at 09:00 and
        // 14:30 on one day yield equal Dates, as the equality check in execute needs.
        String str=sdf.format(new Date());
        try {
            return sdf.parse(str);
        } catch (ParseException e) {
            // Unreachable in practice, since the string was just produced by the same formatter.
            throw new RuntimeException("never");
        }
    }

    public int getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(int checkInterval) {
        this.checkInterval = checkInterval;
    }

    /**
     * 获取当日是否允许重复执行
     * @return true:当天允许重复执行，false:当天只能执行一次
     */
    public boolean isRecoveryAllowed() {
        return recoveryAllowed;
    }

    /**设置是否允许当日重复执行
     * @param recoveryAllowed  true:当天允许重复执行， false:当天只能执行一次
     */
    public void setRecoveryAllowed(boolean recoveryAllowed) {
        this.recoveryAllowed = recoveryAllowed;
    }
}
