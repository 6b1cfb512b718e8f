/* Part of the stand-in for the absent com.velvora.are runtime: hands produced objects to consumer threads through a queue. */
package com.velvora.are.dpx.pcm;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.log.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ProducerConsumerService {
	private static final Object END = new Object();
	private final Log log = ARE.getLog(getClass());
	private String name = "ProducerConsumerService";
	private int queueSize = 0;
	private int consumerNumber = 1;
	private int waitTerminationTime = 60000;
	private boolean traceQueque = false;
	private Producer producer;
	private Consumer consumer;

	public void setName(String name) {
		this.name = name;
	}

	/** Below 1 the queue has no bound. */
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public void setConsumerNumber(int consumerNumber) {
		this.consumerNumber = consumerNumber;
	}

	public void setWaitTerminationTime(int millis) {
		this.waitTerminationTime = millis;
	}

	public void setTraceQueque(boolean trace) {
		this.traceQueque = trace;
	}

	public void setProducer(Producer producer) {
		this.producer = producer;
	}

	public void setConsumer(Consumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Calls the producer until it gives null and hands each object to one of the consumer threads;
	 * after the first consumer failure nothing more is produced. Returns when every consumer has
	 * ended, waiting at most waitTerminationTime ms for them after the last object.
	 */
	public void start() throws AREException {
		if (producer == null || consumer == null)
			throw new AREException(name + ": producer and consumer must be set");
		BlockingQueue<Object> queue = queueSize > 0 ? new LinkedBlockingQueue<>(queueSize) : new LinkedBlockingQueue<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		int n = Math.max(1, consumerNumber);
		Thread[] threads = new Thread[n];
		for (int i = 0; i < n; i++) {
			threads[i] = new Thread(() -> {
				try {
					for (Object o = queue.take(); o != END; o = queue.take()) {
						// after a failure the rest is taken off the queue unhandled, so the producer never blocks
						if (failure.get() != null)
							continue;
						try {
							consumer.consume(o);
						} catch (Throwable e) {
							failure.compareAndSet(null, e);
							log.error(name + " consume " + o + " failed", e);
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}, name + "-consumer-" + i);
			threads[i].start();
		}
		Throwable produceError = null;
		try {
			for (Object o = producer.produce(); o != null && failure.get() == null; o = producer.produce()) {
				queue.put(o);
				if (traceQueque)
					log.info(name + " queue: " + queue.size() + " waiting");
			}
		} catch (Throwable e) {
			produceError = e;
		}
		long deadline = System.currentTimeMillis() + waitTerminationTime;
		try {
			for (int i = 0; i < n; i++)
				queue.offer(END, Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			for (Thread t : threads)
				t.join(Math.max(1, deadline - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean alive = false;
		for (Thread t : threads) {
			if (t.isAlive()) {
				alive = true;
				t.interrupt();
			}
		}
		if (produceError != null)
			throw new AREException(name + ": producer failed", produceError);
		if (failure.get() != null)
			throw new AREException(name + ": consumer failed", failure.get());
		if (alive)
			throw new AREException(name + ": consumers did not end within " + waitTerminationTime + " ms");
	}
}
