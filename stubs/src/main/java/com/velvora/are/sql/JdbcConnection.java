/* Part of the stand-in for the absent com.velvora.are runtime: a Connection over a JDBC connection. */
package com.velvora.are.sql;

import java.sql.SQLException;

public class JdbcConnection implements Connection {
	private final java.sql.Connection jdbc;

	public JdbcConnection(java.sql.Connection jdbc) {
		this.jdbc = jdbc;
	}

	/** The JDBC connection, for the parts of the stand-in that need JDBC itself. */
	public java.sql.Connection getJdbcConnection() {
		return jdbc;
	}

	@Override
	public Query createQuery(String sql) throws SQLException {
		return new Query(jdbc, sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		jdbc.setAutoCommit(autoCommit);
	}

	@Override
	public void commit() throws SQLException {
		jdbc.commit();
	}

	@Override
	public void rollback() throws SQLException {
		jdbc.rollback();
	}

	/** Closing a closed connection does nothing. */
	@Override
	public void close() throws SQLException {
		jdbc.close();
	}
}
