/* Part of the stand-in for the absent com.velvora.are runtime: the description of a table or a result set (1-based columns). */
package com.velvora.are.metadata;

public interface TableMetaData {
	String getName();

	ColumnMetaData[] getColumns();

	int getColumnCount();

	ColumnMetaData getColumn(int col);
}
