/* Part of the stand-in for the absent com.velvora.are runtime: the code, message and content of a REST answer. */
package com.velvora.are.io.http;

public class HttpResponse<T> {
	public void setResponseCode(int code) {
		throw new UnsupportedOperationException("web service: not yet written");
	}

	public void setResponseMessage(String message) {
		throw new UnsupportedOperationException("web service: not yet written");
	}

	public void setContent(T content) {
		throw new UnsupportedOperationException("web service: not yet written");
	}
}
