/* Part of the stand-in for the absent com.velvora.are runtime: a query on one business-object class. */
package com.velvora.are.jbo;

public class BizObjectQuery {
	public QueryResult getResultList(boolean flag) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
