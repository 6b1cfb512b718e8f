/* Part of the stand-in for the absent com.velvora.are runtime: the logging interface, written to SLF4J by ARE.getLog. */
package com.velvora.are.log;

public interface Log {
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	void trace(Object message);

	void debug(Object message);

	void debug(Object message, Throwable t);

	void info(Object message);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);

	void fatal(Object message);

	void fatal(Object message, Throwable t);
}
