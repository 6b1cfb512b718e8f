package com.velvora.task.dpx.recordset;

/**
 * 多线程处理者：RecordSet 多线程解析时为每个线程取一个副本。
 */
public interface ConcurrentHandler extends Handler {
	/* 为一个处理线程生成处理者，不能返回 null */
	public Handler newHandler() throws RecordSetException;

	/* 打开数据提供者之前被调用 */
	public void beforeProviderOpen() throws RecordSetException;

	/* 关闭数据提供者之后被调用 */
	public void afterProviderClose() throws RecordSetException;
}
