/* Part of the stand-in for the absent com.velvora.are runtime: a JSON object keeping its keys in order. */
package com.velvora.are.lang.json;

import java.util.LinkedHashMap;

public class JsonObject extends LinkedHashMap<String, Object> implements Json {
	private static final long serialVersionUID = 1L;

	public void putElement(String key, Object value) {
		put(key, value);
	}
}
