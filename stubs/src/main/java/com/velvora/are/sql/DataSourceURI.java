/* Part of the stand-in for the absent com.velvora.are runtime: a parsed [datasource:]TYPE:DATABASE:SQL string. */
package com.velvora.are.sql;

import java.net.URISyntaxException;

public class DataSourceURI {
	public DataSourceURI(String uri) throws URISyntaxException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public DataSourceURI(String database, String querySql) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public String getDataSourceType() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public String getDatabase() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public String getQuerySql() {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
