package com.velvora.task.units.dpx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvora.are.ARE;
import com.velvora.are.dpx.pcm.Consumer;
import com.velvora.are.dpx.pcm.Producer;
import com.velvora.task.TaskRunner;
import com.velvora.task.loader.XMLTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ProducerConsumerUnit run by TaskRunner from src/test/resources/pcm, with a producer and a consumer
 * written as a user would.
 */
class ProducerConsumerUnitTest {
	static final List<Integer> consumed = Collections.synchronizedList(new ArrayList<>());

	/** Gives 1..count, count being set from the unit property named after this class; fails for a count below 0. */
	public static class Numbers implements Producer {
		private int count;
		private int next = 1;

		public void setCount(int count) {
			this.count = count;
		}

		@Override
		public Object produce() throws Exception {
			if (count < 0)
				throw new Exception("no count");
			return next <= count ? Integer.valueOf(next++) : null;
		}
	}

	/** Keeps what it is given; fails on the number failAt. */
	public static class Collect implements Consumer {
		private int failAt;

		public void setFailAt(int failAt) {
			this.failAt = failAt;
		}

		@Override
		public void consume(Object o) throws Exception {
			if ((Integer) o == failAt)
				throw new Exception("cannot take " + o);
			consumed.add((Integer) o);
		}
	}

	@BeforeAll
	static void loadTasks() {
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/pcm/*.xml");
	}

	private static int run(int count, int failAt) {
		consumed.clear();
		return TaskRunner.runTask("pcm", Map.of("count", String.valueOf(count), "failAt", String.valueOf(failAt)));
	}

	@Test
	void everyProducedObjectIsConsumedOnce() {
		assertEquals(0, run(50, -1));
		Collections.sort(consumed);
		assertEquals(IntStream.rangeClosed(1, 50).boxed().collect(Collectors.toList()), consumed);
	}

	@Test
	void missingOrFailingPartsFailTheUnit() {
		assertEquals(1002, run(50, 7));
		assertEquals(1002, run(-1, -1));
		assertEquals(1002, TaskRunner.runTask("pcmNoConsumer", Map.of()));
	}
}
