/* Part of the stand-in for the absent com.velvora.are runtime: receives the rows of Query.forEach one by one. */
package com.velvora.are.sql;

import com.velvora.are.lang.DataElementSet;

public interface ResultHandler {
	void handle(int index, DataElementSet record) throws Exception;
}
