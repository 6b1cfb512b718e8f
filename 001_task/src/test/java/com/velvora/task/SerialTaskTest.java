/*
 * Runs serial tasks whose unit results come from arguments, then checks the order of the units
 * reached and the returned status. The units append to Db.trail, which is shared with the database
 * tests; run clears it and passes the init, load and close results as string arguments. main
 * starts the program in a separate JVM to read real exit codes.
 */
package com.velvora.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvora.are.ARE;
import com.velvora.task.db.Db;
import com.velvora.task.loader.XMLTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Serial tasks loaded from src/test/resources/task by TaskManager and run by TaskRunner.
 */
class SerialTaskTest {
	static final String TASK_FILES = "src/test/resources/task/*.xml";
	/**
	 * This is the same list object as Db.trail, so the units of these task files record into it.
	 */
	static final List<String> trail = Db.trail;

	@BeforeAll
	static void loadTasks() {
		ARE.setProperty(XMLTaskLoader.TASK_FILES, TASK_FILES);
	}

	private static int run(String task, int init, int load, int close) {
		trail.clear();
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("initResult", String.valueOf(init));
		args.put("loadResult", String.valueOf(load));
		args.put("closeResult", String.valueOf(close));
		return TaskRunner.runTask(task, args);
	}

	@Test
	void routeMapFollowsTheUnitStatus() {
		// load returning 2 routes through repair, while 3 goes straight to report just as 1 does.
		// load returning 9 skips report and the task returns 1009, yet close still runs.
		assertEquals(0, run("serial", 1, 1, 1));
		assertEquals(Arrays.asList("init", "load", "report", "close"), trail);
		assertEquals(0, run("serial", 1, 2, 1));
		assertEquals(Arrays.asList("init", "load", "repair", "report", "close"), trail);
		assertEquals(0, run("serial", 1, 3, 1));
		assertEquals(Arrays.asList("init", "load", "report", "close"), trail);
		assertEquals(1009, run("serial", 1, 9, 1));
		assertEquals(Arrays.asList("init", "load", "close"), trail);
	}

	@Test
	void routeTableFollowsTheUnitStatus() {
		// The table form has no init or close in its trail. A load that returns 5 ends the task
		// with 1005.
		assertEquals(0, run("serialTable", 1, 2, 1));
		assertEquals(Arrays.asList("load", "repair", "report"), trail);
		assertEquals(0, run("serialTable", 1, 3, 1));
		assertEquals(Arrays.asList("load", "report"), trail);
		assertEquals(1005, run("serialTable", 1, 5, 1));
	}

	@Test
	void failedSetupOrTeardownFailsTheTask() {
		// A failing init stops the task before load and returns 2. A close that returns 3 also
		// gives 2, after every unit has run.
		assertEquals(2, run("serial", 2, 1, 1));
		assertEquals(Arrays.asList("init"), trail);
		assertEquals(2, run("serial", 1, 1, 3));
		assertEquals(Arrays.asList("init", "load", "report", "close"), trail);
	}

	@Test
	void routeStatusesParseByNameOrNumber() throws Exception {
		// Status names match in any case and numbers are accepted. RUNNING and negative numbers
		// are rejected when the route is added.
		RouteMap rm = new RouteMap();
		rm.addRoute("a", "unexecute", "u");
		rm.addRoute("a", "Successful", "s");
		rm.addRoute("a", "FAILED", "f");
		rm.addRoute("a", "warning", "w");
		rm.addRoute("a", "9", "x");
		assertEquals(Arrays.asList("u", "s", "f", "w", "x"),
				Arrays.asList(rm.findNext("a", 0), rm.findNext("a", 1), rm.findNext("a", 2), rm.findNext("a", 3), rm.findNext("a", 9)));
		assertThrows(Exception.class, () -> rm.addRoute("a", "RUNNING", "r"));
		assertThrows(Exception.class, () -> rm.addRoute("a", "-1", "r"));
	}

	/** The program as a user starts it: arguments reach the units, the exit code is the task's. */
	@Test
	void commandLineExitCodes() throws Exception {
		// the system keeps the low 8 bits of System.exit(1009)
		assertEquals(1009 & 0xFF, main("run=serial", "initResult=1", "loadResult=9", "closeResult=1"));
		// An unknown task gives exit code 1, and a missing run= argument gives exit code 2.
		assertEquals(1, main("run=nosuch"));
		assertEquals(2, main("loadResult=1"));
	}

	private static int main(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TaskRunner.class.getName(), "task=" + TASK_FILES));
		cmd.addAll(Arrays.asList(args));
		// Runs in the current directory so that the relative task file pattern resolves.
		Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).directory(new File(".").getAbsoluteFile()).start();
		return p.waitFor();
	}
}
