/* Part of the stand-in for the absent com.velvora.are runtime: an SQL statement with named :parameters. */
package com.velvora.are.sql;

import com.velvora.are.lang.DataElementSet;

import java.sql.SQLException;
import java.util.List;

public class Query implements AutoCloseable {
	public Query setParameter(String name, Object value) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public List<DataElementSet> getRecordList() throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public int executeUpdate() throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public void setMaxRows(int maxRows) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public void forEach(ResultHandler handler, boolean flag) throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	@Override
	public void close() throws SQLException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
