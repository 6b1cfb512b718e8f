/*
 * Runs a JBO query against the named business object class when opened, loads its results, and
 * hands them out one at a time by index through StreamProducer.
 */
package com.velvora.task.producer.stream;

import com.velvora.are.A3Exception;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.QueryResult;

/**
 * <p>Title: JboQueryProducer.java</p>
 * <p>Description: jbo查询产生器</p>
 *
 */
public class JboQueryProducer extends StreamProducer<BizObject> {
	
	private String bizObjectClass = null;
	private String query = null;

	private BizObjectQuery bizQuery = null;
	private QueryResult result = null;
	
	int position = 0;
	
	@Override
	public void open() throws A3Exception {
		BizObjectManager manager = JBOFactory.getBizObjectManager(bizObjectClass);
		bizQuery = manager.createQuery(query);
		result = bizQuery.getResultList(false);
		// Resetting position lets a reopened producer start again from the first result.
		position = 0;
	}

	@Override
	protected BizObject readObject() throws Exception {
		BizObject bo = null;
		// Past the last result this returns null, which StreamProducer treats as the end of the
		// stream.
		if(position < result.size()){
			bo =result.get(position++);
		}
		return bo;
	}

	@Override
	public void close() throws A3Exception {
		// Only the references are dropped, so readObject must not run after close.
		result = null;
		bizQuery = null;
	}

	public String getBizObjectClass() {
		return bizObjectClass;
	}

	public void setBizObjectClass(String bizObjectClass) {
		this.bizObjectClass = bizObjectClass;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

}
