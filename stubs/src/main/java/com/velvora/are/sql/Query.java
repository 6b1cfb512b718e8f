/* Part of the stand-in for the absent com.velvora.are runtime: an SQL statement with named :parameters. */
package com.velvora.are.sql;

import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.element.ListDataElementSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each :name outside quoted text becomes a JDBC parameter; a name may appear several times and
 * takes the one value set for it. Result rows are element sets whose names compare ignoring case
 * and whose index is 0-based.
 */
public class Query implements AutoCloseable {
	private static final Pattern PARAM = Pattern.compile("'[^']*'|(?<!:):([A-Za-z_][A-Za-z0-9_]*)");
	private final java.sql.Connection conn;
	private final String sql;
	private final List<String> names = new ArrayList<String>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private int maxRows;
	private PreparedStatement ps;

	Query(java.sql.Connection conn, String sql) {
		this.conn = conn;
		Matcher m = PARAM.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			if (m.group(1) != null) names.add(m.group(1));
			m.appendReplacement(sb, m.group(1) != null ? "?" : Matcher.quoteReplacement(m.group()));
		}
		m.appendTail(sb);
		this.sql = sb.toString();
	}

	public Query setParameter(String name, Object value) throws SQLException {
		if (!names.contains(name)) throw new SQLException("No parameter :" + name + " in " + sql);
		values.put(name, value);
		return this;
	}

	private PreparedStatement prepare() throws SQLException {
		close();
		ps = conn.prepareStatement(sql);
		if (maxRows > 0) ps.setMaxRows(maxRows);
		for (int i = 0; i < names.size(); i++) {
			if (!values.containsKey(names.get(i))) throw new SQLException("Parameter :" + names.get(i) + " not set in " + sql);
			Object v = values.get(names.get(i));
			ps.setObject(i + 1, v instanceof Date && !(v instanceof java.sql.Date) ? new Timestamp(((Date) v).getTime()) : v);
		}
		return ps;
	}

	public List<DataElementSet> getRecordList() throws SQLException {
		List<DataElementSet> list = new ArrayList<DataElementSet>();
		forEach((index, record) -> list.add(record), true);
		return list;
	}

	/** The number of rows changed. */
	public int executeUpdate() throws SQLException {
		return prepare().executeUpdate();
	}

	/** At most that many rows are read; 0 means no limit. */
	public void setMaxRows(int maxRows) throws SQLException {
		this.maxRows = maxRows;
	}

	/**
	 * Hands each row to the handler with its 0-based index, as it is read. The flag is taken as
	 * the callers give it (always true); rows are made the same way either way.
	 */
	public void forEach(ResultHandler handler, boolean flag) throws SQLException {
		try (ResultSet rs = prepare().executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			for (int index = 0; rs.next(); index++) {
				ListDataElementSet row = new ListDataElementSet(true);
				for (int c = 1; c <= md.getColumnCount(); c++) {
					row.putElement(md.getColumnLabel(c), rs.getObject(c));
				}
				try {
					handler.handle(index, row);
				} catch (SQLException e) {
					throw e;
				} catch (Exception e) {
					throw new SQLException("Row " + index + " of " + sql + ": " + e, e);
				}
			}
		}
	}

	/** Closing a closed query does nothing. */
	@Override
	public void close() throws SQLException {
		if (ps != null) {
			PreparedStatement p = ps;
			ps = null;
			p.close();
		}
	}
}
