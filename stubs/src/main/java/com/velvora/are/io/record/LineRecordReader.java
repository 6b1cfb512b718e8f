/* Part of the stand-in for the absent com.velvora.are runtime: reads a text file line by line into records of declared fields. */
package com.velvora.are.io.record;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.element.ListDataElementSet;
import com.velvora.are.lang.json.JsonDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Each non-empty line is one record: a subclass cuts it into one text per added field; each text
 * is trimmed and converted to the field's type (codes 0 string, 1 int, 2 long, 4 double,
 * 8 boolean, 16 date, 32 json); an empty text is null.
 */
public abstract class LineRecordReader {
	private final BufferedReader reader;
	private final ListDataElementSet metaData = new ListDataElementSet(true);
	protected final List<Integer> lengths = new ArrayList<Integer>();
	private int lineNumber = 0;

	protected LineRecordReader(Reader reader) {
		this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
	}

	/** One element per field, in the order added. */
	public DataElementSet getMetaData() {
		return metaData;
	}

	/** The next record, or null at the end of the file. */
	public DataElementSet nextRecord() throws IOException {
		String line;
		do {
			line = reader.readLine();
			lineNumber++;
			if (line == null) return null;
		} while (line.isEmpty());
		String[] texts = split(line);
		ListDataElementSet record = new ListDataElementSet(true);
		for (int i = 0; i < metaData.size(); i++) {
			DataElement f = metaData.getElement(i);
			DataElement e = new DataElement(f.getName(), f.getType());
			String t = i < texts.length && texts[i] != null ? texts[i].trim() : "";
			try {
				if (!t.isEmpty()) e.setValue(convert(t, f.getType()));
			} catch (Exception ex) {
				throw new IOException("line " + lineNumber + ", field " + f.getName() + ": bad value '" + t + "'", ex);
			}
			record.putElement(e);
		}
		return record;
	}

	private static Object convert(String t, byte type) throws IOException {
		switch (type) {
		case 1: return Integer.valueOf(t);
		case 2: return Long.valueOf(t);
		case 4: return Double.valueOf(t);
		case 8: return Boolean.valueOf(t.equalsIgnoreCase("true") || t.equals("1"));
		case 16:
			java.util.Date d = StringX.parseDate(t);
			if (d == null) throw new IllegalArgumentException("not a date");
			return new java.sql.Timestamp(d.getTime());
		case 32: return JsonDecoder.decode(t);
		default: return t;
		}
	}

	/** The texts of the line, one per field. */
	protected abstract String[] split(String line);

	/** A field of the element's name and type; its length is the element's. */
	public void addField(DataElement field) {
		addField(field.getName(), field.getType(), field.getLength());
	}

	public void addField(String name, byte type, int length) {
		metaData.putElement(new DataElement(name, type));
		lengths.add(length);
	}
}
