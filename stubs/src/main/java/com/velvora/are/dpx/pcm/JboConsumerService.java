/* Part of the stand-in for the absent com.velvora.are runtime: a ProducerConsumerService whose producer yields the business objects of a query. */
package com.velvora.are.dpx.pcm;

import com.velvora.are.jbo.JBOException;

public class JboConsumerService extends ProducerConsumerService {
	public JboConsumerService(String bizObjectClass, String query) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
