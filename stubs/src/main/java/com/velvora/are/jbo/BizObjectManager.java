/* Part of the stand-in for the absent com.velvora.are runtime: makes queries on one business-object class and runs them over the SQL layer. */
package com.velvora.are.jbo;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.JdbcConnection;
import com.velvora.are.sql.Query;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The objects are the rows of the table named by the class name's last segment, in the data source
 * of ARE property jbo.datasource, else task.datasource. In a query the alias O stands for that table
 * and :name marks a parameter; a query that does not start with SELECT is the condition of
 * SELECT * FROM O (with or without its WHERE).
 */
public class BizObjectManager {
	private static final Pattern FROM_O = Pattern.compile("(?i)(\\bfrom\\s+)O\\b");
	private final String bizObjectClass;
	private final String table;

	BizObjectManager(String bizObjectClass) {
		this.bizObjectClass = bizObjectClass;
		this.table = bizObjectClass.substring(bizObjectClass.lastIndexOf('.') + 1);
	}

	public BizObjectQuery createQuery(String query) throws JBOException {
		String q = query == null ? "" : query.trim();
		if (!q.regionMatches(true, 0, "select", 0, 6)) {
			boolean clause = q.isEmpty() || q.regionMatches(true, 0, "where", 0, 5) || q.regionMatches(true, 0, "order", 0, 5);
			q = "SELECT * FROM O " + (clause ? "" : "WHERE ") + q;
		}
		Matcher m = FROM_O.matcher(q);
		if (!m.find())
			throw new JBOException("Query of " + bizObjectClass + " reads no FROM O: " + query);
		return new BizObjectQuery(this, m.replaceAll("$1" + table + " O"));
	}

	String getBizObjectClass() {
		return bizObjectClass;
	}

	private static Connection connect() throws Exception {
		return ARE.getDBConnection(ARE.getProperty("jbo.datasource", ARE.getProperty("task.datasource")));
	}

	QueryResult find(String sql, List<DataElement> params) throws JBOException {
		try (Connection c = connect(); Query q = c.createQuery(sql)) {
			for (DataElement p : params)
				q.setParameter(p.getName(), p.getValue());
			QueryResult result = new QueryResult();
			for (DataElementSet row : q.getRecordList())
				result.add(new BizObject(bizObjectClass, row, false));
			return result;
		} catch (Exception e) {
			throw new JBOException("Query of " + bizObjectClass + " failed: " + sql, e);
		}
	}

	/** A new object is inserted; a found one is updated by the table's primary key. */
	void save(BizObject o) throws JBOException {
		List<DataElement> params = new ArrayList<>(o.attributes.elementList());
		List<String> cols = new ArrayList<>();
		String sql = null;
		try (Connection c = connect()) {
			for (int i = 0; i < params.size(); i++)
				cols.add(o.isNew ? ":p" + i : params.get(i).getName() + "=:p" + i);
			if (o.isNew) {
				sql = "INSERT INTO " + table + " (" + String.join(",", params.stream().map(DataElement::getName).toArray(String[]::new))
						+ ") VALUES (" + String.join(",", cols) + ")";
			} else {
				List<String> where = new ArrayList<>();
				try (ResultSet rs = ((JdbcConnection) c).getJdbcConnection().getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
					while (rs.next()) {
						where.add(rs.getString("COLUMN_NAME") + "=:p" + params.size());
						params.add(o.getAttribute(rs.getString("COLUMN_NAME")));
					}
				}
				if (where.isEmpty())
					throw new JBOException("Table " + table + " has no primary key to update " + bizObjectClass + " by");
				sql = "UPDATE " + table + " SET " + String.join(",", cols) + " WHERE " + String.join(" AND ", where);
			}
			try (Query q = c.createQuery(sql)) {
				for (int i = 0; i < params.size(); i++)
					q.setParameter("p" + i, params.get(i).getValue());
				if (q.executeUpdate() != 1)
					throw new JBOException("No row of " + table + " saved: " + sql);
			}
			o.isNew = false;
		} catch (JBOException e) {
			throw e;
		} catch (Exception e) {
			throw new JBOException("Save of " + bizObjectClass + " failed: " + sql, e);
		}
	}
}
