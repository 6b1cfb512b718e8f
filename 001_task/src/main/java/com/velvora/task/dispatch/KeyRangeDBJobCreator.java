/*
 * Rebuilds one job's work groups in TASK_JOB_GROUP by cutting the key list from dataSql into
 * consecutive ranges of capacity rows each. Inside one transaction it deletes the job's old rows,
 * streams the query's rows through the handler, and calls end() for a final partial range. Each
 * range becomes a row with status 0, a 1-based groupNo, and JSON content holding beginKey and
 * endKey, both inclusive. Only the first column is used, and ranges follow the order in which the
 * query returns rows, so they are contiguous only if dataSql returns keys sorted.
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

public class KeyRangeDBJobCreator  extends ExecuteUnit {
    private String database = ARE.getProperty(TaskConstants.DEFAULT_DATASOURCE);
    private String jobName;
    private String dataSql;
    /**
     * Must be positive: it is used as a modulus in the handler, so 0 throws ArithmeticException on
     * the first row.
     */
    private int capacity; // 每个批量里面包含的记录个数

    public int execute() {
        Connection conn = null;
        try {
            if(database == null) {
                ARE.getLog(getClass()).error("no database");
                return TaskConstants.ES_FAILED;
            }
            if(dataSql == null) {
                ARE.getLog(getClass()).error("no dataSql");
                return TaskConstants.ES_FAILED;
            }

            conn = ARE.getDBConnection(database);
            // Auto-commit is off so the delete and all inserts commit together; any failure is
            // rolled back in the catch, leaving the old groups.
            conn.setAutoCommit(false);

            // Deleting first matters because groupNo restarts at 1 each run and would clash with
            // rows from an earlier run.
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

        try {
            q = conn.createQuery(dataSql);
            RangeGroupHandler handler = new RangeGroupHandler(conn);
            ARE.getLog(getClass()).info("准备开始任务分组" + jobName);

            q.forEach(handler, true);
            // The handler writes a group only when a range fills up, so without this call the rows
            // after the last full range would get no group.
            handler.end();

            ARE.getLog(getClass()).info("任务分组结束(" + jobName + "): group count:" + handler.group + " ,data count:" + handler.count);
        }
        catch(SQLException e) {
            throw e;
        }
        finally {
            TaskUtil.tryClose(q);
        }
    }

    private class RangeGroupHandler implements ResultHandler {
        private int group = 0;
        private int count = 0;

        /**
         * beginKey carries a range's first key until the range closes; currentKey keeps the last
         * key read so end() can close a partial range.
         */
        private String beginKey = "";
        private String endKey = "";
        private String currentKey = "";

        private Connection conn;

        private String sqlInsert = "insert into TASK_JOB_GROUP (JobName,groupNo,Status,groupContent) values(:jobName,:groupNo,:status,:groupContent) ";;

        public RangeGroupHandler(Connection conn) {
            this.conn = conn;
        }

        public void handle(int index, DataElementSet record) throws Exception {
            currentKey = record.getString(0);
            count++;

            // 每个批量的第一条记录
            if((count - 1) % capacity == 0) {
                // Rows 1, capacity+1, 2*capacity+1 and so on open a range: with capacity 3 and
                // keys a to g, rows a, d and g do.
                beginKey = currentKey;
            }
            // Rows capacity, 2*capacity and so on close a range, so with capacity 3, c and f close
            // groups 1 [a,c] and 2 [d,f]. With capacity 1, both checks hold on the same row, and
            // each key forms its own range.
            if(count % capacity == 0) {
                // insert
                group++;
                endKey = currentKey;

                try (Query qInsert = conn.createQuery(sqlInsert)) {
                    qInsert.setParameter("jobName", jobName);
                    qInsert.setParameter("groupNo", group + "");
                    qInsert.setParameter("status", "0");

                    Json json = Json.createObject();
                    json.put("beginKey", beginKey); // [beginKey, endKey]
                    json.put("endKey", endKey);

                    qInsert.setParameter("groupContent", JsonEncoder.encode(json));
                    qInsert.executeUpdate();
                }
                ARE.getLog(this.getClass()).debug("insert job group:" + group);
            }
        }

        public void end() throws SQLException {
            // In the example, g alone becomes group 3 [g,g]. With exactly 6 rows nothing is left
            // over, and with no rows no group is written.
            if(count > 0 && (count % capacity != 0)) {
                // insert
                group++;
                endKey = currentKey;

                try (Query qInsert = conn.createQuery(sqlInsert)) {
                    qInsert.setParameter("jobName", jobName);
                    qInsert.setParameter("groupNo", group + "");
                    qInsert.setParameter("status", "0");

                    Json json = Json.createObject();
                    json.put("beginKey", beginKey); // [beginKey, endKey]
                    json.put("endKey", endKey);

                    qInsert.setParameter("groupContent", JsonEncoder.encode(json));
                    qInsert.executeUpdate();
                }
                ARE.getLog(this.getClass()).debug("insert job group:" + group);
            }
        }
    }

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

    public String getDataSql() {
        return dataSql;
    }

    public void setDataSql(String dataSql) {
        this.dataSql = dataSql;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
