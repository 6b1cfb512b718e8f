/* Part of the stand-in for the absent com.velvora.are runtime: runs an SQL script statement by statement. */
package com.velvora.are.sql.proc;

import java.io.IOException;
import java.io.Reader;

public class BatchProcess {
	public void setScriptReader(Reader reader) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public void setResultDisplay(LogResultDisplay display) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public void setOnErrorAction(int action) {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}

	public int execute() throws IOException {
		throw new UnsupportedOperationException("SQL layer: not yet written");
	}
}
