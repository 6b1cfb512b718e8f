/* Part of the stand-in for the absent com.velvora.are runtime: objects, maps and beans to JSON text, written by jackson-databind. */
package com.velvora.are.lang.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.text.SimpleDateFormat;

public final class JsonEncoder {
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.setDateFormat(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));

	private JsonEncoder() {
	}

	public static String encode(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Cannot encode " + value.getClass().getName() + " as JSON", e);
		}
	}
}
