/*
 * Reads rows from a datasource through TabularReader and turns each row into a Record of a
 * RecordSet built from the reader's metadata. open builds a table of each column's base type, so
 * readObject can copy every column with the matching typed getter. StreamProducer drives
 * readObject and stops at the null returned after the last row.
 */
package com.velvora.task.producer.stream;

import com.velvora.are.A3Exception;
import com.velvora.are.AREException;
import com.velvora.task.dpx.recordset.Field;
import com.velvora.task.dpx.recordset.Record;
import com.velvora.task.dpx.recordset.RecordSet;
import com.velvora.are.metadata.DefaultTableMetaData;
import com.velvora.are.metadata.TableMetaData;
import com.velvora.are.sql.SQLConstants;
import com.velvora.are.sql.TabularReader;

/**
 * <p>Title: TabularReaderProducer.java</p>
 * <p>Description: 数据源读取</p>
 * 
 */
public class TabularReaderProducer extends StreamProducer<Record> {

	private String datasource = null;
	private int fetchSize = 0;
	private int maxRows = 0;

	private TabularReader reader = null;
	private RecordSet recordSet = null;
	private int[] colType = null;

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	@Override
	public void open() throws A3Exception {
		try {
			reader = new TabularReader(getDatasource());
			// A fetch size or max rows of zero or less leaves the reader's own settings in place.
			if (getFetchSize() > 0) {
				reader.setFetchSize(getFetchSize());
			}
			if (getMaxRows() > 0) {
				reader.setMaxRows(getMaxRows());
			}
			TableMetaData tableMeta = new DefaultTableMetaData(reader
					.getMetaData());
			recordSet = new RecordSet(tableMeta);
			// column indexes are 1-based; slot 0 is unused
			colType = new int[tableMeta.getColumnCount() + 1];
			for (int col = 1; col < colType.length; col++) {
				colType[col] = SQLConstants.SQLTypeToBaseType(tableMeta
						.getColumn(col).getType());
			}
		} catch (Exception e) {
			throw new AREException("Open data source error!", e);
		}
	}

	@Override
	public Record readObject() throws A3Exception {
		Record record = null;
		try{
			// The reader is closed as soon as the rows run out, rather than waiting for close to
			// be called.
			if (!reader.next()) {
				close();
				return null;
			}
			record = recordSet.createRecord();
			// Fields are filled from index 1, matching the 1-based column numbers used in colType.
			Field[] fields = record.internalData();
			for (int col = 1; col < fields.length; col++) {
				// base type codes: 0 string, 1 int, 2 long, 4 double, 8 boolean, 16 datetime
				switch (colType[col]) {
				case 0:
					fields[col].setValue(reader.getString(col));
					break;
				case 1:
					fields[col].setValue(reader.getInt(col));
					break;
				case 2:
					fields[col].setValue(reader.getLong(col));
					break;
				case 4:
					fields[col].setValue(reader.getDouble(col));
					break;
				case 8:
					fields[col].setValue(reader.getBoolean(col));
					break;
				case 16:
					fields[col].setValue(reader.getTimestamp(col));
					break;
				default:
					fields[col].setValue(reader.getString(col));
					break;
				}
				// This is checked right after each getter, so it applies to the column just read.
				// For a NULL integer column, the getter's value is stored first and setNull then
				// overrides it.
				if (reader.wasNull()) {
					fields[col].setNull();
				}
			}
		}catch(Exception ex){
			// Any failure here, including one from close, is wrapped; StreamProducer logs it and
			// ends the stream.
			throw new AREException("Read record error",ex);
		}
		return record;
	}

	@Override
	public void close() throws A3Exception {
		if (reader != null) {
			reader.close();
			// Setting reader to null makes a second close do nothing, such as when the pool calls
			// close after readObject has already closed the reader.
			reader = null;
		}
	}

}
