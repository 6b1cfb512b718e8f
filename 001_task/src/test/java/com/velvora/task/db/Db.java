package com.velvora.task.db;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;
import com.velvora.task.TaskRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The tests' database: data source task on in-memory H2 (src/test/resources/db-are.xml), tasks in src/test/resources/db. */
final class Db {
	private Db() {
	}

	static void init() {
		ARE.init(new String[] { "src/test/resources/db-are.xml" });
	}

	static int update(String sql) throws Exception {
		try (Connection c = ARE.getDBConnection("task"); Query q = c.createQuery(sql)) {
			return q.executeUpdate();
		}
	}

	static List<DataElementSet> rows(String sql) throws Exception {
		try (Connection c = ARE.getDBConnection("task"); Query q = c.createQuery(sql)) {
			return q.getRecordList();
		}
	}

	static int count(String sql) throws Exception {
		return rows("select count(*) from " + sql).get(0).getInt(0);
	}

	/** Runs the task with name=value arguments. */
	static int run(String task, String... args) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String a : args) {
			m.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		}
		return TaskRunner.runTask(task, m);
	}
}
