/*
 * Configures and starts a JBO consumer service for a task. execute builds a JboConsumerService
 * from the business object class and query. It copies the queue size, consumer count, termination
 * wait and trace flag onto the service, then attaches a consumer instantiated by class name and
 * starts the service. Failures in construction, consumer creation or start are logged and returned
 * as ES_FAILED; otherwise execute returns ES_SUCCESSFUL.
 */
package com.velvora.task.units.dpx;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.dpx.pcm.Consumer;
import com.velvora.are.dpx.pcm.JboConsumerService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.ObjectX;
import com.velvora.task.ExecuteUnit;
import com.velvora.task.TaskConstants;

public class JboConsumerUnit extends ExecuteUnit {
	
	private String bizObjectClass = null;
	private String bizObjectQuery = null;
	private String consumer = null;
	/**
	 * Defaults handed to the service unless a setter overrides them: one consumer, a queue size of
	 * 0 and a termination wait of 60000.
	 */
	private int consumerNumber = 1;
	private int queueSize = 0;
	private int waitTerminationTime = 60000;
	private boolean traceQueue = false;
	
	@Override
	public int execute() {
		JboConsumerService jcs = null;
		try {
			jcs = new JboConsumerService(getBizObjectClass(),getBizObjectQuery());
		} catch (JBOException e1) {
			ARE.getLog(this.getClass()).error(e1);
			return TaskConstants.ES_FAILED;
		}
		// The service name comes from this unit's name, e.g. a unit named "load" gives a service
		// named "load:Service".
		jcs.setName(getName() + ":Service");
		jcs.setQueueSize(getQueueSize());
		jcs.setConsumerNumber(getConsumerNumber());
		jcs.setWaitTerminationTime(getWaitTerminationTime());
		jcs.setTraceQueque(isTraceQueue());
		try {
			jcs.setConsumer(createConsumer());
			jcs.start();
		} catch (AREException e) {
			ARE.getLog(this.getClass()).error(e);
			return TaskConstants.ES_FAILED;
		}
		return TaskConstants.ES_SUCCESSFUL;
	}
	
	/**
	 * Instantiates the configured consumer class reflectively and copies this unit's properties
	 * onto it with transferProperties, so it is configured before the service receives it.
	 */
	private Consumer createConsumer() throws AREException {
		if(consumer == null) {
			AREException.error(1503);
		}
		Consumer c = (Consumer)ObjectX.createObject(consumer);
		transferProperties(c);
		return c;
	}

	public String getBizObjectClass() {
		return bizObjectClass;
	}

	public void setBizObjectClass(String bizObjectClass) {
		this.bizObjectClass = bizObjectClass;
	}

	public String getBizObjectQuery() {
		return bizObjectQuery;
	}

	public void setBizObjectQuery(String bizObjectQuery) {
		this.bizObjectQuery = bizObjectQuery;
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
