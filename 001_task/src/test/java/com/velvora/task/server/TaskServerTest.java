/*
 * Runs TaskServer as main does, init with a server file and then start, on jobs built from job
 * strings written to temp files. Tick units, run by the jobs, record each start time by task name
 * in starts. Events records the listener calls, and the tests read both through count,
 * meanInterval and the event list. The static state is cleared before each test, and
 * badServerFilesAbortTheStart launches a separate JVM.
 */
package com.velvora.task.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.ARE;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.Task;
import com.velvora.task.TaskContext;
import com.velvora.task.TaskManager;
import com.velvora.task.listener.TaskServerListener;
import com.velvora.task.loader.XMLTaskLoader;
import com.velvora.task.server.schedule.Job;
import com.velvora.task.server.schedule.JobController;
import com.velvora.task.server.schedule.JobStatus;
import com.velvora.task.server.schedule.ScheduleType;
import com.velvora.task.server.schedule.scheduler.BasicScheduler;
import com.velvora.task.server.schedule.scheduler.FixRateScheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TaskServer as main drives it: init from a server file, then start; jobs run the tasks of
 * src/test/resources/server/tasks.
 */
class TaskServerTest {
	/**
	 * Loaded by setUp and also passed to the child JVM that main starts.
	 */
	static final String ARE_FILE = "src/test/resources/server/are.xml";
	/**
	 * Maps task name to the System.nanoTime of each run start; the lists are copy-on-write because
	 * job threads append while the test reads them.
	 */
	static final Map<String, List<Long>> starts = new ConcurrentHashMap<>();
	static final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Stays true only while every run so far passed the check in Tick.
	 */
	static volatile boolean allInSchedule = true;

	/** A unit as a user writes one: notes the start of each run, then sleeps unit.sleep ms. */
	public static class Tick extends ExecuteUnit {
		private long sleep;

		public void setSleep(long sleep) {
			this.sleep = sleep;
		}

		@Override
		public int execute() {
			// Keyed by task name, not job name, so every job running the task own adds to one
			// list.
			starts.computeIfAbsent(getTask().getName(), k -> new CopyOnWriteArrayList<>()).add(System.nanoTime());
			// each run is marked as run in schedule and carries its TaskContext
			allInSchedule &= getTask().isRunInSchedule() && TaskContext.get() != null && TaskContext.get().getRootTask() == getTask();
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				return 2;
			}
			return 1;
		}
	}

	/** The TASK service's global server listener. */
	public static class Events implements TaskServerListener {
		public void serverStart(TaskServer s) {
			events.add("serverStart");
		}

		public void serverStop(TaskServer s) {
			events.add("serverStop");
		}

		public void jobServerStart(Job j) {
			events.add("jobServerStart:" + j.getName());
		}

		public void jobServerStop(Job j) {
			events.add("jobServerStop:" + j.getName());
		}
	}

	/** A scheduler of the user's own, named by its class name: a fixed rate from its parameter. */
	public static class Every extends BasicScheduler {
		/**
		 * Passes only the schedule type; the period comes from the job's schedulerParameter, which
		 * the test checks by its run count.
		 */
		public Every() {
			super(ScheduleType.FIX_RATE);
		}
	}

	@BeforeAll
	static void setUp() {
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/server/tasks/*.xml");
		ARE.init(new String[] { ARE_FILE });
	}

	@BeforeEach
	void clear() {
		starts.clear();
		events.clear();
	}

	/**
	 * Values are quoted with single quotes, so none may contain one.
	 */
	static String job(String name, String task, String scheduler, String parameter) {
		return "<job name='" + name + "' task='" + task + "' scheduler='" + scheduler + "' schedulerParameter='" + parameter + "'/>";
	}

	static Path conf(String jobs) throws Exception {
		Path p = Files.createTempFile("server", ".xml");
		p.toFile().deleteOnExit();
		// Wraps the job elements in the server and jobs elements that init reads.
		return Files.writeString(p, "<server><jobs>" + jobs + "</jobs></server>");
	}

	/**
	 * init must come before start, as in main.
	 */
	static TaskServer start(String jobs) throws Exception {
		TaskServer server = new TaskServer();
		server.init(conf(jobs).toString());
		server.start();
		return server;
	}

	static int count(String task) {
		// 0 for a task that has not run.
		return starts.getOrDefault(task, List.of()).size();
	}

	static double meanInterval(String task) {
		List<Long> s = starts.get(task);
		// Mean gap in nanoseconds between the first and last start, which needs at least two
		// starts; starts at 0, 300e6 and 600e6 give 600e6 / 2 = 300e6.
		return (double) (s.get(s.size() - 1) - s.get(0)) / (s.size() - 1);
	}

	@Test
	void jobsRunOnTheirSchedules() throws Exception {
		// The unit name may be given in Chinese ("毫秒" for milliseconds) and the scheduler name in
		// any case; the last three jobs each have a fault and are skipped.
		TaskServer server = start(job("rate", "rate", "FIXRATE", "MILLISECONDS,0,200")
				+ job("delay", "delay", "fixDelay", "毫秒,0,200")
				+ job("cron", "cron", "CRON", "* * * * *")
				+ job("own", "own", Every.class.getName(), "MILLISECONDS,0,50")
				+ job("broken", "own", "no.such.Scheduler", "")
				+ job("badCron", "own", "CRON", "0 8 * *")
				+ job("badRate", "own", "FIXRATE", "WEEKS,0,1"));
		Thread.sleep(1500);
		server.stop();
		JobController jc = server.getJobController();
		assertNull(jc.getJob("broken"));
		assertNull(jc.getJob("badCron"), "a malformed parameter skips the job");
		assertNull(jc.getJob("badRate"));
		// The jobs left are rate, delay, cron and own.
		assertEquals(4, jc.getJobCount());
		// both tasks run 100 ms: a fixed rate starts every 200 ms, a fixed delay 200 ms after the end
		assertTrue(meanInterval("delay") >= 300e6, "delay " + meanInterval("delay"));
		assertTrue(meanInterval("rate") < meanInterval("delay"));
		assertTrue(count("own") > count("rate"), "the class scheduler got its 50 ms period");
		// "* * * * *" fires once a minute, so a 1.5 s window sees one run.
		assertEquals(1, count("cron"));
		assertTrue(allInSchedule);
		Job rate = jc.getJob("rate");
		assertNotNull(rate.getLastExecuteResult());
		assertEquals("rate", rate.getLastExecuteResult().getName());
		assertEquals(0, rate.getLastExecuteResult().getStatus());
	}

	/** An unknown task, or a root other than server, ends the program with -1. */
	@Test
	void badServerFilesAbortTheStart() throws Exception {
		// The exit status -1 is expected as 255, its low byte.
		assertEquals(-1 & 0xFF, main(conf(job("a", "nosuch", "FIXRATE", "SECONDS,0,1")).toString()));
		// own.xml is a task file, so its root is not server.
		assertEquals(-1 & 0xFF, main("src/test/resources/server/tasks/own.xml"));
	}

	@Test
	void jobControllerPausesResumesAndStops() throws Exception {
		TaskServer server = start(job("a", "own", "FIXRATE", "MILLISECONDS,0,50") + job("b", "rate", "FIXRATE", "MILLISECONDS,0,50"));
		JobController jc = server.getJobController();
		Thread.sleep(300);
		jc.pauseJob("a");
		// Waits out a run that may have been under way at the pause.
		Thread.sleep(100);
		int paused = count("own");
		Thread.sleep(300);
		assertTrue(count("own") <= paused + 1, "at most a run already under way");
		assertEquals(JobStatus.SUSPENDED, jc.getJob("a").getStatus());
		jc.resumeJob("a");
		Thread.sleep(300);
		assertTrue(count("own") > paused);
		jc.stopJob("a");
		Thread.sleep(100);
		int stopped = count("own");
		Thread.sleep(300);
		assertTrue(count("own") <= stopped + 1);
		assertEquals(JobStatus.TERMINATED, jc.getJob("a").getStatus());
		server.stop();
		// Only b sends jobServerStop, at server stop; a, stopped earlier through the controller,
		// sends none.
		assertEquals(Arrays.asList("serverStart", "jobServerStart:a", "jobServerStart:b", "jobServerStop:b", "serverStop"), events);
		// Lets a run of b still under way finish before counting.
		Thread.sleep(150);
		int ended = count("rate");
		Thread.sleep(300);
		assertTrue(count("rate") <= ended + 1);
		assertEquals(JobStatus.TERMINATED, jc.getJob("b").getStatus(), "stopped during a run, it stays stopped");
	}

	/** Jobs added as a list run beside the server file's; a stopped job runs again once started. */
	@Test
	void addedJobsRunAndAStoppedJobStartsAgain() throws Exception {
		TaskServer server = new TaskServer();
		server.init(conf(job("b", "rate", "FIXRATE", "MILLISECONDS,0,50")).toString());
		Task task = TaskManager.getTaskMeta("own").newTask();
		// Marked to run in schedule, as Tick checks.
		task.setRunInSchedule(true);
		JobController jc = server.getJobController();
		// Added before start, so it starts with the file's job b, and its jobServerStart comes
		// first.
		jc.addJobs(List.of(new Job("a", new TaskCommand(task), new FixRateScheduler("MILLISECONDS,0,50"))));
		server.start();
		try {
			Thread.sleep(300);
			assertTrue(count("own") > 1, "a job added with addJobs runs");
			jc.stopJob("a");
			Thread.sleep(100);
			int stopped = count("own");
			jc.startJob("a");
			Thread.sleep(300);
			assertTrue(count("own") > stopped + 1, "started again, it runs again");
			jc.stopJob("b");
			// Restarting a sends a second jobServerStart:a, while stopping b through the
			// controller sends no event.
			assertEquals(Arrays.asList("serverStart", "jobServerStart:a", "jobServerStart:b", "jobServerStart:a"), events, "a, started again, is not stopped");
		} finally {
			server.stop();
		}
	}

	private static int main(String configFile) throws Exception {
		// Starts TaskServer's main in a new JVM with the same java and class path and discards its
		// output; waitFor gives its exit status.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				TaskServer.class.getName(), "are=" + ARE_FILE, "configFile=" + configFile)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
				.directory(new File(".").getAbsoluteFile()).start();
		return p.waitFor();
	}
}
