/*
 * Callbacks for walking a RecordSet: start comes before traversal, handleRecord runs per fetched
 * record, and end comes afterwards. By default handleException just passes the failed record to
 * handleRecord.
 */
package com.velvora.task.dpx.recordset;

public interface Handler {
	/* 当RecordSet结果被遍历之前被调用 */
	public void start(RecordSet recordSet) throws RecordSetException;

	/* 每Fetch一条记录被调用一次 */
	public void handleRecord(RecordSet recordSet, Record record)
			throws RecordSetException;

	default void handleException(RecordSet recordSet, Record record, Exception e) throws RecordSetException{
		handleRecord( recordSet, record);
	}
	/* 当RecordSet遍历结束后被调用 */
	public void end(RecordSet recordSet) throws RecordSetException;
}
