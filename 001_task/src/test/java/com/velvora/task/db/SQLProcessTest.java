/*
 * Tests the sql unit run through Db: a script with a comment line and a statement that spans
 * lines, then a script whose middle statement fails under each onError action. Both tests share
 * the database that Db.init prepares once.
 */
package com.velvora.task.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQLProcess unit runs a script on task.datasource. */
class SQLProcessTest {
	/**
	 * The middle insert names a table that does not exist, so the rows left (1, 2, both or none)
	 * show what each action kept.
	 */
	static final String BAD = "insert into t_sql values(1);\ninsert into no_such_table values(9);\ninsert into t_sql values(2);";

	@BeforeAll
	static void init() {
		Db.init();
	}

	@Test
	void scriptRunsOnTheDatabase() throws Exception {
		// The comment line holds a semicolon yet is not run, and the insert split over a newline
		// still counts as one statement; the count of 2 proves both.
		String script = "create table t_ok(id int);\n-- a comment line; not run\ninsert into t_ok\n values(1);\ninsert into t_ok values(2);\n";
		assertEquals(0, Db.run("sql", "script=" + script, "onError="));
		assertEquals(2, Db.count("t_ok"));
		// A script of only blanks gives 1002, the same status as a failing statement.
		assertEquals(1002, Db.run("sql", "script= \n", "onError="));
	}

	/** A failing statement fails the unit (2); the action decides which statements stay. */
	@Test
	void failingStatementUnderEachOnErrorAction() throws Exception {
		Db.update("create table t_sql(id int)");
		// Each pair is an onError value and the ids expected to stay, joined by commas; "" leaves
		// none, "1,2" keeps both good inserts.
		String[][] cases = { { "", "" }, { "ROLLBACK_BREAK", "" }, { "BREAK", "1" }, { "COMMIT_BREAK", "1" },
				{ "CONTINUE", "1,2" }, { "COMMIT_CONTINUE", "1,2" }, { "ROLLBACK_CONTINUE", "2" } };
		for (String[] c : cases) {
			// t_sql is shared by all cases, so it is emptied before each one.
			Db.update("delete from t_sql");
			assertEquals(1002, Db.run("sql", "script=" + BAD, "onError=" + c[0]), c[0]);
			assertEquals(c[1], String.join(",", Db.rows("select id from t_sql order by id").stream().map(r -> r.getString(0)).toList()), c[0]);
		}
	}
}
