/*
 * Holds one typed column value of a record, extending DataElement. The metadata constructor takes
 * the name, the base type and the label from a ColumnMetaData and seeds the value from its
 * default. Length, scale and properties then prefer that metadata. They fall back to the
 * DataElement values only for fields built from a name alone, where metaData stays null. The typed
 * setters and clear route through the inherited setValue and setNull.
 */
package com.velvora.task.dpx.recordset;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.metadata.ColumnMetaData;
import com.velvora.are.sql.SQLConstants;
import com.velvora.task.dpx.dataconvert.DataConvertor;

import java.util.Date;

public class Field extends DataElement implements DataConvertor, Cloneable {
	private static final long serialVersionUID = 1L;
	private ColumnMetaData metaData;

	public Field(ColumnMetaData colMetaData) {
		super(colMetaData.getName(), SQLConstants.SQLTypeToBaseType(colMetaData.getType()));

		setLabel(colMetaData.getLabel());
		metaData = colMetaData;
		Object dv = colMetaData.getDefaultValue();
		// The switch runs on the base type already set by the super constructor, so the default's
		// Java class must match it: a Long default on an int column fails the Integer cast, is
		// logged at debug level, and setValue is skipped. Codes outside the six listed apply no
		// default.
		if (dv != null) {
			// type codes: 0 string, 1 int, 2 long, 4 double, 8 boolean, 16 date
			switch (getType()) {
			case 0:
				setValue((String) dv);
				break;
			case 1:
				try {
					int v = (Integer) dv;
					setValue(v);
				} catch (Exception e) {
					ARE.getLog(getClass()).debug("Invalid default of column " + getName(), e);
				}
				break;
			case 2:
				try {
					long v = (Long) dv;
					setValue(v);
				} catch (Exception e) {
					ARE.getLog(getClass()).debug("Invalid default of column " + getName(), e);
				}
				break;
			case 4:
				try {
					double v = (Double) dv;
					setValue(v);
				} catch (Exception e) {
					ARE.getLog(getClass()).debug("Invalid default of column " + getName(), e);
				}
				break;
			case 8:
				boolean v = (Boolean) dv;
				setValue(v);
				break;
			case 16:
				try {
					setValue((Date) dv);
				} catch (Exception e) {
					ARE.getLog(getClass()).debug("Invalid default of column " + getName(), e);
				}
				break;
			}
		}

	}

	public Field(int id, String name, byte type) {
		super(name, type);
	}

	public Field(String name, byte type) {
		super(name, type);
	}

	public Field(String name) {
		super(name);
	}

	public void setDate(Date dateValue) {
		setValue(dateValue);
	}

	public void setDouble(double doubleValue) {
		setValue(doubleValue);
	}

	public void setString(String stringValue) {
		setValue(stringValue);
	}

	public void setInt(int intValue) {
		setValue(intValue);
	}

	public void setLong(long longValue) {
		setValue(longValue);
	}

	public void setBoolean(boolean booleanValue) {
		setValue(booleanValue);
	}

	public void clear() {
		setNull();
	}

	public Field clone() {
		Field f = (Field) super.clone();
		// The copy keeps a reference to the same ColumnMetaData object rather than a copy of it.
		f.metaData = metaData;
		return f;
	}

	public void close() {
	}

	public ColumnMetaData getMetaData() {
		return metaData;
	}

	public String[] getProperties() {
		return metaData == null ? super.getProperties() : metaData.getProperties();
	}

	public String getProperty(String propName) {
		String p = super.getProperty(propName);
		// Own properties win, and only a missing one consults the metadata. For "format" the
		// dedicated metadata format is tried first; if that is null too, the generic metadata
		// property of the same name is used.
		if (p == null && metaData != null) {
			if (propName.equals("format")) {
				p = metaData.getFormat();
			}
			if (p == null) {
				p = metaData.getProperty(propName);
			}
		}
		return p;
	}

	public int getLength() {
		// For metadata-built fields the length is the column's display size.
		return metaData == null ? super.getLength() : metaData.getDisplaySize();
	}

	public int getScale() {
		return metaData == null ? super.getScale() : metaData.getScale();
	}
}
