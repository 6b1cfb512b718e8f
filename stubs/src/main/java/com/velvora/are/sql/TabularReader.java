/* Part of the stand-in for the absent com.velvora.are runtime: a forward-only row cursor over a DataSourceURI query (1-based columns). */
package com.velvora.are.sql;

import java.net.URISyntaxException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TabularReader {
	public TabularReader(String uri) throws URISyntaxException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public TabularReader(DataSourceURI uri) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public void setFetchSize(int fetchSize) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public void setMaxRows(int maxRows) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public boolean next() throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public boolean wasNull() throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public String getString(int col) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public int getInt(int col) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public long getLong(int col) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public double getDouble(int col) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public boolean getBoolean(int col) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public Timestamp getTimestamp(int col) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public void close() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
