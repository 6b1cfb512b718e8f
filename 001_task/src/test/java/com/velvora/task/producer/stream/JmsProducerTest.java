/*
 * Tests JmsProducer through the jms task run by TaskRunner, where each message becomes a pooled
 * Take task, and also by calling open, hasNext, next and close directly. One connection and
 * session, opened before all tests and closed after them, serve send. Take units write the message
 * texts into the shared taken list.
 */
package com.velvora.task.producer.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.ARE;
import com.velvora.are.io.jms.JMSFactory;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskRunner;
import com.velvora.task.loader.XMLTaskLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JmsProducer as the producer of a task pool on the embedded broker (src/test/resources/jms).
 */
class JmsProducerTest {
	/**
	 * Pooled units add to this list from several threads, hence the synchronized list.
	 */
	static final List<String> taken = Collections.synchronizedList(new ArrayList<>());
	static Connection connection;
	static Session session;

	/** A pooled unit: keeps the text of the message its task was started with. */
	public static class Take extends ExecuteUnit {
		@Override
		public int execute() {
			try {
				// A message that is not a TextMessage fails the cast, and the unit returns 2.
				taken.add(((TextMessage) getTaskArgument("arg0")).getText());
				return 1;
			} catch (Exception e) {
				return 2;
			}
		}
	}

	@BeforeAll
	static void open() throws Exception {
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/jms/*.xml");
		// the sender's connection keeps the embedded broker up for the whole class
		connection = JMSFactory.getConnectionFactory().createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterAll
	static void close() throws Exception {
		connection.close();
	}

	private static void send(String queue, Object... texts) throws Exception {
		MessageProducer p = session.createProducer(JMSFactory.getDestination(queue));
		for (Object t : texts)
			p.send(t instanceof String || t == null ? session.createTextMessage((String) t) : session.createBytesMessage());
		p.close();
	}

	@Test
	void onePooledTaskPerMessage() throws Exception {
		// SHUTDOWN is not among the texts taken, so it ends the stream instead of starting a task.
		send("ORDERS", "a", "b", "c", "SHUTDOWN");
		assertEquals(0, TaskRunner.runTask("jms", null));
		// Tasks finish in any order, so the texts are sorted first.
		Collections.sort(taken);
		assertEquals(Arrays.asList("a", "b", "c"), taken);
	}

	@Test
	void aTextEqualToTheEndMessageEndsTheStream() throws Exception {
		JmsProducer producer = new JmsProducer();
		producer.setDestination("RULES");
		// The message sent is "STOP", so the match against "Stop" ignores case.
		producer.setEndMessageText("Stop");
		// The 0 goes out as a bytes message, and the null as a text message with no text.
		send("RULES", 0, "go", "STOP", "after", null);
		producer.open();
		assertTrue(producer.hasNext());
		assertInstanceOf(BytesMessage.class, producer.next());
		assertTrue(producer.hasNext());
		assertEquals("go", ((TextMessage) producer.next()).getText());
		assertFalse(producer.hasNext());
		producer.close();
		// what follows the end message waits for the next run, which a text of null ends
		producer.open();
		assertTrue(producer.hasNext());
		assertEquals("after", ((TextMessage) producer.next()).getText());
		assertFalse(producer.hasNext());
		producer.close();
	}
}
