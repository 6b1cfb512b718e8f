/*
 * Reads TASK_JOB_GROUP rows as business objects in two ways: one task feeds each object to a
 * Consumer, and the other starts one pooled task per object. Both record group numbers in a shared
 * list that is cleared before each test. init inserts five rows, and both tasks are expected to
 * yield only the three daily groups at status 0.
 */
package com.velvora.task.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvora.are.ARE;
import com.velvora.are.dpx.pcm.Consumer;
import com.velvora.are.jbo.BizObject;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.loader.XMLTaskLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Business objects of TASK_JOB_GROUP through JboConsumerUnit and JboQueryProducer (src/test/resources/jbo). */
class JboTaskTest {
	static final List<String> groups = Collections.synchronizedList(new ArrayList<>());

	/** A consumer as a user writes one: keeps the group number of each business object. */
	public static class Groups implements Consumer {
		@Override
		public void consume(Object o) throws Exception {
			groups.add(((BizObject) o).getAttribute("GROUPNO").getString());
		}
	}

	/** A pooled unit: keeps the group number of the business object its task was started with. */
	public static class Group extends ExecuteUnit {
		@Override
		public int execute() {
			try {
				// Any failure reading the argument gives status 2, so the unit fails instead of
				// throwing.
				groups.add(((BizObject) getTaskArgument("arg0")).getAttribute("groupNo").getString());
				return 1;
			} catch (Exception e) {
				return 2;
			}
		}
	}

	@BeforeAll
	static void init() throws Exception {
		Db.init();
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/jbo/*.xml");
		Db.update("insert into TASK_JOB_GROUP(jobName, groupNo, status) values ('daily','A01','0'),('daily','A02','0'),"
				+ "('daily','A03','0'),('daily','A04','2'),('weekly','B01','0')");
	}

	@BeforeEach
	void clear() {
		groups.clear();
	}

	@Test
	void eachObjectOfTheQueryReachesTheConsumerOnce() {
		assertEquals(0, Db.run("jboConsumer", "bizObjectClass=jbo.task.TASK_JOB_GROUP"));
		// Sorted so the comparison doesn't depend on the order in which objects were consumed.
		Collections.sort(groups);
		assertEquals(Arrays.asList("A01", "A02", "A03"), groups);
	}

	@Test
	void onePooledTaskPerObject() {
		assertEquals(0, Db.run("jboPool"));
		Collections.sort(groups);
		assertEquals(Arrays.asList("A01", "A02", "A03"), groups);
	}

	@Test
	void aQueryThatCannotRunFailsTheUnit() {
		// Both an unknown class and an empty class name fail the task with 1002, and no object
		// reaches the consumer.
		assertEquals(1002, Db.run("jboConsumer", "bizObjectClass=jbo.task.NO_SUCH_TABLE"));
		assertEquals(1002, Db.run("jboConsumer", "bizObjectClass="));
		assertEquals(0, groups.size());
	}
}
