/* Part of the stand-in for the absent com.velvora.are runtime: command-line arguments written as name=value. */
package com.velvora.are.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandLineArgument {
	private final Map<String, String> arguments = new LinkedHashMap<String, String>();

	/**
	 * Each token is name=value; a token without "=" is a name with an empty value.
	 */
	public CommandLineArgument(String[] args) {
		for (String a : args) {
			int i = a.indexOf('=');
			if (i < 0) arguments.put(a, "");
			else arguments.put(a.substring(0, i), a.substring(i + 1));
		}
	}

	/** The value of that name, or null. */
	public String getArgument(String name) {
		return arguments.get(name);
	}

	/** The names in the order given. */
	public String[] getArguments() {
		return arguments.keySet().toArray(new String[0]);
	}
}
