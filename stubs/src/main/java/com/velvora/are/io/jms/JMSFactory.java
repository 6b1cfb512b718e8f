/* Part of the stand-in for the absent com.velvora.are runtime: gives the JMS connection factory and destinations. */
package com.velvora.are.io.jms;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

public class JMSFactory {
	public static ConnectionFactory getConnectionFactory() {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public static Destination getDestination(String name) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
