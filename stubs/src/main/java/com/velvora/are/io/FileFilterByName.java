/* Part of the stand-in for the absent com.velvora.are runtime: a file filter setting. */
package com.velvora.are.io;

public class FileFilterByName {
	private boolean directoryInclude = true;

	public void setDirectoryInclude(boolean directoryInclude) {
		this.directoryInclude = directoryInclude;
	}
}
