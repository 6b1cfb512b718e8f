/* Part of the stand-in for the absent com.velvora.are runtime: a business component built on one BizObjectService. */
package com.velvora.are.bm;

import com.velvora.are.jbo.BizObjectService;

public class BizObjectComp<T extends BizObjectService> {
	private final T service;

	public BizObjectComp(T service) {
		this.service = service;
	}

	protected T bos() {
		return service;
	}
}
