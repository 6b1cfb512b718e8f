/* Part of the stand-in for the absent com.velvora.are runtime: gives the manager of a business-object class. */
package com.velvora.are.jbo;

public class JBOFactory {
	public static BizObjectManager getBizObjectManager(String bizObjectClass) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
