/* Part of the stand-in for the absent com.velvora.are runtime: maps java.sql.Types codes to element base types. */
package com.velvora.are.sql;

import java.sql.Types;

/** Base types: 0 string, 1 int, 2 long, 4 double, 8 boolean, 16 date, 32 json. */
public class SQLConstants {
	public static byte SQLTypeToBaseType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return 1;
		case Types.BIGINT:
			return 2;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return 4;
		case Types.BIT:
		case Types.BOOLEAN:
			return 8;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return 16;
		default:
			return 0;
		}
	}

	public static String getBaseDataTypeName(int baseType) {
		switch (baseType) {
		case 0:
			return "string";
		case 1:
			return "int";
		case 2:
			return "long";
		case 4:
			return "double";
		case 8:
			return "boolean";
		case 16:
			return "date";
		case 32:
			return "json";
		default:
			return "unknown(" + baseType + ")";
		}
	}
}
