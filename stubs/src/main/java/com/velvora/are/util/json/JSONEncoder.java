/* Part of the stand-in for the absent com.velvora.are runtime: objects to JSON text. */
package com.velvora.are.util.json;

import com.velvora.are.lang.json.JsonEncoder;

public final class JSONEncoder {
	private JSONEncoder() {
	}

	public static String encode(Object value) {
		return JsonEncoder.encode(value);
	}
}
