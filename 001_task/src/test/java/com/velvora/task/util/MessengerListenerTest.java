/*
 * Runs the tasks defined under src/test/resources/msg and checks the messages their listener sends
 * through Messenger. The messages are read back from a Logback ListAppender attached to the
 * Messenger class's logger. Each test clears the captured events first, so every list holds only
 * that test's messages, in the order they were logged.
 */
package com.velvora.task.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.ARE;
import com.velvora.are.msg.Messenger;
import com.velvora.task.TaskRunner;
import com.velvora.task.loader.XMLTaskLoader;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * MessengerTaskEventListener as a task listener (src/test/resources/msg); the messages are read
 * where the Messenger delivers them, the log.
 */
class MessengerListenerTest {
	static final ListAppender<ILoggingEvent> sent = new ListAppender<>();

	@BeforeAll
	static void load() {
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/msg/*.xml");
		// The appender is started before it is attached, because Logback ignores events sent to an
		// appender that has not been started.
		sent.start();
		((Logger) LoggerFactory.getLogger(Messenger.class)).addAppender(sent);
	}

	@BeforeEach
	void clear() {
		sent.list.clear();
	}

	private static List<String> messages() {
		// Elapsed seconds vary from run to run, so each 用时：<digits>秒 figure becomes 用时：N秒 before
		// comparing.
		return sent.list.stream().map(e -> e.getFormattedMessage().replaceAll("用时：\\d+秒", "用时：N秒")).collect(Collectors.toList());
	}

	@Test
	void taskAndUnitEventsSendMessages() {
		// The expected list shows task events going to advisor all and unit events going to
		// advisor sms.
		assertEquals(1003, TaskRunner.runTask("notify", null));
		String head = "from=batch to=ops@example.org advisor=";
		assertEquals(Arrays.asList(head + "all subject=任务运行通知 body=[notify]开始运行！",
				head + "sms subject=任务运行通知 body=[notify-first]开始运行！",
				head + "sms subject=任务运行通知 body=[notify-first]运行结束，状态:1,用时：N秒",
				head + "sms subject=任务运行通知 body=[notify-second]开始运行！",
				head + "sms subject=任务运行通知 body=[notify-second]运行结束，状态:3,用时：N秒",
				head + "all subject=任务运行通知 body=[notify]运行结束，状态:1003,用时：N秒"), messages());
	}

	@Test
	void placeholdersAreFilledFromTheExecuteResults() {
		assertEquals(1003, TaskRunner.runTask("notifyRules", null));
		List<String> m = messages();
		assertEquals(1, m.size());
		// The +5 skips the five characters of "body=" itself.
		String body = m.get(0).substring(m.get(0).indexOf("body=") + 5);
		assertTrue(body.startsWith("notifyRules|1003|second|3|||${}|[{"), body);
		assertTrue(body.contains("\"name\":\"second\"") && body.contains("\"status\":3"), body);
	}
}
