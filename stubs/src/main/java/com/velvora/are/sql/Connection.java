/* Part of the stand-in for the absent com.velvora.are runtime: a connection to a named data source. */
package com.velvora.are.sql;

import java.sql.SQLException;

public interface Connection extends AutoCloseable {
	Query createQuery(String sql) throws SQLException;

	void setAutoCommit(boolean autoCommit) throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;

	@Override
	void close() throws SQLException;
}
