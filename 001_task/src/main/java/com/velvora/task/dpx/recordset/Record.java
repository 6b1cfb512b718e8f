/*
 * Holds one row as a single Field array, with slot 0 a sequence field and slots 1..n the columns
 * in order, so JDBC column numbers index it directly. Name lookup, copying out the columns,
 * clearing and deep cloning all work on that one array.
 */
package com.velvora.task.dpx.recordset;

import com.velvora.are.metadata.ColumnMetaData;

/**
 * 一条记录。internalData()[0] 是序号字段(int)，1..n 依次是各列，与 JDBC 列号一致。
 */
public class Record implements Cloneable {
	private Field[] data;

	public Record(ColumnMetaData[] columns) {
		data = new Field[columns.length + 1];
		data[0] = new Field("_seq", (byte) 1);
		for (int i = 0; i < columns.length; i++) {
			data[i + 1] = new Field(columns[i]);
		}
	}

	public Field[] internalData() {
		return data;
	}

	public Field getField(int index) {
		return data[index];
	}

	/**
	 * 列名不区分大小写，返回 internalData 中的下标，找不到返回 -1。
	 */
	public int indexOf(String name) {
		// The loop starts at 1, so the sequence field is never matched by name.
		for (int i = 1; i < data.length; i++) {
			if (data[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 只返回列字段，不含序号字段。
	 */
	public Field[] getFields() {
		Field[] fields = new Field[data.length - 1];
		System.arraycopy(data, 1, fields, 0, fields.length);
		return fields;
	}

	public void clear() {
		for (Field f : data) {
			f.clear();
		}
	}

	/**
	 * 深拷贝：新数组，每个字段各自克隆。
	 */
	public Object clone() throws CloneNotSupportedException {
		Record r = (Record) super.clone();
		r.data = new Field[data.length];
		for (int i = 0; i < data.length; i++) {
			r.data[i] = data[i].clone();
		}
		return r;
	}
}
