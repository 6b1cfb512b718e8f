/*
 * Records the outcome of one group's task in TASK_JOB_GROUP when that task ends. The task's first
 * argument must be the group row, from which jobName and groupNo are taken. A successful exit
 * marks the group 2; any other exit marks it 3 and saves the message the task stored under
 * JOB_ERROR_MESSAGE. Since the dispatcher's poll counts groups in status 0 or 3, a failed group
 * keeps that wait going.
 */
package com.velvora.task.dispatch;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.DBConnectionFactory;
import com.velvora.are.sql.Query;
import com.velvora.task.Task;
import com.velvora.task.TaskConstants;
import com.velvora.task.listener.TaskEventListener;
import com.velvora.task.util.TaskUtil;

import java.util.Date;

public class DBJobExecuteListener implements TaskEventListener {
    /**
     * Task attribute key under which an execute unit can leave its error text; when it is absent,
     * an empty message is saved and a warning is logged.
     */
    public static final String JOB_ERROR_MESSAGE = "JOB_ERROR_MESSAGE";
    private String database = ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);

    @Override
    public void taskStart(Task task) throws Exception {

    }

    @Override
    public void taskEnd(Task task) throws Exception {
        // 分组记录作为任务的第一个参数传入
        DataElementSet groupRecord = (DataElementSet) task.getArgument(0);
        String jobName = groupRecord.getString("jobName");
        String groupNo = groupRecord.getString("groupNo");

        String status = "2"; // 2：执行完成
        String message = "";
        if(!task.isExitSuccessful()) {
            status = "3"; // 3：执行失败
            message = (String) task.getAttribute(JOB_ERROR_MESSAGE); // 读取任务地方设置的错误信息，注意如果ExecuteUnit没有设置的话，则此处应该是null
            if(message == null) {
                ARE.getLog(getClass()).warn("No " + JOB_ERROR_MESSAGE + " when job error happend");
                message = "";
            }
        }

        // Save errors are only logged, so the group keeps its previous status; if that was 0, the
        // dispatcher's poll keeps waiting for it.
        try {
            saveExecuteResult(jobName, groupNo, status, message);
        }
        catch(Exception e) {
            ARE.getLog(getClass()).error("记录DBJob执行结果报错", e);
        }
    }

    // 保存执行结果
    private void saveExecuteResult(String jobName, String groupNo, String status, String message) throws Exception {
        Connection conn = null;
        Query q = null;
        try {
            // A separate connection is opened for each result and closed in finally, independent
            // of the creator's transaction.
            conn = DBConnectionFactory.getConnection(database);

            String sql = "update TASK_JOB_GROUP set status= :status,errorMessage=:errorMessage, endTime=:endTime " +
                    " where jobName=:jobName and groupno=:groupno ";
            q = conn.createQuery(sql)
                    .setParameter("status", status)
                    .setParameter("jobName", jobName)
                    .setParameter("groupno", groupNo)
                    .setParameter("errorMessage", message)
                    .setParameter("endTime", new Date());

            q.executeUpdate();
        }
        finally {
            TaskUtil.tryClose(q);
            TaskUtil.tryClose(conn);
        }
    }

    @Override
    public boolean isTaskController() {
        return true;
    }

    // ------------- getter setter ---------
    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}
