/* Part of the stand-in for the absent com.velvora.are runtime: reads a text file line by line into records of declared fields. */
package com.velvora.are.io.record;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;

import java.io.IOException;

public abstract class LineRecordReader {
	public DataElementSet getMetaData() {
		throw new UnsupportedOperationException("record readers: not yet written");
	}

	public DataElementSet nextRecord() throws IOException {
		throw new UnsupportedOperationException("record readers: not yet written");
	}

	public void addField(DataElement field) {
		throw new UnsupportedOperationException("record readers: not yet written");
	}

	public void addField(String name, byte type, int length) {
		throw new UnsupportedOperationException("record readers: not yet written");
	}
}
