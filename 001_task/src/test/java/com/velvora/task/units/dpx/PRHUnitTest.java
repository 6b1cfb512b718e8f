package com.velvora.task.units.dpx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;
import com.velvora.task.Task;
import com.velvora.task.TaskContext;
import com.velvora.task.TaskManager;
import com.velvora.task.TaskRunner;
import com.velvora.task.dpx.recordset.ConcurrentHandler;
import com.velvora.task.dpx.recordset.Field;
import com.velvora.task.dpx.recordset.Handler;
import com.velvora.task.dpx.recordset.Record;
import com.velvora.task.dpx.recordset.RecordSet;
import com.velvora.task.dpx.recordset.RecordSetException;
import com.velvora.task.loader.XMLTaskLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;

/**
 * The task prh (src/test/resources/prh/task) runs a PRHUnit over a text file written here; its
 * record set is described by the in-memory H2 database of src/test/resources/prh/are.xml.
 */
class PRHUnitTest {
	static final List<String> trail = Collections.synchronizedList(new ArrayList<>());
	static final Set<String> mdcTaskNames = Collections.synchronizedSet(new HashSet<>());
	static final String COLLECT = Collect.class.getName(), SECOND = Second.class.getName(),
			CONCURRENT = Concurrent.class.getName(), ERRORS = Errors.class.getName(), PLAIN = Plain.class.getName(),
			FAIL_START = FailStart.class.getName();

	@TempDir
	static Path dir;

	/** A handler as a user writes one: it notes start, the fields of each record and end; a "bad" value fails. */
	public static class Collect implements Handler, Cloneable {
		public void start(RecordSet rs) {
			trail.add(getClass().getSimpleName() + " start");
		}

		public void handleRecord(RecordSet rs, Record r) throws RecordSetException {
			StringBuilder sb = new StringBuilder(getClass().getSimpleName());
			for (Field f : r.getFields()) {
				if ("bad".equals(f.getString())) throw new RecordSetException("bad record " + r.getField(0).getInt());
				sb.append(' ').append(f.getString());
			}
			trail.add(sb.toString());
			mdcTaskNames.add(String.valueOf(MDC.get("log_taskname")));
		}

		public void end(RecordSet rs) {
			trail.add(getClass().getSimpleName() + " end");
		}

		@Override
		public Collect clone() throws CloneNotSupportedException {
			return (Collect) super.clone();
		}
	}

	public static class Second extends Collect {
	}

	public static class Concurrent extends Collect implements ConcurrentHandler {
		public Handler newHandler() {
			return new Concurrent();
		}

		public void beforeProviderOpen() {
		}

		public void afterProviderClose() {
		}
	}

	/** An exception handler: notes the sequence number of each failed record. */
	public static class Errors extends Concurrent {
		@Override
		public Handler newHandler() {
			return new Errors();
		}

		@Override
		public void handleException(RecordSet rs, Record r, Exception e) {
			trail.add("Errors #" + r.getField(0).getInt());
		}
	}

	/** A handler whose start fails, as when a resource it needs cannot be opened. */
	public static class FailStart extends Collect {
		@Override
		public void start(RecordSet rs) {
			throw new IllegalStateException("cannot start");
		}
	}

	/** Neither Cloneable nor ConcurrentHandler. */
	public static class Plain implements Handler {
		public void start(RecordSet rs) {
		}

		public void handleRecord(RecordSet rs, Record r) {
		}

		public void end(RecordSet rs) {
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		ARE.init(new String[] { "src/test/resources/prh/are.xml" });
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/prh/task/*.xml");
		try (Connection c = ARE.getDBConnection("prh")) {
			c.createQuery("create table customer(id int, name varchar(10), amount double)").executeUpdate();
			c.createQuery("insert into customer values(1, 'Ann', 2.5)").executeUpdate();
		}
	}

	private static Path write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	/** Runs the task prh with its defaults overridden by name-value pairs; returns the unit's status. */
	private static int run(Object... nameValues) {
		trail.clear();
		mdcTaskNames.clear();
		Map<String, Object> args = new LinkedHashMap<>(Map.of("recordSet", "table:prh:select * from customer",
				"format", "seperator", "fields", "*", "handlers", COLLECT));
		for (int i = 0; i < nameValues.length; i += 2) {
			args.put((String) nameValues[i], String.valueOf(nameValues[i + 1]));
		}
		Task task = TaskManager.getTaskMeta("prh").newTask();
		TaskRunner.runTask(task, args);
		return task.getLastUnitExecuteStatus();
	}

	private static List<String> trailOf(String prefix) {
		return trail.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	void fileRecordsReachEveryHandlerInOrder() throws Exception {
		Path f = write("a.txt", "1|Ann|2.5\n2|Bob|\n");
		assertEquals(1, run("file", f, "handlers", COLLECT + ", " + SECOND));
		assertEquals(List.of("Collect start", "Second start", "Collect 1 Ann 2.5", "Second 1 Ann 2.5", "Collect 2 Bob null",
				"Second 2 Bob null", "Collect end", "Second end"), trail);

		Path g = write("b.txt", "  1Ann  x\n 12Bob\n");
		assertEquals(1, run("file", g, "format", "fixlength", "fields", "id,int,3;name,string,5;note,string,1",
				"recordSet", "db:prh:select name, id from customer where id > 0 order by id"));
		assertEquals(List.of("Collect start", "Collect Ann 1", "Collect Bob 12", "Collect end"), trail);
	}

	@Test
	void readyConditionHoldsTheUnitBack() throws Exception {
		Path f = write("c.txt", "1|Ann|2.5\n");
		assertEquals(3, run("file", f, "ready", "file:" + dir.resolve("none.txt")));
		assertEquals(3, run("file", f, "ready", "datasource:db:prh:select count(*) from customer where id > 100"));
		assertEquals(List.of(), trail);
		assertEquals(1, run("file", f, "ready", "file:" + f));
		assertEquals(1, run("file", f, "ready", "datasource:db:prh:select count(*) from customer"));
		assertEquals(3, trail.size());
	}

	@Test
	void handlerThreadsEachUseTheirOwnCopies() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 40; i++) sb.append(i).append("|n").append(i).append("|\n");
		Path f = write("d.txt", sb.toString());
		assertEquals(1, run("file", f, "handlers", COLLECT + "," + CONCURRENT, "threads", 3));
		assertEquals(3, trailOf("Collect start").size());
		assertEquals(3, trailOf("Concurrent start").size());
		// each record once by each handler: 80 distinct lines besides the 3 starts and 3 ends of each
		assertEquals(80, trail.size() - 12);
		assertEquals(84, new HashSet<>(trail).size());
		// the task's log_ attributes reach the MDC of the handler threads; the runner clears the context
		assertEquals(Set.of("prh"), mdcTaskNames);
		assertNull(TaskContext.get());

		assertEquals(2, run("file", f, "handlers", PLAIN, "threads", 2));
	}

	@Test
	void failedRecordsGoToTheExceptionHandlerUpToTheLimit() throws Exception {
		Path f = write("e.txt", "1|bad|\n2|Bob|\n3|bad|\n4|Eve|\n");
		assertEquals(2, run("file", f));
		assertFalse(trail.contains("Collect 2 Bob null"));

		assertEquals(1, run("file", f, "exceptionHandler", ERRORS, "maxErrors", 2));
		assertEquals(List.of("Errors #1", "Errors #3"), trailOf("Errors #"));
		assertTrue(trail.contains("Collect 4 Eve null"));
		assertEquals(3, run("file", f, "exceptionHandler", ERRORS, "maxErrors", 2, "warnErrors", true));
		assertEquals(2, run("file", f, "exceptionHandler", ERRORS, "maxErrors", 1));
		assertFalse(trail.contains("Collect 4 Eve null"));
		// the same limit with handler threads
		assertEquals(1, run("file", f, "exceptionHandler", ERRORS, "maxErrors", 2, "threads", 2));
		assertEquals(2, trailOf("Errors #").size());
		assertEquals(2, run("file", f, "exceptionHandler", ERRORS, "maxErrors", 1, "threads", 2));

		// handler threads that all stop on an error outside the count stop the reading of a file
		// longer than the queue (it waited on the full queue for ever)
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 500; i++) sb.append(i).append("|n|\n");
		Path g = write("f.txt", sb.toString());
		assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> run("file", g, "handlers", FAIL_START, "exceptionHandler", ERRORS, "threads", 2)));
	}

	@Test
	void metadataQueryKeepsGroupByAndDropsWhereAndOrderBy() throws Exception {
		Path f = write("g.txt", "Ann|1\n");
		assertEquals(1, run("file", f, "fields", "name,string,5;n,int,3",
				"recordSet", "db:prh:select name, count(*) n from customer where id > 0 group by name order by name"));
		assertEquals("Collect Ann 1", trail.get(1));
		// an order by with no where before it is dropped too
		assertEquals(1, run("file", f, "fields", "name,string,5;n,int,3",
				"recordSet", "db:prh:select name, id n from customer order by name"));
		assertEquals("Collect Ann 1", trail.get(1));
		assertEquals(2, run("file", f, "recordSet", "table:prh:select * from nosuch"));
	}

	@Test
	void fieldsMapFileColumnsToRecordFieldsByName() throws Exception {
		Path f = write("m.txt", "x|2|-|Bob\n");
		// full-width commas; names ignore case; a column without a field is skipped; a field without
		// a column stays null; an entry of fewer than three parts is no column
		assertEquals(1, run("file", f, "fields", "skip,string,1;ID，INT，3;broken,1;x,string,1;name,string,5"));
		assertEquals("Collect 2 Bob null", trail.get(1));
	}
}
