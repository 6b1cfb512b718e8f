/*
 * Starts a TaskServer with one 100 ms fixed-rate job, configured by are.xml with
 * DBTaskServerController as the server listener. The test then writes rows to
 * taskserver_run_interact over plain JDBC to hang, resume and break the job, and checks the begin
 * and end times in taskserver_run_status. The query and update helpers open a new connection on
 * each call. Server start, job building and run counts come from TaskServerTest.
 */
package com.velvora.task.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.ARE;
import com.velvora.task.loader.XMLTaskLoader;
import com.velvora.task.server.schedule.Job;
import com.velvora.task.server.schedule.JobStatus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DBTaskServerController as the TASK service's global server listener (src/test/resources/serverdb/are.xml),
 * polling taskserver_run_interact every second, on an in-memory H2 database.
 */
class DBTaskServerControllerTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short-lived connections of
	 * query and update, so they all see the controller's data.
	 */
	static final String URL = "jdbc:h2:mem:server;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:task-schema.sql'";

	@BeforeAll
	static void setUp() {
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/server/tasks/*.xml");
		ARE.init(new String[] { "src/test/resources/serverdb/are.xml" });
	}

	static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			// A row whose column is null returns null, which the endtime checks rely on; "no row"
			// is only for an empty result.
			return rs.next() ? rs.getString(1) : "no row";
		}
	}

	static void update(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			c.createStatement().executeUpdate(sql);
		}
	}

	/** Waits for the condition, a few polls of the controller at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 50 checks 100 ms apart give about 5 seconds, some five polls of the controller.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void databaseRowsHangAndBreakTheJob() throws Exception {
		TaskServer server = TaskServerTest.start(TaskServerTest.job("a", "own", "FIXRATE", "MILLISECONDS,0,100"));
		Job a = server.getJobController().getJob("a");
		assertNotNull(query("select begintime from taskserver_run_status where serverJobName='a'"));
		assertNull(query("select endtime from taskserver_run_status where serverJobName='a'"));

		update("insert into taskserver_run_interact (serialNo, serverJobName, interactType, isinuse) values ('1', 'a', 'hang', '1')");
		await(() -> a.getStatus() == JobStatus.SUSPENDED);
		// Counts the runs made so far, so later runs can be told apart; one run may already be
		// under way when the job hangs.
		int hung = TaskServerTest.count("own");
		Thread.sleep(300);
		assertTrue(TaskServerTest.count("own") <= hung + 1, "at most a run already under way");

		// Once the hang row is gone, the job runs again and the count climbs.
		update("delete from taskserver_run_interact");
		await(() -> TaskServerTest.count("own") > hung);

		update("insert into taskserver_run_interact (serialNo, serverJobName, interactType, isinuse) values ('2', 'a', 'break', '1')");
		await(() -> a.getStatus() == JobStatus.TERMINATED);
		// The break row is expected to be removed from the table once it has been acted on.
		await(() -> {
			try {
				return query("select count(*) from taskserver_run_interact").equals("0");
			} catch (Exception e) {
				return false;
			}
		});
		assertNotNull(query("select endtime from taskserver_run_status where serverJobName='a'"));
		server.stop();
	}
}
