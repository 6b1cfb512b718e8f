/* Part of the stand-in for the absent com.velvora.are runtime: a business component built on one BizObjectService. */
package com.velvora.are.bm;

import com.velvora.are.jbo.BizObjectService;

public class BizObjectComp<T extends BizObjectService> {
	public BizObjectComp(T service) {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}

	protected T bos() {
		throw new UnsupportedOperationException("producer/consumer, JBO, JMS and messages: not yet written");
	}
}
