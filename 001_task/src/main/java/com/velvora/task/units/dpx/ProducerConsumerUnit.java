/*
 * Runs a producer/consumer service as a task unit. execute copies this unit's queue size, consumer
 * count, wait-termination time and trace flag into a new ProducerConsumerService, builds the
 * producer and the consumer from their configured class names, and starts the service. The
 * producer and consumer objects exist only inside execute, so their class names must be set before
 * it runs. Any AREException raised while building or starting is logged and turns into a failed
 * status.
 */
package com.velvora.task.units.dpx;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.dpx.pcm.Consumer;
import com.velvora.are.dpx.pcm.Producer;
import com.velvora.are.dpx.pcm.ProducerConsumerService;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.ObjectX;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskConstants;

public class ProducerConsumerUnit extends ExecuteUnit {

	private String producer = null;
	private String consumer = null;
	private int consumerNumber = 1;
	private int queueSize = 0;
	/**
	 * Default handed to the service's setWaitTerminationTime when no other value is configured.
	 */
	private int waitTerminationTime = 60000;
	private boolean traceQueue = false;
	
	public int execute() {
		ProducerConsumerService pms = new ProducerConsumerService();
		// The service name is derived from the unit name: a unit named "load" gives
		// "load:Service".
		pms.setName(getName()+":Service");
		pms.setQueueSize(getQueueSize());
		pms.setConsumerNumber(getConsumerNumber());
		pms.setWaitTerminationTime(getWaitTerminationTime());
		pms.setTraceQueque(isTraceQueue());
		try {
			pms.setProducer(createProducer());
			pms.setConsumer(createConsumer());
			pms.start();
			// Success is reported as soon as start returns without an AREException.
			return TaskConstants.ES_SUCCESSFUL;
		} catch (AREException e) {
			ARE.getLog(getClass()).error(e);
			return TaskConstants.ES_FAILED;
		}
	}
	
	private Producer createProducer() throws AREException {
		if(producer == null)
			AREException.error(1502);
		
		// The class name is instantiated with an empty Element array, then transferProperties
		// copies this unit's properties onto the new object before the service receives it.
		Producer p =(Producer) ObjectX.createObject(producer, new Element[0]);
		transferProperties(p);
		return p;
	}
	
	private Consumer createConsumer() throws AREException {
		if(consumer == null)
			AREException.error(1503);
		
		// Built the same way as the producer: empty Element array, then this unit's properties
		// copied on.
		Consumer c =(Consumer) ObjectX.createObject(consumer, new Element[0]);
		transferProperties(c);
		return c;
	}

	public String getProducer() {
		return producer;
	}

	public void setProducer(String producer) {
		this.producer = producer;
	}

	public String getConsumer() {
		return consumer;
	}

	public void setConsumer(String consumer) {
		this.consumer = consumer;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getWaitTerminationTime() {
		return waitTerminationTime;
	}

	public void setWaitTerminationTime(int waitTerminationTime) {
		this.waitTerminationTime = waitTerminationTime;
	}

	public int getConsumerNumber() {
		return consumerNumber;
	}

	public void setConsumerNumber(int consumerNumber) {
		this.consumerNumber = consumerNumber;
	}

	public boolean isTraceQueue() {
		return traceQueue;
	}

	public void setTraceQueue(boolean traceQueue) {
		this.traceQueue = traceQueue;
	}

}
