/* Part of the stand-in for the absent com.velvora.are runtime: the code, message and content of a REST answer. */
package com.velvora.are.io.http;

public class HttpResponse<T> {
	private int responseCode = 200;
	private String responseMessage;
	private T content;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int code) {
		this.responseCode = code;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String message) {
		this.responseMessage = message;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
	}
}
