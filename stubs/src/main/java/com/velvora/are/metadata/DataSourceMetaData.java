/* Part of the stand-in for the absent com.velvora.are runtime: the table metadata of one data source. */
package com.velvora.are.metadata;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.JdbcConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A table is found in the data source's JDBC DatabaseMetaData by its name as given, in upper
 * case or in lower case; its columns are those of a query of the table that returns no row.
 */
public class DataSourceMetaData {
	private final String database;

	public DataSourceMetaData(String database) {
		this.database = database;
	}

	/** null when the data source has no table of that name. */
	public TableMetaData getTable(String tableName) throws SQLException {
		try (Connection c = ARE.getDBConnection(database)) {
			java.sql.Connection jdbc = ((JdbcConnection) c).getJdbcConnection();
			DatabaseMetaData dmd = jdbc.getMetaData();
			String q = dmd.getIdentifierQuoteString().trim();
			for (String n : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() }) {
				try (ResultSet rs = dmd.getTables(null, null, n, null)) {
					while (rs.next()) {
						if (!rs.getString("TABLE_NAME").equals(n)) continue;
						String schema = rs.getString("TABLE_SCHEM");
						String table = (schema == null ? "" : q + schema + q + ".") + q + n + q;
						try (Statement st = jdbc.createStatement(); ResultSet none = st.executeQuery("select * from " + table + " where 1=2")) {
							return new DefaultTableMetaData(none.getMetaData());
						}
					}
				}
			}
			return null;
		}
	}
}
