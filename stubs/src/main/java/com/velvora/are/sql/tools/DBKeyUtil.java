/* Part of the stand-in for the absent com.velvora.are runtime: makes unique string primary keys. */
package com.velvora.are.sql.tools;

import java.util.UUID;

public class DBKeyUtil {
	/** 32 hexadecimal digits of a random UUID. */
	public static String getSerialNo() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
