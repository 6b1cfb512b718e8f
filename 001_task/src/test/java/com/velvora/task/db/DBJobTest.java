/*
 * Drives DB job distribution on the test database. A dispatcher task, run on its own thread,
 * splits business data into TASK_JOB_GROUP rows and waits, while pooled runs of DBJobProducer
 * claim those groups and run Work on each. The tests watch the statuses in TASK_JOB_DISPATCH and
 * TASK_JOB_GROUP and the shared Db.trail. init creates and fills the biz and job_keys tables once.
 */
package com.velvora.task.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velvora.are.lang.DataElementSet;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskRunner;
import com.velvora.task.dispatch.DBJobExecuteListener;
import com.velvora.task.producer.DBJobProducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DB job distribution: a dispatcher task fills TASK_JOB_GROUP, pools of DBJobProducer run the groups. */
class DBJobTest {
	/** Runs a group; the group of C03 fails on its first run. */
	public static class Work extends ExecuteUnit {
		@Override
		public int execute() {
			// The task's first argument is the claimed group row. The trail gets
			// groupNo:status:errorMessage, for example 3:0:null on a first claim.
			DataElementSet g = (DataElementSet) getTaskArgument(0);
			Db.trail.add(g.getString("groupNo") + ":" + g.getString("status") + ":" + g.getString("errorMessage"));
			// A first claim carries status 0, and a retry carries status 3 with the stored
			// message, as the expected entries 3:0:null and then 3:3:bad C03 show. So only the
			// first C03 run fails.
			if (g.getString("groupContent").contains("C03") && "0".equals(g.getString("status"))) {
				// This message ends up in the group row, which is why the retry reads it as
				// errorMessage.
				setTaskAttribute(DBJobExecuteListener.JOB_ERROR_MESSAGE, "bad C03");
				return 2;
			}
			return 1;
		}
	}

	@BeforeAll
	static void init() throws Exception {
		Db.init();
		Db.update("create table biz(code varchar(9))");
		Db.update("insert into biz values ('C03'),('A01'),('A02')");
		Db.update("create table job_keys(id int)");
		Db.update("insert into job_keys values (1),(2),(3),(4),(5),(6),(7)");
	}

	@Test
	void groupsAreDispatchedAndRunOnce() throws Exception {
		// A one-element array lets the lambda hand back the dispatcher's result.
		int[] dispatched = { -1 };
		Thread dispatcher = new Thread(() -> dispatched[0] = Db.run("dispatchBiz"));
		dispatcher.start();
		// Polls until some dispatch row has status 2, or until 30 seconds pass.
		long end = System.currentTimeMillis() + 30000;
		while (Db.count("TASK_JOB_DISPATCH where status='2'") == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
		// a failed group is claimed again, by the same pool or by the next run
		while (dispatcher.isAlive() && System.currentTimeMillis() < end) {
			// Keeps running execBiz until the dispatcher thread ends or the deadline passes. A
			// group that failed in one pass is picked up again in a later one.
			assertEquals(0, TaskRunner.run("execBiz"));
			dispatcher.join(3000);
		}
		assertEquals(0, dispatched[0]);
		assertEquals(List.of("1:0:null", "2:0:null", "3:0:null", "3:3:bad C03"), Db.trail.stream().sorted().toList());
		// All three groups end at status 2. Only C03 has retrycount 1, because it failed once.
		assertEquals("1:2:0:{\"bizGroupNo\":\"A01\"},2:2:0:{\"bizGroupNo\":\"A02\"},3:2:1:{\"bizGroupNo\":\"C03\"}",
				String.join(",", Db.rows("select groupNo,status,retrycount,groupContent from TASK_JOB_GROUP where jobName='bizJob' order by groupNo")
						.stream().map(r -> r.getString(0) + ":" + r.getString(1) + ":" + r.getString(2) + ":" + r.getString(3)).toList()));
		// After success the dispatch row is back at status 0, now with the business date set.
		assertEquals(1, Db.count("TASK_JOB_DISPATCH where jobName='bizJob' and status='0' and bizDate=DATE '2026-12-17'"));
		// the same business date again, recovery not allowed
		assertEquals(1002, Db.run("dispatchBiz"));
	}

	/** A failed creator frees the job without its business date; a failed poll does not end the wait. */
	@Test
	void failuresLeaveTheDispatchFree() throws Exception {
		Db.update("insert into TASK_JOB_GROUP(jobName,groupNo,status) values('keyJob','1','2')");
		// n=x is not a number, so creating the groups fails and the run returns 1002.
		assertEquals(1002, Db.run("dispatchKeys", "n=x"));
		assertEquals(1, Db.count("TASK_JOB_DISPATCH where jobName='keyJob' and status='0' and bizDate is null"));
		int[] dispatched = { -1 };
		Thread dispatcher = new Thread(() -> dispatched[0] = Db.run("dispatchKeys", "n=7"));
		dispatcher.start();
		long end = System.currentTimeMillis() + 30000;
		while (Db.count("TASK_JOB_DISPATCH where status='2'") == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
		// For 1.5 seconds the status column has another name, so the dispatcher's polls fail in
		// that window. The dispatcher must keep waiting rather than end.
		Db.update("alter table TASK_JOB_GROUP alter column status rename to s");
		Thread.sleep(1500);
		Db.update("alter table TASK_JOB_GROUP alter column s rename to status");
		// Seven keys produced three groups, and marking them all finished lets the dispatcher end
		// with 0.
		assertEquals(3, Db.update("update TASK_JOB_GROUP set status='2' where jobName='keyJob'"));
		dispatcher.join(30000);
		assertEquals(0, dispatched[0]);
		assertEquals(1, Db.count("TASK_JOB_DISPATCH where jobName='keyJob' and status='0' and bizDate=DATE '2026-12-17'"));
	}

	/** Groups of capacity keys in key order, the last one partial; no keys, no group. */
	@Test
	void keyRangeGroupBoundaries() throws Exception {
		// Each case pairs a key count with its expected ranges. Seven keys give 1-3,4-6,7-7, and
		// zero keys give no rows, so the joined string is empty.
		String[][] cases = { { "7", "1-3,4-6,7-7" }, { "6", "1-3,4-6" }, { "1", "1-1" }, { "0", "" } };
		for (String[] c : cases) {
			assertEquals(0, Db.run("ranges", "n=" + c[0]));
			// The regex reduces each groupContent JSON to beginKey-endKey.
			assertEquals(c[1], String.join(",", Db.rows("select groupContent from TASK_JOB_GROUP where jobName='rangeJob' order by groupNo")
					.stream().map(r -> r.getString(0).replaceAll(".*\"beginKey\":\"(\\d+)\".*\"endKey\":\"(\\d+)\".*", "$1-$2")).toList()), c[0]);
		}
	}

	/** Two producers polling the same job: every group is claimed once; a failed group is claimed again. */
	@Test
	void aGroupIsClaimedOnce() throws Exception {
		// Thirty free groups give the two producers enough work to contend over.
		for (int i = 1; i <= 30; i++) {
			Db.update("insert into TASK_JOB_GROUP(jobName,groupNo,status) values('casJob','" + i + "','0')");
		}
		List<String> claimed = Collections.synchronizedList(new ArrayList<>());
		List<Thread> threads = new ArrayList<>();
		for (int t = 0; t < 2; t++) {
			threads.add(new Thread(() -> {
				try {
					DBJobProducer p = new DBJobProducer();
					p.setJobName("casJob");
					p.open();
					while (p.hasNext()) claimed.add(((DataElementSet) p.next()).getString("groupNo"));
				} catch (Exception e) {
					claimed.add(e.toString());
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread t : threads) t.join(30000);
		assertEquals(30, claimed.size());
		// Thirty distinct entries mean that no group number was returned twice.
		assertEquals(30, new HashSet<>(claimed).size());
		// Every claimed row has moved to status 1 and kept retrycount 0.
		assertEquals(30, Db.count("TASK_JOB_GROUP where jobName='casJob' and status='1' and retrycount=0"));

		// Status 3 marks group 5 as failed. A new producer then claims only that group and raises
		// its retrycount to 1.
		Db.update("update TASK_JOB_GROUP set status='3' where jobName='casJob' and groupNo='5'");
		DBJobProducer p = new DBJobProducer();
		p.setJobName("casJob");
		p.open();
		assertEquals("5", p.hasNext() ? ((DataElementSet) p.next()).getString("groupNo") : null);
		assertFalse(p.hasNext());
		assertEquals(1, Db.count("TASK_JOB_GROUP where jobName='casJob' and groupNo='5' and status='1' and retrycount=1"));
	}
}
