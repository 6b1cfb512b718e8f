/* Part of the stand-in for the absent com.velvora.are runtime: table metadata read from a JDBC ResultSetMetaData. */
package com.velvora.are.metadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The name is the table of the first column; each column has the label, java.sql.Types code,
 * display size and scale of the result set. A result set gives no defaults, formats or other
 * properties.
 */
public class DefaultTableMetaData implements TableMetaData {
	private final String name;
	private final ColumnMetaData[] columns;

	public DefaultTableMetaData(ResultSetMetaData md) throws SQLException {
		columns = new ColumnMetaData[md.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new Column(md.getColumnLabel(i + 1), md.getColumnType(i + 1), md.getColumnDisplaySize(i + 1), md.getScale(i + 1));
		}
		name = columns.length == 0 ? null : md.getTableName(1);
	}

	public String getName() {
		return name;
	}

	public ColumnMetaData[] getColumns() {
		return columns.clone();
	}

	public int getColumnCount() {
		return columns.length;
	}

	/** 1-based. */
	public ColumnMetaData getColumn(int col) {
		return columns[col - 1];
	}

	private static final class Column implements ColumnMetaData {
		private final String name;
		private final int type;
		private final int displaySize;
		private final int scale;

		Column(String name, int type, int displaySize, int scale) {
			this.name = name;
			this.type = type;
			this.displaySize = displaySize;
			this.scale = scale;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}

		public String getLabel() {
			return name;
		}

		public Object getDefaultValue() {
			return null;
		}

		public String[] getProperties() {
			return new String[0];
		}

		public String getFormat() {
			return null;
		}

		public String getProperty(String name) {
			return null;
		}

		public int getDisplaySize() {
			return displaySize;
		}

		public int getScale() {
			return scale;
		}
	}
}
