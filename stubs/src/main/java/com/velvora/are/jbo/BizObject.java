/* Part of the stand-in for the absent com.velvora.are runtime: one business object (a table row) with named attributes. */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

public class BizObject {
	public DataElement getAttribute(String name) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void setAttributeValue(String name, Object value) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
