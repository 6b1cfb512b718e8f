/* Part of the stand-in for the absent com.velvora.are runtime: JSON text to JsonObject/JsonArray, read by jackson-databind. */
package com.velvora.are.lang.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class JsonDecoder {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonDecoder() {
	}

	/**
	 * @return a JsonObject for an object, a JsonArray for an array, else the plain value
	 */
	public static Object decode(String text) throws IOException {
		return convert(MAPPER.readValue(text, Object.class));
	}

	private static Object convert(Object v) {
		if (v instanceof Map) {
			JsonObject o = new JsonObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				o.put((String) e.getKey(), convert(e.getValue()));
			}
			return o;
		}
		if (v instanceof List) {
			JsonArray a = new JsonArray();
			for (Object item : (List<?>) v) {
				a.add(convert(item));
			}
			return a;
		}
		return v;
	}
}
