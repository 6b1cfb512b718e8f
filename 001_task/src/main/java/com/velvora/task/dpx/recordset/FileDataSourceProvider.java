/*
 * Reads records from a delimited or fixed-length text file into RecordSet records. open builds the
 * LineRecordReader that textFormat selects over the file, decoded with the configured charset. It
 * registers the columns to read and maps each reader column to the template field of the same
 * name. readRecord then copies values through that map until the reader runs out, and close
 * releases the file. file, textFormat, fields, seperator and unicode are read only during open, so
 * they must be set before it.
 */
package com.velvora.task.dpx.recordset;

import com.velvora.are.ARE;
import com.velvora.are.io.record.FixLengthRecordReader;
import com.velvora.are.io.record.LineRecordReader;
import com.velvora.are.io.record.SeperatorRecordReader;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.StringX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class FileDataSourceProvider implements DataProvider {
	private String file;
	private String textFormat;
	private String fields;
	private String seperator;

	private LineRecordReader recordReader;
	private Reader reader;
	/**
	 * Column-to-field map: entry i holds the template index of reader column i; negative entries
	 * mark columns with no matching template field, which readRecord skips.
	 */
	private int[] c2fIndex = null;
	private String unicode = "utf-8";

	public void open(RecordSet recordSet) throws RecordSetException {
		try {
			initRecordReader();
			Record rt = recordSet.getRecordTemplet();
			initRecordReaderAttribute(recordReader, rt);
			DataElementSet metaData = recordReader.getMetaData();
			int col = metaData.size();
			c2fIndex = new int[col];
			// Example: reader columns [id, name] against template fields [name, age, id] give
			// c2fIndex {2, 0}.
			for (int i = 0; i < col; i++) {
				DataElement dataElement = metaData.getElement(i);
				String colName = dataElement.getName();
				c2fIndex[i] = rt.indexOf(colName);
			}
			if ("seperator".equalsIgnoreCase(textFormat)) {
				SeperatorRecordReader recordReader = (SeperatorRecordReader) this.recordReader;
			}
		} catch (FileNotFoundException e) {
			throw new RecordSetException("未找到文件", e);
		} catch (Exception e) {
			throw new RecordSetException("获取数据源的元数据出错", e);
		}
	}

	public String getUnicode() {
		return unicode;
	}

	public void setUnicode(String unicode) {
		this.unicode = unicode;
	}

	public boolean readRecord(Record record) throws RecordSetException {
		try {
			DataElementSet readRecord = recordReader.nextRecord();
			if (readRecord == null) {
				return false;
			}
			List<DataElement> elementList = readRecord.elementList();
			for (int i = 0; i < elementList.size(); i++) {
				int index = c2fIndex[i];
				if (index > -1) {
					// Values are copied as read, with no type conversion here.
					record.getField(index).setValue(elementList.get(i).getValue());
				}
			}
			return true;
		} catch (IOException e) {
			throw new RecordSetException("文件读取错误！", e);
		}
	}

	private void initRecordReader() throws Exception {
		if (StringX.isEmpty(file)) {
			ARE.getLog(getClass()).error("文件名不能为空");
			throw new FileNotFoundException("文件名不能为空");
		}
		File file1 = new File(file);
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(file1), unicode));
		// The format match ignores case, and any other value, null included, is rejected.
		if ("fixlength".equalsIgnoreCase(textFormat)) {
			recordReader = new FixLengthRecordReader(reader);
		} else if ("seperator".equalsIgnoreCase(textFormat)) {
			if (StringX.isEmpty(seperator)) {
				// The default is written back to the field, so getSeperator returns "|" after
				// open.
				seperator = "|";
			}
			SeperatorRecordReader seperatorRecordReader = new SeperatorRecordReader(reader);
			seperatorRecordReader.setSeperator(seperator);
			recordReader = seperatorRecordReader;
		} else {
			throw new RecordSetException("文件格式必须是 fixlength 或者 seperator");
		}
	}

	public void close() throws RecordSetException {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			throw new RecordSetException("io流关闭错误！", e);
		}

	}

	private void initRecordReaderAttribute(LineRecordReader recordReader, Record recordTemplet) {
		// With "*" the template fields are registered as they are; otherwise each entry from
		// StringX.parseArray is read as name,type,length.
		if ("*".equals(fields)) {
			for (Field f : recordTemplet.getFields()) {
				recordReader.addField(f);
			}
		} else {
			String[] list = StringX.parseArray(fields);
			for (String s : list) {
				// Full-width commas count as separators, the -1 limit keeps empty trailing parts,
				// and entries with fewer than three parts are skipped. Example: "amount, double,
				// 12" registers amount with type 4 and length 12; an unknown type name falls back
				// to 0, the string code.
				s = s.replace("，", ",");
				String[] sp = s.split(",", -1);
				if (sp.length >= 3) {
					String name = StringX.trimAll(sp[0]);
					String typeString = StringX.trimAll(sp[1]).toLowerCase();
					int length=Integer.valueOf(StringX.trimAll(sp[2]));
					byte type = 0;
					switch (typeString) {
					case "string":
						type = 0;
						break;
					case "int":
						type = 1;
						break;
					case "long":
						type = 2;
						break;
					case "double":
						type = 4;
						break;
					case "boolean":
						type = 8;
						break;
					case "date":
						type = 16;
						break;
					case "json":
						type = 32;
						break;
					default:
						type = 0;
						break;
					}
					recordReader.addField(name, type,length);
				}
			}
		}

	}

	/**
	 * Fetch size and max rows do not apply to a file: the getters return 0 and the setters store
	 * nothing.
	 */
	public int getFetchSize() {
		return 0;
	}

	public void setFetchSize(int fetchSize) {

	}

	public int getMaxRows() {
		return 0;
	}

	public void setMaxRows(int maxRows) {
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getTextFormat() {
		return textFormat;
	}

	public void setTextFormat(String textFormat) {
		this.textFormat = textFormat;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getSeperator() {
		return seperator;
	}

	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

}
