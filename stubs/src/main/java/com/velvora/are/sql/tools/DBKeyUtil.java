/* Part of the stand-in for the absent com.velvora.are runtime: makes unique string primary keys. */
package com.velvora.are.sql.tools;

public class DBKeyUtil {
	public static String getSerialNo() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
