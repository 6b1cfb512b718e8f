/* Part of the stand-in for the absent com.velvora.are runtime: JSON text to plain Java values, read by jackson-databind. */
package com.velvora.are.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class JSONDecoder {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JSONDecoder() {
	}

	public static JSONObject decode(String text) throws JSONException {
		try {
			return new JSONObject(MAPPER.readValue(text, Object.class));
		} catch (IOException e) {
			throw new JSONException("Invalid JSON: " + text, e);
		}
	}
}
