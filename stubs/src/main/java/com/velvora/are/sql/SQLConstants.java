/* Part of the stand-in for the absent com.velvora.are runtime: maps java.sql.Types codes to element base types. */
package com.velvora.are.sql;

public class SQLConstants {
	public static byte SQLTypeToBaseType(int sqlType) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public static String getBaseDataTypeName(int baseType) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
