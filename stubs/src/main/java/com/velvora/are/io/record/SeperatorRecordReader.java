/* Part of the stand-in for the absent com.velvora.are runtime: reads lines whose fields are split by a separator. */
package com.velvora.are.io.record;

import java.io.Reader;

public class SeperatorRecordReader extends LineRecordReader {
	public SeperatorRecordReader(Reader reader) {
		throw new UnsupportedOperationException("record readers: not yet written");
	}

	public void setSeperator(String seperator) {
		throw new UnsupportedOperationException("record readers: not yet written");
	}
}
