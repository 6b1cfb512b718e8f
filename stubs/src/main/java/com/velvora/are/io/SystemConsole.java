/* Part of the stand-in for the absent com.velvora.are runtime: reads a line typed at the console. */
package com.velvora.are.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class SystemConsole {
	private static InputStream in;
	private static BufferedReader reader;

	private SystemConsole() {
	}

	/**
	 * Prints the prompt and returns the line typed, or null at the end of the input. One reader
	 * serves all calls while System.in stays the same, so no typed line is lost between calls.
	 */
	public static synchronized String readLine(String prompt) {
		if (prompt != null) {
			System.out.print(prompt);
			System.out.flush();
		}
		if (in != System.in) {
			in = System.in;
			reader = new BufferedReader(new InputStreamReader(in));
		}
		try {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
