/* Part of the stand-in for the absent com.velvora.are runtime: the root of its checked exceptions. */
package com.velvora.are;

public class A3Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public A3Exception(String message) {
		super(message);
	}

	public A3Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
