/*
 * Rebuilds the work groups of one job in TASK_JOB_GROUP. Within a single transaction it deletes
 * every row for jobName, then runs the configured groupSql and inserts one group row per result
 * row. Each new row gets a 1-based sequential groupNo, status 0, and JSON content holding that
 * result row's first column under bizGroupNo. The inner handler is fed row by row by the query's
 * forEach and writes through the same connection, so its inserts commit or roll back together with
 * the delete. A missing datasource or any exception yields the failed code.
 */
package com.velvora.task.dispatch;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;
import com.velvora.are.sql.ResultHandler;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskConstants;
import com.velvora.task.util.TaskUtil;

import java.sql.SQLException;

public class BizGroupDBJobCreator  extends ExecuteUnit {
    /**
     * Read from the platform's default-datasource property when the object is built; the setter
     * replaces it, and null makes execute fail before any connection is opened.
     */
    private String database = ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);
    private String jobName;
    private String groupSql;

    public int execute() {
        Connection conn = null;
        try {
            if(database == null) {
                ARE.getLog(getClass()).error("no database");
                return TaskConstants.ES_FAILED;
            }

            conn = ARE.getDBConnection(database);
            // With auto-commit off, the delete and every insert form one unit: if any insert
            // throws, the rollback in the catch keeps the job's previous groups.
            conn.setAutoCommit(false);

            // The delete must come first because groupNo restarts at 1 on every run, so rows left
            // from an earlier run would share jobName and groupNo with the new ones.
            deleteOldJobs(conn);

            insertNewJobs(conn);

            conn.commit();
            return TaskConstants.ES_SUCCESSFUL;
        }
        catch(Exception ex) {
            TaskUtil.tryRollback(conn);
            ARE.getLog(getClass()).error(ex);
            return TaskConstants.ES_FAILED;
        }
        finally {
            TaskUtil.tryClose(conn);
        }
    }

    // 删除（旧）任务
    private void deleteOldJobs(Connection conn) throws SQLException {
        String sql = "delete from TASK_JOB_GROUP where jobName=:jobName ";
        int count = conn.createQuery(sql).setParameter("jobName", jobName).executeUpdate();

        ARE.getLog(getClass()).info("delete old jobs(" + jobName + "): " + count);
    }

    // 写入（新）任务
    private void insertNewJobs(Connection conn) throws SQLException {
        Query q = null;
        Query qInsert = null;

        try {
            q = conn.createQuery(groupSql);
            ARE.getLog(getClass()).info("准备开始任务分组" + jobName);

            BizGroupHandler handler = new BizGroupHandler(conn);
            q.forEach(handler, true);

            ARE.getLog(getClass()).info("任务分组结束(" + jobName + "): group count:" + handler.group + " ,data count:" + handler.count);
        }
        catch(SQLException e) {
            throw e;
        }
        finally {
            TaskUtil.tryClose(q);
            TaskUtil.tryClose(qInsert);
        }
    }

    /**
     * Its group counter doubles as the groupNo of the row being written, and because every result
     * row is inserted, count and group always end equal.
     */
    private class BizGroupHandler implements ResultHandler {
        private int group = 0;
        private int count = 0;

        private Connection conn;

        String sqlInsert = "insert into TASK_JOB_GROUP (JobName,groupNo,Status,groupContent) values(:jobName,:groupNo,:status,:groupContent) ";

        public BizGroupHandler(Connection conn) {
            this.conn = conn;
        }

        @Override
        public void handle(int index, DataElementSet record) throws Exception {
            // Only the first column is read and keys are not deduplicated: rows A, B, A become
            // groups 1, 2 and 3 with bizGroupNo A, B and A.
            String key = record.getString(0);
            count++;
            group++;

           //单个集团客户生成一个批量
                try (Query qInsert = conn.createQuery(sqlInsert)) {
                qInsert.setParameter("jobName", jobName);
                qInsert.setParameter("groupNo", group + "");
                qInsert.setParameter("status", "0");

                Json json = Json.createObject();
                json.put("bizGroupNo", key) ;

                qInsert.setParameter("groupContent", JsonEncoder.encode(json));
                qInsert.executeUpdate();
                qInsert.close();

                ARE.getLog(this.getClass()).debug("insert job group:" + group);

            }

        }
    } // end of private class BizGroupHandler



    // ------------------ getter setter ---------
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

    public String getGroupSql() {
        return groupSql;
    }

    public void setGroupSql(String groupSql) {
        this.groupSql = groupSql;
    }
}
