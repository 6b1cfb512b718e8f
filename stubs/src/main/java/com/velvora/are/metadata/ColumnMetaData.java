/* Part of the stand-in for the absent com.velvora.are runtime: the description of one column. */
package com.velvora.are.metadata;

public interface ColumnMetaData {
	String getName();

	int getType();

	String getLabel();

	Object getDefaultValue();

	String[] getProperties();

	String getFormat();

	String getProperty(String name);

	int getDisplaySize();

	int getScale();
}
