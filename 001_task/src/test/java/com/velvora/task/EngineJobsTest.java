/*
 * Runs the engine task files through TaskRunner and checks the outcomes through static collections
 * that units and listeners write into: unit names in run order, seen values, event lines, the task
 * of each unit and pool counters. run clears all of them and resets the barrier before each task,
 * so every assertion sees only the latest run. A few checks start TaskRunner in a separate JVM
 * through main to read real exit codes. The two-party barrier lets units with meet prove that they
 * ran at the same time.
 */
package com.velvora.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.ARE;
import com.velvora.task.listener.TaskEventListener;
import com.velvora.task.listener.ThreadHanlderListener;
import com.velvora.task.loader.XMLTaskLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine's jobs: task files of src/test/resources/engine run by TaskRunner with the ARE
 * configuration engine/conf/are.xml (global task and pool listeners).
 */
class EngineJobsTest {
	static final String TASK_FILES = "src/test/resources/engine/*.xml";
	/**
	 * Synchronized because parallel routes and pools add names from several threads at once.
	 */
	static final List<String> trail = Collections.synchronizedList(new ArrayList<>());
	static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	static final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Maps a unit name to the name of the task that ran it; a later run of the same unit name
	 * overwrites the entry.
	 */
	static final Map<String, String> taskOf = new ConcurrentHashMap<>();
	/**
	 * Pool listener counters keyed as tag.event, for example local.dataStart.
	 */
	static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
	/**
	 * Two parties, so the first unit with meet blocks until a second one arrives; this can only
	 * happen if both run concurrently.
	 */
	static final CyclicBarrier barrier = new CyclicBarrier(2);

	/** A unit as a user writes one; with unit.meet it waits until a second unit runs at the same time. */
	public static class Step extends ExecuteUnit {
		/**
		 * A unit whose task file sets no result returns 1.
		 */
		private int result = 1;
		private boolean meet;
		private String seen, attrs;

		public void setResult(int result) { this.result = result; }
		public void setMeet(boolean meet) { this.meet = meet; }
		public void setSeen(String seen) { this.seen = seen; }
		public void setAttrs(String attrs) { this.attrs = attrs; }

		@Override
		public int execute() {
			trail.add(getName());
			taskOf.put(getName(), getTask().getName());
			if (seen != null) EngineJobsTest.seen.add(getName() + "=" + seen);
			// attrs is a comma list of key=value pairs; for example "k=v,x=y" sets two task
			// attributes.
			if (attrs != null) for (String kv : attrs.split(",")) setTaskAttribute(kv.split("=")[0], kv.split("=")[1]);
			try {
				// Any barrier failure, including the ten-second timeout when no partner arrives,
				// turns into status 9 instead of an exception.
				if (meet) barrier.await(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				return 9;
			}
			return result;
		}
	}

	/**
	 * Writes every task and unit event as "tag event name", so the listener test can separate the
	 * output of each listener by its tag.
	 */
	public static class Recorder implements TaskEventListener {
		private String tag;

		public void setTag(String tag) { this.tag = tag; }
		public void taskStart(Task task) { events.add(tag + " taskStart " + task.getName()); }
		public void taskEnd(Task task) { events.add(tag + " taskEnd " + task.getName()); }
		public void unitStart(ExecuteUnit unit, int type) { events.add(tag + " unitStart " + unit.getName()); }
		public void unitEnd(ExecuteUnit unit, int type) { events.add(tag + " unitEnd " + unit.getName()); }
	}

	/**
	 * Counts pool thread and data events per tag. When three items are produced, the pool test
	 * expects three of each event for both the local and the global tag.
	 */
	public static class PoolCounter implements ThreadHanlderListener {
		private String tag;

		public void setTag(String tag) { this.tag = tag; }
		/**
		 * computeIfAbsent creates each counter atomically, so concurrent pool threads never lose a
		 * first increment.
		 */
		private void count(String what) { counts.computeIfAbsent(tag + "." + what, k -> new AtomicInteger()).incrementAndGet(); }
		public void poolThreadHandlerStart(TaskPool pool) { count("threadStart"); }
		public void poolThreadHandlerEnd(TaskPool pool) { count("threadEnd"); }
		public void poolDataStart(Task task) { count("dataStart"); }
		public void poolDataEnd(Task task) { count("dataEnd"); }
	}

	@BeforeAll
	static void loadTasks() {
		// ARE is initialised first with the engine configuration; then task loading is pointed at
		// the engine task files.
		ARE.init(new String[] { "src/test/resources/engine/conf/are.xml" });
		ARE.setProperty(XMLTaskLoader.TASK_FILES, TASK_FILES);
	}

	/**
	 * nameValues alternate name and value, and the names keep their given order in the argument
	 * map.
	 */
	private static int run(String task, String... nameValues) {
		trail.clear();
		seen.clear();
		events.clear();
		counts.clear();
		// A barrier broken by a timed-out earlier run would otherwise stay broken and make every
		// later meet return 9.
		barrier.reset();
		Map<String, Object> args = new LinkedHashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) args.put(nameValues[i], nameValues[i + 1]);
		return TaskRunner.runTask(task, args);
	}

	/**
	 * Gives an order-free comparison for parallel runs, where units may finish in any order.
	 */
	private static Set<String> set(List<String> l) {
		return new TreeSet<>(l);
	}

	/**
	 * Returns zero for a counter that was never created.
	 */
	private static int count(String what) {
		AtomicInteger n = counts.get(what);
		return n == null ? 0 : n.get();
	}

	/** Units a and b meet at a barrier, so they ran at the same time on two threads. */
	@Test
	void parallelRouteRunsReadyUnitsAtOnce() {
		// With bResult 1 the route passes through c. Both a and b would return 9 unless they had
		// met at the barrier.
		assertEquals(0, run("parallel", "bResult", "1"));
		assertEquals(Set.of("a", "b", "c", "e"), set(trail));
		assertEquals(0, run("parallelTable"));
		// An ordered list is compared here, so the two units of parallelTable must run one after
		// another.
		assertEquals(Arrays.asList("t1", "t2"), trail);
	}

	@Test
	void preUnitConditionsAndErrorStatuses() throws Exception {
		// bResult 2 routes to d instead of c and the run returns 1000. bResult 3 skips both c and
		// d and still returns 0. bResult 9 returns 1000.
		assertEquals(1000, run("parallel", "bResult", "2"));
		assertEquals(Set.of("a", "b", "d", "e"), set(trail));
		assertEquals(0, run("parallel", "bResult", "3"));
		assertEquals(Set.of("a", "b", "e"), set(trail));
		assertEquals(1000, run("parallel", "bResult", "9"));
		// errorStatus of are-errors.xml makes 3 (WARNING) the only error status
		String are = "are=src/test/resources/engine/conf/are-errors.xml";
		// Under this configuration the meaning is reversed: bResult 3 gives an error exit code and
		// bResult 2 gives 0.
		assertEquals(1000 & 0xFF, main(are, "run=parallel", "bResult=3"));
		assertEquals(0, main(are, "run=parallel", "bResult=2"));
	}

	@Test
	void containersRunSubTasksAndParallelUnits() {
		// taskOf shows the units ran in three different tasks: i1 in inner, t1 in parallelTable
		// and p1 in containers itself.
		assertEquals(0, run("containers", "p2Result", "1"));
		assertEquals(Set.of("i1", "t1", "t2", "p1", "p2"), set(trail));
		assertEquals("inner", taskOf.get("i1"));
		assertEquals("parallelTable", taskOf.get("t1"));
		assertEquals("containers", taskOf.get("p1"));
		// p2 returning 2 fails the containers task, which returns 1002.
		assertEquals(1002, run("containers", "p2Result", "2"));
		// the results of a task and of its containers say they ended well
		Task task = TaskManager.getTaskMeta("containers").newTask();
		assertEquals(0, TaskRunner.runTask(task, Map.<String, Object>of("p2Result", "1")));
		assertTrue(task.getExecuteResult().isSuccessful());
		for (String unit : Arrays.asList("own", "global", "pc"))
			assertTrue(task.getExecuteResult().getChild(unit).isSuccessful(), unit);
	}

	@Test
	void poolsRunOneTaskPerProducedItem() {
		// Every produced item starts one pooled task that records item=value in seen. The set form
		// ignores the order in which the items complete.
		assertEquals(0, run("poolSeq"));
		assertEquals(Set.of("item=0", "item=1", "item=2"), set(seen));
		assertEquals(0, run("poolArray"));
		assertEquals(Set.of("item=x", "item=y", "item=z"), set(seen));
		// These counters come from the last run, poolArray, because run clears them. Its three
		// items give three of every pool event for both the local and the global listener.
		for (String c : Arrays.asList("threadStart", "threadEnd", "dataStart", "dataEnd")) {
			assertEquals(3, count("local." + c), c);
			assertEquals(3, count("global." + c), c);
		}
		assertEquals(0, run("poolList"));
		assertEquals(Set.of("item=a", "item=b"), set(seen));
		assertEquals(0, run("poolRandom"));
		// Random items can't be predicted, so only the count is checked, along with the fact that
		// each value after the five characters "item=" parses as a long.
		assertEquals(4, seen.size());
		seen.forEach(s -> Long.parseLong(s.substring(5)));
		ARE.setProperty("poolFile", "src/test/resources/engine/conf/items.txt");
		assertEquals(0, run("poolFile"));
		assertEquals(Set.of("item=line1", "item=line2"), set(seen));
		// a producer that cannot open fails the pool at once, its waiting threads are ended
		ARE.setProperty("poolFile", "src/test/resources/engine/conf/missing.txt");
		// The run must return 2 within 30 seconds; assertTimeoutPreemptively runs it on another
		// thread and aborts the test if it hangs.
		assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("poolFile")));
		ARE.setProperty("failPoolItems", "{0,1,2}");
		ARE.setProperty("failPool", "false");
		// With failPool false, the failing items leave the pool result at 0.
		assertEquals(0, run("poolFail"));
		ARE.setProperty("failPool", "true");
		// the failed worker takes no more items: the producer must not wait for ever on the full queue
		assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("poolFail")));
		// the last item fills the queue of the failed worker: nor may the end element wait for ever
		ARE.setProperty("failPoolItems", "{0,1}");
		assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("poolFail")));
	}

	/** Task properties win over arguments, arguments over attributes; a sub task asks its parent. */
	@Test
	void taskVariablesResolveInOrder() {
		// The expected lines show that the property beats argument p, that the dollar sign in
		// argument a passes through literally, and that the child line sees the same three values.
		assertEquals(0, run("vars", "p", "argP", "a", "from$Argument"));
		assertEquals(Arrays.asList("show=fromProperty|from$Argument|fromAttribute||from-are",
				"child=fromProperty|from$Argument|fromAttribute"), seen);
	}

	@Test
	void fileRecoveryAndHistory() throws Exception {
		// Recovery and history files live in target/rcv-jobs. Deleting them first makes the first
		// run start from the beginning.
		File dir = new File("target/rcv-jobs");
		File rcv = new File(dir, "recoverSerial.rcv");
		File his = new File(dir, "recoverSerial.his");
		rcv.delete();
		his.delete();
		// A failing b leaves its name in the .rcv file as the recovery point.
		assertEquals(1009, run("recoverSerial", "bResult", "9"));
		assertEquals("b", Files.readString(rcv.toPath()));
		// The next run starts at b, and its success removes the recovery file.
		assertEquals(0, run("recoverSerial", "bResult", "1"));
		assertEquals(Arrays.asList("b", "c"), trail);
		assertFalse(rcv.exists());
		// An unknown unit name in the recovery file is ignored, and the run starts again from a.
		Files.writeString(rcv.toPath(), "nosuch");
		assertEquals(0, run("recoverSerial", "bResult", "1"));
		assertEquals(Arrays.asList("a", "b", "c"), trail);
		List<String> lines = Files.readAllLines(his.toPath());
		// There is one history line per run, three in all, and each line is JSON that contains the
		// task name.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).contains("\"taskName\":\"recoverSerial\""), lines.get(0));

		new File(dir, "recoverParallel.rcv").delete();
		// In a parallel task only y failed, so the recovered run runs y alone.
		assertEquals(1000, run("recoverParallel", "yResult", "9"));
		assertEquals(Set.of("x", "y", "z"), set(trail));
		assertEquals(0, run("recoverParallel", "yResult", "1"));
		assertEquals(Arrays.asList("y"), trail);
	}

	@Test
	void taskAndGlobalListenersGetTheirEvents() {
		assertEquals(0, run("listeners"));
		// Each listener must see its four events in order. Filtering by tag separates their
		// entries in the shared list.
		for (String tag : Arrays.asList("tester", "global")) {
			assertEquals(Arrays.asList(tag + " taskStart listeners", tag + " unitStart u", tag + " unitEnd u",
					tag + " taskEnd listeners"), events.stream().filter(e -> e.startsWith(tag + " ")).toList());
		}
		// A total of eight means no other listener added events.
		assertEquals(8, events.size());
		// The quiet task produces no events at all, not even from the global listener.
		assertEquals(0, run("quiet"));
		assertEquals(List.of(), events);
	}

	@Test
	void inputPropertyStoresTheLineInItsScope() {
		// The four lines are consumed in order, one per input property scope: task, unit, ARE and
		// system.
		System.setIn(new ByteArrayInputStream("alice\nbob\ncarol\ndave\n".getBytes()));
		Task task = TaskManager.getTaskMeta("input").newTask();
		assertEquals(0, TaskRunner.runTask(task, null));
		assertEquals("alice", task.getProperty("inTask"));
		assertEquals("bob", task.getUnit("u").getProperty("inUnit"));
		assertEquals("carol", ARE.getProperty("inAre"));
		assertEquals("dave", System.getProperty("inSystem"));
		// an empty line returns 3, which routes to n; n has no unit.propertyName and returns 2
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		assertEquals(1002, TaskRunner.run("input"));
	}

	/**
	 * Starts TaskRunner in a new JVM with the same class path, discards its output and returns the
	 * exit code. This means System.exit inside TaskRunner cannot end the test JVM.
	 */
	private static int main(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TaskRunner.class.getName(), "task=" + TASK_FILES));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
