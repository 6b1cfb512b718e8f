/* Part of the stand-in for the absent com.velvora.are runtime: a ProducerConsumerService whose producer yields the business objects of a query. */
package com.velvora.are.dpx.pcm;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

import java.util.Iterator;

public class JboConsumerService extends ProducerConsumerService {
	public JboConsumerService(String bizObjectClass, String query) throws JBOException {
		BizObjectQuery q = JBOFactory.getBizObjectManager(bizObjectClass).createQuery(query);
		// the query runs when the service starts
		setProducer(new Producer() {
			private Iterator<BizObject> objects;

			@Override
			public Object produce() throws Exception {
				if (objects == null)
					objects = q.getResultList(false).iterator();
				return objects.hasNext() ? objects.next() : null;
			}
		});
	}
}
