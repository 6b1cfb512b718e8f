/* Part of the stand-in for the absent com.velvora.are runtime: finds, creates and saves objects of the class getBizObjectClass names. */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

import java.util.List;

public abstract class BizObjectService {
	public abstract String getBizObjectClass();

	public BizObject findObject(JBOTransaction tx, String query, DataElement... params) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public QueryResult findObjects(JBOTransaction tx, String attributes, String query, List<DataElement> params) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public QueryResult findObjects(JBOTransaction tx, String attributes, String query, DataElement... params) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public BizObject newObject() throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	public void saveObject(JBOTransaction tx, BizObject o) throws JBOException {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
