/* Part of the stand-in for the absent com.velvora.are runtime: reads a line typed at the console. */
package com.velvora.are.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class SystemConsole {
	private SystemConsole() {
	}

	/**
	 * Prints the prompt and returns the line typed, or null at the end of the input.
	 */
	public static String readLine(String prompt) {
		if (prompt != null) {
			System.out.print(prompt);
			System.out.flush();
		}
		try {
			return new BufferedReader(new InputStreamReader(System.in)).readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
