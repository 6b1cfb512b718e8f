/* Part of the stand-in for the absent com.velvora.are runtime: opens connections of named data sources. */
package com.velvora.are.sql;

import java.sql.SQLException;

public class DBConnectionFactory {
	public static Connection getConnection(String dataSource) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
