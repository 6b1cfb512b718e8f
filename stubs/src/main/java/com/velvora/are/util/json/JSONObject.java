/* Part of the stand-in for the absent com.velvora.are runtime: a decoded JSON value. */
package com.velvora.are.util.json;

import java.util.List;

public class JSONObject {
	private final Object value;

	JSONObject(Object value) {
		this.value = value;
	}

	/** The items of an array; any other value as the only item. */
	public Object[] toArray() {
		return value instanceof List ? ((List<?>) value).toArray() : new Object[] { value };
	}
}
