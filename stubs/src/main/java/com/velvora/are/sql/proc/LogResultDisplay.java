/* Part of the stand-in for the absent com.velvora.are runtime: writes the results of a BatchProcess to the log. */
package com.velvora.are.sql.proc;

public class LogResultDisplay {
	public void setLogLevel(int level) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
