/* Part of the stand-in for the absent com.velvora.are runtime: a named, typed value with conversions. */
package com.velvora.are.lang;

import com.velvora.are.lang.json.Json;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Type codes: 0 string, 1 int, 2 long, 4 double, 8 boolean, 16 date, 32 json. The value is kept
 * as it is set; the getters convert it.
 */
public class DataElement implements Element, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final byte type;
	private Object value;
	private String label;

	public DataElement(String name) {
		this(name, (byte) 0);
	}

	public DataElement(String name, byte type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * An element of that name holding the value; a DataElement value gives a renamed copy of it.
	 */
	public static DataElement valueOf(String name, Object value) {
		if (value instanceof DataElement) {
			DataElement de = (DataElement) value;
			DataElement copy = new DataElement(name, de.type);
			copy.value = de.value;
			return copy;
		}
		DataElement de = new DataElement(name, typeOf(value));
		de.value = value;
		return de;
	}

	private static byte typeOf(Object v) {
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) return 1;
		if (v instanceof Long) return 2;
		if (v instanceof Number) return 4;
		if (v instanceof Boolean) return 8;
		if (v instanceof Date) return 16;
		if (v instanceof Json) return 32;
		return 0;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public byte getType() {
		return type;
	}

	public boolean isNull() {
		return value == null;
	}

	public String getString() {
		if (value instanceof Date) return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format((Date) value);
		return value == null ? null : value.toString();
	}

	public int getInt() {
		if (value instanceof Number) return ((Number) value).intValue();
		return (int) getLong();
	}

	public long getLong() {
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).longValue();
		if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
		if (value instanceof Date) return ((Date) value).getTime();
		String s = value.toString().trim();
		if (s.isEmpty()) return 0;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(s);
		}
	}

	public double getDouble() {
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value == null || value.toString().trim().isEmpty()) return 0;
		return Double.parseDouble(value.toString().trim());
	}

	public boolean getBoolean() {
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		return value != null && "true".equalsIgnoreCase(value.toString().trim());
	}

	public Date getDate() {
		if (value == null || value instanceof Date) return (Date) value;
		if (value instanceof Number) return new Date(((Number) value).longValue());
		return StringX.parseDate(value.toString());
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	public void setNull() {
		this.value = null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** A plain element has no properties of its own. */
	public String[] getProperties() {
		return new String[0];
	}

	public String getProperty(String name) {
		return null;
	}

	/** A plain element has no declared length or scale. */
	public int getLength() {
		return 0;
	}

	public int getScale() {
		return 0;
	}

	@Override
	public DataElement clone() {
		try {
			return (DataElement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return String.valueOf(getString());
	}
}
