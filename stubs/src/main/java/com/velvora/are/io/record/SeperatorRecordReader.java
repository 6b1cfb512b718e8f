/* Part of the stand-in for the absent com.velvora.are runtime: reads lines whose fields are split by a separator. */
package com.velvora.are.io.record;

import java.io.Reader;
import java.util.regex.Pattern;

/** Each line is split on the separator text, taken literally. */
public class SeperatorRecordReader extends LineRecordReader {
	private String seperator = "|";

	public SeperatorRecordReader(Reader reader) {
		super(reader);
	}

	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

	@Override
	protected String[] split(String line) {
		return line.split(Pattern.quote(seperator), -1);
	}
}
