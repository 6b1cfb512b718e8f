/* Part of the stand-in for the absent com.velvora.are runtime: a JSON text that cannot be read. */
package com.velvora.are.util.json;

public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
