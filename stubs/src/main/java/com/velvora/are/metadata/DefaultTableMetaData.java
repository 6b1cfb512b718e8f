/* Part of the stand-in for the absent com.velvora.are runtime: table metadata read from a JDBC ResultSetMetaData. */
package com.velvora.are.metadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DefaultTableMetaData implements TableMetaData {
	public DefaultTableMetaData(ResultSetMetaData md) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public String getName() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public ColumnMetaData[] getColumns() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public int getColumnCount() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public ColumnMetaData getColumn(int col) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
