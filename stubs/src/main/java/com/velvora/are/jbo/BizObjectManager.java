/* Part of the stand-in for the absent com.velvora.are runtime: makes queries on one business-object class and runs them over the SQL layer. */
package com.velvora.are.jbo;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.Query;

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
			boolean clause = q.isEmpty() || q.matches("(?is)(where|order\\s+by)\\b.*");
			q = "SELECT * FROM O " + (clause ? "" : "WHERE ") + q;
		}
		Matcher m = FROM_O.matcher(q);
		if (!m.find())
			throw new JBOException("Query of " + bizObjectClass + " reads no FROM O: " + query);
		return new BizObjectQuery(this, m.replaceAll("$1" + table + " O"));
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
				result.add(new BizObject(bizObjectClass, row));
			return result;
		} catch (Exception e) {
			throw new JBOException("Query of " + bizObjectClass + " failed: " + sql, e);
		}
	}

	/** The object is inserted as a new row of the table. */
	void save(BizObject o) throws JBOException {
		List<DataElement> params = o.attributes.elementList();
		List<String> cols = new ArrayList<>(), values = new ArrayList<>();
		for (int i = 0; i < params.size(); i++) {
			cols.add(params.get(i).getName());
			values.add(":p" + i);
		}
		String sql = "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + String.join(",", values) + ")";
		try (Connection c = connect(); Query q = c.createQuery(sql)) {
			for (int i = 0; i < params.size(); i++)
				q.setParameter("p" + i, params.get(i).getValue());
			q.executeUpdate();
		} catch (Exception e) {
			throw new JBOException("Save of " + bizObjectClass + " failed: " + sql, e);
		}
	}
}
