/* Part of the stand-in for the absent com.velvora.are runtime: the table metadata of one data source. */
package com.velvora.are.metadata;

import java.sql.SQLException;

public class DataSourceMetaData {
	public TableMetaData getTable(String tableName) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
