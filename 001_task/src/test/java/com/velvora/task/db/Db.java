package com.velvora.task.db;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The tests' database: data source task on in-memory H2 (src/test/resources/db-are.xml), tasks in src/test/resources/db. */
public final class Db {
	public static final List<String> trail = Collections.synchronizedList(new ArrayList<>());

	private Db() {
	}

	/** A unit as a user writes one: it notes its name and returns its unit.result property. */
	public static class Step extends ExecuteUnit {
		private int result = 1;

		public void setResult(int result) {
			this.result = result;
		}

		@Override
		public int execute() {
			trail.add(getName());
			return result;
		}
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
		trail.clear();
		Map<String, Object> m = new LinkedHashMap<>();
		for (String a : args) {
			m.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		}
		return TaskRunner.runTask(task, m);
	}
}
