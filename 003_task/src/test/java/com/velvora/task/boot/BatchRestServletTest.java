/*
 * Starts an embedded Jetty server holding BatchRestServlet on a free loopback port and talks to it
 * over HTTP, with task state kept in the task data source. The Hold unit records each unit it runs
 * in trail, and for the unit named hold it blocks on a latch, so a test can see the task while it
 * runs. finish opens the latch, waits for the task thread and deletes the run-status and
 * interaction rows, so each test starts with no recorded run.
 */
package com.velvora.task.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.cmd.PutTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * BatchRestServlet in an embedded Jetty over in-memory H2 (src/test/resources/rest-are.xml); task
 * "rest" holds in its unit "hold" until the test opens the gate, then runs "done".
 */
class BatchRestServletTest {
	static final List<String> trail = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A fresh latch is made before each test, and volatile makes sure the task thread sees it.
	 */
	static volatile CountDownLatch gate;
	static volatile Object who;
	static Server server;
	static String url;

	/** A unit as a user writes one: it notes its name and the argument "who"; "hold" waits for the gate. */
	public static class Hold extends ExecuteUnit {
		@Override
		public int execute() {
			trail.add(getName());
			who = getTaskArgument("who");
			try {
				// The wait ends after 10 s even if the gate stays closed, and the unit then
				// returns 1 as usual.
				if ("hold".equals(getName())) gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return 2;
			}
			return 1;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		ARE.init(new String[] { "src/test/resources/rest-are.xml" });
		// Port 0 lets the system pick a free port; the port chosen is read back from the connector
		// once the server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		// The servlet is mapped at the first URL pattern of its own @WebServlet annotation.
		context.addServlet(BatchRestServlet.class, BatchRestServlet.class.getAnnotation(WebServlet.class).urlPatterns()[0]);
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/batch/task";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@BeforeEach
	void closeGate() {
		trail.clear();
		gate = new CountDownLatch(1);
	}

	/** Opens the gate, waits for the task thread and clears the run rows. */
	@AfterEach
	void finish() throws Exception {
		gate.countDown();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads named task_rest are joined, each for at most 10 s.
			if (t.getName().equals("task_rest")) t.join(10000);
		}
		update("delete from task_run_status");
		update("delete from task_run_interact");
	}

	/** "CODE BODY" of the request to url + query. */
	static String send(String method, String query, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		// For codes of 400 and up getInputStream throws, so the body is read from the error stream
		// instead.
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void update(String sql, String... values) throws Exception {
		try (Connection c = ARE.getDBConnection("task"); Query q = c.createQuery(sql)) {
			// Values bind to the parameters :v0, :v1 and so on, in order.
			for (int i = 0; i < values.length; i++) q.setParameter("v" + i, values[i]);
			q.executeUpdate();
		}
	}

	/** Starts task rest with who=web and waits until it holds. */
	static void startHeld() throws Exception {
		String answer = send("POST", "", "{\"taskName\":\"rest\",\"parameters\":{\"who\":\"web\"}}");
		assertTrue(answer.startsWith("200 "), answer);
		// Returns without failing after 10 s even if hold never started; the test's own checks
		// then fail.
		long end = System.currentTimeMillis() + 10000;
		while (!trail.contains("hold") && System.currentTimeMillis() < end) Thread.sleep(20);
	}

	@Test
	void postStartsTheTaskWithItsParameters() throws Exception {
		startHeld();
		assertEquals("web", who);
		// A second start of the task while it is still held is refused with 500.
		assertTrue(send("POST", "", "{\"taskName\":\"rest\"}").startsWith("500 "));
		// The gate is opened here so done runs before the trail is checked; the second call after
		// the test finds the latch already at zero.
		finish();
		assertEquals(List.of("hold", "done"), trail);
	}

	@Test
	void getReportsTheTaskAndItsUnits() throws Exception {
		String unexecuted = send("GET", "?id=rest", null);
		assertTrue(unexecuted.startsWith("200 "), unexecuted);
		assertTrue(unexecuted.contains("\"taskDescribe\":\"held task\",\"taskStatus\":\"unexecuted\""), unexecuted);
		startHeld();
		String running = send("GET", "?id=rest", null);
		assertTrue(running.contains("\"taskStatus\":\"running\""), running);
		// Only the first character of beginTime is checked, since the time itself changes with
		// every run.
		assertTrue(running.contains("{\"unitName\":\"hold\",\"unitDescribe\":\"waits for the test\",\"unitStatus\":\"running\",\"beginTime\":\"2"), running);
		assertTrue(running.contains("{\"unitName\":\"done\",\"unitDescribe\":\"last unit\",\"unitStatus\":\"unexecuted\""), running);
		assertTrue(send("GET", "?id=nosuch", null).startsWith("404 "));
	}

	@Test
	void listShowsEveryLoadedTask() throws Exception {
		startHeld();
		String list = send("GET", "", null);
		assertTrue(list.startsWith("200 "), list);
		assertTrue(list.contains("{\"taskName\":\"rest\",\"taskDescribe\":\"held task\",\"status\":\"running\""), list);
		assertTrue(list.contains("{\"taskName\":\"idle\",\"taskDescribe\":\"never run\",\"status\":\"unexecuted\""), list);
	}

	@Test
	void putTaskStopsTheTaskBeforeItsNextUnit() throws Exception {
		startHeld();
		PutTask.main(new String[] { url, "rest" });
		finish();
		// PutTask stopped the task while hold waited, so done never ran.
		assertEquals(List.of("hold"), trail);
	}

	/** The last run's status decides: none (a loaded task) or failed starts, running or successful or another is refused. */
	@Test
	void postAnswersByTheTaskRunStatus() throws Exception {
		assertTrue(send("POST", "", "{\"taskName\":\"nosuch\"}").startsWith("404 "));
		assertTrue(send("POST", "", "{\"taskName\":\"\"}").startsWith("404 "));
		update("insert into task_run_status(serialno,statusType,taskname,status) values('s','task','rest',:v0)", "0");
		// Statuses 0, 1 and 7 are each refused and no unit runs; status 2 then lets the task
		// start.
		for (String status : new String[] { "0", "1", "7" }) {
			update("update task_run_status set status=:v0", status);
			assertTrue(send("POST", "", "{\"taskName\":\"rest\"}").startsWith("500 "), status);
		}
		assertTrue(trail.isEmpty());
		update("update task_run_status set status=:v0", "2");
		startHeld();
		assertEquals(List.of("hold"), trail);
	}

	/** The body's status is checked first, then the task, then whether it runs. */
	@Test
	void putChecksStatusThenTaskThenRunning() throws Exception {
		// An unknown status such as go is refused with 500 before the task is looked up, while
		// upper-case STOP passes the status check and then gets 404 for the unknown task.
		assertTrue(send("PUT", "?id=nosuch", "{\"status\":\"go\"}").startsWith("500 "));
		assertTrue(send("PUT", "?id=nosuch", "{\"status\":\"STOP\"}").startsWith("404 "));
		assertTrue(send("PUT", "?id=rest", "{\"status\":\"stop\"}").startsWith("500 "));
		assertTrue(send("PUT", "", "{\"taskName\":\"rest\"}").startsWith("500 "));
	}
}
