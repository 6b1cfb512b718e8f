/* Part of the stand-in for the absent com.velvora.are runtime: hands produced objects to consumer threads through a queue. */
package com.velvora.are.dpx.pcm;

import com.velvora.are.AREException;

public class ProducerConsumerService {
	public void setName(String name) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setQueueSize(int queueSize) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setConsumerNumber(int consumerNumber) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setWaitTerminationTime(int millis) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setTraceQueque(boolean trace) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setProducer(Producer producer) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setConsumer(Consumer consumer) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void start() throws AREException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
