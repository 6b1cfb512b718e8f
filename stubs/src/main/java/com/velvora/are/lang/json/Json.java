/* Part of the stand-in for the absent com.velvora.are runtime: a JSON object as a map, read and written by jackson-databind. */
package com.velvora.are.lang.json;

import java.util.Map;

public interface Json extends Map<String, Object> {
	static JsonObject createObject() {
		return new JsonObject();
	}

	default String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	default int getInt(String key) {
		Object v = get(key);
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	/** The nested object of that key, or null. */
	default Json getJson(String key) {
		Object v = get(key);
		return v instanceof Json ? (Json) v : null;
	}
}
