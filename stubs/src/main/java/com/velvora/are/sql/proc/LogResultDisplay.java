/* Part of the stand-in for the absent com.velvora.are runtime: writes the results of a BatchProcess to the log. */
package com.velvora.are.sql.proc;

import com.velvora.are.ARE;
import com.velvora.are.log.Log;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.StringJoiner;

/** Log levels: 1 trace, 2 debug, 3 info (the default), 4 warn, 5 error, 6 fatal. */
public class LogResultDisplay {
	private final Log log = ARE.getLog(LogResultDisplay.class);
	private int level = 3;

	public void setLogLevel(int level) {
		this.level = level;
	}

	void show(String sql, int updateCount) {
		write(sql + "\n" + updateCount + " row(s) updated");
	}

	void show(String sql, ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder sb = new StringBuilder(sql);
		int rows = 0;
		for (int r = 0; r <= 0 || rs.next(); r++) {
			StringJoiner line = new StringJoiner("\t", "\n", "");
			for (int c = 1; c <= md.getColumnCount(); c++) {
				line.add(r == 0 ? md.getColumnLabel(c) : String.valueOf(rs.getObject(c)));
			}
			sb.append(line);
			rows = r;
		}
		write(sb.append("\n").append(rows).append(" row(s)").toString());
	}

	private void write(String text) {
		switch (level) {
		case 1:
			log.trace(text);
			break;
		case 2:
			log.debug(text);
			break;
		case 4:
			log.warn(text);
			break;
		case 5:
			log.error(text);
			break;
		case 6:
			log.fatal(text);
			break;
		default:
			log.info(text);
		}
	}
}
