/* Part of the stand-in for the absent com.velvora.are runtime: one REST resource; subclasses override the verbs they serve. */
package com.velvora.are.security.acl.manage;

import com.velvora.are.io.http.HttpResponse;
import com.velvora.are.lang.json.Json;

public abstract class RestService {
	public HttpResponse<Object> post(Json body) throws Exception {
		throw new UnsupportedOperationException("web service: not yet written");
	}

	public HttpResponse<Object> put(String id, Json body) throws Exception {
		throw new UnsupportedOperationException("web service: not yet written");
	}

	public HttpResponse<Object> get(String id) throws Exception {
		throw new UnsupportedOperationException("web service: not yet written");
	}

	public HttpResponse<Object> list(WebQuery query) throws Exception {
		throw new UnsupportedOperationException("web service: not yet written");
	}
}
