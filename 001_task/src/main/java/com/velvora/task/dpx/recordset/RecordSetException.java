/*
 * Reports a record-set processing failure and can carry a map from each failed Record to its
 * exception. Only the map constructor sets that map, so the other three constructors leave
 * getBatchExceptions returning null.
 */
package com.velvora.task.dpx.recordset;

import java.util.Map;

/**
 * 记录集处理异常。批量处理时可带上每条出错记录及其异常。
 */
public class RecordSetException extends Exception {
	private static final long serialVersionUID = 1L;
	private Map<Record, Exception> batchExceptions = null;

	public RecordSetException(String msg) {
		super(msg);
	}

	public RecordSetException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public RecordSetException(Throwable cause) {
		super(cause);
	}

	public RecordSetException(String msg, Map<Record, Exception> batchExceptions) {
		super(msg);
		this.batchExceptions = batchExceptions;
	}

	/* 批量出错的记录及异常，非批量时为 null */
	public Map<Record, Exception> getBatchExceptions() {
		return batchExceptions;
	}
}
