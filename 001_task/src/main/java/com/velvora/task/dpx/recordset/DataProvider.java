/*
 * Supplies records to a RecordSet: open prepares the source, readRecord fills a passed-in Record
 * until it returns false, and close ends it.
 */
package com.velvora.task.dpx.recordset;

/**
 * 数据提供者，为 RecordSet 逐条读取记录。
 */
public interface DataProvider {
	/* 读取之前打开数据源 */
	public void open(RecordSet recordSet) throws RecordSetException;

	/* 填充传入的记录，没有更多记录时返回 false */
	public boolean readRecord(Record record) throws RecordSetException;

	/* 即使 open 失败也会被调用 */
	public void close() throws RecordSetException;

	public int getFetchSize();

	public void setFetchSize(int fetchSize);

	public int getMaxRows();

	public void setMaxRows(int maxRows);
}
