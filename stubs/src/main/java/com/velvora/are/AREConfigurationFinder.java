/* Part of the stand-in for the absent com.velvora.are runtime: finds the first existing configuration file. */
package com.velvora.are;

import com.velvora.are.util.conf.ConfigurationSource;

import java.io.File;

public final class AREConfigurationFinder {
	private AREConfigurationFinder() {
	}

	/** The first candidate path that names an existing file, after tag replacement; else null. */
	public static ConfigurationSource findConfigurationSource(String[] candidates) {
		for (String c : candidates) {
			File f = new File(ARE.replaceARETags(c));
			if (f.isFile()) return new ConfigurationSource(f);
		}
		return null;
	}
}
