/* Part of the stand-in for the absent com.velvora.are runtime: a query on one business-object class. */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

import java.util.List;

public class BizObjectQuery {
	private final BizObjectManager manager;
	private final String sql;

	BizObjectQuery(BizObjectManager manager, String sql) {
		this.manager = manager;
		this.sql = sql;
	}

	/** Runs the query; the flag is taken as the callers give it and changes nothing here. */
	public QueryResult getResultList(boolean flag) throws JBOException {
		return manager.find(sql, List.of());
	}

	QueryResult getResultList(List<DataElement> params) throws JBOException {
		return manager.find(sql, params);
	}
}
