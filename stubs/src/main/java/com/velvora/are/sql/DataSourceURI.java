/* Part of the stand-in for the absent com.velvora.are runtime: a parsed [datasource:]TYPE:DATABASE:SQL string. */
package com.velvora.are.sql;

import java.net.URISyntaxException;

/** For example db:task:select id,name from customer (type db, database task, then the SQL). */
public class DataSourceURI {
	private final String type;
	private final String database;
	private final String querySql;

	public DataSourceURI(String uri) throws URISyntaxException {
		String s = uri == null ? "" : uri.trim();
		if (s.regionMatches(true, 0, "datasource:", 0, 11)) s = s.substring(11);
		String[] parts = s.split(":", 3);
		if (parts.length < 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
			throw new URISyntaxException(String.valueOf(uri), "expected [datasource:]TYPE:DATABASE:SQL");
		}
		type = parts[0].trim();
		database = parts[1].trim();
		querySql = parts[2].trim();
	}

	/** A db URI: that SQL on that data source. */
	public DataSourceURI(String database, String querySql) {
		this.type = "db";
		this.database = database;
		this.querySql = querySql;
	}

	public String getDataSourceType() {
		return type;
	}

	public String getDatabase() {
		return database;
	}

	public String getQuerySql() {
		return querySql;
	}
}
