/* Part of the stand-in for the absent com.velvora.are runtime: finds, creates and saves objects of the class getBizObjectClass names. */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

import java.util.Arrays;
import java.util.List;

/**
 * Queries are those of BizObjectManager. The transaction is JBOTransaction.NO_TRANSACTION at every
 * caller: each call runs on a connection of its own in auto-commit mode.
 */
public abstract class BizObjectService {
	public abstract String getBizObjectClass();

	private BizObjectQuery query(String query) throws JBOException {
		return JBOFactory.getBizObjectManager(getBizObjectClass()).createQuery(query);
	}

	/** The first object found, or null. */
	public BizObject findObject(JBOTransaction tx, String query, DataElement... params) throws JBOException {
		QueryResult r = findObjects(tx, null, query, params);
		return r.isEmpty() ? null : r.get(0);
	}

	/** attributes is null at every caller and is not read. */
	public QueryResult findObjects(JBOTransaction tx, String attributes, String query, List<DataElement> params) throws JBOException {
		return query(query).getResultList(params);
	}

	public QueryResult findObjects(JBOTransaction tx, String attributes, String query, DataElement... params) throws JBOException {
		return findObjects(tx, attributes, query, Arrays.asList(params));
	}

	public BizObject newObject() throws JBOException {
		return new BizObject(getBizObjectClass(), null);
	}

	public void saveObject(JBOTransaction tx, BizObject o) throws JBOException {
		JBOFactory.getBizObjectManager(getBizObjectClass()).save(o);
	}
}
