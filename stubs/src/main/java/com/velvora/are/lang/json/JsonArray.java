/* Part of the stand-in for the absent com.velvora.are runtime: a JSON array as decoded by JsonDecoder. */
package com.velvora.are.lang.json;

import java.util.ArrayList;
import java.util.List;

public class JsonArray {
	private final List<JsonElement> elements = new ArrayList<JsonElement>();

	void add(Object value) {
		elements.add(new JsonElement(value));
	}

	public List<JsonElement> elementList() {
		return elements;
	}
}
