/* Part of the stand-in for the absent com.velvora.are runtime: reads lines whose fields have fixed widths. */
package com.velvora.are.io.record;

import java.io.Reader;

/** Each line is cut into the added fields' lengths in characters, in order. */
public class FixLengthRecordReader extends LineRecordReader {
	public FixLengthRecordReader(Reader reader) {
		super(reader);
	}

	@Override
	protected String[] split(String line) {
		String[] texts = new String[lengths.size()];
		int p = 0;
		for (int i = 0; i < texts.length && p < line.length(); i++) {
			int end = Math.min(line.length(), p + lengths.get(i));
			texts[i] = line.substring(p, end);
			p = end;
		}
		return texts;
	}
}
