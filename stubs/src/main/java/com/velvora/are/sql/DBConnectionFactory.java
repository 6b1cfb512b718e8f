/* Part of the stand-in for the absent com.velvora.are runtime: opens connections of named data sources. */
package com.velvora.are.sql;

import com.velvora.are.ARE;

import java.sql.SQLException;

public class DBConnectionFactory {
	/** The same as ARE.getDBConnection: a new connection of the data source defined in are.xml. */
	public static Connection getConnection(String dataSource) throws SQLException {
		return ARE.getDBConnection(dataSource);
	}
}
