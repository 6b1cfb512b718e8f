/* Part of the stand-in for the absent com.velvora.are runtime: one item of a JSON array. */
package com.velvora.are.lang.json;

public class JsonElement {
	private final Object value;

	JsonElement(Object value) {
		this.value = value;
	}

	/** The item as an object, or null when it is not one. */
	public Json getJson() {
		return value instanceof Json ? (Json) value : null;
	}
}
