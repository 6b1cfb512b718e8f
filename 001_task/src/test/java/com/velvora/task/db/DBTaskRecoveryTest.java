/*
 * Runs tasks under the database test configuration, where recovery rows are kept. The tests read
 * task_run_status, task_run_history and task_run_interact directly, and use Db.trail to see which
 * units ran. init sets BizDate, the value the history query matches as inputdate.
 */
package com.velvora.task.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElementSet;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DBTaskRecovery as a task listener keeps run status in task_run_status. */
class DBTaskRecoveryTest {
	@BeforeAll
	static void init() {
		Db.init();
		ARE.setProperty("BizDate", "2026/12/17");
	}

	@Test
	void failedRunIsRecoveredFromTheDatabase() throws Exception {
		// Counted before the run because history rows written by other tests remain in the table.
		int history = Db.count("task_run_history where inputdate='2026/12/17' and taskname='recover'");
		assertEquals(1002, Db.run("recover", "b=2"));
		List<DataElementSet> rows = Db.rows("select * from task_run_status where taskname='recover' order by statusType, unitname");
		// The task and b are at status 2 and a at 1; the failing run ends after b.
		assertEquals("task/2,unit a/1,unit b/2", String.join(",",
				rows.stream().map(r -> r.getString("statusType") + (r.getString("unitName") == null ? "" : " " + r.getString("unitName")) + "/" + r.getString("status")).toList()));
		for (DataElementSet r : rows) {
			assertNotNull(r.getString("beginTime"));
			assertNotNull(r.getString("endTime"));
		}
		// Three new history rows, one for each status row.
		assertEquals(history + 3, Db.count("task_run_history where inputdate='2026/12/17' and taskname='recover'"));

		// the next run starts at the failed unit; success clears the status rows
		assertEquals(0, Db.run("recover", "b=1"));
		assertEquals(List.of("b", "c"), Db.trail);
		assertEquals(0, Db.count("task_run_status where taskname='recover'"));

		// a failed parallel run's next run skips the units that succeeded
		assertNotEquals(0, Db.run("parallel", "b=2"));
		assertEquals(0, Db.run("parallel", "b=1"));
		assertEquals(List.of("b"), Db.trail);
	}

	@Test
	void breakRowStopsTheTaskOnce() throws Exception {
		Db.update("insert into task_run_interact(taskName,unitName,isinuse,interactType) values('recover','b','1','break')");
		// A break row on b stops the run after a. The row is then deleted, so the next run goes
		// through all three units.
		Db.run("recover", "b=1");
		assertEquals(List.of("a"), Db.trail);
		assertEquals(0, Db.count("task_run_interact where interactType='break'"));
		assertEquals(0, Db.run("recover", "b=1"));
		assertEquals(List.of("a", "b", "c"), Db.trail);
	}

	@Test
	void hangRowHoldsTheUnitWhileInUse() throws Exception {
		Db.update("insert into task_run_interact(taskName,unitName,isinuse,interactType) values('hang','b','1','hang')");
		Thread t = new Thread(() -> Db.run("hang"));
		t.start();
		long end = System.currentTimeMillis() + 10000;
		while (Db.trail.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
		Thread.sleep(1500);
		// After 1.5 more seconds, b still hasn't run while its row has isinuse 1.
		assertEquals(List.of("a"), Db.trail);
		// Setting isinuse to 0 releases b, and the task finishes.
		Db.update("update task_run_interact set isinuse='0'");
		t.join(10000);
		assertEquals(List.of("a", "b"), Db.trail);
	}

	/** The recovery start unit is the unit of the failed row, whoever wrote it. */
	@Test
	void recoveryStartsAtTheFailedUnitRow() throws Exception {
		// A failed row for c makes the next run start at c alone. A row for a with status 1
		// doesn't change the start, so a, b and c all run.
		Db.update("insert into task_run_status(serialno,statusType,taskname,unitname,status) values('x1','unit','recover','c','2')");
		assertEquals(0, Db.run("recover", "b=1"));
		assertEquals(List.of("c"), Db.trail);
		Db.update("insert into task_run_status(serialno,statusType,taskname,unitname,status) values('x2','unit','recover','a','1')");
		assertEquals(0, Db.run("recover", "b=1"));
		assertEquals(List.of("a", "b", "c"), Db.trail);
	}
}
