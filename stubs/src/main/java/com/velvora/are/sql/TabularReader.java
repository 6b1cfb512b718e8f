/* Part of the stand-in for the absent com.velvora.are runtime: a forward-only row cursor over a DataSourceURI query (1-based columns). */
package com.velvora.are.sql;

import com.velvora.are.ARE;

import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

/** The query runs on the first call of getMetaData or next, on the data source of a db URI. */
public class TabularReader {
	private final DataSourceURI uri;
	private int fetchSize;
	private int maxRows;
	private Connection conn;
	private PreparedStatement ps;
	private ResultSet rs;

	public TabularReader(String uri) throws URISyntaxException {
		this(new DataSourceURI(uri));
	}

	public TabularReader(DataSourceURI uri) {
		this.uri = uri;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	private ResultSet rs() throws SQLException {
		if (rs == null) {
			if (!"db".equalsIgnoreCase(uri.getDataSourceType())) throw new SQLException("Not a db data source: " + uri.getDataSourceType());
			conn = ARE.getDBConnection(uri.getDatabase());
			ps = ((JdbcConnection) conn).getJdbcConnection().prepareStatement(uri.getQuerySql());
			if (fetchSize > 0) ps.setFetchSize(fetchSize);
			if (maxRows > 0) ps.setMaxRows(maxRows);
			rs = ps.executeQuery();
		}
		return rs;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return rs().getMetaData();
	}

	public boolean next() throws SQLException {
		return rs().next();
	}

	public boolean wasNull() throws SQLException {
		return rs().wasNull();
	}

	public String getString(int col) throws SQLException {
		return rs().getString(col);
	}

	public int getInt(int col) throws SQLException {
		return rs().getInt(col);
	}

	public long getLong(int col) throws SQLException {
		return rs().getLong(col);
	}

	public double getDouble(int col) throws SQLException {
		return rs().getDouble(col);
	}

	public boolean getBoolean(int col) throws SQLException {
		return rs().getBoolean(col);
	}

	public Timestamp getTimestamp(int col) throws SQLException {
		return rs().getTimestamp(col);
	}

	/** Closes the rows, the statement and the connection; errors are only logged. */
	public void close() {
		for (AutoCloseable c : new AutoCloseable[] { rs, ps, conn }) {
			try {
				if (c != null) c.close();
			} catch (Exception e) {
				ARE.getLog(TabularReader.class).debug("Close error", e);
			}
		}
		rs = null;
		ps = null;
		conn = null;
	}
}
