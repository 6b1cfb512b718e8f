/* Part of the stand-in for the absent com.velvora.are runtime: makes queries on one business-object class. */
package com.velvora.are.jbo;

public class BizObjectManager {
	public BizObjectQuery createQuery(String query) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
