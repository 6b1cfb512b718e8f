/* Part of the stand-in for the absent com.velvora.are runtime: runs an SQL script statement by statement. */
package com.velvora.are.sql.proc;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.JdbcConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement ends with ";" at the end of a line; lines starting with "--" are skipped. The
 * statements run in one transaction on the data source named by the ARE property task.datasource
 * and are committed at the end. The on-error action's tens digit says what is done when a
 * statement fails (1 nothing, 2 commit, 3 rollback), its units digit whether the script goes on
 * (1) or stops (2).
 */
public class BatchProcess {
	private Reader reader;
	private LogResultDisplay display = new LogResultDisplay();
	private int onErrorAction = 32;

	public void setScriptReader(Reader reader) {
		this.reader = reader;
	}

	public void setResultDisplay(LogResultDisplay display) {
		this.display = display;
	}

	public void setOnErrorAction(int action) {
		this.onErrorAction = action;
	}

	/** 0 when every statement succeeded, else the number of statements that failed. */
	public int execute() throws IOException {
		List<String> statements = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		BufferedReader in = new BufferedReader(reader);
		for (String line; (line = in.readLine()) != null;) {
			String t = line.strip();
			if (t.startsWith("--")) continue;
			sb.append(line).append('\n');
			if (t.endsWith(";")) {
				statements.add(sb.substring(0, sb.lastIndexOf(";")).strip());
				sb.setLength(0);
			}
		}
		if (!sb.toString().isBlank()) statements.add(sb.toString().strip());
		int failed = 0;
		try (Connection conn = ARE.getDBConnection(ARE.getProperty("task.datasource"))) {
			conn.setAutoCommit(false);
			try (Statement st = ((JdbcConnection) conn).getJdbcConnection().createStatement()) {
				for (String sql : statements) {
					if (sql.isEmpty()) continue;
					try {
						if (st.execute(sql)) display.show(sql, st.getResultSet());
						else display.show(sql, st.getUpdateCount());
					} catch (SQLException e) {
						failed++;
						ARE.getLog(BatchProcess.class).error("SQL failed: " + sql, e);
						if (onErrorAction / 10 == 2) conn.commit();
						if (onErrorAction / 10 == 3) conn.rollback();
						if (onErrorAction % 10 == 2) break;
					}
				}
			}
			conn.commit();
		} catch (SQLException e) {
			ARE.getLog(BatchProcess.class).error("SQL script not run", e);
			return Math.max(statements.size(), 1);
		}
		return failed;
	}
}
