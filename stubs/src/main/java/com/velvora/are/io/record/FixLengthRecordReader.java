/* Part of the stand-in for the absent com.velvora.are runtime: reads lines whose fields have fixed widths. */
package com.velvora.are.io.record;

import java.io.Reader;

public class FixLengthRecordReader extends LineRecordReader {
	public FixLengthRecordReader(Reader reader) {
		throw new UnsupportedOperationException("record readers: not yet written");
	}
}
