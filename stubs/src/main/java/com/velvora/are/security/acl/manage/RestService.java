/* Part of the stand-in for the absent com.velvora.are runtime: one REST resource; subclasses override the verbs they serve. */
package com.velvora.are.security.acl.manage;

import com.velvora.are.io.http.HttpResponse;
import com.velvora.are.lang.json.Json;

/** A verb the resource does not override answers 405. */
public abstract class RestService {
	public HttpResponse<Object> post(Json body) throws Exception {
		return notAllowed("POST");
	}

	public HttpResponse<Object> put(String id, Json body) throws Exception {
		return notAllowed("PUT");
	}

	public HttpResponse<Object> get(String id) throws Exception {
		return notAllowed("GET");
	}

	public HttpResponse<Object> list(WebQuery query) throws Exception {
		return notAllowed("GET");
	}

	private static HttpResponse<Object> notAllowed(String verb) {
		HttpResponse<Object> r = new HttpResponse<Object>();
		r.setResponseCode(405);
		r.setResponseMessage(verb + " not allowed");
		return r;
	}
}
