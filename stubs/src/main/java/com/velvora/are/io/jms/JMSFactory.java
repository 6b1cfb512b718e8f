/* Part of the stand-in for the absent com.velvora.are runtime: gives ActiveMQ's connection factory and queues. */
package com.velvora.are.io.jms;

import com.velvora.are.ARE;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

public class JMSFactory {
	/**
	 * The broker is the ARE property jms.brokerURL; by default an embedded broker without store in
	 * this JVM, which lives while a connection to it is open.
	 */
	public static ConnectionFactory getConnectionFactory() {
		return new ActiveMQConnectionFactory(
				ARE.getProperty("jms.brokerURL", "vm://localhost?broker.persistent=false&broker.useJmx=false"));
	}

	/** The queue of that name. */
	public static Destination getDestination(String name) {
		return new ActiveMQQueue(name);
	}
}
