/*
 * Static helpers that swallow errors. Closing an AutoCloseable and rolling back a connection both
 * ignore null and only log failures, and the local host description falls back to a fixed string.
 */
package com.velvora.task.util;

import com.velvora.are.ARE;
import com.velvora.are.sql.Connection;

import java.net.InetAddress;

/**
 * 任务常用工具方法，均不抛出异常。
 */
public final class TaskUtil {
	private TaskUtil() {
	}

	/* 关闭资源，可为 null 或已关闭，错误只记日志 */
	public static void tryClose(AutoCloseable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception e) {
			// Close failures are logged at debug, while rollback failures are logged at warn.
			ARE.getLog(TaskUtil.class).debug("Close " + c.getClass().getName() + " error", e);
		}
	}

	/* 回滚连接，可为 null，错误只记日志 */
	public static void tryRollback(Connection c) {
		if (c == null) {
			return;
		}
		try {
			c.rollback();
		} catch (Exception e) {
			ARE.getLog(TaskUtil.class).warn("Rollback error", e);
		}
	}

	/* 本机描述，如 "hostname/192.168.1.2"，取不到时为 "unknown" */
	public static String getLocalIpDescribe() {
		try {
			return InetAddress.getLocalHost().toString();
		} catch (Exception e) {
			return "unknown";
		}
	}
}
